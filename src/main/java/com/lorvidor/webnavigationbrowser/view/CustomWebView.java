package com.lorvidor.webnavigationbrowser.view;

import android.content.Context;
import android.webkit.WebView;

/** The web view of a browser tab. */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
    }

    /**
     * Clears all data loaded in the web view: the page, its back history, the cache and form data.
     */
    public void clearAll() {
        stopLoading();
        loadUrl("about:blank");
        clearHistory();
        clearCache(true);
        clearFormData();
    }
}
