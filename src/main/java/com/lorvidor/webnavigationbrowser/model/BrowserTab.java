package com.lorvidor.webnavigationbrowser.model;

import android.view.View;
import android.view.ViewGroup;

import com.lorvidor.webnavigationbrowser.view.CustomWebView;

/**
 * One tab of the browser window: its home view, and once a page was opened in it, the web view
 * and the layout that holds it. isHome tells which of the two the tab shows.
 */
public class BrowserTab {

    private View homeView;
    private CustomWebView webView;
    private ViewGroup webLayout;
    private boolean home = true;

    public BrowserTab(View homeView) {
        this.homeView = homeView;
    }

    public View getHomeView() {
        return homeView;
    }

    public CustomWebView getWebView() {
        return webView;
    }

    public void setWebView(CustomWebView webView) {
        this.webView = webView;
    }

    public ViewGroup getWebLayout() {
        return webLayout;
    }

    public void setWebLayout(ViewGroup webLayout) {
        this.webLayout = webLayout;
    }

    public boolean isHome() {
        return home;
    }

    public void setHome(boolean home) {
        this.home = home;
    }
}
