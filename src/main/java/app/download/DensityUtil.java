package app.download;

import android.content.res.Resources;

public class DensityUtil {

    /** Density-independent pixels to pixels on this screen. */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
