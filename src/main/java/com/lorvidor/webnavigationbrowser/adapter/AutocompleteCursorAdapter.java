/*
 * Shows address-bar autocomplete rows from a cursor and picks each row's icon from its
 * URL_SUGGESTION_TYPE column: 1 gives the history icon, 2 the bookmark icon, and anything else the
 * default icon.
 */
package com.lorvidor.webnavigationbrowser.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.sagacity.browser.R;

/**
 * 地址栏自动完成适配器
 */
public class AutocompleteCursorAdapter extends SimpleCursorAdapter {

    public AutocompleteCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView moves the cursor to this position and binds the mapped columns, so
        // getCursor() below reads this row.
        View view = super.getView(position, convertView, parent);
        ImageView suggestionImageView = view.findViewById(R.id.AutocompleteImageView);

        // Stays 0 when reading or parsing fails, for example with a missing column, a null value
        // or non-numeric text. Such rows then fall to the default icon.
        int suggestionType = 0;
        try {
            suggestionType = Integer.parseInt(getCursor().getString(getCursor().getColumnIndex(
                    "URL_SUGGESTION_TYPE")));
        } catch (Exception e) {
        }

        // A value of "2" parses to 2 and shows the bookmark icon.
        switch (suggestionType) {
            case 1:
                suggestionImageView.setImageResource(R.drawable.history);
                break;
            case 2:
                suggestionImageView.setImageResource(R.drawable.bookmark);
                break;
            default:
                suggestionImageView.setImageResource(R.drawable.defaulticon);
                break;
        }

        return view;
    }

}
