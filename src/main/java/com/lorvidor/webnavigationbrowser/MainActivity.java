/*
 * Holds the browser's tabs and switches the single ViewFlipper between each tab's home view and
 * its web page. Every route into a page goes through toUrl and then openUrl: the search box, the
 * "search" broadcast and the restored LastPage. openUrl creates the tab's web view on first use.
 * showTab and showPage set currentTabIndex, shownTab and the flipper child, and then refresh the
 * url bar and the "isCollect" flag. The menu and tab windows send integer codes to the handler.
 * Preferences drive images, full screen, tracing and the last page, which onPause saves and
 * onCreate reopens.
 */
package com.lorvidor.webnavigationbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorvidor.ad.AdConfig;
import com.lorvidor.ad.NewsFeed;
import com.lorvidor.webnavigationbrowser.adapter.SearchSuggestionAdapter;
import com.lorvidor.webnavigationbrowser.db.BrowserHistory;
import com.lorvidor.webnavigationbrowser.db.HistoryStore;
import com.lorvidor.webnavigationbrowser.model.BrowserTab;
import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.lorvidor.webnavigationbrowser.view.AddPageWindow;
import com.lorvidor.webnavigationbrowser.view.CustomWebView;
import com.lorvidor.webnavigationbrowser.view.GridMenuPopup;
import com.sagacity.browser.R;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and browser window: tabs in a ViewFlipper, each showing its home view (search box
 * and news feed) or its web page. Opens what the "search" broadcast carries in the current tab.
 */
public class MainActivity extends Activity {
    /**
     * Set in onCreate to the most recently created window.
     */
    public static MainActivity instance;
    /** The index of the tab shown; -1 while a closed tab leaves the last one to be shown. */
    public static int currentTabIndex = -1;

    /**
     * Appended as the last suggestion. Picking it clears the searches instead of running one, so
     * this exact text can never be searched from the list.
     */
    private static final String CLEAR_SEARCHES = "删除搜索记录";
    /**
     * On the 0 to 255 brightness scale: 40 / 255 is about 0.16 as a window brightness.
     */
    private static final int DIM_BRIGHTNESS = 40;

    /**
     * A tab owns one flipper child for its home view and a second one once a page opens. Flipper
     * indexes therefore differ from tab indexes and are always found with indexOfChild.
     */
    private final List<BrowserTab> tabs = new ArrayList<BrowserTab>();
    private final HistoryStore store = new HistoryStore(this);
    private ViewFlipper viewFlipper;
    private TextView urlBar;
    private Button tabsButton;
    private View topBar;
    private View bottomBar;
    private View exitFullscreenButton;
    private GridMenuPopup menu;
    /**
     * The tab last passed to showTab. Handler codes 5 to 7 and 14 act on it.
     */
    private BrowserTab shownTab;

    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("url");
            if (text != null && text.trim().length() > 0) {
                // Broadcast text goes through toUrl, so it can be an address or search words. Null
                // or blank text is ignored.
                openUrl(toUrl(text.trim()));
            }
        }
    };

    /**
     * This handler is given to GridMenuPopup and AddPageWindow. Codes below 12 close the menu
     * before acting, and codes 12 to 15 switch or add tabs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what < 12 && menu != null) {
                menu.dismissMenu();
            }
            BrowserTab tab = shownTab;
            switch (msg.what) {
                case 2:
                    toggleNightMode();
                    break;
                case 4:
                    startActivity(new Intent(MainActivity.this, BookmarksHistoryActivity.class));
                    break;
                case 5:
                    // Bookmark, reload and share act only when the shown tab displays a page,
                    // since the home view has no title or url.
                    if (!tab.isHome()) {
                        BrowserHistory.addBookmark(MainActivity.this, tab.getWebView().getTitle(), tab.getWebView().getUrl());
                        // Marks the page as collected at once. updateUrlBar recomputes the flag
                        // from the bookmarks on the next page event.
                        PrefUtil.putBoolean("isCollect", true);
                        Toast.makeText(MainActivity.this, "已添加收藏", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 6:
                    if (!tab.isHome()) {
                        tab.getWebView().reload();
                    }
                    break;
                case 7:
                    if (!tab.isHome()) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, tab.getWebView().getUrl());
                        startActivity(Intent.createChooser(share, "分享"));
                    }
                    break;
                case 8:
                    startActivity(new Intent(MainActivity.this, DownloadActivity.class));
                    break;
                case 9:
                    clearData();
                    break;
                case 10:
                    startActivity(new Intent(MainActivity.this, SettingActivity.class));
                    break;
                case 11:
                    finish();
                    break;
                case 12:
                    addHomeTab();
                    // The new home tab is appended, so size minus one is its index.
                    showTab(tabs.size() - 1);
                    break;
                case 13:
                    showTab(tabs.size() - 1);
                    break;
                case 14:
                    int shown = tabs.indexOf(shownTab);
                    // A shown tab that has been closed is no longer in the list and gives -1.
                    // Example: 3 tabs remain after closing the shown one, so tab 2 is shown.
                    showTab(shown == -1 ? tabs.size() - 1 : shown);
                    break;
                case 15:
                    // The tab index arrives boxed in msg.obj and must be an Integer.
                    showTab((Integer) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Runs before any PrefUtil read below: applySettings, LastPage and RestoreLastPage.
        PrefUtil.init(this);
        setContentView(R.layout.main);
        viewFlipper = findViewById(R.id.main_flipper);
        urlBar = findViewById(R.id.main_url_bar);
        tabsButton = findViewById(R.id.main_tabs_btn);
        topBar = findViewById(R.id.main_top_bar);
        bottomBar = findViewById(R.id.main_bottom_bar);
        exitFullscreenButton = findViewById(R.id.main_exit_fullscreen_btn);

        urlBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BrowserActivity.class));
            }
        });
        tabsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddPageWindow(MainActivity.this, handler, tabs, viewFlipper, v);
            }
        });
        findViewById(R.id.main_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        findViewById(R.id.main_forward_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserTab tab = currentTab();
                // A tab that has never opened a page has no web view, so forward does nothing.
                if (tab.getWebView() == null) {
                    return;
                }
                if (tab.isHome()) {
                    // From the home view, forward returns to the tab's existing page instead of
                    // going forward in its history.
                    showPage(tab);
                } else if (tab.getWebView().canGoForward()) {
                    tab.getWebView().goForward();
                }
            }
        });
        findViewById(R.id.main_home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the home flag changes: the web view and its history stay, so forward can
                // return to the page.
                currentTab().setHome(true);
                showTab(currentTabIndex);
            }
        });
        findViewById(R.id.main_menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu == null) {
                    menu = new GridMenuPopup(MainActivity.this, handler);
                }
                menu.setNeedsRefresh(currentTab().isHome());
                menu.showMenu(bottomBar);
            }
        });
        exitFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the flag off and reapplying shows the bars again and hides this button.
                PrefUtil.putBoolean("isEnableFullscreen", false);
                applySettings();
            }
        });

        IntentFilter filter = new IntentFilter("search");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the flag is required. NOT_EXPORTED keeps other apps' broadcasts out,
            // while this app's "search" broadcasts still arrive.
            registerReceiver(searchReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(searchReceiver, filter);
        }

        // The first tab must exist and be shown before applySettings and openUrl, because both go
        // through currentTab().
        addHomeTab();
        showTab(0);
        applySettings();
        String lastPage = PrefUtil.getString("LastPage", "");
        // onPause stores an empty string while the home view is shown, so only an open page is
        // reopened. The page is reopened by default unless RestoreLastPage is off.
        if (PrefUtil.getBoolean("RestoreLastPage", true) && lastPage.length() > 0) {
            openUrl(lastPage);
        }
        if (!getSharedPreferences("agreed", Context.MODE_PRIVATE).getBoolean("ok", false)) {
            showAgreement();
        }
    }

    /** The first-run agreement: 同意 stores "ok" for BrowserApp, 退出 closes the app. */
    private void showAgreement() {
        View content = LayoutInflater.from(this).inflate(R.layout.alert, null);
        // Not cancelable, so back or an outside touch cannot dismiss it. Only the two buttons
        // close it.
        final Dialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setCancelable(false)
                .setView(content).create();
        ((TextView) content.findViewById(R.id.tv_title)).setText("用户协议和隐私政策");
        ((TextView) content.findViewById(R.id.tv_content)).setText(BrowserUtils.getAssetText(this, "xy.txt")
                + "\n\n" + BrowserUtils.getAssetText(this, "ys.txt"));
        content.findViewById(R.id.tv_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        content.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences("agreed", Context.MODE_PRIVATE).edit().putBoolean("ok", true).apply();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private BrowserTab currentTab() {
        // currentTabIndex must index tabs. showTab sets it, and the first showTab runs in
        // onCreate.
        return tabs.get(currentTabIndex);
    }

    private void addHomeTab() {
        // Inflated with the flipper for layout params but not attached yet; addView at the end
        // attaches it.
        View home = LayoutInflater.from(this).inflate(R.layout.home, viewFlipper, false);
        final AutoCompleteTextView searchBox = home.findViewById(R.id.home_search_box);
        // Suggestions appear after one typed character.
        searchBox.setThreshold(1);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSearchSuggestions(searchBox);
                searchBox.showDropDown();
            }
        });
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (CLEAR_SEARCHES.equals(parent.getItemAtPosition(position))) {
                    store.clearSearches();
                    searchBox.setText("");
                    // After clearing, the reload has no searches left and so no clear entry
                    // either.
                    loadSearchSuggestions(searchBox);
                } else {
                    search(searchBox);
                }
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(searchBox);
                return true;
            }
        });
        home.findViewById(R.id.home_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchBox);
            }
        });
        // Each home tab has its own box and suggestion adapter. clearData reloads all of them.
        loadSearchSuggestions(searchBox);
        // Each new home tab starts its own feed, which loads its first page and, when allowed,
        // ads.
        new NewsFeed(this, home.findViewById(R.id.home_news_list)).load();
        viewFlipper.addView(home);
        tabs.add(new BrowserTab(home));
    }

    /** The saved searches, with the entry that clears them last. */
    private void loadSearchSuggestions(AutoCompleteTextView searchBox) {
        List<String> items = store.getSearches();
        // The clear entry is added only when searches exist. This list is the one handed to the
        // adapter.
        if (!items.isEmpty()) {
            items.add(CLEAR_SEARCHES);
        }
        searchBox.setAdapter(new SearchSuggestionAdapter(this, R.layout.searchautocompletetextviewline, items));
    }

    private void search(AutoCompleteTextView searchBox) {
        String text = searchBox.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        // Saved before navigating, and the box is emptied and its suggestions reloaded so the new
        // entry shows next time.
        store.saveSearch(text);
        searchBox.dismissDropDown();
        searchBox.setText("");
        loadSearchSuggestions(searchBox);
        openUrl(toUrl(text));
    }

    /**
     * Text with a dot and no space is an address (http:// added when it has no scheme); other text
     * is searched with the chosen engine, Toutiao searches with AdConfig's extra parameters.
     */
    String toUrl(String text) {
        if (text.contains(".") && !text.contains(" ")) {
            return text.contains("://") ? text : "http://" + text;
        }
        String engine = PrefUtil.getString("GeneralSearchUrl", AdConfig.getDefaultUrl());
        String url;
        try {
            // The engine string is a format pattern filled with the UTF-8 URL-encoded text.
            // Example: "a b" is inserted as "a+b".
            url = String.format(engine, URLEncoder.encode(text, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch is not reached on a working
            // runtime.
            throw new IllegalStateException(e);
        }
        if (engine.contains("toutiao.com")) {
            // The extra parameters are appended after the filled pattern, at the end of the url.
            url += AdConfig.getSearchTtParam();
        }
        return url;
    }

    /** Opens the address in the current tab, making its web view on first use. */
    private void openUrl(String url) {
        BrowserTab tab = currentTab();
        if (tab.getWebView() == null) {
            // First page in this tab: the page layout goes into the flipper, and the tab keeps
            // both the web view and the layout. applySettings then gives the new view the current
            // image settings.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.web_page, viewFlipper, false);
            CustomWebView webView = newWebView(layout.findViewById(R.id.web_progress));
            layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            viewFlipper.addView(layout);
            tab.setWebView(webView);
            tab.setWebLayout(layout);
            applySettings();
        }
        tab.getWebView().loadUrl(url);
        // The load starts before the switch, so the url bar may still show the old title until
        // onPageStarted updates it.
        showPage(tab);
    }

    private CustomWebView newWebView(final ProgressBar progress) {
        final CustomWebView webView = new CustomWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                updateUrlBar();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // History and favicons are written only while tracing is on, which is the default.
                // An empty title is stored as the url.
                if (PrefUtil.getBoolean("isEnableTrace", true)) {
                    String title = view.getTitle();
                    BrowserHistory.updateHistory(MainActivity.this, TextUtils.isEmpty(title) ? url : title, url);
                    if (view.getFavicon() != null) {
                        storeFavicon(url, view.getFavicon());
                    }
                }
                updateUrlBar();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                // Icons can arrive separately from onPageFinished. They are stored against the
                // view's current url and only while tracing is on.
                if (PrefUtil.getBoolean("isEnableTrace", true) && view.getUrl() != null) {
                    storeFavicon(view.getUrl(), icon);
                }
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                // Every file a page offers goes to the system DownloadManager, and its id is
                // recorded for DownloadActivity.
                DownloadActivity.startDownload(MainActivity.this, url, contentDisposition, mimetype);
            }
        });
        return webView;
    }

    /** Stores the page's icon as PNG on its history row. */
    private void storeFavicon(String url, Bitmap icon) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        BrowserHistory.updateFavicon(this, url, out.toByteArray());
    }

    private void showPage(BrowserTab tab) {
        // The tab must already have a web layout, and the home flag is cleared before the url bar
        // reads it.
        tab.setHome(false);
        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(tab.getWebLayout()));
        updateUrlBar();
    }

    /** Shows the tab at the index, its page or its home view, and makes it the current tab. */
    private void showTab(int index) {
        // Set before updateUrlBar runs, since that reads currentTab().
        currentTabIndex = index;
        BrowserTab tab = tabs.get(index);
        shownTab = tab;
        if (tab.isHome()) {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(tab.getHomeView()));
        } else {
            showPage(tab);
        }
        // The tabs button shows the tab count, for example "3".
        tabsButton.setText(String.valueOf(tabs.size()));
        updateUrlBar();
    }

    private void updateUrlBar() {
        BrowserTab tab = currentTab();
        if (tab.isHome()) {
            urlBar.setText("");
            // The home view cannot be bookmarked, so the flag is cleared. A page sets it from the
            // bookmark table instead.
            PrefUtil.putBoolean("isCollect", false);
        } else {
            String title = tab.getWebView().getTitle();
            String url = tab.getWebView().getUrl();
            urlBar.setText(TextUtils.isEmpty(title) ? url : title);
            PrefUtil.putBoolean("isCollect", url != null && BrowserHistory.isBookmarked(this, url));
        }
    }

    /** Back goes back in the page, then to the tab's home view. */
    private boolean goBack() {
        BrowserTab tab = currentTab();
        if (tab.isHome()) {
            // Returning false on the home view lets onBackPressed fall back to the default back
            // action.
            return false;
        }
        if (tab.getWebView().canGoBack()) {
            tab.getWebView().goBack();
        } else {
            // With no page history left, back shows the tab's home view instead of leaving the
            // activity.
            tab.setHome(true);
            showTab(currentTabIndex);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!goBack()) {
            super.onBackPressed();
        }
    }

    /** Switches the screen brightness between full and dim, the value the menu shows. */
    private void toggleNightMode() {
        // 255 is used when no value is stored. Only exactly 255 dims: for example 128 goes to 255
        // and 255 goes to 40.
        int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        int next = brightness == 255 ? DIM_BRIGHTNESS : 255;
        try {
            // Writing the system setting needs permission to change settings. The
            // SecurityException is caught, and the window brightness below still changes this
            // window.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, next);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = next / 255f;
        getWindow().setAttributes(lp);
    }

    /** Applies the image and full-screen settings to every tab and the window. */
    public void applySettings() {
        boolean images = PrefUtil.getBoolean("isEnableImages", true);
        for (BrowserTab tab : tabs) {
            if (tab.getWebView() != null) {
                tab.getWebView().getSettings().setLoadsImagesAutomatically(images);
                // Both settings are set from the same flag: images on means they load
                // automatically and are not blocked.
                tab.getWebView().getSettings().setBlockNetworkImage(!images);
            }
        }
        boolean fullscreen = PrefUtil.getBoolean("isEnableFullscreen", false);
        PrefUtil.applyPreferences(this);
        topBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        bottomBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        // The exit button is shown only while both bars are hidden.
        exitFullscreenButton.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
    }

    /** Empties history, saved searches, the web views' cache, cookies and form data. */
    public void clearData() {
        BrowserHistory.clearHistory(this);
        store.clearSearches();
        for (BrowserTab tab : tabs) {
            if (tab.getWebView() != null) {
                tab.getWebView().clearCache(true);
                tab.getWebView().clearFormData();
            }
            // Each tab's home box reloads its suggestions, so the cleared searches leave every
            // drop-down.
            loadSearchSuggestions(tab.getHomeView().findViewById(R.id.home_search_box));
        }
        // Passing null gives no callback when the cookie removal completes.
        CookieManager.getInstance().removeAllCookies(null);
        WebViewDatabase.getInstance(this).clearFormData();
        Toast.makeText(this, "已清除痕迹", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        BrowserTab tab = currentTab();
        // The last page is saved on every pause. An empty string marks the home view so that
        // onCreate skips the restore.
        PrefUtil.putString("LastPage", tab.isHome() ? "" : tab.getWebView().getUrl());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(searchReceiver);
        super.onDestroy();
    }
}
