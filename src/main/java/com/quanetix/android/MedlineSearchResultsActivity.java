/*
 * Hosts a MedlineResultsFlipper built from the launching intent's extras, which carry a Medline
 * category plus either search data or a single citation. Search data goes straight into the
 * flipper. A citation is instead wrapped in a CitationView and pushed onto an otherwise empty
 * flipper under the citation's view key. Any URL returned by a launched activity is posted to the
 * flipper's override-URL handler. The back key steps through earlier slides before leaving, and
 * the home arrow finishes the activity.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.CitationView;
import com.quanetix.android.medline.MedlineResultsFlipper;
import com.quanetix.android.medline.SearchData;

/**
 * Displays search results (or a single citation) from Medline
 */
public class MedlineSearchResultsActivity extends UBActivity {

	/**
	 * Stays null unless onCreate finds search data or a citation in the extras, so every later
	 * method checks it before use.
	 */
	private MedlineResultsFlipper mrf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Display the up arrow on the home button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		MedlineCategory mc = null;
		Bundle bundle = getIntent().getExtras();
        if (bundle != null){
        	// The category is read first because both branches pass it to the flipper, and it also
        	// supplies the title bar text.
        	mc = (MedlineCategory)bundle.getParcelable(IntentExtraField.category.name());

            // Show the Medline category on the title bar
        	getActionBar().setTitle(mc.getName());
        	getActionBar().setIcon(R.drawable.btn_medline_up_normal);

            Parcelable p = bundle.getParcelable(IntentExtraField.search_data.name());
            // Search data takes precedence; the citation extra is consulted only when no search
            // data is present.
            if (p != null){
            	SearchData sd = (SearchData)p;
            	mrf = new MedlineResultsFlipper(this, mc, sd, null);
            }else{
            	p = bundle.getParcelable(IntentExtraField.medline_citation.name());
            	if (p != null){
            		Citation c = (Citation)p;

            		mrf = new MedlineResultsFlipper(this, mc, null, null);
            		
            		CitationView cv = new CitationView(this, mrf, mc, c);
            		
            		String key = c.getViewKey();

            		// The citation view is pushed under the citation's own view key.
            		mrf.pushView(cv, key, false);
            	}
            }
        }
        
        // With neither extra present, no content view is set.
        if (mrf != null){
			setContentView(mrf);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Bundle bundle = null;
		if (data != null){
			bundle = data.getExtras();
		}
		
	    if (bundle != null){
        	
        	String url = bundle.getString(IntentExtraField.url.name());

        	// The URL travels as the obj of a Message sent to the flipper's handler, and the
        	// result is still passed on to super afterwards.
        	if (url != null && mrf != null){
        		Message msg = new Message();
        		msg.obj = url;
        		mrf.getOverrideUrlHandler().sendMessage(msg);
        	}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves to the previous slide and re-shows the action bar while earlier slides
		// remain; once none remain, the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && mrf != null){
			if (mrf.canGoBack()){
				super.getActionBar().show();
				mrf.showPreviousSlide();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
    	if (item.getItemId() == android.R.id.home){
    		finish();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }

}
