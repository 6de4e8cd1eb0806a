package com.lorvidor.webnavigationbrowser;

import android.app.Activity;

/** Shows and saves the home page address. */
public class HomeSetActivity extends Activity {
}
