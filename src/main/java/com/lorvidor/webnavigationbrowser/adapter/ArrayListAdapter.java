/*
 * Holds an ArrayList for subclasses to draw as list rows. setItems swaps in a new list and
 * refreshes the list, and count and item lookups read that list.
 */
package com.lorvidor.webnavigationbrowser.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 一个ArrayList数组列表的适配器
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {
    protected ArrayList<T> items;

    public ArrayListAdapter(Activity activity) {
    }

    /**
     * Stores the caller's list itself, so later changes to it show at the next refresh.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no list set there are zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an entry's id changes when the entries before it change.
        return position;
    }

}
