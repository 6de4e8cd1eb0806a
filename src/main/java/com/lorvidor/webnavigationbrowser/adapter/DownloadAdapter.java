/*
 * Binds DownloadEntry rows into the downloadline layout and picks a layout by status: completed,
 * failed (removed at once) or running with progress and a pause toggle. Touch listeners on each
 * row open a finished file or delete the entry through removeDownload. removeDownload drops the
 * entry from the system DownloadManager and from the comma-joined "downloadids" preference. The
 * editMode, paused and pausedBytes fields are shared by every row. So one row's pause button
 * freezes the size text of all rows that are not completed, and the progress of all running rows,
 * at their next bind.
 */
package com.lorvidor.webnavigationbrowser.adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lorvidor.webnavigationbrowser.DownloadActivity;
import com.lorvidor.webnavigationbrowser.model.DownloadEntry;
import com.lorvidor.webnavigationbrowser.util.ArrayUtils;
import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.sagacity.browser.R;

import java.io.File;

public class DownloadAdapter extends ArrayListAdapter<DownloadEntry> {

    /**
     * The hosting activity, cast back to Activity to inflate rows and used to start viewers and
     * show toasts.
     */
    private Context context;

    /**
     * When true, rows show their delete button and let their children take focus.
     */
    private boolean editMode = false;

    /**
     * One flag for the whole list, toggled by any running row's control button.
     */
    private boolean paused = false;

    /**
     * Byte count captured at the moment of pausing; while paused it is the size shown by every row
     * that is not completed.
     */
    private long pausedBytes = 0;

    public DownloadAdapter(Activity activity) {
        super(activity);

        // PrefUtil is initialised here, before any removeDownload call reads or rewrites the
        // stored ids.
        PrefUtil.init(activity);
        context = activity;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        DownloadViewHolder holder;

        // Only a fresh row is inflated and its views looked up; a recycled row takes the holder
        // saved in its tag.
        if (view == null) {
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.downloadline, null);
            holder = new DownloadViewHolder();
            holder.nameView = view.findViewById(R.id.DownloadName);
            holder.sizeView = view.findViewById(R.id.DownloadLength);
            holder.progressText = view.findViewById(R.id.RowProgress);
            holder.progressBar = view.findViewById(R.id.ProgressBar);
            holder.rowLayout = view.findViewById(R.id.Downloadline);
            holder.controlButton = view.findViewById(R.id.DownloadControl);
            holder.deleteButton = view.findViewById(R.id.BtnDelete);

            view.setTag(holder);
        } else {
            holder = (DownloadViewHolder) view.getTag();
        }

        // Record the values that will be used in the listener...
        DownloadEntry entry = items.get(position);
        // Built per bind for this entry, so a recycled row's tap and delete act on the entry it
        // now shows.
        final DownloadTouchListener touchListener = new DownloadTouchListener(entry);
        // A recycled row keeps nothing of the entry it showed before: the row's tap and the pause
        // toggle are set again below only where this entry has them.
        holder.rowLayout.setOnTouchListener(null);
        holder.controlButton.setOnClickListener(null);

        // Set values in each row
        holder.nameView.setText(entry.getTitle());

        // Stop updating the size if we are paused
        if (paused) {
            holder.sizeView.setText(BrowserUtils.formatSize(pausedBytes) + " / "
                    + BrowserUtils.formatFileSize(entry.getTotalBytes()));
        } else {
            holder.sizeView.setText(BrowserUtils.formatSize(entry.getDownloadedBytes()) + " / "
                    + BrowserUtils.formatFileSize(entry.getTotalBytes()));
        }

        // Check the status of the download and update the row accordingly
        if (items.get(position).getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
            // A completed row replaces the size text set above with the file's size on disk.
            bindCompletedRow(holder, touchListener, entry);
        } else if (items.get(position).getStatus() == DownloadManager.STATUS_FAILED) {
            // A failed entry is removed from DownloadManager and the stored ids while its row is
            // being drawn. items is not changed here, so the row stays until a new list is set.
            removeDownload(entry);
            holder.deleteButton.setOnTouchListener(touchListener);
        } else {
            // Pending, running, paused and any other status get the running layout and a new pause
            // listener.
            bindRunningRow(holder, touchListener, entry);
            holder.controlButton.setOnClickListener(new PauseClickListener(entry,
                    holder));
        }
        return view;
    }

    /**
     * Rewrites the stored ids without this one. For example, with "3,7,9" stored and id 7, if
     * removeElement returns ["3","9"], the loop writes "3,9", because commas go only between
     * elements. An empty or missing value is left as it is.
     */
    public void removeDownload(DownloadEntry entry) {
        long id = entry.getId();
        // Reached through the static DownloadActivity.instance, so that activity must exist when
        // this runs.
        DownloadActivity.instance.downloadManager.remove(id);

        String storedIds = PrefUtil.getString("downloadids", "");
        String update = "";
        if (!TextUtils.isEmpty(storedIds)) {
            String[] arr = storedIds.split(",");
            arr = (String[]) ArrayUtils.removeElement(arr, String.valueOf(id));
            for (int i = 0; i < arr.length; i++) {
                update += arr[i];
                if (i != arr.length - 1) {
                    update += ",";
                }
            }
            PrefUtil.putString("downloadids", update);
        }
    }

    /**
     * This class handles the logic for clicking the pause button. When it is clicked, a pause
     * button background is shown and the paused state of the list is toggled.
     */
    private class PauseClickListener implements View.OnClickListener {

        private final DownloadEntry download;
        private final DownloadViewHolder holder;

        private PauseClickListener(final DownloadEntry download,
                                   DownloadViewHolder holder) {
            this.download = download;
            this.holder = holder;
        }

        /**
         * Changes only the button background and the adapter's flags. The new state shows in size
         * and progress text when rows are next bound.
         */
        @Override
        public void onClick(View v) {
            // Change button background if the download is still running

            if (isActiveStatus(download.getStatus())) {
                // Only change the button to pause when the pause button was not click before
                if (!DownloadAdapter.this.paused) {
                    holder.controlButton
                            .setBackgroundResource(R.drawable.downloadpausebtn);
                    DownloadAdapter.this.paused = true;
                    // Snapshot of this entry's downloaded bytes, which every non-completed row
                    // then displays while paused.
                    DownloadAdapter.this.pausedBytes = download.getDownloadedBytes();
                } else {
                    // Unpause the button
                    holder.controlButton
                            .setBackgroundResource(R.drawable.downloadcontrolbtn);
                    DownloadAdapter.this.paused = false;
                }
            } else {
                // Once the entry is no longer pending, running or paused, a click resets the
                // button and clears the shared pause.
                holder.controlButton
                        .setBackgroundResource(R.drawable.downloadcontrolbtn);
                DownloadAdapter.this.paused = false;
            }
        }
    }

    /**
     * Lays out a download that is not finished. It shows progress when not paused and sets up the
     * delete button for edit mode.
     */
    private void bindRunningRow(DownloadViewHolder holder, DownloadTouchListener touchListener, DownloadEntry entry) {
        // Show the progress bar for a download that is not finished
        holder.progressText.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.VISIBLE);

        // Update the progress bar and textview with the latest data
        holder.progressBar.setMax(100);

        // Only update the progressbar when not paused
        if (!paused) {
            // Progress is a 0–100 value matching setMax(100), so 42 shows "42%" and a bar 42%
            // full.
            holder.progressText.setText(entry.getProgress() + "%");
            holder.progressBar.setProgress(entry.getProgress());
        }

        // 设置下载条目下载中或者已完成的状态下，点击有效，点击删除按钮有效
        if (editMode) {
            // FOCUS_BEFORE_DESCENDANTS lets the visible delete button take focus;
            // FOCUS_BLOCK_DESCENDANTS below keeps focus on the row itself.
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.rowLayout
                    .setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            holder.rowLayout
                    .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        // Attached even when the button is hidden; it only gets touches while visible.
        holder.deleteButton.setOnTouchListener(touchListener);
    }

    /**
     * Lays out a finished download. A zero size is treated as a missing file, and only a non-zero
     * size makes the row open the file when tapped.
     */
    private void bindCompletedRow(DownloadViewHolder holder, DownloadTouchListener touchListener, DownloadEntry entry) {
        // If this download is completed, remove the progress bar text and update the size
        // textview
        holder.progressBar.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);
        long size = BrowserUtils.getFileSize(entry);
        // The missing-file case forces the delete button visible whatever editMode is. It sets no
        // row touch listener, so the cleared row cannot try to open the file.
        if (size == 0) {
            holder.sizeView.setText("已完成 / 该文件可能被人为删除或移动");
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            // getFileSize is read a second time here for the displayed size.
            holder.sizeView.setText("已完成 / " + BrowserUtils.formatFileSize(BrowserUtils
                    .getFileSize(entry)));

            // 设置下载条目下载中或者已完成的状态下，点击有效，点击删除按钮有效
            if (editMode) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.rowLayout
                        .setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            } else {
                holder.deleteButton.setVisibility(View.GONE);
                holder.rowLayout
                        .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }

            // Only a completed, non-empty file gets the row tap that opens it.
            holder.rowLayout.setOnTouchListener(touchListener);
        }
        holder.deleteButton.setOnTouchListener(touchListener);
    }

    /**
     * Caches a row's view lookups so recycled rows skip findViewById.
     */
    static class DownloadViewHolder {
        TextView nameView;
        TextView sizeView;
        TextView progressText;
        ProgressBar progressBar;
        RelativeLayout rowLayout;
        Button controlButton;
        Button deleteButton;
    }

    /**
     * Acts only on ACTION_UP and dispatches by the touched view's id: the row opens the file, and
     * the delete button removes the entry.
     */
    class DownloadTouchListener implements View.OnTouchListener {

        DownloadEntry download;

        public DownloadTouchListener(DownloadEntry download) {
            this.download = download;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;

                // 触点抬起
                case MotionEvent.ACTION_UP:
                    switch (id) {
                        case R.id.Downloadline:
                            Intent intent = new Intent();
                            try {
                                // An .apk gets the package-archive MIME type so an installer
                                // handles it; other files use the entry's own MIME type. Both
                                // share a FileProvider URI under the authority package name +
                                // ".fileprovider", and the read-grant flag lets the receiving app
                                // open it.
                                if (download.getPath().endsWith(".apk")) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // 执行动作
                                    intent.setAction(Intent.ACTION_VIEW);
                                    // 执行的数据类型
                                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(download.getPath()));
                                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                } else {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // 执行动作
                                    intent.setAction(Intent.ACTION_VIEW);
                                    // 执行的数据类型
                                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(download.getPath()));
                                    intent.setDataAndType(uri, download.getMimeType());
                                }
                                // Failures, such as no app for the type or a path FileProvider
                                // does not cover, are caught and only printed.
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The storage path toast shows whether or not opening succeeded.
                            Toast.makeText(context, "下载文件存储目录：" + download.getPath(), Toast.LENGTH_LONG).show();
                            break;
                        case R.id.BtnDelete:
                            // 删除下载
                            removeDownload(download);
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Returns true for every event; consuming ACTION_DOWN is what makes the later
            // ACTION_UP arrive here.
            return true;
        }
    }

    /**
     * Counts running, paused and pending as active; successful, failed and any other status are
     * not.
     */
    public static boolean isActiveStatus(int status) {
        return status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED
                || status == DownloadManager.STATUS_PENDING;
    }

    public boolean getEditMode() {
        return editMode;
    }

    /**
     * Stores the flag without refreshing, so rows change only when they are next bound.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

}
