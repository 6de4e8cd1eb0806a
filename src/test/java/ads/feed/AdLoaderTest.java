/*
 * Runs AdLoader against a StubServer used as proxy and turns each listener callback into a string
 * on a blocking queue, so the test thread can wait for the asynchronous answer. One test maps
 * failing answers to onError codes and checks the requests all went as HTTPS POSTs; the other
 * checks that a partial answer loses an ad.
 */
package ads.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    /**
     * Carries one message per load from the callback to the test; poll removes it, so each load
     * must end in exactly one callback or the next load reads a stale message.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private List<AdView> loaded;

    /**
     * Gives the first callback message within 10 seconds, or null on timeout; onADLoaded also
     * keeps the views in loaded for the tap test.
     */
    private String load(String posId, int count) throws InterruptedException {
        new AdLoader(RuntimeEnvironment.getApplication(), posId, new Size(0, 0), new AdLoader.AdLoadListener() {
            public void onADLoaded(List<AdView> adViews) {
                loaded = adViews;
                results.add("loaded " + adViews.size());
            }

            public void onAdClicked(AdView adView) {
            }

            public void onAdExposed(AdView adView) {
            }

            public void onError(AdError error) {
                results.add(error.getCode() + " " + error.getMessage());
            }
        }).loadAds(count);
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        StubServer server = StubServer.start().useAsProxy();
        try {
            assertEquals("-3 getDataNULL", load(null, 1));
            assertEquals("-1 serverReturnError:unknown posId nope", load("nope", 1));
            // Asking for zero ads ends in -4 noAD rather than an empty onADLoaded.
            assertEquals("-4 noAD", load("feed", 0));
            assertEquals("-5 parseADError", load("broken", 1));
            // Sent over TLS only: the device's identifiers don't travel in clear text.
            assertEquals(Collections.nCopies(4, "POST https://api.adserver.example/api/qidianAd/"), server.hits());
        } finally {
            server.stop();
        }
    }

    @Test
    public void adMissingAnImageIsDroppedAndEmptyLinkOpensNothing() throws Exception {
        StubServer server = StubServer.start().useAsProxy();
        try {
            // Two ads were asked for and one arrives: the one whose image is missing is left out.
            assertEquals("loaded 1", load("partial", 2));
        } finally {
            server.stop();
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With activity checks on, starting an intent no activity handles would throw, so the null
        // below means no start was tried at all.
        app.checkActivities(true);
        ((ViewGroup) loaded.get(0).getChildAt(0)).getChildAt(0).performClick();
        assertNull(app.getNextStartedActivity());
    }
}
