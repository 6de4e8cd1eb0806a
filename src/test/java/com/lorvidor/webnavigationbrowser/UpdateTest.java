/*
 * Robolectric tests of the update check started from SettingActivity's SuggestSet row. A
 * StubServer acting as proxy serves the stored JSON answer and APK from stubs/data, or from a
 * temporary folder holding an altered answer. setUp resets two static caches before building the
 * activity, and tearDown stops any server a test started. waitFor pumps the main looper until a
 * condition holds or 10 s pass. The tests cover the dialog for a newer version, download and
 * install, reuse of an APK already present, forced updates, an unreachable server, and an answer
 * whose version is not newer.
 */
package com.lorvidor.webnavigationbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.lorvidor.ad.AdConfig;
import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.sagacity.browser.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The path mirrors the host and path that the stub server serves this answer under.
     */
    private static final File JSON = new File("stubs/data/update.example/static/wifi/com.lorvidor.browser.json");
    private static final File SERVED_APK = new File(JSON.getParentFile(), "browser.apk");
    /**
     * This is the form in which the server's hit log records the APK request.
     */
    private static final String APK_HIT = "GET update.example/static/wifi/browser.apk";
    /**
     * A FileProvider URI under its "external" root, pointing at the file that localApk names.
     */
    private static final String INSTALL_URI = "content://com.sagacity.browser.fileprovider/external/"
            + BrowserUtils.appDir + "/update/browser.apk";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        // AdConfig's prefs and FileProvider's roots are static: drop the last test's.
        Field prefs = AdConfig.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // FileProvider caches its path roots per authority. Clearing the cache makes them be
        // rebuilt for this test's application and storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AdConfig.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Reaching the deadline does not fail the test; the assertion that follows does.
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Taps 检查更新 and waits for the dialog. */
    private AlertDialog checkForUpdate() throws Exception {
        activity.findViewById(R.id.SuggestSet).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Serves the stored answer with one field changed and APPID "variant". */
    private void serveVariant(String key, int value) throws Exception {
        // The folder follows the same host-and-path layout as stubs/data, so the server answers
        // the same request from the temporary folder.
        File file = new File(tmp.getRoot(), "update.example/static/wifi/" + JSON.getName());
        file.getParentFile().mkdirs();
        // Setting APPID to "variant" shows that the answer was read even when nothing appears on
        // screen.
        Files.write(file.toPath(), json().put(key, value).put("APPID", "variant").toString().getBytes("UTF-8"));
        server = new StubServer(tmp.getRoot(), 0).useAsProxy();
    }

    private static JSONObject json() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(JSON.toPath()), "UTF-8"));
    }

    private void assertInstallerStarted() {
        // The installer start is posted, so the looper is idled before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(INSTALL_URI, intent.getData().toString());
    }

    private static File localApk() {
        return new File(Environment.getExternalStorageDirectory(), BrowserUtils.appDir + "/update/browser.apk");
    }

    @Test
    public void newerVersionShowsDialogAndStoresAdSettings() throws Exception {
        server = StubServer.start().useAsProxy();
        AlertDialog dialog = checkForUpdate();
        // The title carries the version from the served answer, and the message is its content
        // field.
        assertEquals("发现新版本1.1.0", shadowOf(dialog).getTitle().toString());
        assertEquals(json().getString("content"), shadowOf(dialog).getMessage().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The check also stores the APPID from the answer in AdConfig.
        assertEquals("1110000001", AdConfig.getAppId());
        assertEquals("GET https://update.example/static/wifi/com.lorvidor.browser.json", server.hits().get(0));
    }

    @Test
    public void updateDownloadsApkThenOpensInstaller() throws Exception {
        server = StubServer.start().useAsProxy();
        checkForUpdate().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertInstallerStarted();
        assertTrue(server.hits().contains(APK_HIT));
        // The local file must be byte-for-byte the APK that was served.
        assertTrue(Arrays.equals(Files.readAllBytes(SERVED_APK.toPath()), Files.readAllBytes(localApk().toPath())));
    }

    @Test
    public void completeNewerApkThereInstallsWithoutDownload() throws Exception {
        localApk().getParentFile().mkdirs();
        // A complete APK already placed at the local path is installed directly, so there is no
        // waitFor and no APK request.
        Files.copy(SERVED_APK.toPath(), localApk().toPath());
        server = StubServer.start().useAsProxy();
        checkForUpdate().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstallerStarted();
        assertFalse(server.hits().contains(APK_HIT));
    }

    @Test
    public void forcedUpdateHasNoCancelButton() throws Exception {
        // isforce set to 1 hides the cancel button.
        serveVariant("isforce", 1);
        assertEquals(View.GONE, checkForUpdate().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void serverDownSaysUpToDate() throws Exception {
        // The server is stopped right away, so requests go through a proxy that no longer answers,
        // and the check ends with the up-to-date toast.
        StubServer.start().useAsProxy().stop();
        activity.findViewById(R.id.SuggestSet).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已经是最新版本！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionNotAboveShowsNothing() throws Exception {
        // A version of 1 is not above the installed one. The changed APPID shows the answer was
        // processed, yet no dialog or toast appears.
        serveVariant("version", 1);
        activity.findViewById(R.id.SuggestSet).performClick();
        waitFor(() -> "variant".equals(AdConfig.getAppId()));
        assertEquals("variant", AdConfig.getAppId());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
