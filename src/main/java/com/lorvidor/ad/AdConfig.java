/*
 * Holds the app's ad and search settings in a private SharedPreferences file named "ad", with one
 * static setter and one static getter per key. Each getter returns the stored value if there is
 * one, and otherwise a built-in default; for most string keys that default is the matching public
 * static field below. init must run before any other method, because every setter and getter
 * dereferences prefs and throws NullPointerException while it is null. Setters write at once with
 * commit, so any later getter in the process sees the new value.
 */
package com.lorvidor.ad;

import android.content.Context;
import android.content.SharedPreferences;

public class AdConfig {
    /**
     * These public static fields are never stored themselves. Each is read as the fallback default
     * whenever the matching getter finds no stored value, so reassigning one changes what that
     * getter returns until a setter stores a value under its key.
     */
    public static String gdtAppId = "YOUR_GDT_APP_ID";
    public static String gdtSplashPosId = "YOUR_GDT_SPLASH_POS_ID";
    public static String gdtNativePosId = "YOUR_GDT_NATIVE_POS_ID";
    public static String ttAppId = "YOUR_TT_APP_ID";
    public static String ttAppName = "知之浏览器";
    public static String ttSplashId = "YOUR_TT_SPLASH_ID";
    public static String ttNativeExpressId = "YOUR_TT_NATIVE_EXPRESS_ID";
    /**
     * Fallback for getRedUrl while no redUrl has been stored.
     */
    public static String redDefaultUrl="http://m.cudaojia.com?appKey=YOUR_APP_KEY&appType=app&appEntrance=1&business=money&i=__IMEI__&f=__IDFA__";
    /**
     * Shared by all methods; it is null until init runs and is never replaced afterwards.
     */
    private static SharedPreferences prefs;

    /**
     * A second call is ignored, so the Context passed on the first call decides the preferences
     * instance for the life of the process.
     */
    public static void init(Context context) {
        if (prefs != null)
            return;
        prefs = context.getSharedPreferences("ad", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously and blocks the caller until the disk write ends. Each setter
     * opens its own editor, so setting several keys costs one write each. The key string must
     * match the getter's key exactly, or the getter silently falls back to its default.
     */
    public static void setAdInitInterval(int adInitInterval) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AdInitInterval", adInitInterval);
        editor.commit();
    }

    public static void setAdShowInterval(int adShowInterval) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AdShowInterval", adShowInterval);
        editor.commit();
    }

    public static void setAppId(String appId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("APPID", appId);
        editor.commit();
    }

    public static void setNativeExpressPosId(String posId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NativeExpressPosID", posId);
        editor.commit();
    }

    public static void setTtAppId(String id) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TTAppId", id);
        editor.commit();
    }

    public static void setTtNativeExpressId(String id) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TTNativeExpressId", id);
        editor.commit();
    }

    public static void setHasAd(boolean hasAd) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasAD", hasAd);
        editor.commit();
    }

    public static void setTtSplashId(String id) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TTSplashId", id);
        editor.commit();
    }

    public static void setTtAppName(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TTAppName", name);
        editor.commit();
    }

    public static void setSplashPosId(String posId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SplashPosID", posId);
        editor.commit();
    }

    public static void setUseTtAd(boolean useTtAd) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("useTTAD", useTtAd);
        editor.commit();
    }

    public static void setUseSogouAd(boolean useSogouAd) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("useSogouAD", useSogouAd);
        editor.commit();
    }

    public static void setHasRed(boolean hasRed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasRed", hasRed);
        editor.commit();
    }

    public static void setRedOutside(boolean outside) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("redOutside", outside);
        editor.commit();
    }
    public static void setRedUrl(String redUrl) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("redUrl", redUrl);
        editor.commit();
    }
    /**
     * The key is spelled searchTTparm in both this setter and getSearchTtParam, and the two
     * spellings must stay identical for stored values to be read back.
     */
    public static void setSearchTtParam(String param) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("searchTTparm", param);
        editor.commit();
    }

    public static void setSogouUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SogouUrl", url);
        editor.commit();
    }

    public static void setBaiduUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BaiduUrl", url);
        editor.commit();
    }

    public static void set360Url(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("360Url", url);
        editor.commit();
    }

    public static void setBingUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BingUrl", url);
        editor.commit();
    }

    public static void setTtUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TTUrl", url);
        editor.commit();
    }

    public static void setDefaultUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("defaultUrl", url);
        editor.commit();
    }

    public static void setTtFullScreenId(String ttFullScreenId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TTFullScreenId", ttFullScreenId);
        editor.commit();
    }

    public static void setTtHalfScreenId(String ttHalfScreenId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TTHalfScreenId", ttHalfScreenId);
        editor.commit();
    }

    public static void setTtBannerId(String ttBannerId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TTBannerId", ttBannerId);
        editor.commit();
    }

    public static void setShowNav(boolean show) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showNav", show);
        editor.commit();
    }

    /**
     * getFirstStartTime returns 0 until this has been called.
     */
    public static void setFirstStartTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("firstStartTime", time);
        editor.commit();
    }

    /**
     * The static field is passed as the default, so it is read at call time rather than when the
     * class loads.
     */
    public static String getAppId() {
        return prefs.getString("APPID", gdtAppId);
    }

    public static String getNativeExpressPosId() {
        return prefs.getString("NativeExpressPosID", gdtNativePosId);
    }

    public static String getSplashPosId() {
        return prefs.getString("SplashPosID", gdtSplashPosId);
    }

    public static String getTtAppId() {
        return prefs.getString("TTAppId", ttAppId);
    }

    public static String getTtAppName() {
        return prefs.getString("TTAppName", ttAppName);
    }

    public static String getTtSplashId() {
        return prefs.getString("TTSplashId", ttSplashId);
    }

    public static String getTtNativeExpressId() {
        return prefs.getString("TTNativeExpressId", ttNativeExpressId);
    }

    /**
     * hasAD is the only flag that defaults to true; useTTAD, useSogouAD, hasRed, redOutside and
     * showNav default to false. Ads are therefore on by default, with neither useTTAD nor
     * useSogouAD set.
     */
    public static boolean isHasAd() {
        return prefs.getBoolean("hasAD", true);
    }

    public static boolean isUseTtAd() {
        return prefs.getBoolean("useTTAD", false);
    }

    public static boolean isUseSogouAd() {
        return prefs.getBoolean("useSogouAD", false);
    }

    public static boolean isHasRed() {
        return prefs.getBoolean("hasRed", false);
    }

    public static boolean isRedOutside() {
        return prefs.getBoolean("redOutside", false);
    }

    public static String getRedUrl() {
        return prefs.getString("redUrl", redDefaultUrl);
    }

    /**
     * The default is a fragment of query parameters beginning with '&', not a complete URL.
     */
    public static String getSearchTtParam() {
        return prefs.getString("searchTTparm", "&pd=synthesis&traffic_source=BM1128&original_source=2&source=client");
    }

    /**
     * Each default search template holds a single %s where the search keyword is meant to go, so a
     * stored override should keep exactly one.
     */
    public static String getSogouUrl() {
        return prefs.getString("SogouUrl", "http://wap.sogou.com/web/searchList.jsp?&keyword=%s");
    }

    public static String getBaiduUrl() {
        return prefs.getString("BaiduUrl", "https://m.baidu.com/s?from=1020505n&word=%s");
    }

    public static String get360Url() {
        return prefs.getString("360Url", "http://m.haosou.com/s?q=%s");
    }

    public static String getBingUrl() {
        return prefs.getString("BingUrl", "http://cn.bing.com/search?q=%s");
    }

    public static String getTtUrl() {
        return prefs.getString("TTUrl", "https://so.toutiao.com/search?keyword=%s");
    }

    /**
     * This default is the same template as getTtUrl's default, so both getters return the same
     * string until either key is stored.
     */
    public static String getDefaultUrl() {
        return prefs.getString("defaultUrl", "https://so.toutiao.com/search?keyword=%s");
    }

    public static boolean isShowNav() {
        return prefs.getBoolean("showNav", false);
    }

    /**
     * With no stored value the result is 0, which marks "never set".
     */
    public static long getFirstStartTime() {
        return prefs.getLong("firstStartTime", 0);
    }
}
