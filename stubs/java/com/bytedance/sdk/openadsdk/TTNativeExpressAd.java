package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Pangle/TT ad SDK's express ad: a plain placeholder view that shows the word 广告
 * once rendered.
 */
public class TTNativeExpressAd {

    private final TextView view;

    TTNativeExpressAd(Context context) {
        view = new TextView(context);
        view.setBackgroundColor(Color.parseColor("#E3F0FF"));
        view.setTextColor(Color.BLACK);
        view.setTextSize(16f);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight((int) (80 * context.getResources().getDisplayMetrics().density));
    }

    public View getExpressAdView() {
        return view;
    }

    public void render() {
        view.setText("广告");
    }
}
