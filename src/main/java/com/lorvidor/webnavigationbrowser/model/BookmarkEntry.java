/*
 * Holds a title and address read back from one stored row; both are set once and only read
 * afterwards.
 */
package com.lorvidor.webnavigationbrowser.model;

/** A bookmark: its title and address. */
public class BookmarkEntry {

    private final String title;
    private final String url;

    public BookmarkEntry(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
