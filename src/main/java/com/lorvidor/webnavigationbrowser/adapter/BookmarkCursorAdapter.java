/*
 * Shows bookmark rows bound by SimpleCursorAdapter and puts a square favicon of iconSize pixels in
 * each row's thumbnail. The favicon is drawn from the cursor's favicon blob, or from the default
 * icon when the blob is null.
 */
package com.lorvidor.webnavigationbrowser.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.sagacity.browser.R;

public class BookmarkCursorAdapter extends SimpleCursorAdapter {

    private Context context;
    /**
     * Edge length in pixels of every thumbnail bitmap, fixed at construction.
     */
    private int iconSize;

    public BookmarkCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int iconSize) {
        super(context, layout, c, from, to);
        this.context = context;
        this.iconSize = iconSize;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView positions the cursor on this row, so the favicon column read below belongs
        // to it.
        View view = super.getView(position, convertView, parent);
        ImageView thumbnail = view.findViewById(R.id.BookmarkRow_Thumbnail);

        Bitmap favicon = null;
        byte[] faviconData = getCursor().getBlob(getCursor().getColumnIndex("favicon"));
        if (faviconData != null) {
            // The decoded image is stretched to fill the square through its bounds: a 16×16
            // favicon with iconSize 48 is drawn as 48×48.
            BitmapDrawable icon = new BitmapDrawable(BitmapFactory.decodeByteArray(faviconData, 0, faviconData.length));
            favicon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(favicon);
            icon.setBounds(0, 0, iconSize, iconSize);
            icon.draw(canvas);
        } else {
            // The default icon is scaled to the same size so every row's thumbnail matches.
            Bitmap bitmap = BrowserUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.defaulticon));
            favicon = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
        }
        thumbnail.setImageBitmap(favicon);
        return view;
    }

}
