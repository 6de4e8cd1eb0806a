package com.lorvidor.webnavigationbrowser;

import android.app.Activity;

/** The history tab of BookmarksHistoryActivity. */
public class HistoryListActivity extends Activity {
}
