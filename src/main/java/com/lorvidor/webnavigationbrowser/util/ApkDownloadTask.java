/*
 * Runs the update download off the main thread. onPreExecute shows a start toast, doInBackground
 * writes the file through download, and onPostExecute either shows a failure toast when it gets
 * null or hands the file to installApk. The static download and installApk can also be called
 * without the task.
 */
package com.lorvidor.webnavigationbrowser.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads the new version's APK to <external storage>/<appDir>/update/browser.apk, then opens the
 * installer on it.
 */
public class ApkDownloadTask extends AsyncTask<Void, Void, File> {

    private final Context context;
    private final UpdateInfo info;

    public ApkDownloadTask(Context context, UpdateInfo info) {
        this.context = context;
        this.info = info;
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(context, "开始下载新版本", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected File doInBackground(Void... voids) {
        // The folder and file name are fixed, so each new download overwrites the previous APK.
        File dir = new File(Environment.getExternalStorageDirectory(), BrowserUtils.appDir + File.separator + "update");
        File apk = new File(dir, "browser.apk");
        // Returns null on failure, which is the signal onPostExecute checks.
        return download(info.url, apk) ? apk : null;
    }

    @Override
    protected void onPostExecute(File apk) {
        if (apk == null) {
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
        } else {
            installApk(context, apk);
        }
    }

    /** Saves the url's body to the file; a failed download leaves no file behind. */
    public static boolean download(String url, File file) {
        File dir = file.getParentFile();
        // Fails before any stream is opened when the folder can't be created.
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        boolean ok;
        try {
            FileOutputStream out = new FileOutputStream(file);
            ok = app.download.HttpUtil.downloadToStream(out, url, 10000);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        // Removes a partly written file so the installer never gets a truncated APK.
        if (!ok) {
            file.delete();
        }
        return ok;
    }

    /**
     * Opens the package installer on the APK, through the app's FileProvider on Android N and
     * later, as SettingActivity does.
     */
    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The read grant lets the installer open the content URI, and NEW_TASK is needed
            // because the context may not be an activity.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match the FileProvider declared under the package name plus
            // ".fileprovider", or getUriForFile throws.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
