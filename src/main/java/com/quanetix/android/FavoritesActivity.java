/*
 * Shows favorites, history or notes in a FavsAndHistoryFullView, picking the first tab from an
 * ordinal extra. onCreate maps each callback type of the view to a Handler: record and Medline
 * clicks open detail activities, and the popup and clear callbacks show confirmation dialogs built
 * by the static factories, which other screens can reuse with an optional postHandler. Each
 * confirmed delete reloads the view with initialize(..., true). While resumed, the activity
 * listens for SYNC_FAVS push messages through GCM and reloads the view. Back and Up return to
 * MainActivity in single-channel phone mode, and otherwise Up ends the screen with a go_home
 * result.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryFullView;
import com.quanetix.android.view.FavsAndHistoryView;

import java.util.HashMap;

public class FavoritesActivity extends UBActivity {
	private static final String TAG = "FAVS";
	private FavsAndHistoryFullView fahfv;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        FavsAndHistoryView.ViewAllClickType initWith = null;
        try {
	        Bundle b = getIntent().getExtras();
	        
	        // Bundle.getInt returns 0 for a missing key, so a missing extra selects the first
	        // ViewAllClickType. No extras at all throws NullPointerException, and an out-of-range
	        // ordinal throws ArrayIndexOutOfBoundsException; both are caught and leave initWith
	        // null, and the title is then not set.
	        int ord = b.getInt(IntentExtraField.favorites_or_history_or_notes.name());
	        initWith = FavsAndHistoryView.ViewAllClickType.values()[ord];
	        String appName = getResources().getString(R.string.app_name);
	        getActionBar().setTitle(appName);
        } catch(ArrayIndexOutOfBoundsException e) {
        	Log.e(TAG, e.getMessage());
        }
        catch(NullPointerException e){
        	Log.e(TAG, e.getMessage());
        }

	    RelativeLayout containerRL = new RelativeLayout(this);
	    containerRL.setBackgroundColor(Color.WHITE);
	    setContentView(containerRL);

	    HashMap<FavsAndHistoryView.CallbackType, Handler> handlers = new HashMap<FavsAndHistoryView.CallbackType, Handler>();

	    // msg.obj must be the clicked Record; a null object is ignored.
	    handlers.put(FavsAndHistoryView.CallbackType.rec_click, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Record r = (Record) msg.obj;
				if(r != null) {
					Intent i = new Intent();
					i.setClass(FavoritesActivity.this, RecordActivity.class);
					i.putExtra(IntentExtraField.record.name(), r);

					startActivityForResult(i, 0);
				}
				return false;
			}
	    }));
	    final Activity activity = this;
	    handlers.put(FavsAndHistoryView.CallbackType.medline_click, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				MedlineDBSavable mdbs = (MedlineDBSavable) msg.obj;
				if(mdbs != null) {
					Intent i = new Intent();
					i.setClass(activity, MedlineActivity.class);
					
					// Medline results open in MedlineActivity with a fresh MedlineCategory and the
					// saved search as its data.
					MedlineCategory mc = new MedlineCategory(activity);
					i.putExtra(IntentExtraField.category.name(), mc);
					i.putExtra(IntentExtraField.search_data.name(), mdbs);
					startActivityForResult(i, 0);
				}
				return false;
			}}));

	    fahfv = new FavsAndHistoryFullView(this, containerRL, handlers);
	    
	    // These four handlers need fahfv, so they are put into the map after the view is
	    // constructed and before initialize runs.
	    handlers.put(FavsAndHistoryView.CallbackType.fav_popup_dialog, getFavPopupDialogHandler(this, fahfv, null));
	    
	    handlers.put(FavsAndHistoryView.CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(this, fahfv, null));
	    		
		handlers.put(FavsAndHistoryView.CallbackType.clear_favs, FavoritesActivity.getClearFavsDialogHandler(this, fahfv, null));
		handlers.put(FavsAndHistoryView.CallbackType.clear_history, getClearHistoryDialogHandler(this, fahfv, null));
		
		fahfv.initialize(this, initWith);
	}
	
	/**
	 * Reloads the view whenever the activity becomes visible, so the lists reflect changes made in
	 * the detail activities; on first launch this runs right after the initialize call in
	 * onCreate.
	 */
	public void onStart() {
		super.onStart();
		
		if(fahfv != null) {
			fahfv.initialize(this, null);
		}

	}


	public void onResume() {
		super.onResume();
		
		// Registered in onResume and removed in onPause, so push-driven reloads happen only while
		// this screen is in the foreground.
		GCM.registerMessageHandler(new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				
				// GCMIntentService forwards SYNC_FAVS after its favorites sync, and msg.what
				// carries that enum's ordinal.
				if(msg.what == GCMIntentService.NotificationAction.SYNC_FAVS.ordinal()) {
					if(fahfv != null) {
						fahfv.initialize(FavoritesActivity.this, null, true);
					}
				}
				
				return false;
			}
		}));
	}

	public void onPause() {
		super.onPause();
		GCM.unregisterMessageHandler();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);    
		fahfv.onConfigChanged(this);
	}
	
	/**
	 * msg.obj must be a FavMedRecord. When it holds both a Record and a Medline savable, the
	 * Record is the one removed; when it holds neither, no dialog is shown. The creator id only
	 * picks the wording of the second half of the message.
	 */
	public static Handler getFavPopupDialogHandler(final UBActivity activity, final FavsAndHistoryView fahfv, final Handler postHandler) {
		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				final FavMedRecord fmr = (FavMedRecord) msg.obj;
				Log.i(TAG, fmr + "");
				final Record f = fmr.getRecord();
				final MedlineDBSavable m = fmr.getMedlineSavable();
				
				if(f != null || m != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(activity.getString(R.string.remove_favorite_msg_1) + fmr.getTitle() + activity.getString(PropsLoader.getCreatorId(activity).equals("CQfd") ? R.string.remove_favorite_msg_2_cqfd : R.string.remove_favorite_msg_2_default))
					        .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   if(f != null) {
						                FavoritesDB favDB = new FavoritesDB(activity);
						                favDB.removeRecord(f);
					        	   }
					        	   else if(m != null) {
					        		   MedlineDB mdb = MedlineDB.getDB(activity.getBaseContext());
					        		   mdb.deleteSavable(m.getSavableType(), m.getKeyString(), true);
					        	   }
					        	   
					                // Reload only after a confirmed removal; "no" just dismisses
					                // the dialog.
					                fahfv.initialize(activity, null, true);
					           }
					       })
					       .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
					           }
					       });
					builder.create().show();
				}				
				
				return false;
			}
		});
	}

	/**
	 * Asks for confirmation, then removes every favorite, reloads the view and, if postHandler is
	 * given, sends it an empty message with what 0.
	 */
	public static Handler getClearFavsDialogHandler(final UBActivity activity, final FavsAndHistoryFullView fahfv, final Handler postHandler) {
		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity.getString(PropsLoader.getCreatorId(activity).equals("CQfd") ? R.string.remove_favorites_msg_cqfd : R.string.remove_favorites_msg_default))
				       .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   FavoritesDB favDB = new FavoritesDB(activity);
				        	   favDB.removeAll();
		                       fahfv.initialize(activity, null, true);
		                       
		                       if(postHandler != null) {
		                    	   postHandler.sendEmptyMessage(0);
		                       }
	                   }
				       })
				       .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				           }
				       });
				builder.create().show();
				return false;
			}}
		);
	}

	/**
	 * Same flow as getClearFavsDialogHandler but clears the history database, with a single
	 * message text for all creators.
	 */
	public static Handler getClearHistoryDialogHandler(final UBActivity activity, final FavsAndHistoryFullView fahfv, final Handler postHandler) {
		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity.getString(R.string.remove_history_msg))
				       .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   HistoryDB historyDB = new HistoryDB(activity);        	   
				        	   historyDB.removeAll();
				        	   fahfv.initialize(activity, null, true);
				        	   
			            	   if(postHandler != null) {
			            		   postHandler.sendEmptyMessage(0);
			            	   }
	                   }
				       })
				       .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				           }
				       });
				builder.create().show();
				return false;
			}}
		);
	}
	
	/**
	 * In single-channel phone mode Back starts MainActivity with bypass_splash_screen and finishes
	 * this screen, consuming the key; in all other cases the default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyHandled;
		if(keyCode == KeyEvent.KEYCODE_BACK && !getTabMode() && isSingleChannel(this)) {
			Intent i = new Intent();
			i.setClass(this, MainActivity.class);
			i.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());
			
			startActivity(i);
			finish();
			keyHandled = true;
		}
		else {
			keyHandled = super.onKeyDown(keyCode, event);
		}
		return keyHandled;
	}
	
	/**
	 * Up in single-channel phone mode restarts MainActivity. Otherwise it finishes with result
	 * code 1 and a go_home extra for the activity that started this one. Either way, the call
	 * still falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {

            if(!getTabMode() && isSingleChannel(this)) {
    			Intent i = new Intent();
    			i.setClass(this, MainActivity.class);
    			i.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());
    			
    			startActivity(i);
    			finish();
    		}
    		else {
    			Intent i = new Intent();
    			i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
    			setResult(1, i);
    			finish();
    		}
        }
		
		return super.onOptionsItemSelected(item);
	}
}
