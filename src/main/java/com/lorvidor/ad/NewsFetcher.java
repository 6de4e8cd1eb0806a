/*
 * Fetches pages of news on a background thread and turns the JSON reply into NewsItem objects.
 * fetchNewsList queues a task on a single-thread executor, so requests run one at a time in the
 * order submitted. The task builds the path, calls ApiClient.get, parses the reply and reports
 * through the NewsCallback. Every callback runs on that worker thread, so a caller that touches
 * views must switch to the main thread itself.
 */
package com.lorvidor.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFetcher {

    private ExecutorService executor;
    private static NewsFetcher instance;

    public NewsFetcher() {
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Lazily creates one shared instance; the public constructor still allows extra instances,
     * each with its own worker thread.
     */
    public static NewsFetcher getInstance() {
        if (instance == null) {
            instance = new NewsFetcher();
        }
        return instance;
    }

    private void executeTask(final Runnable task) {
        submitTask(null, task);
    }

    /**
     * If submit throws, the exception is printed and swallowed, and the callback is never called.
     */
    private void submitTask(final String unikey, final Runnable task) {
        try {
            if (executor != null) {
                executor.submit(task);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchNewsList(final String type, final String rowKey, final NewsCallback<List<NewsItem>> callback) {
        executeTask(new Runnable() {
            public void run() {
                try {
                    String path = "getNews/?type=" + type + "&key=dftoutiao";
                    // A null rowKey leaves the rowkey parameter out of the path.
                    if (rowKey != null)
                        path += "&rowkey=" + rowKey;
                    System.out.println(path);
                    String result = ApiClient.get(path);
                    if (result == null || result.length() == 0) {

                        callback.onError("数据请求失败！ ");

                    } else {

                        JSONObject obj = new JSONObject(result);
                        // A missing succ, data or rowkey field, or a missing field in any item,
                        // makes JSONObject throw. The catch below turns that into onError, so one
                        // malformed item fails the whole page.
                        if (obj.getBoolean("succ")) {
                            List<NewsItem> items = new ArrayList<NewsItem>();
                            JSONArray array = obj.getJSONArray("data");
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject o = array.getJSONObject(i);
                                NewsItem item = new NewsItem();
                                item.setDate(o.getString("date"));
                                item.setTitle(o.getString("title"));
                                item.setSource(o.getString("source"));
                                item.setCategory(o.getString("category"));
                                item.setUrl(o.getString("url"));
                                List<String> list = new ArrayList<String>();
                                JSONArray images = o.getJSONArray("imgList");
                                for (int j = 0; j < images.length(); ++j) {
                                    list.add(images.getString(j));
                                }
                                item.setImages(list);
                                items.add(item);
                            }
                            // setRowKey runs before onSuccess, so the key is already stored when
                            // the items are handled.
                            callback.setRowKey(obj.getString("rowkey"));
                            callback.onSuccess(items);
                        } else {
                            // An unsuccessful reply calls both onFailed and onError with the same
                            // message.
                            callback.onFailed("请求状态：失败！ ");
                            callback.onError("请求状态：失败！ ");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // getMessage can return null, so onError may receive null.
                    callback.onError(e.getMessage());
                }
            }
        });
    }

}
