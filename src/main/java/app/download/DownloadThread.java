package app.download;

import android.content.Context;

/** Requests a url in the background and drops the answer, as tracking pings need. */
public class DownloadThread extends Thread {

    private String url;

    public void init(Context context, String url) {
        this.url = url;
    }

    @Override
    public void run() {
        HttpUtil.downloadToStream(null, url, 5000);
    }
}
