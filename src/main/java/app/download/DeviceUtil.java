package app.download;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

/**
 * The device data the ad API asks for. Current Android refuses the IMEI and the MAC address to
 * apps: the Android id then stands for the IMEI, and the MAC is the platform's fixed answer.
 */
public class DeviceUtil {

    public static String deviceId = "";
    public static String deviceId2 = "";
    public static String deviceId3 = "";
    /** 1 for a phone, 2 for a tablet. */
    public static int deviceType = 1;
    public static String macAddress = "02:00:00:00:00:00";

    /** Reads the device data; without refresh, data already read is kept. */
    public static synchronized void initDeviceInfo(Context context, boolean refresh) {
        if (!refresh && deviceId.length() > 0) {
            return;
        }
        deviceId = imei(context, 0);
        deviceId2 = imei(context, 1);
        deviceId3 = "";
        if (deviceId.length() == 0) {
            deviceId = getAndroidId(context);
        }
        int screen = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        deviceType = screen >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
    }

    private static String imei(Context context, int slot) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei came with Android 8; before it, getDeviceId gives the first slot's IMEI.
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei(slot) : slot == 0 ? tm.getDeviceId() : null;
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /** "wifi", "mobile", or "none" without a connection. */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return System.getProperty("http.agent", "");
        }
    }
}
