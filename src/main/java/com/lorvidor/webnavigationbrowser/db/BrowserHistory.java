package com.lorvidor.webnavigationbrowser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvidor.webnavigationbrowser.model.BookmarkEntry;

/**
 * History and bookmarks in one SQLite table, a row per address: "date" is the last visit in ms (0
 * when the visit was cleared), "bookmark" is 1 for a bookmark and "created" the time it was added.
 */
public class BrowserHistory {

    private static final String TABLE = "history";
    private static Helper helper;

    static class Helper extends SQLiteOpenHelper {
        final Context appContext;

        Helper(Context appContext) {
            super(appContext, "browser.db", null, 1);
            this.appContext = appContext;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT UNIQUE NOT NULL, "
                    + "date INTEGER NOT NULL DEFAULT 0, bookmark INTEGER NOT NULL DEFAULT 0, "
                    + "created INTEGER NOT NULL DEFAULT 0, favicon BLOB)");
            db.execSQL("CREATE TABLE searches (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT UNIQUE NOT NULL, "
                    + "date INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The app's database, opened once for the running application. */
    static synchronized SQLiteDatabase getDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        if (helper == null || helper.appContext != appContext) {
            helper = new Helper(appContext);
        }
        return helper.getWritableDatabase();
    }

    /**
     * History and bookmark rows whose title or address holds the pattern (all rows for null), with
     * URL_SUGGESTION_TYPE 2 for a bookmark and 1 for history.
     */
    public static Cursor getSuggestions(Context context, String pattern) {
        String like = "%" + (pattern == null ? "" : pattern) + "%";
        return getDatabase(context).rawQuery("SELECT _id, title AS URL_SUGGESTION_TITLE, url AS URL_SUGGESTION_URL, "
                + "CASE WHEN bookmark >= 1 THEN 2 ELSE 1 END AS URL_SUGGESTION_TYPE FROM history "
                + "WHERE title LIKE ? OR url LIKE ? ORDER BY bookmark DESC, date DESC LIMIT 20",
                new String[]{like, like});
    }

    /**
     * The bookmarks; sort 0 is by title, 1 by last visit, any other value newest bookmark first.
     */
    public static Cursor getBookmarks(Context context, int sort) {
        String order = sort == 0 ? "title COLLATE NOCASE" : sort == 1 ? "date DESC" : "created DESC";
        return getDatabase(context).query(TABLE, null, "bookmark >= 1", null, null, null, order);
    }

    /** The row with that id, or null when there is none. */
    public static BookmarkEntry getEntry(Context context, long id) {
        Cursor c = getDatabase(context).query(TABLE, new String[]{"title", "url"}, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            return c.moveToFirst() ? new BookmarkEntry(c.getString(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    /** Takes the row off the bookmarks; a row that was never visited goes with it. */
    public static void deleteBookmark(Context context, long id) {
        SQLiteDatabase db = getDatabase(context);
        String[] args = {String.valueOf(id)};
        db.delete(TABLE, "_id = ? AND date = 0", args);
        ContentValues values = new ContentValues();
        values.put("bookmark", 0);
        db.update(TABLE, values, "_id = ?", args);
    }

    /** Records a visit of the address now. */
    public static void updateHistory(Context context, String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("date", System.currentTimeMillis());
        upsert(context, url, values);
    }

    public static void addBookmark(Context context, String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("bookmark", 1);
        values.put("created", System.currentTimeMillis());
        upsert(context, url, values);
    }

    public static boolean isBookmarked(Context context, String url) {
        Cursor c = getDatabase(context).query(TABLE, new String[]{"_id"}, "url = ? AND bookmark >= 1",
                new String[]{url}, null, null, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /** Stores the page's icon, as PNG bytes, on the row of its address if there is one. */
    public static void updateFavicon(Context context, String url, byte[] favicon) {
        ContentValues values = new ContentValues();
        values.put("favicon", favicon);
        getDatabase(context).update(TABLE, values, "url = ?", new String[]{url});
    }

    /** The visited rows, last visit first, with _id, title, url, bookmark, favicon and date. */
    public static Cursor getHistory(Context context) {
        return getDatabase(context).query(TABLE, new String[]{"_id", "title", "url", "bookmark", "favicon", "date"},
                "date > 0", null, null, null, "date DESC");
    }

    /** Forgets every visit; bookmarks stay. */
    public static void clearHistory(Context context) {
        SQLiteDatabase db = getDatabase(context);
        db.delete(TABLE, "bookmark = 0", null);
        ContentValues values = new ContentValues();
        values.put("date", 0);
        db.update(TABLE, values, null, null);
    }

    private static void upsert(Context context, String url, ContentValues values) {
        SQLiteDatabase db = getDatabase(context);
        if (db.update(TABLE, values, "url = ?", new String[]{url}) == 0) {
            values.put("url", url);
            db.insert(TABLE, null, values);
        }
    }
}
