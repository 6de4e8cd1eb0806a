package com.lorvidor.webnavigationbrowser.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A visited page, as the history list shows it. */
public class HistoryEntry {

    private final long id;
    private final String title;
    private final String url;
    private final boolean bookmark;
    private final byte[] favicon;

    public HistoryEntry(long id, String title, String url, boolean bookmark, byte[] favicon) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.bookmark = bookmark;
        this.favicon = favicon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /** The stored icon decoded, or null when there is none. */
    public Bitmap getFavicon() {
        if (favicon == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
    }
}
