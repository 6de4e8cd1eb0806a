/*
 * An immutable snapshot of one download's state, built once from DownloadManager's report and then
 * only read, so any change in progress needs a new instance.
 */
package com.lorvidor.webnavigationbrowser.model;

/** One download as DownloadManager reports it. */
public class DownloadEntry {

    private final long id;
    private final String title;
    private final int status;
    private final long downloadedBytes;
    private final long totalBytes;
    private final String path;
    private final String mimeType;

    public DownloadEntry(long id, String title, int status, long downloadedBytes, long totalBytes, String path,
            String mimeType) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.path = path;
        this.mimeType = mimeType;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /** Percent done, 0 to 100; 0 while the total is unknown. */
    public int getProgress() {
        // Also guards the division below against a zero total, which would otherwise throw an
        // ArithmeticException.
        if (totalBytes <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps the percentage in whole numbers, e.g. 512 of 2048
        // bytes gives 51200 / 2048 = 25.
        return (int) (downloadedBytes * 100 / totalBytes);
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }
}
