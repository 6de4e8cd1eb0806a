package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK, which can't be had here: it only lets the app's calls run
 * and sends nothing anywhere.
 */
public class UMConfigure {

    public static void preInit(Context context, String appKey, String channel) {
    }
}
