package ads.feed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

    private String load(String posId, int count) throws InterruptedException {
        new AdLoader(RuntimeEnvironment.getApplication(), posId, new Size(0, 0), new AdLoader.AdLoadListener() {
            public void onADLoaded(List<AdView> adViews) {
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
            assertEquals("-4 noAD", load("feed", 0));
            assertEquals("-5 parseADError", load("broken", 1));
        } finally {
            server.stop();
        }
    }
}
