/*
 * Saves the ad's link to an apk file in the background, then finishes on the UI thread.
 * doInBackground hands the transfer to a same-named helper in another package and returns the file
 * only when that helper reports success, null otherwise. onPostExecute either shows a failure
 * toast or runs the ping, install and ping steps in that order. Each ping starts its own
 * DownloadThread and is not awaited.
 */
package app.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import ads.feed.AdInfo;

/**
 * Downloads an ad's app (its link) to <external storage>/.sogouads/apk, pings the ad's dfUrl once
 * it is saved, opens the installer and pings sfUrl.
 */
public class ApkDownloadTask extends AsyncTask<Void, Void, File> {

    private final Context context;
    private final AdInfo adInfo;

    public ApkDownloadTask(Context context, AdInfo adInfo) {
        this.context = context;
        this.adInfo = adInfo;
    }

    @Override
    protected File doInBackground(Void... voids) {
        File dir = new File(Environment.getExternalStorageDirectory(), ".sogouads/apk");
        // The name depends only on the ad's pk, so downloading the same ad again writes to the
        // same path.
        File apk = new File(dir, "ad_" + adInfo.getPk() + ".apk");
        return com.lorvidor.webnavigationbrowser.util.ApkDownloadTask.download(adInfo.getLink(), apk) ? apk : null;
    }

    @Override
    protected void onPostExecute(File apk) {
        if (apk == null) {
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // Pings run only after a successful save, and installApk does not wait for either ping
        // thread to finish.
        ping(adInfo.getDfUrl());
        com.lorvidor.webnavigationbrowser.util.ApkDownloadTask.installApk(context, apk);
        ping(adInfo.getSfUrl());
    }

    private void ping(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        DownloadThread thread = new DownloadThread();
        thread.init(context, url);
        thread.start();
    }
}
