/*
 * Feeds a ListView with pages of news and a few ads. loadPage asks NewsFetcher for a page and
 * applies the result on the UI thread: the first page replaces the adapter's items and later pages
 * are appended. The scroll listener starts the next page when the last row becomes visible. It
 * uses the rowKey the fetcher hands back and the loading flag, which keeps requests to one at a
 * time. load() fetches the first page and, when AdConfig allows ads, one batch of ads from a
 * single provider.
 */
package com.lorvidor.ad;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

import ads.feed.AdLoader;
import ads.feed.AdView;
import ads.feed.Size;

/**
 * The news feed of a home tab: NewsFetcher's pages in an AdFeedAdapter, the next page when the list
 * is scrolled to its end, and ads for the slots from the provider AdConfig selects.
 */
public class NewsFeed {

    /**
     * The category sent with every page request.
     */
    private static final String TYPE = "toutiao";
    private static final String SOGOU_POS_ID = "feed";
    /**
     * How many ads are asked of whichever provider loads them.
     */
    private static final int AD_COUNT = 3;

    private final Activity activity;
    private final AdFeedAdapter adapter;
    /** The rowkey of the next page; null until the first page has come. */
    private String rowKey;
    /** True while a page is being fetched, so that only one request runs at a time. */
    private boolean loading;

    public NewsFeed(Activity activity, ListView listView) {
        this.activity = activity;
        adapter = new AdFeedAdapter(activity, activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NewsItem item = (NewsItem) parent.getItemAtPosition(position);
                // Ad slots have no images and no url.
                if (!item.getImages().isEmpty()) {
                    // MainActivity's receiver for the "search" action opens this url in its
                    // current tab.
                    NewsFeed.this.activity.sendBroadcast(new Intent().setAction("search").putExtra("url", item.getUrl()));
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 10 rows above the screen, 5 visible and 15 in total, 10 + 5 >= 15
                // triggers the next page. The zero check keeps an empty list from triggering. The
                // null rowKey check blocks paging before the first page has come back.
                if (!loading && rowKey != null && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadPage(rowKey);
                }
            }
        });
    }

    /** Fetches the first page and the ads. */
    public void load() {
        // A null key marks the first page, which makes onSuccess rebuild the list instead of
        // appending.
        loadPage(null);
        if (AdConfig.isHasAd()) {
            loadAds();
        }
    }

    private void loadPage(final String key) {
        // Set before the request and cleared only inside the UI-thread runnables of onSuccess and
        // onError.
        loading = true;
        NewsFetcher.getInstance().fetchNewsList(TYPE, key, new NewsCallback<List<NewsItem>>() {
            @Override
            public void onSuccess(final List<NewsItem> data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The key is captured per call. This keeps a first page that arrives late
                        // from being appended to a list that was already rebuilt.
                        if (key == null) {
                            adapter.rebuildItems(data);
                        } else {
                            adapter.appendItems(data);
                        }
                        adapter.notifyDataSetChanged();
                        // Cleared after the adapter has its new rows, so the next onScroll
                        // measures the longer list.
                        loading = false;
                    }
                });
            }

            @Override
            public void onFailed(String message) {
            }

            // Every failure ends here, a server's "succ" false after onFailed.
            @Override
            public void onError(String e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "新闻加载失败", Toast.LENGTH_SHORT).show();
                        loading = false;
                    }
                });
            }

            @Override
            public void setRowKey(String next) {
                // Stored as it arrives. The next scroll to the end passes it to loadPage.
                rowKey = next;
            }
        });
    }

    private void loadAds() {
        // Only one provider is asked: the TT flag is checked first, then the Sogou flag, and
        // otherwise NativeExpressAD is used.
        if (AdConfig.isUseTtAd()) {
            // The accepted width is the screen width in dp, while the Sogou branch measures in
            // pixels.
            AdSlot slot = new AdSlot.Builder().setCodeId(AdConfig.getTtNativeExpressId()).setAdCount(AD_COUNT)
                    .setExpressViewAcceptedSize(activity.getResources().getConfiguration().screenWidthDp, 0).build();
            TTAdSdk.getAdManager().createAdNative(activity).loadNativeExpressAd(slot,
                    new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int code, String message) {
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                            adapter.setTtAds(ads);
                        }
                    });
        } else if (AdConfig.isUseSogouAd()) {
            Size size = new Size(activity.getResources().getDisplayMetrics().widthPixels, 0);
            new AdLoader(activity, SOGOU_POS_ID, size, new AdLoader.AdLoadListener() {
                @Override
                public void onADLoaded(final List<AdView> adViews) {
                    // The Sogou results are moved onto the UI thread before the adapter sees them.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setSogouAds(adViews);
                        }
                    });
                }

                @Override
                public void onAdClicked(AdView adView) {
                }

                @Override
                public void onAdExposed(AdView adView) {
                }

                @Override
                public void onError(ads.feed.AdError error) {
                }
            }).loadAds(AD_COUNT);
        } else {
            new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    AdConfig.getNativeExpressPosId(), new NativeExpressAD.NativeExpressADListener() {
                        @Override
                        public void onADLoaded(List<NativeExpressADView> ads) {
                            adapter.setGdtAds(ads);
                        }

                        @Override
                        public void onNoAD(AdError error) {
                        }
                    }).loadAD(AD_COUNT);
        }
    }
}
