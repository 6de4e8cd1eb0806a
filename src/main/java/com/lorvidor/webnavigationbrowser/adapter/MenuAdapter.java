/*
 * Builds a 12-cell menu from three parallel arrays indexed by position: icons, enabledStates and
 * labels. initMenu rebuilds all three from the restricted flag, stored preferences and the system
 * screen brightness. notifyDataSetChanged is overridden to run initMenu first, so every refresh,
 * including one from setRestricted, reads the settings again. Positions 5 to 7 (add bookmark,
 * refresh, share) can be disabled. The first four cells have no label, and each shows a pressed or
 * normal icon that reflects its stored setting.
 */
package com.lorvidor.webnavigationbrowser.adapter;

import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.sagacity.browser.R;

public class MenuAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private int[] icons;
    private boolean[] enabledStates;
    private String[] labels;
    //当前亮屏幕亮度
    private int brightness;
    /**
     * Takes effect at the next initMenu, which setRestricted triggers.
     */
    private boolean restricted = false;

    public MenuAdapter(Context context) {
        this.context = context;
        // PrefUtil is initialised before initMenu reads the stored menu preferences.
        PrefUtil.init(context);
        inflater = LayoutInflater.from(this.context);
        initMenu();
    }

    /**
     * 初始化菜单
     */
    private void initMenu() {
        // 初始化亮屏亮度
        brightness = Settings.System
                .getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 255);
        // Positions here must match enabledStates and labels entry for entry; all three hold 12
        // items.
        icons = new int[]{
                R.drawable.menu_no_pic, // 无图模式
                R.drawable.menu_wuhen,  // 无痕浏览
                R.drawable.menu_night_mode, // 夜间模式
                R.drawable.menu_full_screen,    // 全屏

                R.drawable.menu_bookmark,   // 收藏/历史

                R.drawable.menu_collection, // 添加收藏
                R.drawable.menu_refresh,    // 刷新
                R.drawable.menu_share,  // 分享
                R.drawable.menu_download,   // 下载管理
                R.drawable.menu_clear,  // 清除痕迹
                R.drawable.menu_setting,    // 基本设置

                R.drawable.menu_exit};  // 退出
        enabledStates = new boolean[]{
                true,   // 无图模式
                true,   // 无痕浏览
                true,   // 夜间模式
                true,   // 全屏模式

                true,   // 收藏/历史

                true,   // 添加收藏
                true,   // 刷新
                true,   // 分享
                true,   // 下载管理
                true,   // 清除痕迹
                true,   // 基本设置功能

                true    // 退出
        };
        // The first four labels are empty, so those cells show only an icon.
        labels = new String[]{
                "", // 无图模式
                "", // 无痕浏览
                "", // 夜间模式
                "", // 全屏模式

                "收藏/历史",   // 收藏/历史

                "添加收藏",    // 添加收藏
                "刷新",    // 刷新
                "分享", // 分享
                "下载管理",    // 下载管理
                "清除痕迹",   // 清除痕迹
                "基本设置",   // 基本设置

                "退出"  // 退出
        };
        // In restricted mode, positions 5, 6 and 7 get disabled icons and are marked not enabled.
        if (restricted) {
            icons[5] = R.drawable.menu_collection_disable;
            icons[6] = R.drawable.menu_refresh_disable;
            icons[7] = R.drawable.menu_share_disable;

            enabledStates[5] = false;
            enabledStates[6] = false;
            enabledStates[7] = false;
        } else {
            icons[5] = R.drawable.menu_collection;
            icons[6] = R.drawable.menu_refresh;
            icons[7] = R.drawable.menu_share;

            enabledStates[5] = true;
            enabledStates[6] = true;
            enabledStates[7] = true;
        }

        // 中央菜单的收藏按钮不可用，判断当前页面是否已经收藏
        if (PrefUtil.getBoolean("isCollect", false)) {
            // A page already bookmarked disables position 5 even when not restricted.
            icons[5] = R.drawable.menu_collection_disable;
            enabledStates[5] = false;
        }

        // 设置无图模式的菜单背景
        if (PrefUtil.getBoolean("isEnableImages", true)) {
            // Images and trace default to true and show their pressed icon only when false;
            // fullscreen below defaults to false and shows pressed when true.
            icons[0] = R.drawable.menu_no_pic;
        } else {
            icons[0] = R.drawable.menu_no_pic_pressed;
        }
        // 设置无痕浏览的菜单背景
        if (PrefUtil.getBoolean("isEnableTrace", true)) {
            icons[1] = R.drawable.menu_wuhen;
        } else {
            icons[1] = R.drawable.menu_wuhen_pressed;
        }
        // 设置全屏模式的菜单背景
        if (PrefUtil.getBoolean("isEnableFullscreen", false)) {
            icons[3] = R.drawable.menu_full_screen_pressed;
        } else {
            icons[3] = R.drawable.menu_full_screen;
        }
        // 设置夜间模式菜单背景
        if (brightness == 255) {
            // A brightness of exactly 255, which is also the fallback when the setting is missing,
            // shows the pressed night-mode icon; any other value shows the normal one.
            icons[2] = R.drawable.menu_night_mode_pressed;
        } else {
            icons[2] = R.drawable.menu_night_mode;
        }
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Always 12, the length of the icons array.
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the icon's resource id.
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, so enabled state and
        // text color never carry over from another cell.
        View view = inflater.inflate(R.layout.imagebutton, null);
        ImageView imageButton = view.findViewById(R.id.ImgBtnImg);
        TextView textView = view.findViewById(R.id.ImgBtnText);
        imageButton.setBackgroundResource(icons[position]);
        textView.setText(labels[position]);
        if (enabledStates[position]) {
            view.setEnabled(true);
            textView.setTextColor(Color.BLACK);
        } else {
            // Disabled cells keep the layout's own text color.
            view.setEnabled(false);
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // The arrays are rebuilt before observers are told, so the redraw that follows sees the
        // current settings.
        initMenu();
        super.notifyDataSetChanged();
    }

}
