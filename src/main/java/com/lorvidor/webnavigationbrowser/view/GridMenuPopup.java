/*
 * Builds a grid menu in a popup, turns three of its items into preference toggles and forwards
 * every other item's position to the handler as the message code. Positions 0, 1 and 3 read a
 * boolean through PrefUtil, toast a text picked from the old value, store the inverse and dismiss
 * the menu; 0 and 3 also make MainActivity reapply its settings. Each showMenu call initialises
 * PrefUtil and pushes the needsRefresh flag into the adapter before items can be picked.
 */
package com.lorvidor.webnavigationbrowser.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lorvidor.webnavigationbrowser.MainActivity;
import com.lorvidor.webnavigationbrowser.adapter.MenuAdapter;
import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.sagacity.browser.R;

public class GridMenuPopup {
	private Context context;
	private MenuAdapter adapter;
	private PopupWindow popupWindow;
	Handler handler;
	/**
	 * Kept until the next showMenu, which hands it to the adapter as its restricted state; it is
	 * false until setNeedsRefresh changes it.
	 */
	private boolean needsRefresh = false;

	public GridMenuPopup(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.gridmenu, null);
		adapter = new MenuAdapter(context);
		GridView gridView = view.findViewById(R.id.myGridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			 public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				switch (position) {
				case 0:
					// Defaults to true, so the first pick shows the "已开启" text and stores false.
					boolean imagesEnabled = PrefUtil.getBoolean("isEnableImages", true);
					String imagesState = "已开启";
					if (!imagesEnabled) {
						imagesState = "已关闭";
					}
					Toast.makeText(MainActivity.instance, imagesState + "无图模式", Toast.LENGTH_SHORT).show();
					PrefUtil.putBoolean("isEnableImages", !imagesEnabled);
					MainActivity.instance.applySettings();
					dismissMenu();
					break;
				case 1:
					boolean traceEnabled = PrefUtil.getBoolean("isEnableTrace", true);
					String traceState = "已开启";
					if (!traceEnabled) {
						traceState = "已关闭";
					}
					Toast.makeText(MainActivity.instance, traceState + "无痕浏览", Toast.LENGTH_SHORT).show();
					PrefUtil.putBoolean("isEnableTrace", !traceEnabled);
					dismissMenu();
					break;
				// Defaults to false, so the "已开启" text, with its hint about the bottom-right
				// button, shows when the stored value was false; turning fullscreen off shows no
				// hint.
				case 3:
					boolean fullscreen = PrefUtil.getBoolean("isEnableFullscreen", false);
					String fullscreenState = "已开启";
					String fullscreenHint = "，点击右下角按钮关闭";
					if (fullscreen) {
						fullscreenState = "已关闭";
						fullscreenHint = "";
					}
					Toast.makeText(MainActivity.instance, fullscreenState + "全屏浏览" + fullscreenHint, Toast.LENGTH_SHORT).show();
					PrefUtil.putBoolean("isEnableFullscreen", !fullscreen);
					MainActivity.instance.applySettings();
					dismissMenu();
					break;
				// Position 2 and every other position end here: the handler gets the position as
				// the message what, and this code does not dismiss the menu.
				default:
					handler.sendEmptyMessage(position);
					break;
				}
			 }
		 });
		// Width fills the parent; height comes from the popmenu dimension resource.
		popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, context.getResources().getDimensionPixelSize(R.dimen.popmenu));
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		view.setFocusableInTouchMode(true);
		// The menu key closes the popup while it is showing and consumes the event; all other keys
		// pass through.
		view.setOnKeyListener(new OnKeyListener() {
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

	public void dismissMenu() {
		popupWindow.dismiss();
	}

	public boolean isMenuShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	public void setNeedsRefresh(boolean state) {
		needsRefresh = state;
	}

	public void showMenu(View anchorView) {
		// Runs on every show, before any item click can read or write through PrefUtil.
		PrefUtil.init(context);
		popupWindow.showAsDropDown(anchorView);
		popupWindow.update();
		// The adapter takes the flag only here, so a setNeedsRefresh call affects the next showing
		// and not one already open.
		if (adapter != null) {
			adapter.setRestricted(needsRefresh);
		}
	}
}
