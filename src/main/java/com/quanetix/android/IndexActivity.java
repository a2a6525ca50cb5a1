/*
 * Shows the index screen for one category taken from the launching intent, picking a view by
 * category type: journals, drug interactions, study decks, or general content. A web category
 * instead opens its URL and finishes. Each view reports user picks through the Handler callbacks
 * below, and these start record, Medline, study or search activities for a result.
 * onActivityResult then refreshes decks or journals, or unwinds the view on a go-home result. The
 * back key, the up button and the back item first let IndexView or InteractionsView step back
 * through their own history. Later callbacks cast indexView by category type, so they rely on the
 * pairing that onCreate sets up.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.GraspDecksView;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.IndexView;
import com.quanetix.android.view.InteractionsView;
import com.quanetix.android.view.JournalsView;

public class IndexActivity extends UBActivity {

	/**
	 * Built in onCreate from the application context; the drawer click listener reads the tapped
	 * row from its adapter and closes it afterwards.
	 */
	private NavDrawer drawer;
	
	/**
	 * Stays null if the intent carries no extras or no category, and then no content view is set.
	 */
	private Category category = null;
	/**
	 * Holds whichever view onCreate built; other methods cast it after an instanceof or
	 * category-type check.
	 */
	private ViewGroup indexView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawer = new NavDrawer(this.getApplicationContext());
		Bundle bundle = getIntent().getExtras();
		if ( bundle != null ) {
			category = (Category) bundle.get(IntentExtraField.category.name());
			if ( category != null ) {
				getActionBar().setTitle(category.getName());

				// The action bar icon is drawn from the category name only when not in tab mode.
				if ( !this.getTabMode() ) {
					CatIcon actionBarCI = new CatIcon(IndexActivity.this, category.getName(), -1, false);
					getActionBar().setIcon(actionBarCI.getBd());
				}

				//----------------------------------------------------------------
				//	Search Indexes

				View.OnClickListener searchOCL = new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent();
						i.setClass(IndexActivity.this, SearchActivity.class);
						startActivityForResult(i, 0);
					}
				};

				// The order of the checks matters: any category that is not journal, web,
				// interactions or study deck falls to IndexView, and the cast there throws
				// ClassCastException unless it is a ContentCategory.
				if ( (category instanceof JournalCategory) )
					indexView = new JournalsView(this, (JournalCategory)category, journalItemHandler, searchOCL, goHomeHandler);

				else if ( category instanceof WebCategory ) {
					// A web category never gets a view; finish and return happen before
					// setContentView.
					UBUrl.webLaunch( ((WebCategory)category).getUrl(), this );
					this.finish();
					return;
				} else if ( category instanceof DrugInteractionsCategory )
					indexView = new InteractionsView(this, (DrugInteractionsCategory)category, indexItemHandler, searchOCL, goHomeHandler);
				else if ( category instanceof GraspCategory ) {
					Log.i("ub", "new GraspDecksView");
					// Study decks get no go-home handler, so this view cannot send that result.
					indexView = new GraspDecksView(this, (GraspCategory)category, deckItemHandler, searchOCL);
				} else indexView = new IndexView(this, (ContentCategory)category, indexItemHandler, favRecClickHandler, medlineClickHandler, searchOCL, null, goHomeHandler, updateActionBarHandler);
	
				// In single-channel mode the drawer list is removed from the layout, so no side
				// drawer appears; in both branches the up button is enabled.
				setContentView(indexView);
				if (isSingleChannel(this.getApplicationContext())) {
					getActionBar().setDisplayHomeAsUpEnabled(true);
					DrawerLayout mDrawerLayout;
					ListView mDrawerList;
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					mDrawerList = (ListView) findViewById(R.id.left_drawer);
					mDrawerLayout.removeView(mDrawerList);
				} 
				//--] SINGLE CHANNEL [--------------------------------------
				
				else getActionBar().setDisplayHomeAsUpEnabled(true);
				
			} //--] IF CATEGORY IS NOT NULL [----------------------------------------
		} //--] IF BUNDLE IS ! NULL [---------------------------------------
	} //--] CREATE [---------------------------------------------
	
	
	/**
	 * Runs each time the screen becomes visible again, so favorites and history reflect records
	 * opened from here.
	 */
	@Override
	public void onStart() {
		//---  Start  ------------------
		super.onStart();
		//--- 
		if ( indexView instanceof IndexView )
			((IndexView)indexView).updateFavsAndHistory();
	} //--] START [---------------------------------------
	
	/**
	 * The back key is consumed only while the current view can step back internally; otherwise the
	 * default handling applies.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (indexView != null) ) {
			if ( (indexView instanceof IndexView) && ((IndexView)indexView).canGoBack() ) {
				((IndexView)indexView).goBack();
				return true;
			} else if ( (indexView instanceof InteractionsView) && ((InteractionsView)indexView).canGoBack() ) {
				((InteractionsView)indexView).goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	} //--] ON KEY DOWN [----------------------------------------
	
	//--------------------------
	//	BEGIN USING RECIEVE HANDLERS

	private Handler indexItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String url = (String)msg.obj;
			if ( url != null ) {
				// The category cast requires a ContentCategory, which holds for the views this
				// handler is given to.
				IndexRecord ir = new IndexRecord(new RecordUrl(url), (ContentCategory)category);
				Intent i = new Intent();
				i.setClass(IndexActivity.this, RecordActivity.class);
				i.putExtra(IntentExtraField.record.name(), ir);
				startActivityForResult(i, 0);
			}
			return false;
		}
	}); //--] INDEX ITEM HANDLER [--------------------------------------
	
	/**
	 * The message already carries a complete Record, so it is forwarded unchanged.
	 */
	private Handler favRecClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Record r = (Record)msg.obj;
			if ( r != null ) {
				Intent i = new Intent();
				i.setClass(IndexActivity.this, RecordActivity.class);
				i.putExtra(IntentExtraField.record.name(), r);
				startActivityForResult(i, 0);
			}
			return false;
		}
	}); //--] FAV REC CLICK HANDLER [-------------------------------------

	/**
	 * A new MedlineCategory is built for each click, and the saved search travels with it as
	 * search_data.
	 */
	private Handler medlineClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			MedlineDBSavable mdbs = (MedlineDBSavable)msg.obj;

			if ( mdbs != null ) {
				Intent i = new Intent();
				i.setClass(IndexActivity.this, MedlineActivity.class);

				MedlineCategory mc = new MedlineCategory(IndexActivity.this);
				
				i.putExtra(IntentExtraField.category.name(), mc);
				i.putExtra(IntentExtraField.search_data.name(), mdbs);
				
				startActivityForResult(i, 0);
			}
			return false;
		}
	});

	/**
	 * msg.arg1 and the String in msg.obj go straight into the Journal along with 0L; category must
	 * be a ContentCategory for the cast.
	 */
	private Handler journalItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Journal j = new Journal(msg.arg1, (ContentCategory)category, (String)msg.obj, 0L);
			Intent i = new Intent();
			i.setClass(IndexActivity.this, RecordActivity.class);
			i.putExtra(IntentExtraField.record.name(), j);
			startActivityForResult(i, 0);
			return false;
		}
	});

	/**
	 * Sends the deck id and the category. The study screen's result may carry deck_id back, which
	 * onActivityResult uses to refresh that deck.
	 */
	private Handler deckItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Deck d = (Deck)msg.obj;
			if ( d != null ) {
				Intent i = new Intent();
				i.setClass(IndexActivity.this, GraspStudyActivity.class);
				i.putExtra(IntentExtraField.deck_id.name(), d.getID());
				i.putExtra(IntentExtraField.category.name(), category);
				startActivityForResult(i, 0);
			}
			return false;
		}
	});

	/**
	 * Reports go-home to the caller through RESULT_FIRST_USER and finishes. The extra's value is
	 * just its own key name, because receivers only test it for non-null.
	 */
	private Handler goHomeHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Intent i = new Intent();
			i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
			setResult(RESULT_FIRST_USER, i);
			finish();
			return false;
		}
	});

	/**
	 * A null title restores the category name. In single-channel mode, up is shown only while the
	 * IndexView can still go back; the cast assumes IndexView, the only view given this handler.
	 */
	private Handler updateActionBarHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String title = (String)msg.obj;
			if ( title != null )
				IndexActivity.this.getActionBar().setTitle(title);
			else IndexActivity.this.getActionBar().setTitle(category.getName());
			if (UBActivity.isSingleChannel(getApplicationContext()))
				IndexActivity.this.getActionBar().setDisplayHomeAsUpEnabled(((IndexView)indexView).canGoBack());
			return false;
		}
	});

	// Passed to the sync from the drawer; the message is only consumed
	private Handler postCheckHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			return true;
		}
	});

	// RECIEVE HANDLERS END
	//--------------------------
	
	//--------------------------
	//	CONFIG AND ACTIVITY RESULTS

	public void onConfigurationChanged(Configuration newConfig) {
		
		// Refreshes icon and title after a configuration change; study decks need nothing. The
		// last branch casts to IndexView, the same fallback onCreate used.
		super.onConfigurationChanged(newConfig);

		if ( category instanceof JournalCategory )
			((JournalsView)indexView).updateCatIconAndTitle(this);
		else if ( category instanceof DrugInteractionsCategory )
			((InteractionsView)indexView).updateCatIcon();
		else if ( !(category instanceof GraspCategory) ) 
			((IndexView)indexView).updateCatIconAndTitle();
	} //--] CONFIGURATION CHANGES [----------------------------------------
	
	/**
	 * On a single-channel build, the inherited comingBack flag is set on every return from a child
	 * activity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (isSingleChannel(this)) {
			comingBack = true;
		}

		Bundle bundle = null;
		if ( data != null )
			bundle = data.getExtras();

		if( (bundle!=null) ) {
			String goHome = bundle.getString(IntentExtraField.go_home.name());
			// In single-channel mode, a go-home result unwinds the view to its root instead of
			// finishing this screen, and super is skipped.
			if ( goHome != null && isSingleChannel(this) ) {
				if ( indexView != null ) {
					if ( indexView instanceof InteractionsView) {
						((InteractionsView)indexView).goBack();
					} else if ( indexView instanceof IndexView ) {
						((IndexView)indexView).goAllTheWayBack();
					} 
				}
				return;
			}
			
			if ( category instanceof GraspCategory ) {

				// A default of -1 means no deck id came back; in that case only the
				// update_decks_from_web flag is checked.
				int deckId = bundle.getInt(IntentExtraField.deck_id.name(), -1);
				if ( deckId != -1 ) {

					comingBack = true;
					GraspDecksView gdv = (GraspDecksView)indexView;
					gdv.updateDeck(deckId);
					
				} else {

					boolean updateDecks = bundle.getBoolean(IntentExtraField.update_decks_from_web.name(), false);
					if ( updateDecks ) {

						GraspDecksView gdv = (GraspDecksView)indexView;
						gdv.updateDecksFromWeb(this, (GraspCategory)category);

					}
				}
				// The study-deck branch returns here, so super is not called for it.
				return;

			} else if ( category instanceof JournalCategory ) {

				boolean updateJournals = bundle.getBoolean(IntentExtraField.update_journals_from_web.name(), false);
				if ( updateJournals ) {

					JournalsView indexView = (JournalsView)this.indexView;
					// The refresh is a static call that takes only this activity.
					JournalsView.updateJournalsFromWeb(this);
				}
			}
		}
		// Reached on every path not returned from above, including the journal branch and results
		// without extras.
		super.onActivityResult(requestCode, resultCode, data);
	} //--] ON ACTIVITY RESULT [-----------------------------------------

	// CONFIG AND RESULTS END
	//--------------------------

	@Override
	public void onDestroy() {
		super.onDestroy();
	} //--] DESTROY [----------------------------------------

	//--------------------------
	//	OPTIONS MENU CREATE AND FUNCTIONS

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// The home item is added only for multi-channel builds and the update item only for
		// single-channel builds, so exactly one of the two is present.
		if (!UBActivity.isSingleChannel(this.getApplicationContext())) {
			addMenuItem(menu, MenuType.home, getString(R.string.action_home_button), R.drawable.btn_home_normal);
		}

		if ( UBActivity.isSingleChannel(this.getApplicationContext()) ) {
			addMenuItem(menu, MenuType.update_content, getString(R.string.settings_title_update), R.drawable.settings_update);
		}
		
		// The add/remove journal item becomes visible only when the resource DB holds a "UAL"
		// resource for this category's name.
		if ( category instanceof JournalCategory ) {
			ResourceDB rdb = ResourceDB.getResourceDB(this);
			ResourceRec ualRR = rdb.getResourceByExtra(this, category.getName(), "UAL");
			if ( ualRR != null )
				menu.findItem(R.id.action_add_remove_journal).setVisible(true);
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every id handled directly; only the fallback branch takes the base
		// class's answer.
		boolean retValue = true;
		if (item.getItemId() == R.id.home_button) {

			Intent i = new Intent();
			i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
			setResult(RESULT_FIRST_USER, i);
			finish();
		
		} else if ( item.getItemId() == android.R.id.home ) {
			// Up steps back inside the view when it can. Otherwise, a single-channel phone screen
			// stays open, which keeps the root screen from closing, and every other case finishes.
			// With a null indexView, nothing happens and true is returned.
			if ( this.indexView != null ) {
				if ( indexView instanceof IndexView && ((IndexView)indexView).canGoBack() ) {
					((IndexView)indexView).goBack();
					return true;
				} else if ( indexView instanceof InteractionsView && ((InteractionsView)indexView).canGoBack() ) {
					((InteractionsView)indexView).goBack();
					return true;
				} else {
					if (isSingleChannel(getApplicationContext()) && !getTabMode()) {
						return true;
					} else this.finish();
				}
			}
		} else if ( item.getItemId() == R.id.back_button ) {
			if ( this.indexView != null ) {
				if ( indexView instanceof IndexView && ((IndexView)indexView).canGoBack() ) {
					((IndexView)indexView).goBack();
					return true;
				} else if ( indexView instanceof InteractionsView && ((InteractionsView)indexView).canGoBack() ) {
					((InteractionsView)indexView).goBack();
					return true;
				}
			}
		} else if ( item.getItemId() == R.id.action_search ) {
			showSearchDialog();
		} else if ( item.getItemId() == R.id.action_add_remove_journal ) {
			showAddRemoveJournalWeb();
		} else {
			// Any other item id is read as a MenuType ordinal. Only update_content acts here, and
			// the item is then also passed to the base class.
			MenuType mt = MenuType.values()[item.getItemId()];
			switch ( mt ) {
			case update_content: { 
				this.callOpenSync();
				break;
			} }
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	} //--] OPTIONS ITEM SELECTED [----------------------------------------

	private void showSearchDialog() {
		Intent i = new Intent();
		i.setClass(IndexActivity.this, SearchActivity.class);
		startActivityForResult(i, 0);
	}
	/**
	 * Does nothing when no "UAL" resource exists for the category, the same check that makes the
	 * menu item visible.
	 */
	private void showAddRemoveJournalWeb() {
		ResourceDB rdb = ResourceDB.getResourceDB(this);
		ResourceRec ualRR = rdb.getResourceByExtra(this, category.getName(), "UAL");
		if ( ualRR != null ) {
			// The resource blob is a URL template; each %id% is replaced with the customer key.
			String ualUrl = ualRR.getBlobAsString().replace("%id%", PropsLoader.getProperties(this).getCustomerKey());
			int connType = UBActivity.getConnectionType(this);
			// A connection type of -1 shows the no-connection dialog instead.
			if ( connType == -1 )
				UBActivity.getNoConnectionDialog(this).show();
			else if ( getTabMode() ) {
				final Dialog d = new Dialog(this);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				InAppWebView view = new InAppWebView(this, ualUrl);
				d.setContentView(view.getView());
				d.setCanceledOnTouchOutside(true);
				// Journals are refreshed whenever the tablet dialog is dismissed, including by a
				// touch outside it.
				d.setOnDismissListener(new Dialog.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						JournalsView.updateJournalsFromWeb(IndexActivity.this);
					}
				});
				WindowManager.LayoutParams lp = d.getWindow().getAttributes();
				DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
				// A square dialog 70 px smaller than the shorter screen side, for example 800x1280
				// gives 730x730.
				int dialogSize = Math.min(dm.widthPixels, dm.heightPixels) - 70;
				lp.gravity = Gravity.CENTER;
				lp.width = dialogSize;
				lp.height = dialogSize;
				lp.dimAmount = 0.5f;
				lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				d.getWindow().setAttributes(lp);
				d.show();
			} else {
				// On phones, a full WebActivity opens for a result instead of the dialog.
				Intent intent = new Intent();
				intent.putExtra(IntentExtraField.category.name(), category);
				intent.putExtra(IntentExtraField.url.name(), ualUrl);
				intent.setClass(this, WebActivity.class);
				startActivityForResult(intent, 0);
			}
		}
	}
	
	/**
	 * Handles a tap on a nav drawer row: looks up its type and runs sync, opens a web dialog, the
	 * browser or the store, then closes the drawer.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		public DrawerItemClickListener() {

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stays "NA" if the package lookup fails.
			String version = "NA";

			Intent intent = new Intent(Intent.ACTION_VIEW);

			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			PropsLoader ubProps = PropsLoader.getProperties(IndexActivity.this);
			String baseURL = ubProps.getBaseUrl(IndexActivity.this);
			String platform;
			// The platform tag is "antab" in tab mode and "an" otherwise.
			if (IndexActivity.this.getTabMode()) {
				platform = "antab";
			} else {
				platform = "an";
			}
			// For example, creator id 7 on a phone with version 2.0 gives "7_an_2.0".
			String appIdStr = PropsLoader.getCreatorId(IndexActivity.this) + "_" + platform + "_" + version;
			String customerKey = ubProps.getCustomerKey();

			// position indexes the drawer adapter's items.
			NavDrawerItem ndi = (NavDrawerItem)drawer.getAdapter().getItem(position);
			com.quanetix.android.drawer.NavDrawerItem.DrawerType drawerType = ndi.getDrawerType();
			switch (drawerType) {
			case UPDATE_CONTENT: {
				IndexActivity.this.callOpenSync(false, postCheckHandler);
				break;
			}
			case MANAGE_CONTENT: {
				// The manage page gets the customer key as its ck parameter.
				IndexActivity.this.showWebDialog(baseURL + "apis/mobile?ck=" + customerKey);
				break;
			}
			case GET_SUPPORT: {
				String supportUrl = baseURL + "support/android";
				intent.setData(Uri.parse(supportUrl));
				IndexActivity.this.startActivity(intent);
				break;
			}
			case GIVE_FEEDBACK: {
				// Feedback and about URLs carry the same three parameters; feedback opens in the
				// browser, while about opens in an in-app web dialog.
				String feedbackURL = baseURL + "apis/app_feedback?";
				feedbackURL += "appIdStr=" + appIdStr;
				feedbackURL += "&pl=" + platform;
				feedbackURL += "&akey=" + customerKey;

				intent.setData(Uri.parse(feedbackURL));
				IndexActivity.this.startActivity(intent);
				break;
			}
			case RATE_THIS_APP: {
				UBActivity.marketLaunch(IndexActivity.this);
				break;
			}
			case ABOUT_US: {
				String aboutUs = baseURL + "apis/about_unbound?";
				aboutUs += "appIdStr=" + appIdStr;
				aboutUs += "&pl=" + platform;
				aboutUs += "&akey=" + customerKey;

				IndexActivity.this.showWebDialog(aboutUs);
				break;
			}
			case UNBOUND_APPS: {
				// A market: URI with ACTION_VIEW opens the store's publisher search.
				intent.setData(Uri.parse("market://search?q=" + "pub:" + getString(R.string.company_name_for_store_search)));
				IndexActivity.this.startActivity(intent);
				break;
			}
			}
			// Runs after every row type, so the drawer closes even when no case matched.
			drawer.getDrawerLayout().closeDrawer(drawer.getDrawerList());
		}
	}
}
