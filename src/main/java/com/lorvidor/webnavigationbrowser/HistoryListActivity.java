/*
 * Shows the browser history in an ExpandableListView backed by the cursor from
 * BrowserHistory.getHistory. The cursor lives as long as the activity and is closed in onDestroy.
 * The first group is expanded on open. A child click sends the entry's URL with the "search"
 * action, which MainActivity's receiver opens, and then finishes the activity.
 */
package com.lorvidor.webnavigationbrowser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.lorvidor.webnavigationbrowser.adapter.HistoryExpandableAdapter;
import com.lorvidor.webnavigationbrowser.db.BrowserHistory;
import com.lorvidor.webnavigationbrowser.model.HistoryEntry;
import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.sagacity.browser.R;
import com.umeng.analytics.MobclickAgent;

/**
 * The history tab of BookmarksHistoryActivity: the visits grouped by age, newest first. Picking one
 * broadcasts the "search" action with its URL and closes the list.
 */
public class HistoryListActivity extends Activity {

    /**
     * Owned by this activity: the adapter reads from it until onDestroy closes it.
     */
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.historylistactivity);
        PrefUtil.applyPreferences(this);
        ExpandableListView listView = findViewById(R.id.HistoryListActivity_List);
        listView.setEmptyView(findViewById(R.id.HistoryListActivity_EmptyTextView));
        cursor = BrowserHistory.getHistory(this);
        // The adapter gets the "date" column index, which it needs to sort rows into groups.
        final HistoryExpandableAdapter adapter = new HistoryExpandableAdapter(this, cursor,
                cursor.getColumnIndex("date"), BrowserUtils.getIconSize(this));
        listView.setAdapter(adapter);
        // The newest group starts open.
        if (adapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                // Children come back from the adapter as HistoryEntry objects built from the
                // cursor rows.
                HistoryEntry entry = (HistoryEntry) adapter.getChild(groupPosition, childPosition);
                Intent intent = new Intent("search");
                intent.putExtra("url", entry.getUrl());
                sendBroadcast(intent);
                finish();
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy, after which nothing reads the cursor again.
        cursor.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
