/*
 * Opens MainActivity against a StubServer proxy and checks the home news feed: its first page and
 * row layouts, paging on scroll with retry after failure, the broadcast a tapped row sends, and
 * which ad list fills the first slot under each provider flag. Every test waits on the main looper
 * and real time together, since network work runs off the main thread and posts its results back.
 * Static state in AdConfig and the image cache is reset before each test so earlier tests don't
 * leak in.
 */
package com.lorvidor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvidor.webnavigationbrowser.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.sagacity.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import ads.feed.AdView;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

    private StubServer server;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start().useAsProxy();
        // Robolectric builds a new application per test, but static fields outlive it; nulling
        // prefs before init ties AdConfig to this test's application.
        Field prefs = AdConfig.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        AdConfig.init(RuntimeEnvironment.getApplication());
        // Ads stay off unless a test turns them on, so the slot shows no provider's ad by default.
        AdConfig.setHasAd(false);
        // Marks the user agreement as accepted before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("agreed", 0).edit().putBoolean("ok", true).commit();
        // Both caches are cleared so the image hits checked in firstPageShowsRowsWithAdSlots come
        // from fresh requests, not earlier tests.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 250 rounds, each advancing the main looper 20 ms and sleeping 20 ms of real
     * time, so about 5 s at most; the looper step runs posted UI work and the sleep lets
     * background threads reply. The final assert fails the test if the condition never held.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The browser window's home tab, once its feed shows the first page. */
    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.home_news_list);
        // A count of 9 with more than one child laid out means the first page arrived and rows
        // were drawn, so getChildAt calls below find views.
        waitFor(() -> list.getCount() == 9 && list.getChildCount() > 1);
    }

    private long hits(String part) {
        return server.hits().stream().filter(h -> h.contains(part)).count();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void firstPageShowsRowsWithAdSlots() throws Exception {
        open();
        // The first page is fetched without a rowkey; later pages add one.
        assertEquals("GET news.example/api/getNews/?type=toutiao&key=dftoutiao", server.hits().get(0));
        // Child 0 is the ad slot, child 1 a row with its single-image layout, child 2 a row with
        // its three-image layout.
        View slot = list.getChildAt(0), one = list.getChildAt(1), three = list.getChildAt(2);
        assertEquals(View.VISIBLE, slot.findViewById(R.id.ad).getVisibility());
        assertEquals(View.GONE, slot.findViewById(R.id.one).getVisibility());
        assertEquals(View.VISIBLE, one.findViewById(R.id.one).getVisibility());
        assertEquals("城市新开三条公交线路", text(one, R.id.item_content));
        assertEquals("本地新闻", text(one, R.id.author_name1));
        assertEquals(View.VISIBLE, three.findViewById(R.id.three).getVisibility());
        assertEquals("秋季赏叶好去处", text(three, R.id.new_title));
        // A row may come with no images; position 7 shows the list takes such an item.
        assertTrue(((NewsItem) list.getItemAtPosition(7)).getImages().isEmpty());
        assertEquals("新款手机发布", ((NewsItem) list.getItemAtPosition(8)).getTitle());
        // Images load after the rows show, so the test waits for a hit on each of the three image
        // URLs.
        waitFor(() -> hits("GET img.example/red.png") > 0 && hits("GET img.example/green.png") > 0
                && hits("GET img.example/blue.png") > 0);
    }

    @Test
    public void scrollingLoadsNextPageAndFailedPageKeepsList() throws Exception {
        open();
        // Reaching the last row asks for the next page.
        list.setSelection(8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // At the end again while the page loads: no second request.
        list.setSelection(7);
        // 9 rows plus the 4 of the second page make 13.
        waitFor(() -> list.getCount() == 13);
        assertEquals("地铁延长运营", ((NewsItem) list.getItemAtPosition(12)).getTitle());
        // The second request carries rowkey k1 from the first answer; only two news calls in all
        // prove the repeat at the end sent none.
        assertEquals(1, hits("/getNews/?type=toutiao&key=dftoutiao&rowkey=k1"));
        assertEquals(2, hits("/getNews/"));
        // The last page's rowkey is unknown to the server: succ false.
        list.setSelection(12);
        // A failed page is reported by a toast.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // Leaving the end and coming back retries: a second request with rowkey k2 goes out.
        list.setSelection(11);
        waitFor(() -> hits("&rowkey=k2") > 1);
        // With the server gone, the request fails outright; another toast shows and the list keeps
        // its 13 rows.
        server.stop();
        int toasts = ShadowToast.shownToastCount();
        list.setSelection(12);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(13, list.getCount());
    }

    @Test
    public void tapOnNewsRowSendsSearchBroadcast() throws Exception {
        open();
        // Position 0 is the ad slot and sends nothing, so only the tap on row 1 adds a broadcast.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("search", sent.get(0).getAction());
        assertEquals("http://news.example/a/1.html", sent.get(0).getStringExtra("url"));
    }

    /**
     * Opens a fresh activity and waits until the slot's ad container gets a view, then returns
     * that view.
     */
    private View shownAd() throws InterruptedException {
        open();
        ViewGroup slot = list.getChildAt(0).findViewById(R.id.iv_ad);
        waitFor(() -> slot.getChildCount() > 0);
        return slot.getChildAt(0);
    }

    @Test
    public void providerChoiceFillsTheRightAdList() throws Exception {
        // With ads on, onCreate is run again so the app's start sees the flag.
        AdConfig.setHasAd(true);
        RuntimeEnvironment.getApplication().onCreate();
        // The flags take precedence in order: setUseTtAd on gives a TextView whatever the other
        // flag says, then setUseSogouAd on alone gives an AdView, and both off give a
        // NativeExpressADView.
        AdConfig.setUseTtAd(true);
        AdConfig.setUseSogouAd(true);
        assertEquals("广告", ((TextView) shownAd()).getText().toString());
        AdConfig.setUseTtAd(false);
        assertTrue(shownAd() instanceof AdView);
        AdConfig.setUseSogouAd(false);
        assertTrue(shownAd() instanceof NativeExpressADView);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sogouAdsReportClicksAndDownloads() throws Exception {
        AdConfig.setHasAd(true);
        AdConfig.setUseSogouAd(true);
        shownAd();
        // Showing the ad sends an impression hit before any tap.
        waitFor(() -> hits("GET track.example/imp?ad=") > 0);
        // The adapter's private list holds the AdView objects, read by reflection to tap each ad.
        Field field = AdFeedAdapter.class.getDeclaredField("sogouAds");
        field.setAccessible(true);
        List<AdView> ads = (List<AdView>) field.get(list.getAdapter());

        ((ViewGroup) ads.get(0).getChildAt(0)).getChildAt(0).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://shop.example/sale.html", link.getDataString());
        waitFor(() -> hits("GET track.example/click?ad=1") == 1);

        ((ViewGroup) ads.get(1).getChildAt(0)).getChildAt(0).performClick();
        waitFor(() -> hits("GET track.example/click?ad=2") == 1 && hits("GET track.example/ds?ad=2") == 1
                && hits("GET track.example/sf?ad=2") == 1);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), ".sogouads/apk/ad_2.apk");
        assertEquals("stand-in app file\n", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        List<String> hits = server.hits();
        int saved = hits.indexOf("GET apps.example/game.apk");
        assertTrue(saved >= 0 && hits.indexOf("GET track.example/df?ad=2") > saved);
    }
}
