/*
 * Runs the sync screen: on start, a background thread checks connectivity, free external storage
 * and a stored customer key. The main thread then shows an error dialog, shows a sign-in view, or
 * starts SyncService with a Profile. A saved "syncing" property marks each run: startSync sets it
 * and the service's completion message removes it. Meanwhile onPause reads it to post a status-bar
 * notification, and leftTheAppDuringSync records that the user went away. When the service reports
 * back, its result code decides whether saved sync data, caches and database instances are reset
 * or an error text is shown, and setResult tells the caller whether to reset, exit or return to
 * preview.
 */
package com.quanetix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.js.SQLStyleJS;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.CategoryNonTabletListModel;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.SyncCustomerKeyView;
import com.quanetix.android.view.SyncRegisterView;
import com.quanetix.android.view.SyncUserPassView;
import com.quanetix.android.view.SyncView;

import java.io.File;

public class SyncActivity extends UBActivity {

    /**
     * Root layout inflated in onCreate; views such as the cancel button that showDefaultSyncScreen
     * and setUpSync relabel are looked up in it by id.
     */
    private DrawerLayout syncRL;

    /**
     * Wraps the phase text, progress bar and cancel button; it is bound to SyncService in
     * startSync and unbound in onDestroy.
     */
    private SyncView syncView;

    /**
     * Set in onPause when a sync is running and cleared in onResume; while true, the completion
     * callback keeps the notification and onActivityResult skips re-running setUpSync.
     */
    private boolean leftTheAppDuringSync = false;

    private String servletMsg = null;

    /**
     * Both flags come from whether the intent extras are present in onCreate, not from their
     * values. previewSyncing changes what is sent back on finish; iapLoginSyncing forces sign-in
     * on previewable apps even with a stored key, and sets the preview status once a key arrives.
     */
    private boolean previewSyncing = false;
    private boolean iapLoginSyncing = false;

    /**
     * Non-null only after showSignInDialog has put a CentralsSignIn in place of the content view;
     * onBackPressed checks it.
     */
    private CentralsSignIn csi = null; // central's sign in page

    /**
     * Written by the setup thread just before it posts message 4, and read on the main thread when
     * that message is handled.
     */
    private boolean showCentralSignIn = false; // set to default on startup

    // re-runs the sync setup
    private Runnable mCheckAllowR = new Runnable() {
        @Override
        public void run() {
            setUpSync();
        }
    };

    /**
     * Reads the launch flags, builds the sync screen, records an exit result when there are no
     * categories yet, then starts the first setup pass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            previewSyncing = bundle.get(IntentExtraField.preview_syncing.name()) != null;
            iapLoginSyncing = bundle.get(IntentExtraField.iap_login_syncing.name()) == null ? false : true;
        }

        syncRL = (DrawerLayout)getLayoutInflater().inflate(R.layout.sync_view_rl, null);
        setContentView(syncRL);

        syncView = new SyncView(
            (TextView)syncRL.findViewById(R.id.sync_phase_text_view),
            (ProgressBar)syncRL.findViewById(R.id.sync_prog_bar),
            (Button)syncRL.findViewById(R.id.sync_cancel_b),
            new Handler(new Handler.Callback() {
                // Runs when the SyncView sends its message. In preview mode the activity just
                // finishes; otherwise it returns reset_app with result code 1 and then starts the
                // app's launch activity again.
                public boolean handleMessage(Message m){

                    if(previewSyncing) {
                        finish();
                    } else {
                        // reset the app and relaunch it
                        Intent i = new Intent();
                        i.putExtra(IntentExtraField.reset_app.name(), IntentExtraField.reset_app.name());
                        setResult(1, i);
                        finish();

                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        startActivity(launchIntent);
                    }

                    return false;
                }
            }));

        CategoryListModel clm = new CategoryNonTabletListModel(this);

    	// The exit_app result is set before any sync runs, so the caller is told to exit unless a
    	// later setResult replaces it.
    	if(clm.getNumCats() == 0) {
    		// this lets us exit if we start sync without any cats...
    		Intent i = new Intent();
    		i.putExtra(IntentExtraField.exit_app.name(), IntentExtraField.exit_app.name());
    		setResult(1, i);
    	}

        setUpSync();
    }

    /**
     * Clears the sync notification, whose id 12 is shared with onPause and the completion
     * callback, and marks the user as back in the app.
     */
    @Override
    public void onResume() {
        // clear the notification...
    	((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(12);
    	leftTheAppDuringSync = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        PropsLoader ubProps = PropsLoader.getProperties(this);
        // The syncing property is "true" only between startSync and the service's completion
        // message, so the notification is posted only when the user leaves mid-sync.
        if(ubProps.getProperty(PropsLoader.Property.syncing, "false").equals("true")){
            leftTheAppDuringSync = true;
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = new Notification(R.drawable.img_notification_sync, getString(R.string.app_name) + " update", System.currentTimeMillis());
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, SyncService.class), 0);
            n.setLatestEventInfo(this, getString(R.string.app_name) + " " + getString(R.string.update), getString(R.string.updating_your_subscriptions), pi);
            Intent activityLaunchIntent = new Intent(this, MainActivity.class);
            activityLaunchIntent.setAction(IntentExtraField.sync_notification.name());
            // contentIntent is replaced with one that opens MainActivity with the
            // sync_notification action; FLAG_CANCEL_CURRENT drops any earlier pending intent for
            // the same request so this one is used.
            n.contentIntent = PendingIntent.getActivity(this, 0, activityLaunchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        	nm.notify(12, n);
        }
        super.onPause();
    }

    /**
     * Returning from another activity restarts setup so a new key or state is picked up, unless
     * the user left during a sync, in which case the running sync is left alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!leftTheAppDuringSync) {
            setUpSync();
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Releases the SyncView's binding to SyncService before the activity goes away.
     */
    public  void onDestroy() {
    	syncView.unbind(this);
    	super.onDestroy();
    }

    protected Dialog onCreateDialog(int id) {
    	Dialog result;
    	// The id is a DialogType ordinal, as passed to showDialog in setUpSync, so it must fall
    	// within DialogType.values().
    	DialogType dType = DialogType.values()[id];
    	DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener(){
    		public void onCancel(DialogInterface di) {
    			showDefaultSyncScreen();
    		}
    	};
    	DialogInterface.OnClickListener syncOKShowSyncRetryButton = new DialogInterface.OnClickListener(){
    		  public void onClick(DialogInterface dialog, int whichButton){
    			  setUpSync();
    		  }
    	  };
    	DialogInterface.OnClickListener syncOKNoMemButton = new DialogInterface.OnClickListener(){
    		  public void onClick(DialogInterface dialog, int whichButton){
    			  finish();
    		  }
    	  };
	  switch(dType){
	  case no_connection:
		  // Closing the no-connection dialog puts the screen back into its idle state, with an
		  // Update button for retrying.
		  result = getNoConnectionDialog(this, new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
        			showDefaultSyncScreen();
        			return false;
                }
            }), false);
		  break;
	  case memory_ran_out:
		  AlertDialog.Builder noMemoryAlertBuilder = new AlertDialog.Builder(this);
		  noMemoryAlertBuilder.setMessage(R.string.sync_out_of_mem_msg);
		  // OK on the out-of-memory dialog finishes the activity, while backing out of it returns
		  // to the idle screen instead.
		  noMemoryAlertBuilder.setNeutralButton("OK", syncOKNoMemButton);
		  noMemoryAlertBuilder.setOnCancelListener(dialogCancelListener);
		  result = noMemoryAlertBuilder.create();
		  break;
	  default:
		  result = super.onCreateDialog(id);
	  }
	  return result;
    }

    /**
     * Puts the screen into its idle state after a cancelled or failed setup. The cancel button
     * becomes an Update button that restarts setUpSync. The web view shows the no-content page
     * when no categories exist yet, and the default page otherwise.
     */
    private void showDefaultSyncScreen(){
        Button cancelButton = (Button)syncRL.findViewById(R.id.sync_cancel_b);
        cancelButton.setText("Update");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUpSync();
            }
        });

        // didn't complete the sync - check to see if we have any cats...
        CategoryListModel clm = new CategoryNonTabletListModel(this);
    	if(clm.getNumCats() == 0) {
        	syncView.loadWebViewNoContentHTML(this);
    	} else {
    		syncView.loadWebViewDefaultHTML(this);
    	}
    }

    /**
     * Decides on a background thread what the sync needs next and hands the result to a
     * main-thread handler. Message codes are: 1 for no network, 2 for under 4 MB free, 3 or 4 when
     * sign-in is needed, and any other code, with a Profile in obj, starts the sync.
     */
    private void setUpSync(){

        // Created on the calling thread, which is the main thread for every caller shown, so
        // dialogs and views are touched only there while the worker thread just posts messages.
        Handler postThreadHandler = new Handler(new Handler.Callback() {

            public boolean handleMessage(Message msg){

                switch(msg.what){
                    case 1: // no connection
                        showDialog(DialogType.no_connection.ordinal());
                        break;
                    case 2:
                        showDialog(DialogType.memory_ran_out.ordinal());
                        break;
                    case 3:
                        // Codes 3 and 4 both lead to showSignInDialog; they differ only in that 4
                        // is sent after showCentralSignIn has been set to true.
                        showSignInDialog(showCentralSignIn); // no usable customer key
                        break;
                    case 4:
                        showSignInDialog(showCentralSignIn); // show central's sign in page if they have it
                        break;
                    default:
                        // The default branch expects msg.obj to hold a Profile, as the worker
                        // thread sets for a message whose what is left at 0.
                        Profile p = (Profile)msg.obj;
                        startSync(p);

                }
                return false;
            }
        });

        Button cancelButton = (Button)syncRL.findViewById(R.id.sync_cancel_b);
        cancelButton.setText("Cancel");
        // Removes any click listener, including the retry one from showDefaultSyncScreen, so a tap
        // cannot start another setup pass while this one runs.
        cancelButton.setOnClickListener(null);
        new Thread(new Runnable() {
            public void run() {

                UBActivity context = SyncActivity.this;
            	// A connection type of -1 is treated as no network.
            	if(UBActivity.getConnectionType(context) == -1) {
                    postThreadHandler.sendEmptyMessage(1);
            	} else {
            		// make sure that we have at least 4MB of space - if we don't then let the user know and exit...
                    File root = Environment.getExternalStorageDirectory();
                    String path = root.getAbsolutePath();
                    StatFs sfs = new StatFs(path);
                    // The block count is widened to long before the multiply so the product can't
                    // overflow int: 2,000,000 free blocks of 4096 bytes is 8,192,000,000 bytes,
                    // beyond int range. 4194304 is 4 × 1024 × 1024, the 4 MB floor.
                    long availSpace = (long)sfs.getAvailableBlocks() * sfs.getBlockSize();
                    if(availSpace < 4194304L) {
                        postThreadHandler.sendEmptyMessage(2);
                    } else {

            		    // Sign-in is required when no customer key is stored, or when a
            		    // previewable app was opened for an in-app purchase login even though a
            		    // key exists.
            		    PropsLoader ubProps = PropsLoader.getProperties(context);
   	                    String customerKey = ubProps.getCustomerKey();

                        // if the user is signing in for iap purposes, then show them the sign in
                        if(customerKey == null || customerKey.length() == 0 || (appIsPreviewable(context) && iapLoginSyncing)) {
                            // the customer key is missing - prompt for sign in
                            if (!UBActivity.getBypassCentralSignIn(SyncActivity.this) && CentralsSignIn.showCentralsSignIn(SyncActivity.this)) {
                                // we have central signin, show that
                                showCentralSignIn = true;
                                postThreadHandler.sendEmptyMessage(4);
                            } else {
                                postThreadHandler.sendEmptyMessage(3);
                            }
            		    } else {
                            String baseUrl = ubProps.getBaseUrl(context);
                            // newUser stays true until a completed sync sets donesyncing to "true"
                            // in startSync's callback.
                            boolean newUser = !ubProps.getProperty(PropsLoader.Property.donesyncing, "false").equals("true");

            			    Profile p = new Profile(SyncActivity.this, baseUrl, customerKey, newUser, null);

                    	    // The Profile goes in obj with what left at 0, which the handler's
                    	    // default branch turns into a startSync call.
                    	    Message msg = new Message();
                            msg.obj = p;

                    		postThreadHandler.sendMessage(msg);
            		    }
        		    }
                }
            }
        })
        .start();
    }

    /**
     * Shows the sign-in UI that fits the app type, and on success stores the returned customer key
     * and starts the sync. Registration apps get SyncRegisterView. Previewable or
     * username/password apps get either the central sign-in page as the whole content or
     * SyncUserPassView. Other apps get SyncCustomerKeyView.
     */
    private void showSignInDialog(boolean showCSI) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        // Dismissing without signing in, including a tap outside, returns to the idle screen.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface arg0) {
                showDefaultSyncScreen();
            }
        });


        // created a handler that dismisses this dialog and starts the sync.
        Handler syncButtonHandler = new Handler(new Handler.Callback() {
            // Each sign-in view sends a Profile here. A non-null key is saved before startSync so
            // later setup passes find it, and an in-app purchase login also sets the preview
            // status. With a null key startSync does no service work and only loads any redirect
            // URL.
            public boolean handleMessage(Message m){
                dialog.dismiss();
                Profile p = (Profile)m.obj;

                PropsLoader ubProps = PropsLoader.getProperties(SyncActivity.this);
                String custKey = p.getCustomerKey();
                if(custKey != null) {
                    if (iapLoginSyncing) {
                        ubProps.setPreviewStatus(3);
                    }

                    // update the base customer key here...
                    ubProps.setCustomerKey(SyncActivity.this, custKey);
                    ubProps.save(SyncActivity.this);
                }

                startSync(p);
                return false;
            }}
        );

        boolean adjustHeight = false;

        PropsLoader ubProps = PropsLoader.getProperties(this);

        if(isRegistrationApp(this) || isOptionalRegistrationApp(this)) {
            // bring up the registration page here - no existing customer key...
            SyncRegisterView srv = new SyncRegisterView(this, ubProps.getBaseUrl(this), syncButtonHandler);

            // The height is fixed only for the registration view, and only in tab mode.
            adjustHeight = getTabMode(); // only resize to a smaller user pass if we're a tablet

            dialog.setContentView(srv);
            dialog.show();
        } else if(appIsPreviewable(this) || isUsernamePasswordApp(this)) {
            if (showCSI) {
                // The central sign-in page replaces the activity's content rather than going into
                // the dialog, so the dialog is never shown on this path; its handler reopens the
                // sync activity through openSyncActivity.
                csi = new CentralsSignIn(this, new Handler(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message message) {
                        UBActivity.openSyncActivity(SyncActivity.this);
                        return true;
                    }
                }));
                setContentView(csi);
            } else {
                // The second handler passes a learn-more URL from msg.obj to UBUrl.webLaunch; the
                // last two arguments switch the view to in-app purchase mode and pick its button
                // label.
                SyncUserPassView supv = new SyncUserPassView(this, ubProps.getBaseUrl(this), syncButtonHandler,
                new Handler(new Handler.Callback() {
                    public boolean handleMessage(Message arg0) {
                        String learnMoreUrl = (String)arg0.obj;
                        UBUrl.webLaunch(learnMoreUrl, SyncActivity.this);
                        return false;
                    }
                }), iapLoginSyncing, iapLoginSyncing ? getString(R.string.sign_in) : getString(R.string.login));
                dialog.setContentView(supv);
                dialog.show();
            }
        } else {
        	
            // bring up the customer key sync view

            SyncCustomerKeyView sckv = new SyncCustomerKeyView(this, ubProps.getBaseUrl(this), syncButtonHandler);
            dialog.setContentView(sckv);
            dialog.show();
        }
        // update the position of the dialog based on the size of the screen...
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getDisplayMetrics(this);

        // The width is 2.5 inches' worth of pixels, capped 50 px short of the screen width: at 320
        // dpi that is 800 px, so on a 720 px wide screen it becomes 670. The height, when
        // adjusted, is 3 inches' worth, capped 40 px short of the screen height.
        lp.width =  Math.min((int)(dm.densityDpi * (100 / 40.0)), dm.widthPixels-50);
        if(adjustHeight) {
            lp.height = Math.min((int) (dm.densityDpi * (120 / 40.0)),dm.heightPixels - 40);
        }
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.5f;
        // Dims the activity behind the centred dialog by half and keeps the status bar visible;
        // the soft keyboard is then asked to show so the fields can be typed into at once.
        lp.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        dialog.getWindow().setAttributes(lp);
    	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onBackPressed(){
        // While a central sign-in page exists, back calls its dismissDialog when isShown() is
        // false; in every other case the default back handling runs.
        if (csi != null && !csi.isShown()) {
            csi.dismissDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts and binds to SyncService for a Profile that has a customer key. It then loads any
     * redirect URL the Profile carries into the web view, whether or not a sync started.
     */
    private void startSync(final Profile p){

        syncView.loadWebViewDefaultHTML(this);

        final String custKey = p.getCustomerKey();
        if(custKey != null) {
        	// set a flag that we're syncing

        	final PropsLoader ubProps = PropsLoader.getProperties(this);
        	// The service is started before binding, and syncing is saved as "true" so onPause can
        	// tell a sync is running if the user leaves.
        	startService(new Intent(this, SyncService.class));
        	ubProps.setProperty(PropsLoader.Property.syncing, "true");
        	ubProps.save(this);

            syncView.bindToSyncService(this, p, ubProps.getBaseUrl(this), new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message message) {

                	// Runs when the service reports the end of a sync, with the result in arg1: 0
                	// is handled as success, and any other value is read as a
                	// SyncService.SyncResult ordinal.
                	if(!leftTheAppDuringSync) {
                		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(12);
            		}

                    final UBActivity context = SyncActivity.this;

                    PropsLoader ubProps = PropsLoader.getProperties(context);
                	// Removing syncing here ends the window in which onPause posts a notification.
                	ubProps.remove(PropsLoader.Property.syncing);

                    CategoryListModel clm = new CategoryNonTabletListModel(SyncActivity.this);

                	// If there are categories after the sync, the caller is told to reset, or to
                	// return to preview, replacing the exit_app result set in onCreate. If there
                	// are none, the user is told there are no subscriptions.
                	if(clm.getNumCats() > 0) {
                		Intent i = new Intent();

                		if(previewSyncing) {
                            i.putExtra(IntentExtraField.preview_syncing.name(), IntentExtraField.preview_syncing.name());
                		} else {
                            i.putExtra(IntentExtraField.reset_app.name(), IntentExtraField.reset_app.name());
                		}
                		setResult(1, i);
                	} else {
                        UBActivity.showMessageDialog(context, getString(R.string.no_subscriptions_msg), null);
                	}

                	// On success the stored state moves forward: the done flag, pending sync key
                	// sum, profile string, last sync time and build. Cached database instances,
                	// the image and JS directories and the in-memory image caches are then cleared
                	// so later screens reload from the new data.
                	if(message.arg1 == 0) {
	                	ubProps.setProperty(PropsLoader.Property.donesyncing, "true");

                        // store the syncKeySum, as we got a successful sync here...
                        if(ubProps.getNewSyncKeysum() != null) {
                            ubProps.setSyncKeysum(ubProps.getNewSyncKeysum(), SyncActivity.this);
                        }
                        p.saveProfileString(context);


	                	// change the sync last time to right now...
	                	ubProps.setProperty(PropsLoader.Property.lastsync, (new Long(System.currentTimeMillis())).toString());
	                	// add in the build and save it
	                    ubProps.setProperty(PropsLoader.Property.lastsyncbuild, UBActivity.getBuildString(context));

	                    // reset instances of the categories db and resources db
	                    ResourceDB.resetInstance();
	                    CategoriesDB.resetInstance();
	                    BundleImage.deleteImagesDir(context);
                        SQLStyleJS.deleteJSDir(context);

                        // clear all badge cat and resource image caches...
                        ResourceBundle.clearImageCache();
                        CatImageCache.getCatImageCache().clear();

	                    SyncNotes.resetInstance();

                        // GCM registration is done only with a non-empty customer key.
                        if(custKey.length() > 0) {
                            GCM.register(getApplicationContext());
                        }
                	} else {
            			// An arg1 value outside SyncResult is logged and leaves sr null, so no
            			// error text is set.
            			SyncService.SyncResult sr = null;
            			try {
            				sr = SyncService.SyncResult.values()[message.arg1];
            			} catch (ArrayIndexOutOfBoundsException aioobe){
            				Log.e("ubsync", "SyncActivity.startSync(): " + aioobe);
            			}

            			if(sr != null) {
                			switch(sr){
                			case fail_cant_create_file:
                                syncView.setText(getString(R.string.error_cant_create_files));
                                break;
                            case fail_null_profile:
                        		// A null-profile failure shows the server's error text only when
                        		// there is no redirect URL; otherwise the web view keeps the
                        		// redirect page loaded at the end of startSync.
                        		String redirectURL = p.getRedirectURL();
                            	if(redirectURL == null || redirectURL.length() == 0){
                                    String servletMsg = Profile.getResultErrorMessage(context, p.getResult(), p.getResponse());
                                    syncView.setText(servletMsg);
                            	}
                                break;
            				}
            			}
                	}

                	// Saves all the property changes above in one write, including the removal of
                	// syncing.
                	ubProps.save(context);

                    // Badge properties are loaded and then their shared instance is reset.
                    BadgePropsLoader.getProperties(context);
                	BadgePropsLoader.resetInstance();

                    return false;
                }
            }));

        }
        // Runs for every Profile, including one without a key.
        String redirectURL = p.getRedirectURL();
    	if(redirectURL != null) {
    		syncView.setWebViewUrl(this, redirectURL);
    	}
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

}
