/*
 * Checks DownloadActivity against Robolectric's download manager: queuing a download from a page
 * and storing its id, the list that shows stored downloads and refreshes while resumed, edit and
 * delete, pause of the refresh, and removal of failed downloads. Ids live as a comma-separated
 * list in the downloadids preference, which download reads to find the request it just queued.
 * Each test shapes a request's status and byte counts by hand, then advances the main looper so
 * the activity's refresh picks them up.
 */
package com.lorvidor.webnavigationbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.sagacity.browser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private ActivityController<DownloadActivity> controller;
    private DownloadActivity activity;
    private ShadowDownloadManager downloads;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its path roots in a static cache; clearing it makes them be rebuilt
        // from the storage directory set below for this test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Robolectric keeps the public folders apart from external storage; a device has them in it.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // setup runs create, start and resume, so the list refreshes from the first tick.
        controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        activity = controller.get();
        // The shadow exposes the requests the activity queued, by id.
        downloads = shadowOf(activity.downloadManager);
        list = (ListView) activity.findViewById(R.id.Download_List);
    }

    /** A page hands over a file; DownloadManager then reports it with these values. */
    private ShadowRequest download(String name, int status, long bytes) {
        DownloadActivity.startDownload(activity, "http://files.example/" + name, null, "application/zip");
        String[] ids = PrefUtil.getString("downloadids", "").split(",");
        ShadowRequest request = Shadow.extract(downloads.getRequest(Long.parseLong(ids[ids.length - 1])));
        request.setStatus(status);
        request.setBytesSoFar(bytes);
        request.setTotalSize(1000);
        return request;
    }

    /** Lets a second pass, so the list refreshes and lays out its rows. */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private View view(int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    /**
     * Delete buttons and rows act on a touch that ends with ACTION_UP, not on a click.
     */
    private void touchUp(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void pageDownloadIsQueuedAndIdStored() {
        // The first request gets id 0 and a name from the URL path; the second, id 1, takes its
        // name from the Content-Disposition header.
        DownloadActivity.startDownload(activity, "http://files.example/dl/report.pdf", null, "application/pdf");
        DownloadActivity.startDownload(activity, "http://files.example/get?id=7",
                "attachment; filename=\"song.mp3\"", "audio/mpeg");
        ShadowRequest request = Shadow.extract(downloads.getRequest(1));
        assertEquals("song.mp3", request.getTitle());
        assertEquals("audio/mpeg", request.getMimeType());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "song.mp3")), request.getDestination());
        // Ids are stored in queue order, joined by commas.
        assertEquals("0,1", PrefUtil.getString("downloadids", ""));
        assertEquals("开始下载：song.mp3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listShowsStoredDownloadsAndRefreshes() throws Exception {
        tick();
        // With no stored ids the list is empty and the empty view shows.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Download_Empty).getVisibility());
        ShadowRequest request = download("a.zip", DownloadManager.STATUS_RUNNING, 250);
        tick();
        assertEquals("a.zip", text(0, R.id.DownloadName));
        assertEquals("250B / 1000B", text(0, R.id.DownloadLength));
        assertEquals("25%", text(0, R.id.RowProgress));
        // While paused the list doesn't refresh, so the row still reads 25% although 1000 bytes
        // are done.
        controller.pause();
        request.setBytesSoFar(1000);
        tick();
        assertEquals("25%", text(0, R.id.RowProgress));
        controller.resume();
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The file is written so the finished row has something to open.
        Files.write(new File(request.getDestination().getPath()).toPath(), new byte[1000]);
        tick();
        // A finished download shows its label in place of the bytes done and hides its progress
        // bar.
        assertEquals("已完成 / 1000B", text(0, R.id.DownloadLength));
        assertEquals(View.GONE, view(0, R.id.ProgressBar).getVisibility());
        View row = view(0, R.id.Downloadline);
        // The finished row opens its file through a content URI, not a file path.
        shadowOf(row).getOnTouchListener().onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", open.getData().getScheme());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
    }

    @Test
    public void editButtonShowsAndHidesDelete() {
        download("a.zip", DownloadManager.STATUS_RUNNING, 0);
        tick();
        assertEquals(View.GONE, view(0, R.id.BtnDelete).getVisibility());
        activity.findViewById(R.id.Download_Edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(0, R.id.BtnDelete).getVisibility());
        activity.findViewById(R.id.Download_Edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(0, R.id.BtnDelete).getVisibility());
    }

    @Test
    public void deleteRemovesDownloadAndRewritesIds() {
        download("a.zip", DownloadManager.STATUS_RUNNING, 0);
        download("b.zip", DownloadManager.STATUS_RUNNING, 0);
        download("c.zip", DownloadManager.STATUS_RUNNING, 0);
        activity.findViewById(R.id.Download_Edit).performClick();
        tick();
        // Deleting the middle row removes the request and rewrites ids from 0,1,2 to 0,2.
        touchUp(view(1, R.id.BtnDelete));
        assertEquals(2, downloads.getRequestCount());
        assertEquals("0,2", PrefUtil.getString("downloadids", ""));
        tick();
        assertEquals(2, list.getCount());
        assertEquals("c.zip", text(1, R.id.DownloadName));
        // Row 1 is now c, id 2, leaving 0; deleting a then leaves an empty string.
        touchUp(view(1, R.id.BtnDelete));
        assertEquals("0", PrefUtil.getString("downloadids", ""));
        touchUp(view(0, R.id.BtnDelete));
        assertEquals("", PrefUtil.getString("downloadids", ""));
    }

    @Test
    public void recycledRowsDoNotOpenTheFileTheyShowedBefore() throws Exception {
        // a finished with its file on disk, b finished but has no file, c still runs.
        ShadowRequest a = download("a.zip", DownloadManager.STATUS_SUCCESSFUL, 1000);
        Files.write(new File(a.getDestination().getPath()).toPath(), new byte[1000]);
        download("b.zip", DownloadManager.STATUS_SUCCESSFUL, 1000);
        download("c.zip", DownloadManager.STATUS_RUNNING, 0);
        activity.findViewById(R.id.Download_Edit).performClick();
        tick();
        // Deleting a moves b into the row that showed a; the row must not keep a's open listener.
        touchUp(view(0, R.id.BtnDelete));
        tick();
        // b's file is gone and c runs: the row that showed a's file keeps no tap that opens it.
        assertEquals("b.zip", text(0, R.id.DownloadName));
        assertNull(shadowOf(view(0, R.id.Downloadline)).getOnTouchListener());
        touchUp(view(0, R.id.BtnDelete));
        tick();
        assertEquals("c.zip", text(0, R.id.DownloadName));
        assertNull(shadowOf(view(0, R.id.Downloadline)).getOnTouchListener());
        assertEquals("2", PrefUtil.getString("downloadids", ""));
    }

    @Test
    public void pauseFreezesTheBytesEveryRowShows() {
        ShadowRequest a = download("a.zip", DownloadManager.STATUS_RUNNING, 100);
        download("b.zip", DownloadManager.STATUS_RUNNING, 300);
        tick();
        // The control pauses the refresh for every row, so a's new 500 bytes don't show and b
        // stays as it was.
        view(0, R.id.DownloadControl).performClick();
        a.setBytesSoFar(500);
        tick();
        assertEquals("100B / 1000B", text(0, R.id.DownloadLength));
        assertEquals("100B / 1000B", text(1, R.id.DownloadLength));
        assertEquals("10%", text(0, R.id.RowProgress));
        // A second click resumes: a now reads 500 of 1000, 50%.
        view(0, R.id.DownloadControl).performClick();
        tick();
        assertEquals("500B / 1000B", text(0, R.id.DownloadLength));
        assertEquals("50%", text(0, R.id.RowProgress));
    }

    @Test
    public void failedDownloadIsRemoved() {
        // The failed download is dropped from the manager and from downloadids on the first tick;
        // the list shows only b after the next.
        download("a.zip", DownloadManager.STATUS_FAILED, 0);
        download("b.zip", DownloadManager.STATUS_RUNNING, 0);
        tick();
        assertEquals(1, downloads.getRequestCount());
        assertEquals("1", PrefUtil.getString("downloadids", ""));
        tick();
        assertEquals(1, list.getCount());
        assertEquals("b.zip", text(0, R.id.DownloadName));
    }
}
