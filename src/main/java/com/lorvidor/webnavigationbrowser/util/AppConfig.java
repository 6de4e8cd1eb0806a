package com.lorvidor.webnavigationbrowser.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** App-wide set-up, run once by the application at start. */
public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    /** Opens the user's settings and configures the image loader the news feed uses. */
    public void init(Context context) {
        PrefUtil.init(context);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }
}
