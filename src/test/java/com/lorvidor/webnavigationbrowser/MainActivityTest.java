/*
 * Robolectric tests that drive MainActivity through its buttons, menus and "search" broadcasts,
 * then check which URL the shown web view loaded, what went into history, preferences and the
 * saved searches, and which screens were started. Before each test, setUp clears AdConfig's static
 * prefs field by reflection and then re-initialises AdConfig and PrefUtil against the new test
 * application, so values written by an earlier test do not leak in. The helpers build on each
 * other: start writes the agreement flag and builds the activity, open sends the broadcast and
 * drains the main looper, loadPage also fires the page-load callbacks, and menuItem and pages
 * click through popups. Many tests call these helpers in sequence on one activity and rely on the
 * state that earlier steps left behind.
 */
package com.lorvidor.webnavigationbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvidor.ad.AdConfig;
import com.lorvidor.webnavigationbrowser.db.BrowserHistory;
import com.lorvidor.webnavigationbrowser.db.HistoryStore;
import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.lorvidor.webnavigationbrowser.view.CustomWebView;
import com.sagacity.browser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The field is static and outlives a test's application, so it is set to null first;
        // otherwise init could keep preferences bound to an earlier application.
        Field prefs = AdConfig.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // AdConfig is initialised before PrefUtil, after its field has been cleared. Both must run
        // before any activity is built, because the tests read values through them.
        AdConfig.init(app);
        PrefUtil.init(app);
    }

    private MainActivity start(boolean agreed) {
        // The flag has to be stored before the activity is built, because it is read at startup to
        // decide whether the agreement dialog is shown. commit writes it synchronously, so the
        // value is already there when setup runs.
        app.getSharedPreferences("agreed", 0).edit().putBoolean("ok", agreed).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void idle() {
        // Tasks posted to the main looper, including broadcast delivery, only run when it is
        // idled. Without this step the activity would not yet have reacted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(String text) {
        app.sendBroadcast(new Intent("search").putExtra("url", text));
        idle();
    }

    private ViewFlipper flipper(MainActivity activity) {
        return (ViewFlipper) activity.findViewById(R.id.main_flipper);
    }

    /** The web view of the page shown, or null when a home view is shown. */
    private CustomWebView shownWebView(MainActivity activity) {
        ViewGroup shown = (ViewGroup) flipper(activity).getCurrentView();
        // Inside the web layout, child 1 is the CustomWebView. Any other shown view counts as a
        // home view and gives null.
        return shown.getId() == R.id.web_layout ? (CustomWebView) shown.getChildAt(1) : null;
    }

    private void loadPage(MainActivity activity, String url) {
        open(url);
        CustomWebView webView = shownWebView(activity);
        // Firing the client callbacks is what makes the activity treat the page as finished.
        // finishedPagesAreRecordedUnlessBrowsingPrivately depends on this for history and the
        // isCollect flag.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(url);
        idle();
    }

    private void menuItem(MainActivity activity, int position) {
        activity.findViewById(R.id.main_menu_btn).performClick();
        // The menu button opens a popup, and the latest popup window is taken to be that menu.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.myGridView);
        // The position is passed as both position and id. The grid positions are fixed by the
        // menu's order, so reordering the menu breaks these tests.
        grid.performItemClick(null, position, position);
        idle();
    }

    /** Opens the tab list and returns its rows. */
    private ListView pages(MainActivity activity) {
        activity.findViewById(R.id.main_tabs_btn).performClick();
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.mListView);
    }

    @Test
    public void firstStartShowsAgreementUntilAgreed() {
        MainActivity activity = start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An activity started with the flag false shows the agreement dialog.
        assertTrue(dialog.isShowing());
        // Clicking tv_cancle both stores the flag as true and dismisses the dialog.
        dialog.findViewById(R.id.tv_cancle).performClick();
        assertTrue(app.getSharedPreferences("agreed", 0).getBoolean("ok", false));
        assertFalse(dialog.isShowing());

        // The reset clears the dialog record, so the null that follows proves that a start with
        // the flag already true shows no dialog.
        ShadowDialog.reset();
        start(true);
        assertNull(ShadowDialog.getLatestDialog());

        activity = start(false);
        // tv_quit finishes the activity instead of storing the flag.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_quit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchBroadcastOpensAddressOrSearchesText() {
        MainActivity activity = start(true);
        // Text made only of spaces opens nothing, so the home view stays shown.
        open("   ");
        assertNull(shownWebView(activity));
        open("example.com/a");
        assertEquals("http://example.com/a", shadowOf(shownWebView(activity)).getLastLoadedUrl());
        open("https://example.com");
        assertEquals("https://example.com", shadowOf(shownWebView(activity)).getLastLoadedUrl());
        // Text containing a space is searched instead of opened. It is URL-encoded into the
        // default search URL, with the space written as "+", and AdConfig.getSearchTtParam is
        // appended.
        open("知之 a.b");
        assertEquals("https://so.toutiao.com/search?keyword=%E7%9F%A5%E4%B9%8B+a.b" + AdConfig.getSearchTtParam(),
                shadowOf(shownWebView(activity)).getLastLoadedUrl());
        // The GeneralSearchUrl preference chooses the search URL. Because it is read again on each
        // open, the next search already uses the new engine.
        PrefUtil.putString("GeneralSearchUrl", AdConfig.getBingUrl());
        open("cats");
        assertEquals("http://cn.bing.com/search?q=cats", shadowOf(shownWebView(activity)).getLastLoadedUrl());
    }

    @Test
    public void addressBarOpensEntryScreen() {
        MainActivity activity = start(true);
        activity.findViewById(R.id.main_url_bar).performClick();
        // Tapping the address bar starts BrowserActivity instead of editing in place.
        assertEquals(BrowserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishedPagesAreRecordedUnlessBrowsingPrivately() {
        MainActivity activity = start(true);
        loadPage(activity, "http://a.example/");
        // Bookmarking b before it loads makes its finished load set isCollect to true.
        BrowserHistory.addBookmark(activity, "B", "http://b.example/");
        loadPage(activity, "http://b.example/");
        assertTrue(PrefUtil.getBoolean("isCollect", false));
        // With isEnableTrace off, c is not added to history, and isCollect turns false because c
        // has no bookmark.
        PrefUtil.putBoolean("isEnableTrace", false);
        loadPage(activity, "http://c.example/");
        assertFalse(PrefUtil.getBoolean("isCollect", true));

        Cursor history = BrowserHistory.getHistory(activity);
        // Only a and b were recorded. The first row is b, the later of the two, so history is read
        // newest first.
        assertEquals(2, history.getCount());
        history.moveToFirst();
        assertEquals("http://b.example/", history.getString(history.getColumnIndex("url")));
        history.close();
    }

    @Test
    public void pageDownloadIsHandedToDownloadManager() {
        MainActivity activity = start(true);
        open("http://a.example/");
        shadowOf(shownWebView(activity)).getDownloadListener()
                .onDownloadStart("http://a.example/f.zip", "agent", null, "application/zip", 10);
        // The first download id under Robolectric is 0, and it is stored in the downloadids
        // preference.
        assertEquals("0", PrefUtil.getString("downloadids", ""));
        // The toast names the file, taken from the last path segment of the URL.
        assertEquals("开始下载：f.zip", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInPageThenHome() {
        MainActivity activity = start(true);
        open("http://a.example/");
        CustomWebView webView = shownWebView(activity);
        // While the page can go back, back steps back inside the web view.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        // Once the page cannot go back, back returns to the home view and does not finish the
        // activity.
        activity.onBackPressed();
        assertNull(shownWebView(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeSearchSavesTextAndClearsSavedSearches() throws InterruptedException {
        MainActivity activity = start(true);
        AutoCompleteTextView box = (AutoCompleteTextView) activity.findViewById(R.id.home_search_box);
        box.setText("weather");
        activity.findViewById(R.id.home_search_btn).performClick();
        assertTrue(shadowOf(shownWebView(activity)).getLastLoadedUrl().contains("keyword=weather"));
        // The searched text is saved, and index 0 holds it.
        assertEquals("weather", new HistoryStore(activity).getSearches().get(0));

        activity.onBackPressed();
        box.performClick();
        // One saved search plus a last row that clears the saved searches gives a count of 2.
        assertEquals(2, box.getAdapter().getCount());
        assertEquals("删除搜索记录", box.getAdapter().getItem(1));
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(box.getAdapter());
        // Clicking row 1, the clear row, empties both the store and the adapter. A ListView
        // holding the box's adapter is passed as the parent view.
        box.getOnItemClickListener().onItemClick(dropDown, null, 1, 1);
        assertTrue(new HistoryStore(activity).getSearches().isEmpty());
        assertEquals(0, box.getAdapter().getCount());

        new HistoryStore(activity).saveSearch("alpha one");
        new HistoryStore(activity).saveSearch("beta two");
        box.performClick();
        box.setText("al");
        // Filtering runs off the main thread, so the loop polls for up to 100 × 20 ms and idles
        // the looper to deliver results. It stops when "al" matches only "alpha one".
        for (int i = 0; i < 100 && box.getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            idle();
        }
        box.showDropDown();
        ListView typed = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("alpha one", ((TextView) typed.getAdapter().getView(0, null, typed)).getText().toString());
        typed.performItemClick(null, 0, 0);
        // Picking a typed suggestion searches it, with its space encoded as "+".
        assertTrue(shadowOf(shownWebView(activity)).getLastLoadedUrl().contains("keyword=alpha+one"));
    }

    @Test
    public void menuOpensScreensAndActsOnPage() {
        MainActivity activity = start(true);
        // Positions 4, 8 and 10 each start a screen. Positions 5, 6 and 7 act on the loaded page,
        // so the page is loaded first.
        menuItem(activity, 4);
        assertEquals(BookmarksHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menuItem(activity, 8);
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menuItem(activity, 10);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        loadPage(activity, "http://a.example/");
        menuItem(activity, 5);
        assertTrue(BrowserHistory.isBookmarked(activity, "http://a.example/"));
        menuItem(activity, 6);
        assertEquals(1, shadowOf(shownWebView(activity)).getReloadInvocations());
        menuItem(activity, 7);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser, and the actual share intent travels in EXTRA_INTENT
        // with the page URL as its text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://a.example/", share.getStringExtra(Intent.EXTRA_TEXT));

        int before = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        menuItem(activity, 2);
        int after = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        // Position 2 toggles brightness. If the setting reads 255, the default used when none is
        // stored, it must drop below 255; otherwise it must go back to 255.
        assertTrue(before == 255 ? after < 255 : after == 255);

        // Position 11 exits the app.
        menuItem(activity, 11);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsApplyImagesAndFullScreen() {
        MainActivity activity = start(true);
        open("http://a.example/");
        PrefUtil.putBoolean("isEnableImages", false);
        PrefUtil.putBoolean("isEnableFullscreen", true);
        // applySettings reads the preferences again, so both changes take effect on the page
        // already open.
        activity.applySettings();
        assertTrue(shownWebView(activity).getSettings().getBlockNetworkImage());
        assertEquals(View.GONE, activity.findViewById(R.id.main_top_bar).getVisibility());
        View exit = activity.findViewById(R.id.main_exit_fullscreen_btn);
        assertEquals(View.VISIBLE, exit.getVisibility());
        // The exit button shows the top bar again and hides itself.
        exit.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_top_bar).getVisibility());
        assertEquals(View.GONE, exit.getVisibility());
    }

    @Test
    public void clearDataEmptiesHistoryAndSearches() {
        MainActivity activity = start(true);
        loadPage(activity, "http://a.example/");
        new HistoryStore(activity).saveSearch("x");
        // clearData empties history and saved searches, clears the web view's cache and shows a
        // confirmation toast.
        activity.clearData();
        assertEquals(0, BrowserHistory.getHistory(activity).getCount());
        assertTrue(new HistoryStore(activity).getSearches().isEmpty());
        assertTrue(shadowOf(shownWebView(activity)).wasClearCacheCalled());
        assertEquals("已清除痕迹", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabMessagesKeepCurrentIndexOnShownTab() {
        MainActivity activity = start(true);
        open("http://a.example/");
        // Bookmarking page a here is what makes isCollect true when tab 0 is shown again later.
        menuItem(activity, 5);
        activity.findViewById(R.id.main_tabs_btn).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.linAddButton).performClick();
        idle();
        // The added tab gets index 1 and starts on the home view. currentTabIndex is static, so
        // tests read it on the class.
        assertEquals(1, MainActivity.currentTabIndex);
        assertNull(shownWebView(activity));
        open("http://b.example/");

        // Switching tabs sets the index, shows that tab's page and sets isCollect from that page:
        // true for the bookmarked a, false for b.
        pages(activity).performItemClick(null, 0, 0);
        idle();
        assertEquals(0, MainActivity.currentTabIndex);
        assertEquals("http://a.example/", shadowOf(shownWebView(activity)).getLastLoadedUrl());
        assertTrue(PrefUtil.getBoolean("isCollect", false));
        pages(activity).performItemClick(null, 1, 1);
        idle();
        assertFalse(PrefUtil.getBoolean("isCollect", true));
        pages(activity).performItemClick(null, 0, 0);
        idle();

        ListView pages = pages(activity);
        // Removing tab 1 while tab 0 is shown keeps index 0 and page a.
        pages.getAdapter().getView(1, null, pages).findViewById(R.id.Remove_label_page).performClick();
        idle();
        assertEquals(0, MainActivity.currentTabIndex);
        assertEquals("http://a.example/", shadowOf(shownWebView(activity)).getLastLoadedUrl());
        pages = pages(activity);
        // Removing the last page tab still leaves one tab showing the home view, so the button
        // reads "1".
        pages.getAdapter().getView(0, null, pages).findViewById(R.id.Remove_label_page).performClick();
        idle();
        assertEquals(0, MainActivity.currentTabIndex);
        assertNull(shownWebView(activity));
        assertEquals("1", ((Button) activity.findViewById(R.id.main_tabs_btn)).getText().toString());
    }

    @Test
    public void lastPageReopensAtNextStartWhenRestoring() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        // The flag is written after the controller is built but before setup, for the same reason
        // as in start.
        app.getSharedPreferences("agreed", 0).edit().putBoolean("ok", true).commit();
        first.setup();
        loadPage(first.get(), "http://a.example/");
        // Pausing and destroying the first activity saves the last page, and the next start loads
        // it again.
        first.pause().stop().destroy();
        MainActivity second = start(true);
        assertEquals("http://a.example/", shadowOf(shownWebView(second)).getLastLoadedUrl());

        PrefUtil.putBoolean("RestoreLastPage", false);
        // onPause runs again with restoring turned off, so the start after it opens on the home
        // view.
        second.onPause();
        assertNull(shownWebView(start(true)));
    }
}
