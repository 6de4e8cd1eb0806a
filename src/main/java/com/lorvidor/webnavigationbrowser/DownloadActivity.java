/*
 * Lists the downloads this app started and polls DownloadManager for their progress. startDownload
 * is static and can be called from other code. It enqueues the request and appends the returned id
 * to the comma-separated "downloadids" preference. The screen reads that preference, queries
 * DownloadManager for exactly those ids and hands the rows to DownloadAdapter. The poll runs on
 * the main-thread Handler between onResume and onPause, and the edit button flips the adapter's
 * edit mode.
 */
package com.lorvidor.webnavigationbrowser;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ListView;
import android.widget.Toast;

import com.lorvidor.webnavigationbrowser.adapter.DownloadAdapter;
import com.lorvidor.webnavigationbrowser.model.DownloadEntry;
import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.sagacity.browser.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * The download manager screen: the downloads whose ids are in "downloadids", refreshed every
 * second while shown.
 */
public class DownloadActivity extends Activity {
    /**
     * Set in onCreate to the most recently created screen.
     */
    public static DownloadActivity instance;
    public DownloadManager downloadManager;

    private DownloadAdapter adapter;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms. onResume starts the chain and onPause removes it, so polling
     * stops while the screen is hidden.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            loadDownloads();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Queues a file a web page hands over in the system DownloadManager, saved under the public
     * Downloads folder, and appends its id to "downloadids".
     */
    public static void startDownload(Context context, String url, String contentDisposition, String mimeType) {
        // The name comes from the url, the Content-Disposition header and the MIME type. It serves
        // as both the file name and the notification title.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setTitle(fileName);
        request.setMimeType(mimeType);
        // The id enqueue returns is the only link between this download and the list that
        // loadDownloads builds later.
        long id = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        String ids = PrefUtil.getString("downloadids", "");
        // Example: "" becomes "17", and a second download makes it "17,23". loadDownloads splits
        // on the same comma.
        PrefUtil.putString("downloadids", TextUtils.isEmpty(ids) ? String.valueOf(id) : ids + "," + id);
        Toast.makeText(context, "开始下载：" + fileName, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadactivity);
        instance = this;
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        adapter = new DownloadAdapter(this);
        ListView list = findViewById(R.id.Download_List);
        list.setEmptyView(findViewById(R.id.Download_Empty));
        list.setAdapter(adapter);
        findViewById(R.id.Download_Edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling only flips the adapter's flag, and the redraw shows the change.
                adapter.setEditMode(!adapter.getEditMode());
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** Reads each stored id's download from DownloadManager into the list. */
    private void loadDownloads() {
        ArrayList<DownloadEntry> entries = new ArrayList<DownloadEntry>();
        String ids = PrefUtil.getString("downloadids", "");
        if (!TextUtils.isEmpty(ids)) {
            // Each part must parse as a long, and the query is filtered to exactly these ids.
            String[] parts = ids.split(",");
            long[] idList = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                idList[i] = Long.parseLong(parts[i]);
            }
            // Ids that DownloadManager no longer knows return no row. They drop out of the list
            // while the stored string keeps them.
            Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(idList));
            while (c.moveToNext()) {
                // The local uri can be null before the file exists. In that case the entry gets a
                // null path; otherwise it gets the path part of the uri.
                String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                entries.add(new DownloadEntry(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)),
                        c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                        c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                        c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                        c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                        uri == null ? null : Uri.parse(uri).getPath(),
                        c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))));
            }
            c.close();
        }
        // An empty preference gives an empty list, and the ListView then shows its empty view.
        adapter.setItems(entries);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // post runs the first refresh at once, and later refreshes follow every second.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresher);
        MobclickAgent.onPause(this);
    }
}
