package com.lorvidor.webnavigationbrowser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts the user searched for. The context is only used on the first read or write, so the
 * store can be built before an activity is attached.
 */
public class HistoryStore {

    private final Context context;

    public HistoryStore(Context context) {
        this.context = context;
    }

    /** Saves the text as the newest search; the same text is kept once. */
    public void saveSearch(String text) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("date", System.currentTimeMillis());
        BrowserHistory.getDatabase(context).replace("searches", null, values);
    }

    /** The saved searches, newest first. */
    public List<String> getSearches() {
        List<String> searches = new ArrayList<String>();
        Cursor c = BrowserHistory.getDatabase(context).query("searches", new String[]{"text"}, null, null, null,
                null, "date DESC, _id DESC");
        try {
            while (c.moveToNext()) {
                searches.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return searches;
    }

    public void clearSearches() {
        BrowserHistory.getDatabase(context).delete("searches", null, null);
    }
}
