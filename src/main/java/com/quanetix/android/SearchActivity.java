/*
 * Builds a search screen around a SearchView made from two inflated layouts, and shows a
 * voice-search button only when some activity can handle speech recognition. Intent extras set two
 * flags: widget_search clicks the voice button at once, and a record extra marks a search started
 * from a record. Recognized speech either runs a one-shot search or fills the search field. A
 * chosen index entry arrives through recLaunchHandler and becomes a Record. That record is either
 * returned to the caller or opened in a new RecordActivity.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.SearchView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends UBActivity {

	private SearchView sv;
	private boolean widgetSearch = false;
	private boolean comingFromRecordActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		

		LayoutInflater li = getLayoutInflater();
		LinearLayout searchViewLL = (LinearLayout)li.inflate(
				R.layout.search_view_ll, null);
		
    	ImageButton vsib = (ImageButton)searchViewLL.findViewById(R.id.voice_search_ib);
        final PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // queryIntentActivities returns an empty list when nothing handles speech recognition, so
        // a size of 0 hides the button entirely.
        vsib.setVisibility(activities.size() == 0 ? View.GONE : View.VISIBLE);
        
		LinearLayout searchFilterLL = (LinearLayout)li.inflate(
				R.layout.search_filter_ll, null);

		// recLaunchHandler is the channel through which the SearchView reports the index entry the
		// user picked.
		sv = new SearchView(this, searchViewLL, searchFilterLL, null, recLaunchHandler, false);
		setContentView(sv);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			this.widgetSearch = bundle.getBoolean(IntentExtraField.widget_search.name());

			// comingFromRecordActivity is true when the search was started from a record
			this.comingFromRecordActivity = bundle.getString(IntentExtraField.record.name()) != null;
		}
		
		// The automatic click happens only when the button is visible, so a widget launch on a
		// device without a recognizer just lands in the text field.
		if (widgetSearch && vsib.getVisibility() == View.VISIBLE){
			vsib.performClick();
		}

		// Put the focus into the search field.
		EditText et = (EditText)findViewById(R.id.search_et);
		et.requestFocus();

	}

	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    
		// Only OK results under request code 15589 are read as speech results, and just the first
		// match is used. This branch returns without calling super.
		if (requestCode == 15589 && 
    			resultCode == RESULT_OK){

			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches != null && matches.size() > 0){
				// From the widget the search runs immediately; otherwise the text is placed in the
				// field for the user to edit.
				if (this.widgetSearch){
					sv.doOneShotSearch(matches.get(0));
				}else{
					EditText et = (EditText)findViewById(R.id.search_et);
					et.setText(matches.get(0));
				}
			}
    		return;
		}
		
		// A goto_search result from the record activity is consumed here
		// without passing it on.
		Bundle bundle = null;
		if (data != null){
	    	bundle = data.getExtras();
		}
	    if (bundle != null){
	    	String gotoSearch = bundle.getString(IntentExtraField.goto_search.name());
	    	
	    	// A result carrying goto_search stops here and is not passed to super.
	    	if (gotoSearch != null){
	    		return;
	    	}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the filter view, back returns to the search view instead of leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK &&
				sv.isOnFilterView()){
			sv.switchView(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Because super is not called, the activity stores no instance state at all, including the
	 * default view hierarchy state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Don't call super here because we don't want to save state.
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item){
    	if (item.getItemId() == android.R.id.home){
    		finish();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }

	private Handler recLaunchHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			
			IndexEntry ie = (IndexEntry)msg.obj;
			
			// A message with a null obj is ignored.
			if (ie != null){
				
				Context context = SearchActivity.this;
				// The record is built from the entry's URL and from the category looked up by the
				// entry's category code.
				Record r = Record.createRecord(context, ie.getUrl(), CategoriesDB.getCategoriesDB(context).getCategory(ie.getCatCode()), null);
					
				Intent i = new Intent();
				i.putExtra(IntentExtraField.record.name(), r);
					
				// A search started from a record hands the record back with result code 1 and
				// closes.
				if (SearchActivity.this.comingFromRecordActivity){
					// Hand the record back to the activity that started this search.
					SearchActivity.this.setResult(1, i);
					SearchActivity.this.finish();
				}else{
					// Open the record in a new RecordActivity.
					i.setClass(SearchActivity.this, RecordActivity.class);
					SearchActivity.this.startActivityForResult(i, 0);
				}
			}
			
			// Returning false lets the Handler go on to its own handleMessage, which a plain
			// Handler leaves empty.
			return false;
		}
		
	});	
}
