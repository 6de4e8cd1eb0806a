/*
 * A manual run: it starts the stub server as a proxy, builds MainActivity and pumps the main
 * looper for about five seconds so that startup work can finish. It then draws the window to a
 * 1080 × 1920 bitmap and prints every visible text. A showing dialog is drawn separately, printed
 * and painted over the screen before the PNG is written. The server is stopped in finally even
 * when a step fails.
 */
package com.lorvidor.webnavigationbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * Starts the app in its host, Robolectric, as the launcher does, with the stub server answering
 * for the servers it names; prints the texts of the first screen and writes target/screen.png.
 * Run with: mvn test -Dtest=Start (left out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start().useAsProxy();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 50 rounds of idle plus 100 ms sleep let both posted tasks and background threads
            // finish before the screen is captured.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View screen = activity.getWindow().getDecorView();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The screen uses an exact height, so the bitmap is always 1080 × 1920 unless the
            // layout measures taller.
            Bitmap bitmap = draw(screen, 1080, 1920, View.MeasureSpec.EXACTLY);
            System.out.println("== " + activity.getTitle() + " ==");
            printTexts(screen);
            if (dialog != null && dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                // The dialog's height is only capped, so it is measured to its content at no more
                // than 1500.
                Bitmap dialogBitmap = draw(dialogView, 960, 1500, View.MeasureSpec.AT_MOST);
                System.out.println("== dialog ==");
                printTexts(dialogView);
                // The dialog is painted 60 px from the left, which centres its 960 width in 1080,
                // and 210 px down.
                new Canvas(bitmap).drawBitmap(dialogBitmap, 60, 210, null);
            }
            File out = new File("target/screen.png");
            // The target directory may not exist yet when Maven has not created it.
            out.getParentFile().mkdirs();
            FileOutputStream stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            System.out.println("screenshot: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * The view is measured at an exact width and the given height mode, then laid out at its
     * measured height. The bitmap takes the larger of that height and the requested one.
     */
    private static Bitmap draw(View view, int width, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        view.layout(0, 0, width, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(view.getMeasuredHeight(), height), Bitmap.Config.ARGB_8888);
        // The bitmap is filled with opaque white first, so transparent areas come out white
        // instead of clear.
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to its hint in brackets, and views that have neither are
            // not printed.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            if (shown.length() == 0 && text.getHint() != null) {
                shown = "[" + text.getHint() + "]";
            }
            if (shown.length() > 0) {
                // Texts longer than 120 characters are cut to 120 and marked with an ellipsis.
                System.out.println(shown.length() > 120 ? shown.substring(0, 120) + "…" : shown);
            }
        }
        // Children are visited in order, so texts print depth first in layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
