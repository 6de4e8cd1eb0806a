/*
 * Checks the application's start: the ad SDKs start only when the ad flag is on and the agreement
 * is accepted, and the launcher activity shows the browser window with the agreement dialog on
 * top. Static fields of AdConfig and both SDK classes are read and reset by reflection, so each
 * run of onCreate starts from a blank state.
 */
package com.lorvidor.webnavigationbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lorvidor.ad.AdConfig;
import com.qq.e.comm.managers.GDTAdSdk;
import com.sagacity.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BrowserAppTest {

    /**
     * Reads a static field by reflection, writing value into it first when set is true; the result
     * is the field's value after any write.
     */
    private static Object staticField(Class<?> type, String name, boolean set, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (set) {
            field.set(null, value);
        }
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        staticField(type, name, true, value);
    }

    /** Runs the app's start with the given ad flag and agreement; true when the ad SDKs started. */
    private static boolean adsStartedWith(boolean hasAd, boolean agreed) throws Exception {
        BrowserApp app = (BrowserApp) RuntimeEnvironment.getApplication();
        // Every static is reset before each run; without this a run that started the SDKs would
        // make the next run look started too.
        setStatic(AdConfig.class, "prefs", null);
        setStatic(GDTAdSdk.class, "appId", null);
        setStatic(TTAdSdk.class, "config", null);
        setStatic(TTAdSdk.class, "started", false);
        AdConfig.init(app);
        AdConfig.setHasAd(hasAd);
        app.getSharedPreferences("agreed", 0).edit().putBoolean("ok", agreed).commit();
        app.onCreate();
        // A non-null appId marks the one SDK as started; the other must agree, so both start
        // together or neither does.
        boolean gdtStarted = staticField(GDTAdSdk.class, "appId", false, null) != null;
        assertEquals(gdtStarted, staticField(TTAdSdk.class, "started", false, null));
        return gdtStarted;
    }

    @Test
    public void adSdksStartOnlyWithAdsOnAndAgreement() throws Exception {
        assertTrue(adsStartedWith(true, true));
        assertFalse(adsStartedWith(true, false));
        assertFalse(adsStartedWith(false, true));
    }

    @Test
    public void launcherShowsBrowserWindowWithAgreementFirst() throws Exception {
        BrowserApp app = (BrowserApp) RuntimeEnvironment.getApplication();
        // The launcher is taken from the manifest's launch intent rather than named, so the test
        // follows whichever activity the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals("搜索或输入网址", ((TextView) activity.findViewById(R.id.main_url_bar)).getHint());
        assertTrue(activity.findViewById(R.id.home_search_box).isShown());
        // The latest dialog is the agreement, shown over the browser window.
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title);
        assertEquals("用户协议和隐私政策", title.getText().toString());
    }
}
