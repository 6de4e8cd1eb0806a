package com.lorvidor.webnavigationbrowser;

import android.app.Activity;
import android.app.DownloadManager;

/** The download manager screen. */
public class DownloadActivity extends Activity {
    public static DownloadActivity instance;
    public DownloadManager downloadManager;
}
