/*
 * Robolectric tests of the secondary screens: the address-entry BrowserActivity, SettingActivity,
 * HomeSetActivity and AboutActivity. Each test drives a screen through its views, then checks the
 * preferences, the started activities, the dialogs, or the "search" broadcast that BrowserActivity
 * sends. assertSent checks that exactly one broadcast went out and that the saved searches hold
 * only its text. icon reads the drawable resource an ImageView was created from.
 */
package com.lorvidor.webnavigationbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvidor.ad.AdConfig;
import com.lorvidor.webnavigationbrowser.db.BrowserHistory;
import com.lorvidor.webnavigationbrowser.db.HistoryStore;
import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.sagacity.browser.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static int icon(Object view) {
        // This gives the resource id the drawable was loaded from, so a test can tell which icon
        // is shown.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private void assertSent(String url) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast must have been sent since the test began.
        assertEquals(1, sent.size());
        assertEquals("search", sent.get(0).getAction());
        assertEquals(url, sent.get(0).getStringExtra("url"));
        // The search store must hold only this text, which shows that sending a text also saves
        // it.
        assertEquals("[" + url + "]", new HistoryStore(app).getSearches().toString());
    }

    @Test
    public void addressEntrySuggestsHistoryAndBookmarksAndOpensThePick() throws Exception {
        BrowserHistory.updateHistory(app, "News", "http://news.example/");
        BrowserHistory.addBookmark(app, "Shop", "http://shop.example/");
        // "exam" matches the first two addresses but not other.test.
        BrowserHistory.updateHistory(app, "Other", "http://other.test/");
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        AutoCompleteTextView box = a.findViewById(R.id.GoUrlText);
        box.requestFocus();
        box.setText("exam");
        ListAdapter adapter = box.getAdapter();
        // Suggestions are filtered off the main thread, so the loop polls for up to 250 × 20 ms,
        // idling the looper until rows arrive.
        for (int i = 0; i < 250 && adapter.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // bookmarks (type 2) come first, then history (type 1)
        assertEquals(2, adapter.getCount());
        assertEquals(R.drawable.bookmark, icon(adapter.getView(0, null, new FrameLayout(a))
                .findViewById(R.id.AutocompleteImageView)));
        assertEquals(R.drawable.history, icon(adapter.getView(1, null, new FrameLayout(a))
                .findViewById(R.id.AutocompleteImageView)));
        // a test activity's window never turns visible, so the list is opened by hand
        box.showDropDown();
        ListView list = shadowOf(app).getLatestListPopupWindow().getListView();
        // Row 1 is the history entry. Picking it fills the box with its URL, sends that URL and
        // finishes the screen.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        assertEquals("http://news.example/", box.getText().toString());
        assertSent("http://news.example/");
        assertTrue(a.isFinishing());
    }

    @Test
    public void goButtonSendsTheTextOrOnlyCloses() {
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        TextView box = a.findViewById(R.id.GoUrlText);
        Button go = a.findViewById(R.id.GoBtn);
        box.setText("w");
        // The button label depends on whether the box is empty, and it changes as the text
        // changes.
        assertEquals("前往", go.getText().toString());
        box.setText("");
        assertEquals("取消", go.getText().toString());
        // With an empty box the button only closes the screen and sends nothing.
        go.performClick();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        a = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.GoUrlText)).setText("weather");
        a.findViewById(R.id.GoBtn).performClick();
        // Text that is not an address is sent unchanged, because turning it into a search is left
        // to the receiver.
        assertSent("weather");
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingRowsOpenScreensAndKeepChoices() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Without a stored choice, the search row shows the icon of the default engine.
        assertEquals(R.drawable.toutiao, icon(s.findViewById(R.id.SearchIcon)));
        s.findViewById(R.id.HomeSet).performClick();
        assertEquals(HomeSetActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.AboutSet).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // RestoreLastPage defaults to on. Clicking its row stores false.
        assertTrue(((ToggleButton) s.findViewById(R.id.Resume)).isChecked());
        s.findViewById(R.id.ResumeSet).performClick();
        assertFalse(PrefUtil.getBoolean("RestoreLastPage", true));
        s.findViewById(R.id.SearchSet).performClick();
        // The search row opens a popup, and its second button stores the URL that
        // AdConfig.getBaiduUrl returns as GeneralSearchUrl.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.search_bt_pop2).performClick();
        assertEquals(AdConfig.getBaiduUrl(), PrefUtil.getString("GeneralSearchUrl", null));

        // A new screen reads the stored choices at setup, so both its icon and its toggle follow
        // them.
        s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(R.drawable.baidu, icon(s.findViewById(R.id.SearchIcon)));
        assertFalse(((ToggleButton) s.findViewById(R.id.Resume)).isChecked());
    }

    @Test
    public void homeSetShowsAndSavesTheHomePage() {
        HomeSetActivity h = Robolectric.buildActivity(HomeSetActivity.class).setup().get();
        EditText url = h.findViewById(R.id.HomeSet_Url);
        // This is the home page shown when none has been saved.
        assertEquals("http://home.example/browser/go/", url.getText().toString());
        url.setText("http://start.example/");
        // Saving stores the text and closes the screen, and the next screen shows the saved value.
        h.findViewById(R.id.HomeSet_Save).performClick();
        assertTrue(h.isFinishing());
        h = Robolectric.buildActivity(HomeSetActivity.class).setup().get();
        assertEquals("http://start.example/", ((EditText) h.findViewById(R.id.HomeSet_Url)).getText().toString());
    }

    @Test
    public void aboutShowsNameVersionAndPolicies() throws Exception {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version name comes from the package info, so the check follows whatever version the
        // build declares.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        String about = ((TextView) a.findViewById(R.id.about)).getText().toString();
        assertTrue(about, about.contains("知之浏览器 V" + version));
        String[][] links = {{"隐私政策", "尊重并保护您的隐私"}, {"用户协议", "即表示您同意本协议"}};
        int[] ids = {R.id.tv_ys, R.id.tv_xy};
        for (int i = 0; i < 2; i++) {
            // Each link opens a dialog whose title and content must match the pair at the same
            // index. Its tv_cancle button dismisses it.
            a.findViewById(ids[i]).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(links[i][0], ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
            assertTrue(((TextView) d.findViewById(R.id.tv_content)).getText().toString().contains(links[i][1]));
            TextView ok = d.findViewById(R.id.tv_cancle);
            assertEquals("好的", ok.getText().toString());
            ok.performClick();
            assertFalse(d.isShowing());
        }
    }
}
