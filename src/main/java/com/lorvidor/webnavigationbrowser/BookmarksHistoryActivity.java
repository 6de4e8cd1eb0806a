/*
 * Hosts two tabs, bookmarks and history, each of which runs its own list activity launched through
 * an intent. Both tab indicators inflate the same small layout and differ only in their label
 * text. The bookmarks tab is selected when the screen opens.
 */
package com.lorvidor.webnavigationbrowser;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.sagacity.browser.R;

public class BookmarksHistoryActivity extends TabActivity {
	private TabHost tabHost;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarkshistoryactivity);

		// One inflater serves both indicators, and each inflate call gives a separate view, so the
		// two labels don't overwrite each other.
		final LayoutInflater inflater = getLayoutInflater();
		// create the tab View
		View tabLayout1 = inflater.inflate(R.layout.tabmini, null);
		TextView bookmarksLabel = tabLayout1.findViewById(R.id.tab_lable);
		bookmarksLabel.setText("收藏");

		// create the tab View
		View tabLayout2 = inflater.inflate(R.layout.tabmini, null);
		TextView historyLabel = tabLayout2.findViewById(R.id.tab_lable);
		historyLabel.setText("历史");

		// setup runs on the host before any addTab call.
		tabHost = getTabHost();
		tabHost.setup();

		// bookmarks tab
		Intent bookmarksListIntent = new Intent().setClass(this, BookmarksListActivity.class);
		TabHost.TabSpec bookmarksSpec = tabHost.newTabSpec("bookmarks").setIndicator(tabLayout1).setContent(
				bookmarksListIntent);
		tabHost.addTab(bookmarksSpec);

		// history tab
		Intent historyListIntent = new Intent().setClass(this, HistoryListActivity.class);
		TabHost.TabSpec historySpec = tabHost.newTabSpec("history").setIndicator(tabLayout2).setContent(
				historyListIntent);
		tabHost.addTab(historySpec);

		// Index 0 is the bookmarks tab because it is added first.
		tabHost.setCurrentTab(0);
	}

	/**
	 * Only delegates, so a configuration change gets the default handling.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
