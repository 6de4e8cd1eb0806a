package com.lorvidor.webnavigationbrowser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.lorvidor.webnavigationbrowser.adapter.AutocompleteCursorAdapter;
import com.lorvidor.webnavigationbrowser.db.BrowserHistory;
import com.lorvidor.webnavigationbrowser.db.HistoryStore;
import com.sagacity.browser.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Entry screen for a URL or search text. Submitting broadcasts the "search" action with the text,
 * saves it, and closes the screen.
 */
public class BrowserActivity extends Activity implements View.OnClickListener {
	private AutoCompleteTextView urlText;
	private HistoryStore store;
	private Button goButton;
	private ImageView clearButton; 

	public BrowserActivity(){
		// The store is built in the constructor, so it receives the activity before onCreate has
		// run.
		this.store = new HistoryStore(this);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The button finishes the screen even when the text is empty; it is labelled "取消" in that
		// state.
		case R.id.GoBtn: {
        	String url =urlText.getText().toString();
			if (!TextUtils.isEmpty(url)) {
				Intent intent =new Intent();
				intent.putExtra("url", url);
				 intent.setAction("search");
				 sendBroadcast(intent);
				 store.saveSearch(urlText.getText().toString());
			}
			finish();	
			break;
		}
		case R.id.UrlDeleteBtn: {
			urlText.setText("");
			break;
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		this.clearButton = findViewById(R.id.UrlDeleteBtn);
		this.goButton = findViewById(R.id.GoBtn);
		this.urlText = findViewById(R.id.GoUrlText);
		// With a threshold of 1, suggestions start after the first typed character.
		urlText.setThreshold(1);
		// Initialize the array adapter for the autocomplete
		String[] from = new String[] { "URL_SUGGESTION_TITLE", "URL_SUGGESTION_URL" };
		int[] to = new int[] { R.id.AutocompleteTitle, R.id.AutocompleteUrl };
		AutocompleteCursorAdapter suggestionAdapter = new AutocompleteCursorAdapter(this,
				R.layout.browserautocompletetextviewline, null, from, to);
		// Set the CursorToStringConverter, for converting the cursor result to a string value
		// to fill in the auto complete text box when the user select an item in the suggestion list
		suggestionAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			// Selecting a suggestion fills the box with its URL column, not its title.
			public String convertToString(final android.database.Cursor cursor) {
				final int columnIndex = cursor.getColumnIndex("URL_SUGGESTION_URL");
				return cursor.getString(columnIndex);
			}
		});
		// Set FilterQueryProvider, it's launched during user input which permit
		// to make suggestion according to character already entered
		suggestionAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(final CharSequence constraint) {
				final BrowserActivity activity = BrowserActivity.this;
				Cursor c;
				// A null or empty constraint is passed on as null rather than as an empty string.
				if (constraint == null || constraint.length() <= 0) {
					c = BrowserHistory.getSuggestions(activity, null);
				}
				else {
					c = BrowserHistory.getSuggestions(activity, constraint.toString());
				}
				return c;
			}
		});
		urlText.setAdapter(suggestionAdapter);
		urlText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String text=urlText.getText().toString();
				if (TextUtils.isEmpty(text)) {
					clearButton.setVisibility(View.GONE);
					goButton.setText("取消");
				}else {
					clearButton.setVisibility(View.VISIBLE);
					goButton.setText("前往");
				}
				// All text is selected on every focus change, so typing replaces the current URL.
				urlText.setSelection(0,urlText.getText().length()); 
			}
		});
		// Set item click listener on auto complete list item
		// so when user select a value, the entered url is opened and saved
		urlText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {
				// By this point the converter has already put the selected URL into the box, so
				// that URL is what gets broadcast and saved.
				String url=urlText.getText().toString();
				if (!TextUtils.isEmpty(url)) {
					Intent intent =new Intent();
					intent.putExtra("url", url);
					 intent.setAction("search");
					 sendBroadcast(intent);
					 store.saveSearch(urlText.getText().toString());
				}
				finish();
			}
		});
		// Add the listener on the auto complete text box
		// to toggle the clear button and the go button label as the text changes
		urlText.addTextChangedListener(new TextWatcher() {

			// This keeps the button label and clear button in step with the text, using the same
			// rule as the focus listener.
			public void afterTextChanged(final Editable s) {
				String str=urlText.getText().toString();
				
				if (!TextUtils.isEmpty(str)) {
					clearButton.setVisibility(View.VISIBLE);
					goButton.setText("前往");
				}else {
					clearButton.setVisibility(View.GONE);
					goButton.setText("取消");
				}
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			}

		});
		// Add click listeners on the go button and the clear button
		this.goButton.setOnClickListener(this);
		this.clearButton.setOnClickListener(this);
		
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch-down that reaches the activity itself closes the screen.
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			finish();
		}
		return super.onTouchEvent(event);
	}
}
