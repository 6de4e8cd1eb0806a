package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the GDT ad SDK's express ad view: a plain placeholder that shows the word 广告 once
 * it is rendered. No ad network is reached.
 */
public class NativeExpressADView extends FrameLayout {

    public NativeExpressADView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#FFF3D6"));
    }

    public void render() {
        if (getChildCount() > 0) {
            return;
        }
        TextView label = new TextView(getContext());
        label.setText("广告");
        label.setTextColor(Color.BLACK);
        label.setTextSize(16f);
        label.setGravity(Gravity.CENTER);
        label.setMinHeight((int) (80 * getResources().getDisplayMetrics().density));
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
