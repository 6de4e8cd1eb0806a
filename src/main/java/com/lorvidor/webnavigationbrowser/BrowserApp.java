/*
 * Runs once when the application process starts. It pre-initializes analytics, loads the app and
 * ad configuration, and then starts the two ad SDKs. The ad SDKs start only when ads are enabled
 * and the user's agreement flag has been stored. Either check failing leaves both SDKs
 * uninitialized for this process.
 */
package com.lorvidor.webnavigationbrowser;

import android.app.Application;
import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lorvidor.ad.AdConfig;
import com.lorvidor.webnavigationbrowser.util.AppConfig;
import com.qq.e.comm.managers.GDTAdSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class BrowserApp extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		UMConfigure.preInit(this, "", "");
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL);
		AppConfig.getInstance().init(this.getApplicationContext());
		// This must run before initAds, which reads the ad flag and app ids from AdConfig.
		AdConfig.init(this);
		initAds();
	}
	private void initAds() {
		if (!AdConfig.isHasAd()) {
			return;
		}
		// The flag defaults to false, so until "ok" is written to the "agreed" preferences, no ad
		// SDK is initialized.
		boolean isOK=getSharedPreferences("agreed", Context.MODE_PRIVATE).getBoolean("ok",false);
		if (!isOK) {
			return;
		}
		GDTAdSdk.init(this, AdConfig.gdtAppId);
		// The app id and name come from AdConfig, which is loaded in onCreate before this method
		// runs.
		TTAdSdk.init(this, new TTAdConfig.Builder()
                .appId(AdConfig.getTtAppId())
                .appName(AdConfig.getTtAppName())
                .titleBarTheme(1)
                .allowShowNotify(true)
                .debug(false)
                //允许直接下载的网络状态集合
                .directDownloadNetworkType(4, 3, 2, 5, 1)
                .supportMultiProcess(false)
                .build());
		// 开始初始化sdk
		TTAdSdk.start(new TTAdSdk.Callback() {
            // Both callbacks are empty, so the outcome of starting the SDK is ignored.
            @Override
            public void success() {
            }

            @Override
            public void fail(int code, String msg) {
            }
        });
	}
	/**
	 * Only delegates to the default behaviour.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
