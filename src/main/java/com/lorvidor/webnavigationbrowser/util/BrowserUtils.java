package com.lorvidor.webnavigationbrowser.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.lorvidor.webnavigationbrowser.model.DownloadEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class BrowserUtils {

    /** The app's folder on external storage. */
    public static String appDir = "SagacityBrowser";

    /**
     * The whole text of an asset, read as UTF-8, or "" when it can't be read.
     */
    public static String getAssetText(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The size of a favicon in the bookmark and history lists, in pixels. */
    public static int getIconSize(Context context) {
        return dip2px(context, 32);
    }

    /** The square frame a tab's favicon is centred in, in pixels. */
    public static int getIconFrameSize(Activity activity) {
        return dip2px(activity, 40);
    }

    /** The size of a tab's favicon inside its frame, in pixels. */
    public static int getFaviconSize(Activity activity) {
        return dip2px(activity, 24);
    }

    public static void copyToClipboard(Context context, String text, String toast) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A byte count in B, KB, MB or GB: 1536 gives "1.5KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    /**
     * A file's total size; DownloadManager gives -1 until the size is known, which shows as "未知".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 0) {
            return "未知";
        }
        return formatSize(bytes);
    }

    /**
     * The size of the download's file on disk, 0 when it is missing.
     */
    public static long getFileSize(DownloadEntry entry) {
        if (entry.getPath() == null) {
            return 0;
        }
        return new File(entry.getPath()).length();
    }
}
