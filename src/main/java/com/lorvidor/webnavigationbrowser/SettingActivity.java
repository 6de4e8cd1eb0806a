/*
 * The settings screen: each row is a RelativeLayout whose clicks go to one onClick switch, which
 * opens other activities, toggles a dropdown for picking the search engine, clears browser data,
 * flips the restore-last-page preference or starts an update check. The chosen engine is stored
 * through PrefUtil as a URL under "GeneralSearchUrl". onCreate maps that URL back to an index into
 * two parallel name and icon arrays, and the dropdown writes the matching AdConfig URL when a
 * button is picked. The UpdateChecker task fetches JSON off the main thread, copies its ad
 * settings into AdConfig, and, if the remote version code is higher than the installed one, offers
 * to install a cached APK or to download a new one.
 */
package com.lorvidor.webnavigationbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.lorvidor.ad.AdConfig;
import com.lorvidor.webnavigationbrowser.util.ApkDownloadTask;
import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.lorvidor.webnavigationbrowser.util.HttpUtil;
import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.lorvidor.webnavigationbrowser.util.UpdateInfo;
import com.sagacity.browser.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener {
    private RelativeLayout homeSetLayout;
    private RelativeLayout searchSetLayout;
    private RelativeLayout aboutSetLayout;
    private RelativeLayout suggestSetLayout;
    private RelativeLayout clearSetLayout;
    private RelativeLayout resumeSetLayout;
    private ToggleButton resumeToggle;
    /**
     * Mirrors the "RestoreLastPage" preference; it is read in onCreate with a default of true and
     * written back on every toggle.
     */
    private boolean restoreLastPage;

    private ImageView searchIcon;
    /**
     * Null means no dropdown is open; the SearchSet click uses this field to decide whether to
     * open or close it, so every path that closes the popup also resets it to null.
     */
    private PopupWindow searchPopup = null;
    /**
     * Runs from 0 to 4 and indexes both arrays below, so any new value must stay inside their
     * length.
     */
    private int searchEngineIndex=0;
    /**
     * Parallel to searchEngineIcons: entry i of each describes the same engine, in the same order
     * as the five radio buttons and the index cases in onCreate.
     */
    private String[] searchEngineNames={"头条","百度","必应","搜狗","360"};
    private int[] searchEngineIcons={R.drawable.toutiao,R.drawable.baidu,R.drawable.bing,R.drawable.sougou,R.drawable.haosou};

    /**
     * The field is cleared only when the popup is currently showing; a non-null popup that is not
     * showing is left as it is.
     */
    private void dismissSearchPopup(){
        if(searchPopup!=null && searchPopup.isShowing()) {
            searchPopup.dismiss();
            searchPopup=null;
        }
    }

    /**
     * A new popup view is inflated on each call and anchored below the search row; items and
     * drawables must each hold at least five entries, since indices 0 to 4 are read
     * unconditionally.
     */
    public void showSearchPopup(String[] items, int drawables[], int pos) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.searchpopwindow,null);
        // The popup is not focusable, so touches outside it still reach the activity, which lets a
        // second click on the search row close it through onClick.
        searchPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, false);
        searchPopup.showAsDropDown(searchSetLayout);
        final RadioButton pop1 = layout.findViewById(R.id.search_bt_pop1);
        final RadioButton pop2 = layout.findViewById(R.id.search_bt_pop2);
        final RadioButton pop3 = layout.findViewById(R.id.search_bt_pop3);
        final RadioButton pop4 = layout.findViewById(R.id.search_bt_pop4);
        final RadioButton pop5 = layout.findViewById(R.id.search_bt_pop5);

        pop1.setCompoundDrawablesWithIntrinsicBounds(drawables[0], 0,0, 0);
        pop2.setCompoundDrawablesWithIntrinsicBounds(drawables[1], 0,0, 0);
        pop3.setCompoundDrawablesWithIntrinsicBounds(drawables[2], 0,0, 0);
        pop4.setCompoundDrawablesWithIntrinsicBounds(drawables[3], 0,0, 0);
        pop5.setCompoundDrawablesWithIntrinsicBounds(drawables[4], 0,0, 0);

        pop1.setText(items[0]);
        pop2.setText(items[1]);
        pop3.setText(items[2]);
        pop4.setText(items[3]);
        pop5.setText(items[4]);

        // Refreshes the row icon from the current index, for example index 2 shows drawables[2].
        searchIcon.setImageDrawable(getResources().getDrawable(drawables[searchEngineIndex]));

        // Pre-checks the radio button for the stored index so the list opens with the current
        // engine marked.
        switch (searchEngineIndex) {
            case 1:
                pop2.setChecked(true);
                break;
            case 2:
                pop3.setChecked(true);
                break;
            case 3:
                pop4.setChecked(true);
                break;
            case 4:
                pop5.setChecked(true);
                break;
            case 0:
                pop1.setChecked(true);
                break;
        }

        // Each listener follows the same steps: set the index, store the engine URL, update the
        // row icon, then dismiss and null the popup so the next row click builds a fresh one.
        pop2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEngineIndex=1;
                // The URL itself is persisted, not the index; onCreate recovers the index by
                // comparing this string against the AdConfig getters.
                PrefUtil.putString("GeneralSearchUrl",AdConfig.getBaiduUrl());
                searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.baidu));
                searchPopup.dismiss();
                searchPopup=null;
                pop2.setChecked(true);
            }
        });
        pop3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEngineIndex=2;
                PrefUtil.putString("GeneralSearchUrl",AdConfig.getBingUrl());
                searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.bing));
                searchPopup.dismiss();
                searchPopup=null;
                pop3.setChecked(true);
            }
        });
        pop4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEngineIndex=3;
                PrefUtil.putString("GeneralSearchUrl",AdConfig.getSogouUrl());
                searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.sougou));
                searchPopup.dismiss();
                searchPopup=null;
                pop4.setChecked(true);
            }
        });
        // Index 0 stores getTtUrl, while onCreate maps any URL that matches none of the other
        // four, including an unset default, back to index 0.
        pop1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEngineIndex=0;
                PrefUtil.putString("GeneralSearchUrl",AdConfig.getTtUrl());
                searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.toutiao));
                searchPopup.dismiss();
                searchPopup=null;
                pop1.setChecked(true);
            }
        });
        pop5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEngineIndex=4;
                PrefUtil.putString("GeneralSearchUrl",AdConfig.get360Url());
                searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.haosou));
                searchPopup.dismiss();
                searchPopup=null;
                pop5.setChecked(true);
            }
        });
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        // Ids match the six rows registered as listeners in onCreate; any other view falls through
        // to default and does nothing.
        switch (view.getId()){
            case R.id.HomeSet:
                intent = new Intent(this, HomeSetActivity.class);
                startActivity(intent);
                break;
            case R.id.SearchSet:
                // Acts as a toggle: with no popup open it shows one, otherwise it closes the open
                // one.
                if(searchPopup == null) {
                    showSearchPopup(searchEngineNames, searchEngineIcons, searchEngineIndex);
                }else {
                    dismissSearchPopup();
                    break;
                }
                break;
            case R.id.AboutSet:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.SuggestSet:
                // A new task is built on each click because an AsyncTask instance can be executed
                // only once.
                new UpdateChecker(this).execute();
                break;
            case R.id.ClearSet:
                // Depends on the static MainActivity.instance being set when this row is clicked.
                MainActivity.instance.clearData();
                break;
            case R.id.ResumeSet:
                // The toggle view and the restoreLastPage field are flipped separately, so they
                // stay in step only because onCreate set the view from the field.
                if(resumeToggle.isChecked()){
                    resumeToggle.setChecked(false);
                }else {
                    resumeToggle.setChecked(true);
                }
                restoreLastPage = !restoreLastPage;
                // Saved right away on each click, so no separate save step is needed on leaving
                // the screen.
                PrefUtil.putBoolean("RestoreLastPage",restoreLastPage);

                break;
            default:break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingactivity);
        // Must run before the PrefUtil reads below.
        PrefUtil.init(this);

        homeSetLayout = findViewById(R.id.HomeSet);
        searchSetLayout = findViewById(R.id.SearchSet);
        aboutSetLayout = findViewById(R.id.AboutSet);
        suggestSetLayout = findViewById(R.id.SuggestSet);
        clearSetLayout = findViewById(R.id.ClearSet);
        resumeSetLayout = findViewById(R.id.ResumeSet);
        resumeToggle = findViewById(R.id.Resume);
        searchIcon= findViewById(R.id.SearchIcon);

        homeSetLayout.setOnClickListener(this);
        searchSetLayout.setOnClickListener(this);
        aboutSetLayout.setOnClickListener(this);
        suggestSetLayout.setOnClickListener(this);
        clearSetLayout.setOnClickListener(this);
        resumeSetLayout.setOnClickListener(this);

        restoreLastPage = PrefUtil.getBoolean("RestoreLastPage", true);
        if (restoreLastPage) {
            resumeToggle.setChecked(true);
        }else resumeToggle.setChecked(false);

        // Reverse lookup from URL to index: a saved Bing URL gives index 2 and the bing icon, and
        // an unmatched or default URL gives 0.
        String searchUrl = PrefUtil.getString("GeneralSearchUrl",AdConfig.getDefaultUrl());
        if(searchUrl.equals(AdConfig.getBaiduUrl())){
            searchEngineIndex=1;
        }else if(searchUrl.equals(AdConfig.getBingUrl())){
            searchEngineIndex=2;
        }else if(searchUrl.equals(AdConfig.getSogouUrl())){
            searchEngineIndex=3;
        }else if(searchUrl.equals(AdConfig.get360Url())){
            searchEngineIndex=4;
        }else searchEngineIndex=0;

        // Sets the row icon for the index found above, using the same order as searchEngineIcons.
        switch (searchEngineIndex) {
            case 1:
                searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.baidu));
                break;
            case 2:
                searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.bing));
                break;
            case 3:
                searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.sougou));
                break;
            case 4:
                searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.haosou));
                break;
            case 0:
                searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.toutiao));
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // MobclickAgent.onPause and onResume are paired with the activity lifecycle so the
        // analytics library can track page sessions.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    /**
     * An inner, non-static class, so its dialog callbacks can reach SettingActivity.this to finish
     * the screen.
     */
    class UpdateChecker extends AsyncTask<Void, Void, String> {
        private Context context;

        UpdateChecker(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a worker thread; the response string, or null, is handed to onPostExecute on
            // the main thread.
            return HttpUtil.get("https://update.example/static/wifi/com.lorvidor.browser.json");
        }

        @Override
        protected void onPostExecute(String s) {
            // A null response is reported with a toast, just as when no newer version exists.
            if (s == null) {
                Toast.makeText(context, "已经是最新版本！", Toast.LENGTH_SHORT).show();
            } else {
                System.out.println(s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    //广告位置
                    AdConfig.init(context);
                    AdConfig.setAppId(jsonObject.getString("APPID"));
                    AdConfig.setNativeExpressPosId(jsonObject.getString("NativeExpressPosID"));
                    AdConfig.setSplashPosId(jsonObject.getString("SplashPosID"));
                    // Boolean flags arrive as integers: exactly 1 means true and any other number
                    // means false.
                    AdConfig.setRedOutside(jsonObject.getInt("redOutside") == 1);
                    AdConfig.setRedUrl(jsonObject.getString("redUrl"));
                    AdConfig.setHasAd(jsonObject.getInt("hasAD") == 1);
                    AdConfig.setUseTtAd(jsonObject.getInt("useTTADNew") == 1);
                    AdConfig.setShowNav(jsonObject.getInt("showNav") == 1);
                    AdConfig.setUseSogouAd(jsonObject.getInt("useSogouAD") == 1);

                    final UpdateInfo info = new UpdateInfo();
                    info.url = jsonObject.getString("url");
                    info.content = jsonObject.getString("content");
                    info.version = jsonObject.getInt("version");
                    info.versionName = jsonObject.getString("versionName");
                    info.isForce = jsonObject.getInt("isforce");

                    // If the package lookup fails the code falls back to 1, so any remote version
                    // above 1 still prompts an update.
                    int localVersionCode = 1;
                    try {
                        localVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    System.out.println(info);
                    // For example, installed 5 and remote 6 shows the dialog; an equal or lower
                    // remote version shows nothing, not even the toast.
                    if (localVersionCode < info.version) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle("发现新版本" + info.versionName);
                        dialog.setMessage(info.content);
                        dialog.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cached download sits at a fixed path under the app folder on
                                // external storage.
                                String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + BrowserUtils.appDir + File.separator + "update" + File.separator + "browser.apk";
                                File f = new File(path);
                                if (f.exists()) {
                                    // getPackageArchiveInfo returns null when the file cannot be
                                    // parsed as a package, so a partial or damaged file is
                                    // downloaded again.
                                    PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                                    if (packageInfo == null) {
                                        new ApkDownloadTask(context, info).execute();
                                        dialog.dismiss();
                                        return;
                                    }
                                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                                    // Both source paths of the archive's ApplicationInfo are set
                                    // to the cached file.
                                    appInfo.sourceDir = path;
                                    appInfo.publicSourceDir = path;
                                    // A cached APK at least as new as the offered version is
                                    // installed directly; an older one is replaced by a fresh
                                    // download.
                                    if (packageInfo.versionCode >= info.version) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        Uri uri;
                                        File apkFile = new File(path);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
                                        } else {
                                            // Below API 24 a plain file URI works, and the
                                            // activity is started in a new task.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            uri = Uri.fromFile(apkFile);
                                        }
                                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                        context.startActivity(intent);
                                    } else {
                                        new ApkDownloadTask(context, info).execute();
                                    }
                                } else {
                                    new ApkDownloadTask(context, info).execute();
                                }
                                dialog.dismiss();
                            }
                        });
                        // isforce 0 adds a cancel button; any other value offers no cancel button,
                        // and cancelling the dialog, for example with back, finishes the activity
                        // and exits the process.
                        if (info.isForce == 0) {
                            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            // forced update: cancelling the dialog closes the app
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    SettingActivity.this.finish();
                                    System.exit(0);
                                }
                            });
                        }
                        // Shown only when the remote version is newer; the activity context passed
                        // in is used as the dialog's context.
                        dialog.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
