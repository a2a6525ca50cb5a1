/*
 * Acts as the app's entry screen: it decides at launch whether to send the user to sync, to a
 * preview or purchase flow, to preview-key activation, or to the home screen, and then builds that
 * home screen. Startup logic in onCreate posts a code to a local handler, and that handler calls
 * init, the sync screen, or one of the preview dialogs. init lays out either a tablet or a phone
 * home screen, each with a navigation drawer, category tiles and, on tablets, a favorites/history
 * panel. Child activities report back through onActivityResult, which checks their extras in a
 * fixed order. Shared fields tie the later steps together: showActionSearch drives the menu,
 * isRefreshing pairs with postCheckHandler for pull-to-refresh, and cwv lets the back key walk a
 * catalog web view.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.CategoryNonTabletListModel;
import com.quanetix.android.model.CategoryTabletListModel;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SignInWebView;
import com.quanetix.android.view.AppInfoView;
import com.quanetix.android.view.CatalogWebView;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.SearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so that a pull gesture on the phone layout's
 * swipe container calls onRefresh.
 */
public class MainActivity extends UBActivity implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Built only in the tablet branch of init, so it stays null on phones and onStart skips it
	 * there.
	 */
	private FavsAndHistoryMiniView favsAndHistoryMiniView;
	/**
	 * Created in onCreate before any early return, so onConfigurationChanged and
	 * onOptionsItemSelected can reach it. Its list and toggle are wired up later, in init.
	 */
	private NavDrawer drawer;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Created the first time onCreateDialog builds the search dialog. showSearchDialog and the
	 * speech-result branch of onActivityResult both reuse that instance.
	 */
	private SearchView searchView = null; // TABLET ONLY
	/**
	 * Guard that lets showActivatePreviewKeyDialog get past its first check only once per activity
	 * instance.
	 */
	private boolean showedActivateDialog = false;
	/**
	 * Filled by setCatsTabletView with the model whose item views become the tablet category
	 * tiles.
	 */
	private CategoryTabletListModel clm = null; // TABLET only
	/**
	 * When true, onCreate starts TestActivity and finishes at once, skipping all startup checks.
	 */
	private boolean launchTestActivity = false; // DEVELOPMENT ONLY
	
	/**
	 * Set by onRefresh and cleared by postCheckHandler. While it is true, repeated pull gestures
	 * do not start another sync check.
	 */
	private boolean isRefreshing = false;
	
	/**
	 * Read by onCreateOptionsMenu. initHandler sets it true only when it handles message 0, so the
	 * search item shows only on the built home screen.
	 */
	private boolean showActionSearch = false;
	
	/**
	 * Holds the catalog web view once an in-app catalog action has replaced the content view.
	 * onBackPressed uses it to step back through web history first.
	 */
	CatalogWebView cwv = null;
	
	

    /**
     * Picks the startup path. Each path ends by sending a code to initHandler, starting another
     * activity, or showing a dialog. The checks run in order, and the first that matches wins:
     * read-only storage, Medline-only app, restored state, an aborted sync, a failed DRM check
     * after an earlier sync, preview status, and finally whether content is already present.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	this.drawer = new NavDrawer(this.getApplicationContext());
    	
    	// A launcher tap or sync notification that reaches a second copy of this activity, above
    	// an existing task, just finishes that copy. The task already running then comes back to
    	// the front instead of a duplicate home screen.
    	if (this.isTaskRoot() == false) {
    		Intent intent = this.getIntent();
    		
    		String intentAction = intent.getAction();
    		if (
    				intentAction != null
    				&&
    				(
    				(intent.hasCategory(Intent.CATEGORY_LAUNCHER)
    				&& intentAction.equals(Intent.ACTION_MAIN))
    				||
    				intentAction.equals(IntentExtraField.sync_notification.name())
    				)
    				) {
    			Log.w("ub", "MainActivity is not the root.  Finishing Main Activity instead of launching.");
    			this.finish();
    			return;
    		}
    	}
    	
    	
    	// DEVELOPMENT ONLY
    	if (this.launchTestActivity) {
        	Intent i = new Intent();
    		i.setClass(this, TestActivity.class);
        	this.startActivity(i);
        	
        	this.finish();
        	
        	return;
    	}
    	
    	// 0: init, 1: sync, 2: preview dialog, 3: activate preview key, 4: sync via sign-in
    	final Handler initHandler = new Handler(new Handler.Callback() {
			// Every message also sets the search flag and refreshes the options menu, so moving to
			// sync or to a preview dialog hides the search item again.
			public boolean handleMessage(Message msg) {
				showActionSearch = (msg.what == 0);
				
				invalidateOptionsMenu();

				switch (msg.what) {
				case 1:
					openSyncActivity(MainActivity.this);					
					break;
					
				case 2:
					showPreviewDialog();
					break;
					
				case 3:
					showActivatePreviewKeyDialog(MainActivity.this);
					break;
					
				case 4:
					openSyncActivity(MainActivity.this, false, true);
					break;
					
				default:
					// After init, a launch from the search widget copies the original intent,
					// extras included, and hands it on to SearchActivity.
					init();
					if (getIntent().getBooleanExtra(IntentExtraField.widget_search.name(), false)) // the search widget's launch
						startActivity(new Intent(getIntent()).setClass(MainActivity.this, SearchActivity.class));
				}
				
				
				return false;
			}
		});
    	
    	String storageState = Environment.getExternalStorageState();
		// On read-only storage only the memory-card dialog is shown. None of the later startup
		// steps run, so the home screen is never built in this case.
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			showDialog(DialogType.mem_card_unavailable.ordinal());
		}
		else {
			// clear out the tmp directory
	    	File dir = new File(getDataDir(getString(R.string.base_data_dir), PropsLoader.getCreatorId(this)) + "/tmp/");
	    	
	    	// Clears the per-creator tmp folder under the app's data directory on each start that
	    	// gets past the storage check.
	    	deleteDir(dir);
	    	
	    	// A Medline-only app skips the home screen entirely and opens MedlineActivity. The
	    	// matching branch in onActivityResult finishes this activity when it returns.
	    	if (isMedlApp(this)) {
	        	Intent i = new Intent();
	    		i.setClass(this, MedlineActivity.class);
	    		
	    		MedlineCategory mc = new MedlineCategory("MEDLINE Search", this);
	    		
	    		i.putExtra(IntentExtraField.category.name(), mc);
	    		
	        	this.startActivityForResult(i, 0);
	    	}
	    	// restoring from a saved state
	    	else if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
	    		// onSaveInstanceState always stores a flag, so any recreated instance has a
	    		// non-empty bundle and goes straight to init without repeating the sync and
	    		// preview checks.
	    		initHandler.sendEmptyMessage(0);
	    	}
	    	else {
	            final PropsLoader ubProps = PropsLoader.getProperties(this);
	            
	            // Resets the super-user property to false on every fresh start.
	            ubProps.setSuperUser("false", this);
	            
	            if (ubProps.getProperty(PropsLoader.Property.syncing, "false").equals("true")) { // there was an aborted sync run/attempt.  go to the sync page
	            	initHandler.sendEmptyMessage(1);
	            }
	            else if (ubProps.getProperty(PropsLoader.Property.donesyncing, "false").equals("true") &&
	            		 testDRM(this, getDeviceID(this), ubProps.getCustomerKey()) == false) {
	            	// synced before but the DRM check fails: go back to the sync page
	        		initHandler.sendEmptyMessage(1);
	            }
	            else {
		            // For previewable apps the stored preview status picks the path. Status 0 runs
		            // a delayed purchase query, 1 shows the preview dialog, and 2 shows key
		            // activation; each of these returns early. Any other value falls through to
		            // the content check below.
		            if (appIsPreviewable(this)) {
		            	final int previewStatus = ubProps.getPreviewStatus();
		            	
		            	if (previewStatus == 0) {
		            		Runnable r = new Runnable() {
								public void run() {
									// The billing callback reports 0 for an item already bought, 1
									// for not bought, and any other value for an error whose text
									// is in msg.obj. On a purchase it reads the preview status
									// again, so a change made while the query ran is seen: 2 leads
									// to activation, and anything else goes to sync.
									Billing.queryPurchasedItems(MainActivity.this, new Handler(new Handler.Callback() {
										public boolean handleMessage(Message msg) {
											final boolean alreadyPurchased = (msg.what == 0);
											final boolean notPurchased = msg.what == 1;

											Log.i("UB_BILLING", "msg.what: " + msg.what);
											
											if (alreadyPurchased) {
												final int previewStatus = ubProps.getPreviewStatus();
												
												if (previewStatus == 2) {
													// activate the preview key
													initHandler.sendEmptyMessage(3);
												}
												else {
													// launch sync page now
													initHandler.sendEmptyMessage(1);	
												}
												
												
											}
											else {
												if (notPurchased) {
													initHandler.sendEmptyMessage(2);
												}
												else {
													String errorMessage = (String)msg.obj;
													
													// The error dialog's handler does nothing, so after
													// an error the activity stays on an empty screen
													// until the user acts.
													UBActivity.showMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
														@Override
														public boolean handleMessage(Message msg) {
															// do nothing on purpose
															
															return false;
														}
													}));
												}
												
											}
											
											return false;
										}
									}));
								}
							};
							
							Handler h2 = new Handler();
							// The purchase query is posted one second (1 * 1000 ms) later. The
							// return skips the content check, because the billing callback decides
							// the next step.
							h2.postDelayed(r, 1 * 1000);
							
							return;
		            	}
		            	else if (previewStatus == 1) {
		            		initHandler.sendEmptyMessage(2);
							
							return;
		            	}
		            	else if (previewStatus == 2) {
		            		initHandler.sendEmptyMessage(3);
		            		
		            		return;
		            	}
		            }
		           
		            
		            // A phone list model is built on both layouts here just to count downloaded
		            // categories.
		            CategoryListModel clm = new CategoryNonTabletListModel(this);;
		    		
		    		boolean hasCustomerKey = ubProps.containsCustomerKey();
		            
		        	// All four conditions must hold to reach the home screen: props file present,
		        	// at least one category, a customer key, and a finished sync. If any one is
		        	// missing, the sync screen opens.
		        	if (ubProps.fileInitiated(this) && clm.getNumCats() != 0 && hasCustomerKey &&
		        		ubProps.getProperty(PropsLoader.Property.donesyncing, "false").equals("true")) { // content has already been downloaded
		        		Intent intent = this.getIntent();
		        		
		        		String bypassStr = intent.getStringExtra(IntentExtraField.bypass_splash_screen.name());

		        		// Without the bypass extra, the action bar is hidden while the splash
		        		// content shows. After splashScreen.getDuration() milliseconds, init runs
		        		// and the action bar comes back. onBackPressed sets this extra so a
		        		// restart skips the splash.
		        		if (bypassStr == null) { // show the splash screen
		        			this.getActionBar().hide();
		        			
		        			splashScreen.setContent();
		        			
		        			Runnable r = new Runnable() {
								public void run() {
									initHandler.sendEmptyMessage(0);
									
									MainActivity.this.getActionBar().show();
								}
							};
							
							Handler h2 = new Handler();
							h2.postDelayed(r, splashScreen.getDuration());
							
		        		}
		        		else {
		        			initHandler.sendEmptyMessage(0);
		        		}
		        	}
		        	// content not ready yet
		        	else {
		        		initHandler.sendEmptyMessage(1);
		        	}
	            }
	    	}
		}
    }
    
	
	@Override
	public void onStart() {
    	// Rebuilds the favorites/history panel each time the activity becomes visible again, so
    	// entries changed in other screens appear. On phones, or before init, the field is null
    	// and nothing happens.
    	if (this.favsAndHistoryMiniView != null) {
    		this.favsAndHistoryMiniView.initialize(this, null);
    	}
		
	    super.onStart();
	}
    
    
    @Override
	public void onResume() {
    	super.onResume();

    	if (isMedlApp(this)) {
    	}
    }
    
         
    /**
     * The stored flag keeps the saved bundle non-empty. onCreate relies on that to take the
     * restore path straight to init.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        boolean beingDestroyed = true;
        
        savedInstanceState.putBoolean("beingDestroyed", beingDestroyed);
        super.onSaveInstanceState(savedInstanceState);
    } 
    
    
    /**
     * Routes results from child activities and always sets comingBack first. The early checks come
     * in a fixed order: Medline-only app, an unfinished sync, single-channel with no data, speech
     * results, then billing. After them, the returned extras are tried one key at a time; the
     * first key present decides and returns. Results that match nothing go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		comingBack = true;

		// In a Medline-only app this activity exists only to host MedlineActivity, so it finishes.
		// If reset_app is present, it also relaunches the package's launch intent.
		if (isMedlApp(this)) {
			finish();
			
			Bundle bundle = null;
			
			if (data != null) {
				bundle = data.getExtras();
			}
			
			if (bundle != null) {
				String resetApp = bundle.getString(IntentExtraField.reset_app.name());
				
				if (resetApp != null) { // reset app
					Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
					
					this.startActivity(i);
				}
			}
			
			return;
		}
		
    	final PropsLoader ubProps = PropsLoader.getProperties(this);
    	
    	// If the syncing property is still true, the returning screen left a sync unfinished, and
    	// this activity finishes instead of showing stale content.
    	if (ubProps.getProperty(PropsLoader.Property.syncing, "false").equals("true")) {            			
            finish();
            
            return;
    	}
    	// special case for single-channel deployment
    	else if (data == null && isSingleChannel(this)) {
    		finish();
    		
    		return;
    	}
    	else if (requestCode == 15589 && resultCode == RESULT_OK) {
		    // Only the top speech match is searched. The search dialog is then shown with the
		    // results already loaded.
		    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

		    if (matches != null && matches.size() > 0) {
			    searchView.search(matches.get(0)); // get top one and execute a search with it
			    
		    	showDialog(UBActivity.DialogType.search.ordinal());
		    }
		    
		    return;
		}
    	else if (Billing.doActivityResult(this, requestCode, resultCode, data, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Log.i("UB_BILLING", "doActResult msg.what[" + msg.what + "]");
				
				if (msg.what == 2) { // preview user
		    		showPreviewDialog();
		    		
		    		if (msg.obj != null) {
		    			UBActivity.showMessageDialog(MainActivity.this, (String)msg.obj, null);
		    		}
		    	}
				else {
					showActivatePreviewKeyDialog(MainActivity.this);
				}
				
				return false;
			}
		}))) {
    		return;
    	}
    	
    	Bundle bundle = null;
		
		if (data != null) {
			bundle = data.getExtras();
		}
		
		if (bundle != null) {
			String startsync = bundle.getString(IntentExtraField.sync_start.name());
			
			// sync_start opens the sync screen directly. sync_check goes through callOpenSync,
			// since the unfinished-sync case was already handled above.
			if (startsync != null) {
				openSyncActivity(MainActivity.this);
				
				return;
			}
			
			// has checked for syncing already above
			boolean synC = bundle.getBoolean(IntentExtraField.sync_check.name());
			
			if (synC) {
				callOpenSync();
				
				return;
			}

			// A returned category is opened again: Medline categories in MedlineActivity, others
			// in the tablet or phone index activity according to tab mode.
			Category cat = (Category)bundle.getParcelable(IntentExtraField.category.name());
		
			if (cat != null) { // user requested to see this category's content
				Intent dataImSendingForward = new Intent();
				
				if (cat instanceof MedlineCategory) {
					dataImSendingForward.setClass(this, MedlineActivity.class);
				}
				else {
		    		dataImSendingForward.setClass(this, getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
				}
	    		dataImSendingForward.putExtra(IntentExtraField.category.name(), cat);
	    		
	    		startActivityForResult(dataImSendingForward, 0);
	    		
	    		return;
			}
			
			InAppAction iaa = (InAppAction)bundle.getParcelable(IntentExtraField.iap_buy.name());
			
			if (iaa != null) { // user requested an in-app purchase action
				// Catalog actions swap in a web view as the whole content view and keep it in cwv
				// for back navigation. Other actions go to the store, where launch codes 1 to 3
				// each pick a failure reason string. Dismissing that error dialog finishes the
				// activity.
				if (iaa.getType() == InAppAction.InAppActionType.catalog) {
					cwv = new CatalogWebView(this, iaa.getUrl());
					
					setContentView(cwv.getView());
					
					return;
				}

				Billing.launchGooglePlay(this, iaa, new Handler(new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						String errorMessage = null;
						
						int resultCode = msg.arg1;
						
						if (resultCode == 1) {
							errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_1);
						}
						else if (resultCode == 2) {
							errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_2);
						}
						else if (resultCode == 3) {
							errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_3);
						}
						
						if (errorMessage != null) {
							UBActivity.showMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
							public boolean handleMessage(Message msg) {
								//return to main activity (i.e. finish this activity)
								finish();
								
								return false;
							}
				        }));
						}
						
						return false;
					}
		        }));

				return;
			}
			
			String goHome = bundle.getString(IntentExtraField.go_home.name());
			
			// go_home returns without calling the superclass and leaves the current home screen as
			// it is.
			if (goHome != null) {
				return;
			}
			
			String previewSyncing = bundle.getString(IntentExtraField.preview_syncing.name());
			
			if (previewSyncing != null) {
				// preview_syncing builds the home screen from content just downloaded.
				init();
				
				return;
			}
			
			String gotoFavsHistory = bundle.getString(IntentExtraField.goto_favs_history.name());
			
			// get the int value for which tab to navigate to once in Favorites
			if (gotoFavsHistory != null) {
				// The tab ordinal is passed on unchanged, so the favorites screen opens on the tab
				// the child asked for.
				int ord = bundle.getInt(IntentExtraField.favorites_or_history_or_notes.name());

				Intent dataImSendingForward = new Intent();
	    		dataImSendingForward.setClass(this, getTabMode() ? IndexAndRecActivity.class : FavoritesActivity.class);
	    		dataImSendingForward.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), ord);
	    		
	    		startActivityForResult(dataImSendingForward, 0);
	    		
				return;
			}
			
			String resetApp = bundle.getString(IntentExtraField.reset_app.name());
			
			if (resetApp != null) { // reset the app
				// Finishes and then starts the package's launch intent, so the app restarts from a
				// fresh MainActivity.
				finish();
					
				Intent i = getPackageManager()
                    .getLaunchIntentForPackage( this.getPackageName() );
				
				this.startActivity(i);
				
				return;
			}
		}
    	
    	// Reached only when no extra above matched or the result carried no extras.
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Passes configuration changes on to the drawer toggle, which the drawer's state needs.
		// Any exception from the toggle is caught and dropped, so a rotation cannot fail here.
		super.onConfigurationChanged(newConfig);

		try {
			if (this.drawer != null) {
				this.drawer.getToggle().onConfigurationChanged(newConfig);
			}
		}
		catch (Exception e) {
			
		}
	}
	
    
	/**
	 * Builds the home screen, or hands off to a single category. The layout must be set before any
	 * findViewById call, and drawer.init must run before getDrawerList and getToggle are used.
	 */
	@Override
	protected void init() {
		String custKey = PropsLoader.getProperties(this).getCustomerKey();
		
		boolean isSingleChannel = UBActivity.isSingleChannel(this, true);
		
		Log.i("ub", "isSingleChannel: " + isSingleChannel);
		
		// With a single channel there is no home screen: the first category (index 0) opens in the
		// index activity, and its return is handled by the single-channel check in
		// onActivityResult.
		if (isSingleChannel) {
			ContentCategory c = CategoriesDB.getCategoriesDB(this).getCategoryByIndex(0);
			
    		Intent i2 = new Intent();
    		i2.setClass(this, getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
    		i2.putExtra(IntentExtraField.category.name(), c);
    		
        	this.startActivityForResult(i2, 0);
        	
        	return;
		}
		
		// The tablet and phone layouts must both contain drawer_layout and left_drawer, because
		// the drawer setup below looks them up in either mode.
		setContentView(getTabMode() ? R.layout.main_activity_rl_tab : R.layout.main_activity_ll);
		
	    // common home actionbar
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	getActionBar().setHomeButtonEnabled(true);
    	
    	if (this.getTabMode() == false) {
    		// The phone layout gets the hamburger icon and a pull-to-refresh container that calls
    		// onRefresh. The tablet layout gets a custom action-bar title instead.
    		this.updateActionIcon();
    		
        	this.swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            this.swipeLayout.setOnRefreshListener(this);
            this.swipeLayout.setColorScheme(R.color.holo_blue_bright, 
                    R.color.holo_green_light, 
                    R.color.holo_orange_light, 
                    R.color.holo_red_light);
    	}
    	else {
    		this.setupTabletActionBar();
    	}
    	
    	DrawerLayout mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        ListView mDrawerList = (ListView)findViewById(R.id.left_drawer);

        this.drawer.init(this, mDrawerLayout, mDrawerList);
        
        this.drawer.getDrawerList().setOnItemClickListener(new DrawerItemClickListener());
        
        // syncState makes the toggle icon match whether the drawer is open or closed, once the
        // drawer has been wired up.
        this.drawer.getToggle().syncState();
        
        if (this.getTabMode()) {
        	this.setCatsTabletView();
			
			RelativeLayout fahContainerRL = (RelativeLayout)this.findViewById(R.id.favs_and_history_container_rl);
	        
			// Maps each callback type of the favorites/history panel to the handler that opens the
			// matching screen. The two popup handlers are added after the panel is built, because
			// their factories take the panel itself.
			HashMap<FavsAndHistoryView.CallbackType, Handler> fahmvHandlers = new HashMap<FavsAndHistoryView.CallbackType, Handler>();
			
			fahmvHandlers.put(FavsAndHistoryView.CallbackType.rec_click, new Handler(new Handler.Callback() {
				@SuppressWarnings("unused")
				public boolean handleMessage(Message msg) {
					// A tapped record opens in IndexAndRecActivity. A null record is ignored.
					Record r = (Record)msg.obj;

					if (r != null) {
		    			Intent i = new Intent();
						i.setClass(MainActivity.this, IndexAndRecActivity.class);
			    		i.putExtra(IntentExtraField.record.name(), r);
			    		
			    		MainActivity.this.startActivityForResult(i, 0);
			    		
			    		return false;
		    		}
		    		
		    		return false;
				}
			}));
			
			fahmvHandlers.put(FavsAndHistoryView.CallbackType.view_all, new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                	FavsAndHistoryView.ViewAllClickType clickType = (FavsAndHistoryView.ViewAllClickType)msg.obj;
                	
                	Category cat;
                	
                	// Maps the click type to a category, with history as the default. It also
                	// forwards the click type's ordinal so the target opens on the matching tab.
                	switch(clickType) {
                	case favorites:
                		cat = new FavoritesCategory(MainActivity.this);
                		break;
                		
                	case notes:
                		cat = new NotesCategory(MainActivity.this);
                		break;
                		
                	default:
                		cat = new HistoryCategory(MainActivity.this);
                	}
                	
                	Intent i = new Intent();
    				i.setClass(MainActivity.this, IndexAndRecActivity.class);
    				
    				i.putExtra(IntentExtraField.category.name(), cat);
    				i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), clickType.ordinal());
    				
        			MainActivity.this.startActivityForResult(i, 0);

                    return false;
                }
			}));
			
			fahmvHandlers.put(FavsAndHistoryView.CallbackType.medline_click, new Handler(new Handler.Callback() {
				@SuppressWarnings("unused")
				public boolean handleMessage(Message msg) {
					// A tapped saved Medline search reopens MedlineActivity with a fresh Medline
					// category and the saved search data.
					MedlineDBSavable mdbs = (MedlineDBSavable)msg.obj;
					
					if (mdbs != null) {
		    			Intent i = new Intent();
						i.setClass(MainActivity.this, MedlineActivity.class);
						
						MedlineCategory mc = new MedlineCategory(MainActivity.this);
						
						i.putExtra(IntentExtraField.category.name(), mc);
						i.putExtra(IntentExtraField.search_data.name(), mdbs);
				    		
			    		MainActivity.this.startActivityForResult(i, 0);
			    		
			    		return false;
		    		}
		    		
		    		return false;
				}
			}));
			
			this.favsAndHistoryMiniView = new FavsAndHistoryMiniView(this, fahContainerRL, fahmvHandlers);
			this.favsAndHistoryMiniView.initialize(this, null);
	        
			fahmvHandlers.put(FavsAndHistoryView.CallbackType.fav_popup_dialog, FavoritesActivity.getFavPopupDialogHandler(this, this.favsAndHistoryMiniView, null));
			fahmvHandlers.put(FavsAndHistoryView.CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(this, this.favsAndHistoryMiniView, null));
	        
	        // Syncs favorites, then reloads the panel with the third argument true, so synced
	        // entries appear without leaving the screen.
	        SyncFavorites.getSyncFavorites(this).sync(new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					MainActivity.this.favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
					
			        return false;
				}
			}));
	        
	        // With a non-empty customer key, the app-info web view loads a messages page. The page
	        // address is built from the customer key, creator id, tablet platform tag and
	        // language. With an empty key that view is left alone.
	        if (custKey.length() > 0) {
	        	String crId = PropsLoader.getCreatorId(this);
	        	
	        	new AppInfoView(this, (WebView)this.findViewById(R.id.app_info_wv), (TextView)this.findViewById(R.id.app_info_no_data_tv), null,
	        			"https://www.vendor.example/messages/transmissions?id=" + custKey + "&cid=" + crId + "&pl=antab&lg=" + AppInfoView.getLanguage(this));
			}
        }
        else {
    		RelativeLayout catsRL = (RelativeLayout) this.findViewById(R.id.cats_rl);
	
        	if (catsRL != null) {
        		CatsView catsView = 
        			new CatsView(this.swipeLayout, this, new Handler(new Handler.Callback() {
    					@SuppressWarnings("unused")
    					public boolean handleMessage(Message msg) {
    						Category cat = (Category)msg.obj;
    						
    			    		if (cat.getIsClickable()) {
    			    			Intent i = new Intent();
    							
    							if (cat instanceof HistoryCategory) {
    				    			i.setClass(MainActivity.this, FavoritesActivity.class);
    								i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.history.ordinal());
    				    		}
    							else if (cat instanceof FavoritesCategory) {
    				    			i.setClass(MainActivity.this, FavoritesActivity.class);
    								i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.favorites.ordinal());
    				    		}
    							else if (cat instanceof NotesCategory) {
    								i.setClass(MainActivity.this, FavoritesActivity.class);
    								i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.notes.ordinal());
    							}
    							else if (cat instanceof MedlineCategory) {
    								i.setClass(MainActivity.this, MedlineActivity.class);
    								
    								i.putExtra(IntentExtraField.category.name(), cat);
    							}
    							else {
    				    			i.setClass(MainActivity.this, IndexActivity.class);
    				    			
    				    			i.putExtra(IntentExtraField.category.name(), cat);
    				    		}
    				    		
    				    		MainActivity.this.startActivityForResult(i, 0);
    			    		}
    			    		
    			    		return false;
    					}
    				})); 
    			
            	// Clears the container first, so running init again does not stack a second
            	// category view.
            	catsRL.removeAllViews();
            	catsRL.addView(catsView);
        	}
        }
	}
    
    
    /**
     * Adds one tile per category of the tablet model to main_ll. It calls the model's getView
     * directly, so no ListView is involved. Each tile handles its own touches: down highlights it,
     * cancel clears the color, and up opens the category. Returning true for those actions keeps
     * the rest of the gesture coming to the tile.
     */
    private void setCatsTabletView() {
    	BadgePropsLoader badgeProps = BadgePropsLoader.getProperties(this);
    	final CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(this);
    	
    	clm = new CategoryTabletListModel(this);

		int numViews = clm.getCount();

		LinearLayout main_ll = (LinearLayout)this.findViewById(R.id.main_ll);
		
		for (int itemCtr = 0; itemCtr < numViews; itemCtr++) {
			final Category cat = (Category)clm.getItem(itemCtr);
			
			final LinearLayout itemLL = (LinearLayout)clm.getView(itemCtr, null, null);
			
			final MainActivity activity = this;
			
			itemLL.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                    	 // set background to new color
                        itemLL.setBackgroundColor(getResources().getColor(R.color.cat_icon_pressed));

                        return true;
                    }
                    
                    case MotionEvent.ACTION_CANCEL: {
                    	// remove existing background
                    	itemLL.setBackgroundColor(View.GONE);
                    	
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                    	if (cat != null) {
                    		if (!cat.getIsClickable()) {
                    			return true;
                    		}
                    		
                    		Intent i = new Intent();
                    		// Medline categories open in MedlineActivity, and every other category
                    		// opens in IndexAndRecActivity.
                    		if (cat instanceof MedlineCategory) {
                    			i.setClass(MainActivity.this, MedlineActivity.class);
                    		}
                    		else {
    							i.setClass(MainActivity.this, IndexAndRecActivity.class);
                    		}
        	    		
	                		// Opening a category hides its badge and removes the badge property.
	                		// The property key is the category code looked up by name and turned
	                		// into a string.
	                		TextView tvBadge = (TextView) itemLL.findViewById(R.id.badge);
	                		
	                		tvBadge.setVisibility(View.GONE);
	                		
	                		badgeProps.removeProperty("" + categoriesDB.getCatCode(cat.getName()), activity);
	                		
    	    				i.putExtra(IntentExtraField.category.name(), cat);
                    		
                    		MainActivity.this.startActivityForResult(i, 0);
                    	}

                    	itemLL.setBackgroundColor(View.GONE);
                    	
                        return true;
                    }

                    // Any other action returns false, so the tile does not consume it.
                    default: {
                        return false;
			        }
	            }
	        }
	    });
		
			main_ll.addView(itemLL);
		}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		DialogType dt = DialogType.values()[id];
		
		switch (dt) {
		case search:
			LinearLayout searchViewLL
			= (LinearLayout)this.getLayoutInflater().inflate(R.layout.search_view_ll_tab, null);
			
			LinearLayout searchFilterLL
			= (LinearLayout)this.getLayoutInflater().inflate(R.layout.search_filter_ll_tab, null);
			
			dialog = new Dialog(this, R.style.right_arrow_dialog_style);
			
			final Dialog finalD = dialog;
			
			// Tapping a search hit builds a Record from the entry's URL and category and opens it
			// in IndexAndRecActivity on tablets or RecordActivity otherwise. It then clears the
			// query and filter and dismisses the dialog, so the next opening starts empty.
			searchView = new SearchView(this, searchViewLL, searchFilterLL, null, new Handler(new Handler.Callback() {
				@SuppressWarnings("unused")
				public boolean handleMessage(Message msg) {
					IndexEntry ie = (IndexEntry)msg.obj;

					if (ie != null) {
		    			Record r = 
		    				Record.createRecord(MainActivity.this, ie.getUrl(), CategoriesDB.getCategoriesDB(MainActivity.this).getCategory(ie.getCatCode()), null);
		    					
		    			Intent i = new Intent();
						i.setClass(MainActivity.this, (getTabMode() ? IndexAndRecActivity.class : RecordActivity.class));
			    		i.putExtra(IntentExtraField.record.name(), r);
			    		
			    		MainActivity.this.startActivityForResult(i, 0);
			    		
			    		searchView.search("");
			    		searchView.resetSearchFilter();
			    		
			    		finalD.dismiss();
		    		}
		    		
		    		return false;
				}
			}), false);
			
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);            

        	dialog.setContentView(searchView);
        	
            dialog.setCanceledOnTouchOutside(true);
            
		    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		    
		    DisplayMetrics dispMet = UBActivity.getDisplayMetrics(this);
			
		    // Size is tied to physical inches, and offsets to density-independent units, using 160
		    // dpi as the baseline. For example, at 320 dpi the ratio is 2, so the dialog is 640 by
		    // 800 pixels and sits 20 pixels from the right and 74 from the top.
		    float nativeDensityRatio = dispMet.densityDpi / 160f;
		    
		    lp.width = dispMet.densityDpi * 2;
		    lp.height = (int)(2.5 * dispMet.densityDpi);
		    lp.x = (int)(nativeDensityRatio * 10);
		    lp.y = (int)(nativeDensityRatio * 37);
		    lp.gravity = Gravity.RIGHT | Gravity.TOP;
            
		    lp.dimAmount = .5f; // darkness amount for underneath the dialog
		    // allow dialog to go past its parent view and be
		    // drawn anywhere on the screen - needed with the image
		    // arrow
		    lp.flags =
		        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
		        | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		    dialog.getWindow().setAttributes(lp);		
		    
		    // Keeps the soft keyboard up while the search dialog is open.
		    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    
		    break;
			
		default:
			dialog = super.onCreateDialog(id);
			
			break;
		}
		
		return dialog;
	}
		 
	
	
	/**
	 * Without a connection, shows the no-connection dialog and builds the home screen if content
	 * is already downloaded. With a connection, it shows the preview layout with a spinner and
	 * asks billing for in-app actions. The callback then wires the preview and sign-in buttons and
	 * lists a buy button per action, or shows why none are available.
	 */
	protected void showPreviewDialog() {
		final PropsLoader props = PropsLoader.getProperties(this);
		
		if (UBActivity.getConnectionType(this) == -1) {
			getNoConnectionDialog(this, null, true).show();
			
			CategoryListModel clm = new CategoryNonTabletListModel(this);;
    		
    		boolean hasCustomerKey = props.containsCustomerKey();
            
        	if (hasCustomerKey && clm.getNumCats() > 0) {
        		this.init();
        	}
		}
		else {
			final boolean tabMode = this.getTabMode();
			final RelativeLayout rl = (RelativeLayout)this.getLayoutInflater().inflate(tabMode ? R.layout.preview_dialog_rl_tab : R.layout.preview_dialog_rl, null);
			rl.setBackgroundResource(R.drawable.bg_preview_dialog_repeat);
			
			final RelativeLayout progRL = (RelativeLayout)rl.findViewById(R.id.progress_wheel_rl);
			progRL.setVisibility(View.VISIBLE);
			
			final TextView tv = (TextView)rl.findViewById(R.id.tv);
			
			Handler postThreadHandler = new Handler(new Handler.Callback() {
				@SuppressWarnings("unchecked")
				public boolean handleMessage(Message msg) {
					Bundle bundle = msg.getData();
					
					// the in-app actions come back with the callback
					final ArrayList<InAppAction> actions;
					
					// When the callback carries no bundle, an empty list is used, so the loop
					// below adds no buttons.
					if (bundle != null) {
						actions = bundle.getParcelableArrayList("ACTION_LIST");
					}
					else {
						actions = new ArrayList<InAppAction>();
					}
					
					final int resultCode = msg.arg1;
					
					progRL.setVisibility(View.GONE);
					
					
					final Button previewB = (Button)rl.findViewById(R.id.preview_b);
	        		previewB.setOnClickListener(new View.OnClickListener() {
						// If content already exists, the preview button just runs init. Otherwise
						// it requests a preview key. A JSON status of "1" with a non-empty
						// customer_key sets preview status 1, saves it, and opens sync. A missing,
						// malformed or failed reply shows a toast with the inventory id.
						public void onClick(View v) {
							CategoryListModel clm = new CategoryNonTabletListModel(MainActivity.this);;
				    		
				    		boolean hasCustomerKey = props.containsCustomerKey();
				            
				        	if (hasCustomerKey && clm.getNumCats() > 0) {
				        		init();
				        	}
				        	else {
	            		if (UBActivity.getConnectionType(MainActivity.this) == -1) {
	            			getNoConnectionDialog(MainActivity.this, null, true).show();
	            		}
	            		else {
		            		Handler previewHandler = new Handler(new Handler.Callback() {
								public boolean handleMessage(Message msg) {
									previewB.setEnabled(true);
									progRL.setVisibility(View.GONE);
									
									String customerKey = null;
									
									String json = (String)msg.obj;
									
									if (json != null) {
										try {
											JSONObject jsonObj = new JSONObject(json);
											
											String status = jsonObj.getString("status");
											
											if (status != null && status.equals("1")) {
												customerKey = jsonObj.getString("customer_key");
											}
										} catch (JSONException e) {
											e.printStackTrace();
									    }
									}
									
									if (customerKey != null && customerKey.length() > 0) {
										props.setPreviewStatus(1);
										props.setCustomerKey(MainActivity.this, customerKey);
				            			props.save(MainActivity.this);
				            			
				            			openSyncActivity(MainActivity.this, true, false);
				    				}
									else {
										Toast.makeText(MainActivity.this, "Error: " + UBActivity.getInventoryId(MainActivity.this) + ".  Please contact Northwind Support.", Toast.LENGTH_LONG).show();
									}
									
									return false;
								}
							});
					
	            			// The button stays disabled and the spinner stays visible until the
	            			// key reply arrives, because the reply handler turns both back.
	            			previewB.setEnabled(false);
	            			progRL.setVisibility(View.VISIBLE);
	            			
	            			String url = props.getBaseUrl(MainActivity.this) + "apis/jop?ivid=" + UBActivity.getInventoryId(MainActivity.this) + "&order-source=app&sf=true";
	            			
	            			Log.i("jjj", "req preview key, url: " + url);
	            			
				    			PalmHelper.getWebDataInThread(MainActivity.this, url, previewHandler);
	            		}
				        	}
						}
					});
	        		
	        		final Button signInB = (Button)rl.findViewById(R.id.login_b);
	        		signInB.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openSyncActivity(MainActivity.this, false, true);
						}
					});

					LinearLayout inAppActionsLL = (LinearLayout)rl.findViewById(R.id.in_app_actions_ll);
						
					
					TextView noActionsTV = (TextView)rl.findViewById(R.id.no_actions_tv);
					
					// Result code 1 shows the unbound-store message and code 2 the
					// store-unavailable message, each in place of the preview text. Any other code
					// lists the actions, skipping those with no display text.
					if (resultCode == 1) { // unbound store
						noActionsTV.setVisibility(View.VISIBLE);
						noActionsTV.setText(R.string.no_actions_message_unbound);
						tv.setVisibility(View.GONE);
					}
					else if (resultCode == 2) { // google not available
						noActionsTV.setVisibility(View.VISIBLE);
						noActionsTV.setText(R.string.no_actions_message_google);
						tv.setVisibility(View.GONE);
					}
					else {
						noActionsTV.setVisibility(View.GONE);
						tv.setVisibility(View.VISIBLE);

						for (final InAppAction action : actions) {
							String buyButtonText = action.getDisplayText();
							
							if (buyButtonText == null) {
								continue;
							}
							
							FrameLayout fl = (FrameLayout)MainActivity.this.getLayoutInflater().inflate(R.layout.preview_fl, null);

							Button b = (Button)fl.findViewById(R.id.preview_b);
							b.setText(buyButtonText);
                			
                			b.setOnClickListener(new View.OnClickListener() {
        						public void onClick(View v) {
        							
        							// Same split as in onActivityResult: catalog actions replace
        							// the content with a web view, and the rest launch the store,
        							// where codes 1 to 3 each show a failure dialog that finishes
        							// the activity.
        							if (action.getType() == InAppAction.InAppActionType.catalog) {
        								cwv = new CatalogWebView(MainActivity.this, action.getUrl());
        								
        								setContentView(cwv.getView());
        								
        								return;
        							}
        							
                					Billing.launchGooglePlay(MainActivity.this, action, new Handler(new Handler.Callback() {
                						public boolean handleMessage(Message msg) {
                							String errorMessage = null;
                							
                							int resultCode = msg.arg1;
                							
                							if (resultCode == 1) {
            									errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_1);
            								}
                							else if (resultCode == 2) {
                								errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_2);
                							}
                							else if (resultCode == 3) {
            									errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_3);
            								}
                							
            								if (errorMessage != null) {
        										UBActivity.showMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
        											public boolean handleMessage(Message msg) {
        												//return to main activity (i.e. finish this activity)
        												finish();
        												
        												return false;
        											}
        										}));
        				    				}
                							
                							return false;
                						}
                					}));
        						}
                			});
                			
                			inAppActionsLL.addView(fl);
                		}
					}
					
					return false;
				}
			});

	        
			String fullAppName = getString(R.string.full_app_name);
	        // The preview text has a FULL_APP_NAME placeholder, replaced here with the app's full
	        // name.
	        tv.setText(getString(R.string.preview_message).replace("FULL_APP_NAME", fullAppName));
			
		    this.setContentView(rl);
		    
			// The actions are requested after the layout is shown, so the spinner is visible while
			// they load.
			Billing.getInAppActions(this, postThreadHandler);
		}
	}
	
	
	/**
	 * Opens a sign-in web view whose reply sets the customer key and preview status, then moves on
	 * to sync. The flag is set before the connection check, so after a no-connection dialog this
	 * method does nothing again in the same instance.
	 */
	private void showActivatePreviewKeyDialog(final UBActivity activity) {
		if (this.showedActivateDialog) {
			return;
		}
		
		this.showedActivateDialog = true;
		
		int connectionType = getConnectionType(activity);
		
		if (connectionType == -1) {
			getNoConnectionDialog(activity, null, true).show();
			
			return;
		}

		final Dialog dialog;
		
		final PropsLoader props = PropsLoader.getProperties(activity);
		
		String url = props.getProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, "");

		boolean tabMode = activity.getTabMode();
		
		if (tabMode) {
            dialog = new Dialog(activity);
		}
		else {
			dialog = new Dialog(activity, R.style.large_dialog_style);
		}
		
		Handler overrideUrlHandler = new Handler(new Handler.Callback() {
			// Any non-empty reply is parsed for customer_key and key_status. A status of
			// "inactive" sets preview status 2, "active" sets 3, and any other status leaves it as
			// it is; the key is saved either way. On a parse error nothing is saved, and in every
			// case the dialog is dismissed.
			public boolean handleMessage(Message msg) {
				String json = (String)msg.obj;
				
				Log.i("jjj", "json received: " + (json != null ? json.length() : 0) + " chars");
				
				if (json != null && json.length() > 0) {
					try {
						JSONObject jsonObj = new JSONObject(json);
						
						String customerKey = jsonObj.getString("customer_key");
						String keyStatus = jsonObj.getString("key_status");
						
						PropsLoader props = PropsLoader.getProperties(activity);
						
						props.setCustomerKey(activity, customerKey);
						
						if (keyStatus.equalsIgnoreCase("inactive")) {
							props.setPreviewStatus(2);
						}
						else if (keyStatus.equalsIgnoreCase("active")) {
							props.setPreviewStatus(3);
						}
						
						props.save(activity);

						openSyncActivity(activity, true, false);
					} catch (JSONException je) {
					}
				}
				
				dialog.dismiss();
				
				return false;
			}
		});
		
		SignInWebView msiwv = new SignInWebView(activity, url, overrideUrlHandler, 0, true);
		
		msiwv.hideButtons();
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.setContentView(msiwv.getView());
		
		// Cancelling the activation dialog finishes the activity, since without a key there is no
		// screen to return to.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		
		// On phones the dialog fills the screen, while tablets keep the default dialog size.
		if (!tabMode) {
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			
			dialog.getWindow().setAttributes(lp);
		}
		
    	// An SQLiteException raised while showing the dialog is logged by its message and not
    	// thrown further.
    	try {
    		dialog.show();
    	}
    	catch (SQLiteException se) {
    		Log.e("ub", se.getMessage());
    	}
	}
	
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		if (item != null) {
			int itemId = item.getItemId();
			
			if (this.drawer == null || this.drawer.getToggle() == null || this.drawer.getToggle().onOptionsItemSelected(item) == false) {
				if (itemId == R.id.action_search) {
					showSearchDialog();
				}
				else {
					result = super.onOptionsItemSelected(item);
				}
			}
		}
        
        return result;
    }
    

	/**
	 * Tablets reuse the search dialog and clear its text first, if the view exists yet. Phones
	 * open SearchActivity for a result.
	 */
	private void showSearchDialog() {
		if (this.getTabMode()) {
			if (this.searchView != null) {
				this.searchView.clearEditText();
			}
			
	    	showDialog(UBActivity.DialogType.search.ordinal());
		}
		else {			
			Intent i = new Intent();
    		i.setClass(this, SearchActivity.class);
        	this.startActivityForResult(i, 0);
		}
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        // The search item is shown only after initHandler has handled message 0. Its call to
        // invalidateOptionsMenu makes this method run again.
        menu.findItem(R.id.action_search).setVisible(this.showActionSearch);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    
    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    
    /**
     * Callback for the sync checks started by onRefresh and by the drawer's update item. On phones
     * outside single-channel mode it stops the swipe spinner. It always clears isRefreshing, so
     * the next pull can start a check.
     */
    public Handler postCheckHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
    		if (getTabMode() == false) {
    			if (swipeLayout != null && isSingleChannel(getApplicationContext()) == false) {
					swipeLayout.setRefreshing(false);
				}
    		}
		    
    		isRefreshing = false;
    		
		    return true;
	    }
    });
    
    
    @Override
    public void onRefresh() {
    	if (this.isRefreshing == false) {
    		callOpenSync(true, postCheckHandler);
    	}
    	
    	this.isRefreshing = true;
    }
    
    
    /**
     * Replaces the tablet action-bar title with a custom layout that fills the bar. Tapping its
     * icon starts a sync check.
     */
    private void setupTabletActionBar() {
    	
    	getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
    	
    	LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.action_bar_title, null);
        
    	ViewGroup.LayoutParams params = new ActionBar.LayoutParams(
    	    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    	this.updateActionIcon();
		
		ImageView iv = (ImageView)rl.findViewById(R.id.title_icon);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callOpenSync();
			}
		});

    	// attaching the layout to the toolbar object
    	getActionBar().setCustomView(rl);
    	
    	getActionBar().getCustomView().setLayoutParams(params);
    }
    
    
    /**
     * Used by both layouts: it sets the hamburger icon and turns off the up arrow that init
     * enabled just before.
     */
    private void updateActionIcon() {
    	this.getActionBar().setIcon(R.drawable.btn_hamburger_normal);
    	
		this.getActionBar().setDisplayHomeAsUpEnabled(false);
    }
    
    
    @Override
	public void onBackPressed() {
    	if (this.cwv != null) {
        	if (this.cwv.canGoBack()) {
        		this.cwv.goBack();
        	}
        	else {
        		this.cwv = null;
        		this.finish();
        		
        		Intent i = new Intent();
				i.setClass(this, MainActivity.class);
        		i.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());
        		
            	this.startActivity(i);
        	}
    	}
    	else {
    		super.onBackPressed();
    	}
    }
    
    
    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
    	public DrawerItemClickListener() {}

        /**
         * Builds a creator-id_platform_version string for the feedback and about pages, with "NA"
         * as the version when the package lookup fails. The platform is "antab" in tab mode and
         * "an" otherwise. It then acts on the tapped item's drawer type and closes the drawer
         * after any item, including unknown types.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	String version = "NA";
        	
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		
    		try {
    			PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
    			version = pInfo.versionName;
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		} 
    		
            final PropsLoader ubProps = PropsLoader.getProperties(MainActivity.this);
            
            String baseURL = ubProps.getBaseUrl(MainActivity.this);
            
            String platform;
            
            if (MainActivity.this.getTabMode()) {
            	platform = "antab";
            }
            else {
            	platform = "an";
            }
            
            String appIdStr = PropsLoader.getCreatorId(MainActivity.this) + "_" + platform + "_" + version;
            
            String customerKey = ubProps.getCustomerKey();
            
            final NavDrawerItem ndi = (NavDrawerItem)MainActivity.this.drawer.getAdapter().getItem(position);
            
            NavDrawerItem.DrawerType drawerType = ndi.getDrawerType();
            
            switch(drawerType) {
            case UPDATE_CONTENT:
            	// On phones the swipe spinner is started by hand, because this path does not come
            	// from a pull gesture. postCheckHandler stops it when the check ends.
            	if (MainActivity.this.getTabMode() == false && swipeLayout != null) {
            		MainActivity.this.swipeLayout.setRefreshing(true);
            	}
            	
            	MainActivity.this.callOpenSync(false, postCheckHandler);
            	
            	break;
            	
            case MANAGE_CONTENT:
            	// Manage-content and about pages open in an in-app web dialog. Support, feedback
            	// and the publisher's store search open through an ACTION_VIEW intent instead.
            	MainActivity.this.showWebDialog(baseURL + "apis/mobile?ck=" + customerKey);
            	
            	break;
            	
            case GET_SUPPORT:
            	intent.setData(Uri.parse(baseURL + "support/android"));
        		
            	MainActivity.this.startActivity(intent);
            	
            	break;
            	
            case GIVE_FEEDBACK:
            	intent.setData(Uri.parse(baseURL + "apis/app_feedback?appIdStr=" + appIdStr + "&pl=" + platform + "&akey=" + customerKey));
        		
            	MainActivity.this.startActivity(intent);
            	
            	break;
            	
            case RATE_THIS_APP:
            	marketLaunch(MainActivity.this);
            	
            	break;
            	
            case ABOUT_US:
            	MainActivity.this.showWebDialog(baseURL + "apis/about_unbound?appIdStr=" + appIdStr + "&pl=" + platform + "&akey=" + customerKey);

            	break;
            	
            case UNBOUND_APPS:
            	// Opens the store app's publisher search, with the publisher name taken from a
            	// string resource.
            	intent.setData(Uri.parse("market://search?q=pub:" + MainActivity.this.getString(R.string.company_name_for_store_search)));
        		
            	MainActivity.this.startActivity(intent);
            	
            	break;
            	
            default:
            	break;
            }
            
            MainActivity.this.drawer.getDrawerLayout().closeDrawer(MainActivity.this.drawer.getDrawerList());
        }
    }
}
