/*
 * Lists stored bookmarks through a cursor adapter with a short entry animation. Tapping a row
 * broadcasts that bookmark's url under the action "search" and closes the screen. A long press
 * opens a context menu to copy the link or delete the bookmark. A delete reloads the whole list.
 * The latest cursor is closed when the activity is destroyed.
 */
package com.lorvidor.webnavigationbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvidor.webnavigationbrowser.adapter.BookmarkCursorAdapter;
import com.lorvidor.webnavigationbrowser.db.BrowserHistory;
import com.lorvidor.webnavigationbrowser.model.BookmarkEntry;
import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.sagacity.browser.R;
import com.umeng.analytics.MobclickAgent;

public class BookmarksListActivity extends Activity {
	
	private ListView listView;
	private BookmarkCursorAdapter adapter;
	private Cursor cursor;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarkslistactivity);
		// Apply user prefs
		PrefUtil.applyPreferences(this);
		// Get the list view for bookmarks and an empty view if there are no bookmarks
		final View emptyView = findViewById(R.id.BookmarksListActivity_EmptyTextView);
		listView = findViewById(R.id.BookmarksListActivity_List);
		listView.setEmptyView(emptyView);
		// Set a listener for list item click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {
                Intent intent =new Intent();
                
				// The entry is fetched by the row id; if none is found, the home page preference
				// is used instead, with a default when that preference is unset.
				BookmarkEntry be=BrowserHistory.getEntry(BookmarksListActivity.this, id);
				String url;
				if (be!=null) {
					url=be.getUrl();
				}else {
					url=PrefUtil.getString("GeneralHomePage", "http://home.example/browser/go/");
				}
				intent.putExtra("url", url);
				 // The url travels by broadcast with the action "search", so whichever receiver
				 // listens for that action opens it after this screen finishes.
				 intent.setAction("search");
				 sendBroadcast(intent);
				finish();
			}
		});
		// Register context menu for the list view
		this.registerForContextMenu(listView);
		// Load bookmarks in list view
		try {
			// A failed load is only printed, which leaves the list without an adapter and showing
			// its empty view.
			this.loadBookmarks(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Load bookmark in list view
	 * @param context
	 */
	private void loadBookmarks(Context context) {
		cursor = BrowserHistory.getBookmarks(context, 2);
		if (cursor != null) {
			// Managing the cursor ties it to the activity lifecycle.
			this.startManagingCursor(cursor);
		}
		// Columns map to views by position: "title" fills the title view and "url" fills the url
		// view.
		String[] from = new String[] { "title", "url" };
		int[] to = new int[] { R.id.BookmarkRow_Title, R.id.BookmarkRow_Url };
		adapter = new BookmarkCursorAdapter(this, R.layout.bookmarkline, cursor, from, to, BrowserUtils.getIconSize(this));
		listView.setAdapter(adapter);
		this.startListAnimation();
	}
	
	/**
	 * Start animation on list view
	 */
	private void startListAnimation() {
		// Each row fades in from 0 to 1 while sliding down from one row height above, both over
		// 100 ms. A delay of 0.5 starts each row half a duration, 50 ms, after the one before.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
		    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(100);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		listView.setLayoutAnimation(controller);
	}
	
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		long id = info.id;
		// An id of -1 means the row has no id, so no lookup is done; the header title is set only
		// when an entry exists.
		if (id != -1) {
			BookmarkEntry be=BrowserHistory.getEntry(BookmarksListActivity.this, id);
			if (be!=null) {
				 menu.setHeaderTitle(be.getTitle());
			}
		}
		// Item ids 11 and 12 must match the cases in onContextItemSelected.
		menu.add(0, 11, 0, "复制链接");
		menu.add(0, 12, 0, "删除收藏");
	}
	
	/**
	 * Context menu item was clicked
	 */
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The entry is looked up before the switch; copy does nothing when it is null but still
		// reports the item as handled.
		BookmarkEntry bookmark = BrowserHistory.getEntry(this, info.id);
		switch (item.getItemId()) {
			case 11: // Copy link
				if (bookmark != null) {
					BrowserUtils.copyToClipboard(this, bookmark.getUrl(), "链接已经复制到粘贴板");
				}
				return true;
			case 12: // Remove bookmark
				// Deletion is followed by a full reload, which queries a new cursor and builds a
				// new adapter.
				BrowserHistory.deleteBookmark(this, info.id);
				loadBookmarks(this);
				return true;
		}
		return super.onContextItemSelected(item);
	}
	
	protected void onDestroy() {
		// Closes only the cursor from the latest load.
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the resume call to report this screen's visible time to the analytics agent.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
