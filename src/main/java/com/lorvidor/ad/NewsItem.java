/*
 * Holds one news entry from the feed; a blank instance also serves as an ad slot in the list
 * adapter. Identity rests on the url alone, and natural order puts later date strings first.
 */
package com.lorvidor.ad;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewsItem implements Comparable<NewsItem>, Serializable {

    private String date;
    private String title;
    private String source;
    private String category;
    private String url;
    /**
     * Starts empty, so a blank item has zero images, which the adapter reads as an ad row.
     */
    private List<String> images = new ArrayList<String>();

    public NewsItem() {
    }

    /**
     * Compares date strings lexicographically in reverse, so the larger string sorts first. If
     * either date is null, the two items compare as equal.
     */
    @Override
    public int compareTo(NewsItem another) {
        if (another.getDate() == null || this.getDate() == null)
            return 0;
        return another.getDate().compareTo(this.getDate());
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "NewsItem [date=" + date + ", title=" + title
                + ", source=" + source + ", category=" + category + ", url="
                + url + ", images=" + images + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NewsItem)) {
            return false;
        }
        NewsItem item = (NewsItem) obj;
        boolean b = true;
        // Two items with null urls are equal, so blank entries equal each other and any fetched
        // item that lacks a url.
        if (url != null) {
            b = url.equals(item.url);
        } else if (item.url != null) {
            b = false;
        }
        return b;
    }

    @Override
    public int hashCode() {

        // Hashes only the url, matching equals, and gives 0 for a null url.
        return url != null ? url.hashCode() : 0;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
