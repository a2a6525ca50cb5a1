/*
 * Shows a web page inside the app, choosing one of three setups from the launching intent's
 * extras. A MedlineCategory gets a stacked Medline web view container, deck and journal categories
 * get a single InAppWebView on their add/remove page, and a bare url gets a plain InAppWebView.
 * Deck, journal and manage pages record result code 1 with an extra telling the caller what to
 * refresh. Flags set in onCreate later decide which result the action bar home button sends. Back
 * presses step through the Medline container's history before leaving.
 */
package com.quanetix.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlineWebViewContainer;
import com.quanetix.android.view.InAppWebView;

public class WebActivity extends UBActivity {
	
	/**
	 * Stays null unless the category is a MedlineCategory; onKeyDown and onConfigurationChanged
	 * check it before each use.
	 */
	private MedlineWebViewContainer medlineWebViewContainer = null;

	// true when the loaded url is the "apis/mobile" manage screen
	private boolean isManageScreen = false;
	
	// to determine if one of the manage screens
	// is being used to add/remove journals
	private boolean isAddRemoveJournals= false;
	// to determine if the screen is being used to add/remove decks
	private boolean isAddRemoveDecks = false;

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.getActionBar().setDisplayHomeAsUpEnabled(true);
		final Bundle intentBundle = getIntent().getExtras();
		if (intentBundle != null) {

			final Category category = (Category) intentBundle.get(UBActivity.IntentExtraField.category.name());

			InAppWebView inAppWebView = null;
			
			if (category != null) {
				String url = "";
				if (category instanceof MedlineCategory) {
					// Takes a url from msg.obj, returns it to the caller under the url extra with
					// result 1, and closes the activity, so a url routed through this handler is
					// handed back instead of loaded here.
					final Handler overrideUrlHandler = new Handler(new Handler.Callback() { 
						public boolean handleMessage(Message msg) {
						    final String url = (String) msg.obj;
						    final Intent intent = new Intent();
						    intent.putExtra(UBActivity.IntentExtraField.url.name(), url);
						    WebActivity.this.setResult(1, intent);
						    WebActivity.this.finish();				
						    return false;
						}                          
					});
					
					url = intentBundle.getString(UBActivity.IntentExtraField.url.name());
					medlineWebViewContainer = new MedlineWebViewContainer(this, (MedlineCategory) category, overrideUrlHandler);
					setContentView(medlineWebViewContainer);
					medlineWebViewContainer.setDoneButtonListener(new View.OnClickListener() {
						public void onClick(final View v) {
							WebActivity.this.finish();
						}
					});
					medlineWebViewContainer.pushWebView(this, url);
					// Returning here skips the InAppWebView setup and wide zoom handling below,
					// which apply only to the other branches.
					return;
				} else { // special case to deal with journals and decks
					final Intent intent = new Intent();
					if (category instanceof GraspCategory) {
						isAddRemoveDecks = true;
						
						intent.putExtra(UBActivity.IntentExtraField.update_decks_from_web.name(), true);
						url = ((GraspCategory) category).getMoreDecksUrl();
						// Setting the result now, not on exit, means a plain back press that
						// finishes the activity still tells the caller to reload decks.
						this.setResult(1, intent);
						
					} else if (category instanceof JournalCategory) {
						isAddRemoveJournals = true;
						intent.putExtra(UBActivity.IntentExtraField.update_journals_from_web.name(), true);
						url = intentBundle.getString(UBActivity.IntentExtraField.url.name());
						this.setResult(1, intent);
					} 
				}

				// A category that is neither a deck nor a journal category reaches here with url
				// unchanged from its initial value.
				inAppWebView = new InAppWebView(this, url);
				setContentView(inAppWebView.getView());
			} else {

				final String url = intentBundle.getString(UBActivity.IntentExtraField.url.name());
				// the manage screen asks the caller for a sync check
				if(url != null && url.contains("apis/mobile") ) {
					isManageScreen = true;
					
					final Intent intent = new Intent();
					intent.putExtra(UBActivity.IntentExtraField.sync_check.name(), true);
					this.setResult(1, intent);
				}
				// With neither a category nor a url, no content view is set and inAppWebView stays
				// null, so the zoom step is skipped.
				if (url != null) {
					inAppWebView = new InAppWebView(this, url);
					setContentView(inAppWebView.getView());
				}
			}

			if (inAppWebView != null) {
				// getBoolean returns false when the extra is absent, so wide zoom is enabled only
				// when the caller asks for it.
				final boolean wideZoom = intentBundle.getBoolean(UBActivity.IntentExtraField.wide_zoom.name());
				if (wideZoom) {
					inAppWebView.getWebView().getSettings().setBuiltInZoomControls(true);
					inAppWebView.getWebView().getSettings().setUseWideViewPort(true);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result;
		// Back walks the Medline history only while it has pages to return to; otherwise the
		// default key handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && medlineWebViewContainer != null && medlineWebViewContainer.canGoBack()) {
			medlineWebViewContainer.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
		    //case to override the default action bar back button
		    case android.R.id.home:
				    // Each later setResult replaces the earlier one, so on a journal screen this
				    // false extra is overwritten by the true one below and the caller receives
				    // true.
				    if(!isManageScreen) {
						final Intent intent = new Intent();
					    intent.putExtra(UBActivity.IntentExtraField.update_journals_from_web.name(), false);				
					    this.setResult(1, intent);
			    	}
			    	// for decks
			    	if (isAddRemoveDecks) {
			    		final Intent intent = new Intent();
					    intent.putExtra(UBActivity.IntentExtraField.update_decks_from_web.name(), true);				
					    this.setResult(1, intent);
			    	}
			    	// for journals
				    if (isAddRemoveJournals) {
				    	final Intent intent = new Intent();
				    	intent.putExtra(UBActivity.IntentExtraField.update_journals_from_web.name(), true);				
				    	this.setResult(1, intent);
				    }
		    	    finish();
		    	    break;
		    default:
		        result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the Medline container is told of the configuration change; an InAppWebView gets no
		// extra handling here.
		if (medlineWebViewContainer != null) {
			medlineWebViewContainer.configChange();
		}
	}

}
