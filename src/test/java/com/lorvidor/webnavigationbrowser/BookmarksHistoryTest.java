/*
 * Checks the bookmarks and history screens: the two tabs and their order, bookmarks listed newest
 * first with copy and delete from the long-press menu, history grouped by age, and that a tap on
 * either list broadcasts the URL and closes the screen. Entries are written through BrowserHistory
 * before each activity is built, and the main looper is idled so list rows exist before
 * getChildAt.
 */
package com.lorvidor.webnavigationbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvidor.webnavigationbrowser.db.BrowserHistory;
import com.lorvidor.webnavigationbrowser.model.HistoryEntry;
import com.sagacity.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class BookmarksHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the first broadcast only, so a test that taps twice clears the broadcasts between
     * taps.
     */
    private String sentUrl() {
        return shadowOf(app).getBroadcastIntents().get(0).getStringExtra("url");
    }

    /** Long-presses a row of the list and picks an item of its context menu. */
    private static void longPress(ListView list, int row, int item) {
        // Idling first lays out the rows; otherwise getChildAt may return null.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(row).showContextMenu();
        // The context menu shows as an AlertDialog list; item 0 copies the URL and item 1 deletes,
        // as the tests use them.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = TabActivityShadow.class)
    public void tabsAreBookmarksThenHistory() {
        TabHost host = Robolectric.buildActivity(BookmarksHistoryActivity.class).setup().get().getTabHost();
        String[][] tabs = {{"bookmarks", "收藏", BookmarksListActivity.class.getName()},
                {"history", "历史", HistoryListActivity.class.getName()}};
        for (String[] t : tabs) {
            // Each tag's indicator label and the activity its content intent starts are checked in
            // the order of the tabs array.
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getSpecByTag(t[0]));
            assertEquals(t[1], text(spec.getIndicatorAsView(), R.id.tab_lable));
            assertEquals(t[2], spec.getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("bookmarks", shadowOf(host).getCurrentTabSpec().getTag());
    }

    @Test
    public void bookmarksNewestFirstCopyAndDelete() throws Exception {
        // Old is visited and bookmarked; New is only bookmarked, which decides what delete leaves
        // behind.
        BrowserHistory.updateHistory(app, "Old", "http://old.example/");
        BrowserHistory.addBookmark(app, "Old", "http://old.example/");
        // The pause gives New a later timestamp so it sorts first.
        Thread.sleep(5);
        BrowserHistory.addBookmark(app, "New", "http://new.example/");
        BookmarksListActivity a = Robolectric.buildActivity(BookmarksListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.BookmarksListActivity_List);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New", text(list.getChildAt(0), R.id.BookmarkRow_Title));
        assertEquals("http://old.example/", text(list.getChildAt(1), R.id.BookmarkRow_Url));

        // Row 1 is Old, the older bookmark; menu item 0 puts its URL on the clipboard.
        longPress(list, 1, 0);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://old.example/", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // a bookmark never visited goes entirely; a visited one stays in history
        long newId = list.getItemIdAtPosition(0);
        // Deleting New, never visited, removes its row from the database as well.
        longPress(list, 0, 1);
        assertEquals(1, list.getCount());
        assertNull(BrowserHistory.getEntry(app, newId));
        // Deleting Old clears its bookmark, but the history row from the visit stays, so one
        // history entry remains.
        longPress(list, 0, 1);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.BookmarksListActivity_EmptyTextView).getVisibility());
        assertFalse(BrowserHistory.isBookmarked(app, "http://old.example/"));
        assertEquals(1, BrowserHistory.getHistory(app).getCount());
    }

    @Test
    public void bookmarkTapOpensItOrTheHomePageWhenGone() {
        BrowserHistory.addBookmark(app, "Shop", "http://shop.example/");
        BookmarksListActivity a = Robolectric.buildActivity(BookmarksListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.BookmarksListActivity_List);
        shadowOf(list).performItemClick(0);
        assertEquals("http://shop.example/", sentUrl());
        assertTrue(a.isFinishing());

        // Cleared so sentUrl reads the broadcast of the second tap.
        shadowOf(app).clearBroadcastIntents();
        a = Robolectric.buildActivity(BookmarksListActivity.class).setup().get();
        list = a.findViewById(R.id.BookmarksListActivity_List);
        // The bookmark is deleted after the list loaded, so the row still shows but its entry is
        // gone and the tap falls back to the home page URL.
        BrowserHistory.deleteBookmark(app, list.getItemIdAtPosition(0));
        shadowOf(list).performItemClick(0);
        assertEquals("http://home.example/browser/go/", sentUrl());
    }

    @Test
    public void historyGroupedByAgeNewestFirstAndOpens() {
        // Ages in order of index: now-1 ms, now, three days, one day, sixty days. Indices 0 and 1
        // fall in the first group, 3 in the second, 2 in the third and 4 in the last, so the group
        // sizes are 2, 1, 1, 1.
        long now = System.currentTimeMillis(), day = 86400000L;
        long[] dates = {now - 1, now, now - 3 * day, now - day, now - 60 * day};
        SQLiteDatabase db = null;
        for (int i = 0; i < dates.length; i++) {
            String url = "http://" + i + ".example/";
            BrowserHistory.updateHistory(app, "Page " + i, url);
            // The database is opened once after the first entry exists; each date is then
            // rewritten through SQL to set the entry's age.
            db = db != null ? db : app.openOrCreateDatabase("browser.db", 0, null);
            db.execSQL("UPDATE history SET date = ? WHERE url = ?", new Object[]{dates[i], url});
        }
        db.close();
        HistoryListActivity a = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        ExpandableListView list = a.findViewById(R.id.HistoryListActivity_List);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        String[] groups = {"今天", "昨天", "最近7天", "更久之前"};
        int[] sizes = {2, 1, 1, 1};
        assertEquals(groups.length, adapter.getGroupCount());
        for (int g = 0; g < groups.length; g++) {
            assertEquals(groups[g], adapter.getGroup(g));
            assertEquals(sizes[g], adapter.getChildrenCount(g));
        }
        assertEquals("http://4.example/", ((HistoryEntry) adapter.getChild(3, 0)).getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // Flat child 0 is the first group's header; rows 1 and 2 show Page 1 (now) before Page 0
        // (now-1 ms), newest first.
        assertEquals("Page 1", text(list.getChildAt(1), R.id.HistoryRow_Title));
        assertEquals("Page 0", text(list.getChildAt(2), R.id.HistoryRow_Title));
        // Flat position 2 is Page 0, so its URL is broadcast.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        assertEquals("http://0.example/", sentUrl());
        assertTrue(a.isFinishing());
    }
}
