/*
 * Shows the open tabs as a drop-down popup list and lets the user pick, add or close a tab,
 * reporting each choice to the handler as a message code: 12 from the add button and when the last
 * tab is removed, 13 when the last tab is reset to home, 14 when one of several tabs closes, and
 * 15 with the position in obj to switch tabs. The constructor builds, sizes and shows the popup at
 * once. The tab list and view flipper are static, so every instance and the adapter read whatever
 * the newest instance stored. removePage keeps pageList, the flipper children, the popup height
 * and MainActivity.currentTabIndex in step, and each row's remove button calls it.
 */
package com.lorvidor.webnavigationbrowser.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorvidor.webnavigationbrowser.MainActivity;
import com.lorvidor.webnavigationbrowser.model.BrowserTab;
import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.sagacity.browser.R;

import java.util.List;

public class AddPageWindow {
    /**
     * Shared by every instance and by the adapter; each new window replaces it with the list
     * passed in, and removePage edits it in place.
     */
    public static List<BrowserTab> pageList;
    /**
     * Holds each tab's web layout and home view as children; removePage finds them by their child
     * index before removing them.
     */
    public static ViewFlipper viewFlipper;
    private Context context;
    private LayoutInflater inflater;
    private Handler handler;
    private PageListAdapter adapter;
    private PopupWindow popupWindow;
    private View contentView;
    private ListView pageListView;
    private LinearLayout addButtonLayout;
    /**
     * Pixel heights: itemHeight is one row (60 dp), listHeight is all rows together, and
     * windowHeight is the popup height that removePage shrinks row by row.
     */
    private int windowHeight, listHeight, itemHeight;

    public AddPageWindow(Context context, Handler handler, List<BrowserTab> pageList, ViewFlipper viewFlipper, View view) {
        this.context = context;
        this.handler = handler;
        AddPageWindow.pageList = pageList;
        AddPageWindow.viewFlipper = viewFlipper;
        inflater = ((Activity) context).getLayoutInflater();
        contentView = inflater.inflate(R.layout.addnewpage, null);
        addButtonLayout = contentView.findViewById(R.id.linAddButton);
        pageListView = contentView.findViewById(R.id.mListView);
        pageListView.setDivider(null);
        itemHeight = BrowserUtils.dip2px(context, 60);
        listHeight = 0;
        // Leaves listHeight as size × itemHeight, or 0 for an empty list; for example, 3 tabs with
        // a 120 px row give 360 px.
        for (int i = 0; i < pageList.size(); i++) {
            listHeight = pageList.size() * itemHeight;
        }
        // Adds a fixed 90 dp to the rows' height, and the lines below cap the result at screen
        // height minus 100 px. With 180 px for 90 dp and the 360 px above, the popup is 540 px
        // unless the screen is under 640 px tall.
        windowHeight = BrowserUtils.dip2px(context, 90.0F) + listHeight;
        popupWindow = new PopupWindow(contentView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        adapter = new PageListAdapter();
        int windowMaxHeight = BrowserUtils.getScreenHeight(context) - 100;
        if (windowHeight > windowMaxHeight) {
            windowHeight = windowMaxHeight;
        }
        popupWindow.setHeight(windowHeight);
        pageListView.setAdapter(adapter);
        popupWindow.showAsDropDown(view);
        addButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is "more than 8", so adding is allowed at 8 tabs (making 9) and
                // refused from 9 on.
                if (AddPageWindow.pageList.size() > 8) {
                    Toast.makeText(AddPageWindow.this.context, "标签已满", Toast.LENGTH_LONG).show();
                } else {
                    // The handler creates the tab in response to message 12; the popup closes
                    // right after sending it.
                    AddPageWindow.this.handler.sendEmptyMessage(12);
                    dismissWindow();
                }
            }
        });
        // Starts scrolled to the last tab; with an empty list this selects position -1.
        pageListView.setSelection(pageList.size() - 1);
        pageListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions still inside the list send message 15, with the position boxed in
                // obj; the popup closes in both cases.
                if (AddPageWindow.pageList.size() > position) {
                    Message changeContentViewMessage = new Message();
                    changeContentViewMessage.what = 15;
                    changeContentViewMessage.obj = position;
                    handler.sendMessage(changeContentViewMessage);
                }
                dismissWindow();
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.update();
        // 使PopupWindow支持按键动作
        contentView.setFocusableInTouchMode(true);
        // The menu key closes the popup while it is showing and consumes the event; all other keys
        // pass through.
        contentView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU) && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void dismissWindow() {
        popupWindow.dismiss();
    }

    public boolean isWindowShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    // 删除掉当前标签
    public void removePage(int index, BrowserTab tab) {
        if (pageList != null && pageList.size() > index) {
            int rowsHeight = pageList.size() * itemHeight;
            // Shrinks the popup by one row only while the rows fit under windowHeight, that is,
            // when the height was not capped. For example, 3 rows of 120 px under a 540 px window
            // leave a 420 px window.
            if (rowsHeight < windowHeight) {
                windowHeight -= itemHeight;
            }
            // 如果只剩余一个标签时，就需要更新MainActivity中的标签
            if (pageList.size() == 1) {
                // With -1, the adapter highlights the last row, and scrollToCurrent below selects
                // position -1.
                MainActivity.currentTabIndex = -1;
                int update = 13;
                // Its web content is released either way. A tab with no home view is removed and
                // message 12 is sent. Otherwise the tab is kept and turned back into a home tab
                // with message 13. Either way, the popup closes.
                if (tab.getWebView() != null) {
                    // 清空所有在webview中加载的数据
                    tab.getWebView().clearAll();
                    // 移除掉对应的view
                    viewFlipper.removeViewAt(viewFlipper.indexOfChild(tab.getWebLayout()));
                }
                // In this branch the home view stays in the flipper; only the web layout was
                // removed above.
                if (tab.getHomeView() == null) {
                    update = 12;
                    pageList.remove(index);
                } else {
                    // 数据设置为空
                    tab.setWebView(null);
                    tab.setWebLayout(null);
                    tab.setHome(true);
                    pageList.set(index, tab);
                }
                // The popup closes before the message is sent, and the adapter is not refreshed
                // here.
                popupWindow.dismiss();
                handler.sendEmptyMessage(update);
            } else {
                // Only the closed index is compared; every other value of currentTabIndex is left
                // as it is.
                if (index == MainActivity.currentTabIndex) {
                    // 如果焦点正好在将要移除的标签上，那么焦点就重置为最后一个标签
                    MainActivity.currentTabIndex = -1;
                }
                // 其他标签就直接移除
                if (tab.getWebView() != null) {
                    tab.getWebView().clearAll();
                    viewFlipper.removeViewAt(viewFlipper.indexOfChild(tab.getWebLayout()));
                }
                // Unlike the last-tab branch, the home view is also taken out of the flipper, so
                // no view of this tab stays in it.
                if (tab.getHomeView() != null) {
                    viewFlipper.removeViewAt(viewFlipper.indexOfChild(tab.getHomeView()));
                }
                // 设置新的页面高度，更新容器列表
                popupWindow.update(contentView.getWidth(), windowHeight);
                // The list entry is removed after the flipper cleanup, which still reads the tab's
                // views, and before notifyDataSetChanged, so the adapter sees the new count.
                pageList.remove(index);
                adapter.notifyDataSetChanged();
                handler.sendEmptyMessage(14);
            }
            // Runs after both branches; when currentTabIndex was reset to -1, this selects
            // position -1.
            scrollToCurrent();
        }
    }

    /*
     * 滚动到当前标签
     */
    public void scrollToCurrent() {
        pageListView.setSelection(MainActivity.currentTabIndex);
    }

    /**
     * Reads the static pageList on every call, so row counts follow removePage once
     * notifyDataSetChanged runs.
     */
    class PageListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public Object getItem(int position) {
            return pageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PageItemHolder mHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.popwindow_addnewpage, null);
                mHolder = new PageItemHolder();
                mHolder.icon = convertView.findViewById(R.id.pageimage);
                mHolder.removeButton = convertView.findViewById(R.id.Remove_label_page);
                mHolder.titleView = convertView.findViewById(R.id.pagename);
                mHolder.urlView = convertView.findViewById(R.id.pageurl);
                mHolder.background = convertView.findViewById(R.id.addviewpage_bg);
                convertView.setTag(mHolder);
            } else {
                mHolder = (PageItemHolder) convertView.getTag();
            }
            // A position past the end of the list returns the row without binding it.
            if (pageList != null && pageList.size() > position) {
                String title = null;
                BrowserTab tab = pageList.get(position);
                // -1 means no current tab, so the last row gets the selected background; otherwise
                // only the current index gets it. Each branch sets one of the two backgrounds
                // because rows are recycled and may carry the other.
                if (MainActivity.currentTabIndex == -1) {
                    if (position == pageList.size() - 1) {
                        // 默认选中最后一个
                        mHolder.background.setBackgroundResource(R.drawable.addpopwindowselect);
                    } else {
                        mHolder.background.setBackgroundResource(R.drawable.addpopwindowitembg);
                    }
                } else {
                    if (MainActivity.currentTabIndex == position) {
                        mHolder.background.setBackgroundResource(R.drawable.addpopwindowselect);
                    } else {
                        mHolder.background.setBackgroundResource(R.drawable.addpopwindowitembg);
                    }
                }
                // A non-home tab is read through its web view here. Title and URL come from it,
                // and the icon is the framed favicon when the page has one, else the default icon.
                if (!tab.isHome()) {
                    title = tab.getWebView().getTitle();
                    mHolder.urlView.setText(tab.getWebView().getUrl());
                    BitmapDrawable favicon = makeFavicon(tab.getWebView());
                    if (tab.getWebView().getFavicon() != null) {
                        mHolder.icon.setImageDrawable(favicon);
                    } else {
                        mHolder.icon.setImageResource(R.drawable.defaulticon);
                    }
                } else {
                    mHolder.urlView.setText("主页");
                    mHolder.icon.setImageResource(R.drawable.defaulticon);
                }
                // Rows are numbered from 1, so position 0 titled News shows "1. News"; a null or
                // empty title falls back to the app_name string.
                if (title != null && title.length() > 0) {
                    mHolder.titleView.setText((position + 1) + ". " + title);
                } else {
                    mHolder.titleView.setText((position + 1) + ". " + context.getResources().getString(com.qq.e.R.string.app_name));
                }
                // The listener is set again on every bind, so a recycled row removes the tab now
                // at its position and not the one it showed before.
                mHolder.removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removePage(position, tab);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Centers the page favicon in a square frame bitmap. With no favicon, it returns the first
     * drawable, built from the null bitmap, unchanged.
     */
    private BitmapDrawable makeFavicon(CustomWebView v) {
        BitmapDrawable favicon;
        // 生成favicon
        favicon = new BitmapDrawable(context.getResources(), v.getFavicon());
        if (v.getFavicon() != null) {
            int frameSize = BrowserUtils.getIconFrameSize((Activity) context);
            int faviconSize = BrowserUtils.getFaviconSize((Activity) context);
            // 生成bitmap
            Bitmap overlayBitmap = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(overlayBitmap);
            // The margin centers the icon: a frame of 48 and a favicon of 32 give margin 8 and
            // bounds 8 to 40 on both axes.
            int faviconMargin = (frameSize / 2) - (faviconSize / 2);
            favicon.setBounds(faviconMargin, faviconMargin, (frameSize / 2) + (faviconSize / 2), (frameSize / 2) + (faviconSize / 2));
            favicon.draw(canvas);
            favicon = new BitmapDrawable(context.getResources(), overlayBitmap);
        }
        return favicon;
    }

    /**
     * Stored in each row's tag, so getView skips findViewById when a row is reused.
     */
    private class PageItemHolder {
        ImageView icon, removeButton;
        TextView titleView, urlView;
        RelativeLayout background;
    }
}
