/*
 * Renders search suggestion strings, each with a search icon on its left. A final entry equal to
 * "删除搜索记录" becomes a centered blue action row instead.
 */
package com.lorvidor.webnavigationbrowser.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.sagacity.browser.R;

import java.util.List;

/**
 * 搜索框自动完成适配器
 */
public class SearchSuggestionAdapter extends ArrayAdapter<String> {

    private List<String> suggestions;
    private Context context;

    public SearchSuggestionAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        // The same list backs the ArrayAdapter, so getCount and getItem read it.
        this.suggestions = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated fresh on every call, so the special row's color, height and gravity never leak
        // into a suggestion row.
        TextView textView = (TextView) View.inflate(context, R.layout.searchautocompletetextviewline, null);
        // Both tests must hold: the same text at any other position is drawn as a plain
        // suggestion.
        if (getCount() - 1 == position
                && getItem(position).equals("删除搜索记录")) {
            textView.setTextColor(Color.BLUE);
            // dip2px converts 40 dp into pixels for the current screen density.
            textView.setHeight(BrowserUtils.dip2px(context, 40));
            textView.setGravity(Gravity.CENTER);
            // 最后一条是删除搜索记录的按钮
            textView.setText("删除搜索记录");

            return textView;
        }

        // 填充条目的数据
        textView.setText(getItem(position));

        // 为条目文本添加一个图标
        Drawable searchIcon = context.getResources()
                .getDrawable(R.drawable.searchicon);
        // setCompoundDrawables draws only with bounds already set, so the icon is given its
        // minimum size here.
        searchIcon.setBounds(0, 0, searchIcon.getMinimumWidth(),
                searchIcon.getMinimumHeight());
        textView.setCompoundDrawablePadding(BrowserUtils.dip2px(context, 5));
        textView.setCompoundDrawables(searchIcon, null, null, null);

        return textView;
    }

}
