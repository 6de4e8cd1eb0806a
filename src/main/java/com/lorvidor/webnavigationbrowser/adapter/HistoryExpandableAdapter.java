package com.lorvidor.webnavigationbrowser.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvidor.webnavigationbrowser.model.HistoryEntry;
import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.sagacity.browser.R;

/**
 * A ExpandableListAdapter implementation that gets its history information from a cursor,
 * separating the results into groups according to their age (today, yesterday, last 7 days,
 * last month and everything older).
 */
public class HistoryExpandableAdapter extends BaseExpandableListAdapter {

    // The cursor where we get our data from
    private Cursor cursor;
    private LayoutInflater inflater = null;
    /**
     * Row counts for each raw DateSorter index, including empty groups.
     */
    private int[] groupSizes;
    // The number of non-empty groups (can change with different cursors)
    private int nonEmptyGroups;
    // Column id for performance
    private int idColumn;
    private int dateColumn;
    // Sorts dates into groups ("today" is the first group, "old" is the last)
    private DateSorter dateSorter;
    private int thumbnailSize;
    private Context context;

    /**
     * Create a new ExpandableListAdapter which uses the cursor provided to create a
     * two-level expandable list with history information.
     *
     * @param context       The Context which is used to create the views.
     * @param cursor        The cursor we get all information from.
     * @param keyColumn     The column which is used for grouping by date.
     * @param thumbnailSize The size of the favicon thumbnails.
     */
    public HistoryExpandableAdapter(Context context, Cursor cursor, int keyColumn, int thumbnailSize) {

        this.context = context;
        this.cursor = cursor;
        // keyColumn holds times in milliseconds, which are passed to DateSorter.getIndex.
        this.dateColumn = keyColumn;
        this.thumbnailSize = thumbnailSize;
        // Create a DateSorter for later use
        dateSorter = new DateSorter(this.context);

        // Record the column that is the key
        idColumn = cursor.getColumnIndexOrThrow("_id");
        inflater = (LayoutInflater) this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 计算组在cursor中的分布
        computeGroups();
    }

    /**
     * Expects rows ordered newest first, so group indexes never decrease. Dates 0,0,2,2,2 give
     * sizes [2,0,3,0,0] and nonEmptyGroups 2. An empty cursor leaves all sizes at 0.
     */
    private void computeGroups() {
        // Create an array for storing the number of elements per group
        int[] sizes = new int[DateSorter.DAY_COUNT];

        // Clear the sizes
        for (int i = 0; i < DateSorter.DAY_COUNT; i++) {
            sizes[i] = 0;
        }

        nonEmptyGroups = 0;

        // In case of empty set...
        int lastGroup = -1;

        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    // 读取当前记录的时间
                    long date = readLong(dateColumn);
                    // 根据时间来分组，并获取分组数组中分组的下标
                    int group = dateSorter.getIndex(date);
                    // A row whose group is lower than lastGroup is counted into lastGroup.
                    if (group > lastGroup) {
                        // A new group starts here
                        nonEmptyGroups++;
                        if (group == DateSorter.DAY_COUNT - 1) {
                            // we have reached the last group, we now count all of the rest
                            sizes[group] = cursor.getCount() - cursor.getPosition();
                            // we are done, so leave
                            break;
                        }
                        lastGroup = group;
                    }
                    // lastGroup is always set before this line, because the first row's group
                    // exceeds -1.
                    sizes[lastGroup]++;
                    cursor.moveToNext();
                }
            }
        }
        groupSizes = sizes;
    }

    private View newChildView() {
        return inflater.inflate(R.layout.historyline, null, false);
    }

    private TextView newGroupView() {
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, (int) (45 * context.getResources().getDisplayMetrics().density));
        TextView textView = new TextView(context);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setPadding((int) (35 * context.getResources().getDisplayMetrics().density), 0, 0, 0);
        return textView;
    }

    private long readLong(int columnIndex) {
        return cursor.getLong(columnIndex);
    }

    // 把显示的组位置换算成包括空组在内的组下标
    private int toRawGroup(int position) {
        if (position >= 0 && position < DateSorter.DAY_COUNT) {
            if (DateSorter.DAY_COUNT == nonEmptyGroups || nonEmptyGroups == 0) {
                return position;
            }
            int result = -1;
            int offset = position;
            while (offset > -1) {
                result++;
                if (groupSizes[result] != 0) {
                    offset--;
                }
            }
            return result;
        }
        throw new AssertionError("group position out of range");
    }

    /**
     * Returns false for a closed cursor or an out-of-range position. With sizes [2,0,3], group 1
     * child 1 moves to position 3.
     */
    private boolean moveToChild(int group, int child) {
        if (cursor.isClosed()) {
            // We have closed this cursor, so return
            return false;
        }

        // Go to the right group for this child
        group = toRawGroup(group);

        // Add up group sizes until we are at the right group
        int totalChild = 0;

        // Add in sizes until we reach desired group
        for (int i = 0; i < group; i++) {
            totalChild += groupSizes[i];
        }

        // Record what we are at
        int finalPos = totalChild + child;

        return cursor.moveToPosition(finalPos);
    }

    // Get an object which represents the child object.
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        moveToChild(groupPosition, childPosition);
        // Columns are looked up by name on every call. A bookmark value of 1 or more counts as
        // bookmarked.
        return new HistoryEntry(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("url")), cursor.getInt(cursor.getColumnIndex("bookmark")) >= 1,
                cursor.getBlob(cursor.getColumnIndex("favicon")));
    }

    // Get an ID for a particular child. They need only be unique within a group.
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if (!moveToChild(groupPosition, childPosition)) {
            return 0;
        }
        return readLong(idColumn);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new view is inflated for each child; convertView is not used.
        View view = newChildView();
        TextView title = view.findViewById(R.id.HistoryRow_Title);
        HistoryEntry entry = (HistoryEntry) getChild(groupPosition, childPosition);
        title.setText(entry.getTitle());
        TextView url = view.findViewById(R.id.HistoryRow_Url);
        url.setText(entry.getUrl());
        ImageView thumbnail = view.findViewById(R.id.HistoryRow_Thumbnail);

        Bitmap image = entry.getFavicon();
        Bitmap favicon = null;
        if (image != null) {
            BitmapDrawable icon = new BitmapDrawable(image);
            // The favicon is stretched into a square of thumbnailSize pixels.
            favicon = Bitmap.createBitmap(thumbnailSize, thumbnailSize, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(favicon);
            icon.setBounds(0, 0, thumbnailSize, thumbnailSize);
            icon.draw(canvas);
        } else {
            Bitmap bitmap = BrowserUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.defaulticon));
            favicon = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, true);
        }
        thumbnail.setImageBitmap(favicon);
        return view;
    }

    // 获取指定组中的子项的个数
    @Override
    public int getChildrenCount(int groupPosition) {
        groupPosition = toRawGroup(groupPosition);
        return groupSizes[groupPosition];
    }

    // Get an object which represents the group.
    @Override
    public Object getGroup(int groupPosition) {
        // 对应groupPosition对应的分组名字
        groupPosition = toRawGroup(groupPosition);
        // Raw indexes 0-3 are today, yesterday, last 7 days and last month. Index 4 and anything
        // above it are older.
        switch (groupPosition) {
            case 0:
                return "今天";

            case 1:
                return "昨天";

            case 2:
                return "最近7天";

            case 3:
                return "上月";

            default:
                // 更早的记录
                return "更久之前";

        }
    }

    // 只返回有记录的组的个数
    @Override
    public int getGroupCount() {
        // Empty groups are hidden, so only groups with rows get a header.
        return nonEmptyGroups;
    }

    // Get a group ID. They need only be unique within groups.
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    // Create a view for a group.
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView groupView = newGroupView();
        groupView.setText(getGroup(groupPosition).toString());
        return groupView;
    }

    // Are the IDs we use stable?
    @Override
    public boolean hasStableIds() {
        return true;
    }

    // Ignored in this usage.
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
