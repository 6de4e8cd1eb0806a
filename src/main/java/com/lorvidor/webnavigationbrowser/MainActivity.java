package com.lorvidor.webnavigationbrowser;

import android.app.Activity;

/** The launcher and browser window. */
public class MainActivity extends Activity {
    public static MainActivity instance;
    public static int currentTabIndex = -1;

    public void applySettings() {
    }

    public void clearData() {
    }
}
