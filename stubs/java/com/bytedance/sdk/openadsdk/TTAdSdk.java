package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in for the Pangle/TT ad SDK, which can't be had here. init keeps the configuration, start
 * succeeds only after init, and the ad manager hands out the stand-in loader. No ad network is
 * reached.
 */
public class TTAdSdk {

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static TTAdConfig config;
    private static boolean started;

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static void start(Callback callback) {
        if (config == null) {
            callback.fail(4000, "not initialised");
            return;
        }
        started = true;
        callback.success();
    }

    static boolean isStarted() {
        return started;
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
