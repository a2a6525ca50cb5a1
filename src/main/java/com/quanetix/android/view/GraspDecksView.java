/*
 * Lists a category's decks through GraspDecksModel with sort buttons, and coordinates reloading
 * that list with a background deck sync flagged by the persisted decksupdating property. If the
 * flag is set when the view is built, a worker thread polls it every 500 ms and, once it is
 * cleared, a handler reloads the model; meanwhile only the progress wheel shows.
 * updateDecksFromWeb starts such a sync: it checks a URL on a worker thread, and on an OK reply it
 * sets the flag and starts and binds SyncService. When the service reports what 2, it unbinds,
 * clears the flag and reloads the list. The reentryThreadRunning field keeps the two paths from
 * both reloading, and dusc holds the binding that unbind releases.
 */
package com.quanetix.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.CardBox;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.model.GraspDecksModel;
import com.quanetix.android.model.GraspDecksModel.SortOrderType;
import com.quanetix.android.sync.DeckUpdateServiceConnection;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

public class GraspDecksView extends RelativeLayout {

	private GraspDecksModel decksModel;
	/**
	 * Holds the latest service connection and stays set after unbinding, so a later unbind may
	 * find it no longer registered; both unbind paths catch the resulting
	 * IllegalArgumentException.
	 */
	private DeckUpdateServiceConnection dusc=null;
	/**
	 * True while the polling thread from the constructor runs; the sync-done handler then skips
	 * its own reload and leaves it to that thread's handler.
	 */
	private boolean reentryThreadRunning=false;

	public enum CallbackType {deck_study,deck_info,fav_popup_dialog,clear_favs,clear_history};

	public GraspDecksView(Context context) {
		super(context);
	}

	public GraspDecksView(final UBActivity activity, final GraspCategory graspCategory,
	       final Handler deckItemHandler, OnClickListener searchOCL){
		super(activity);
		RelativeLayout graspDecksRL= (RelativeLayout) activity.getLayoutInflater().inflate(
				R.layout.grasp_decks_layout_rl, null);
		addView(graspDecksRL);

		// Card boxes are cleaned before the model is built here, and again before each reload.
		CardBox.cleanCardboxes(activity, graspCategory);

		final String moreDecksUrl=graspCategory.getMoreDecksUrl();

		final RelativeLayout decksProgBarRL=(RelativeLayout) findViewById(R.id.progress_wheel_rl);
		final ListView decksLV=(ListView) findViewById(R.id.decks_lv);
		final TextView noDecksTV=(TextView) findViewById(R.id.no_decks_tv);
		final Button addRemoveB=(Button) findViewById(R.id.add_remove_b);
		if(PropsLoader.getProperties(activity).getProperty(Property.decksupdating,"false").equals("true")){
			decksProgBarRL.setVisibility(VISIBLE);
			decksLV.setVisibility(GONE);
			noDecksTV.setVisibility(GONE);
			addRemoveB.setVisibility(GONE);

			// Created on the thread that builds the view, so its message is handled only after
			// this constructor returns and decksModel has been set.
			final Handler postThreadHandler=new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					final RelativeLayout decksProgBarRL=(RelativeLayout) findViewById(R.id.progress_wheel_rl);
					final ListView decksLV=(ListView) findViewById(R.id.decks_lv);
					final TextView noDecksTV=(TextView) findViewById(R.id.no_decks_tv);
					final Button addRemoveB=(Button) findViewById(R.id.add_remove_b);
					decksProgBarRL.setVisibility(GONE);
					addRemoveB.setVisibility(VISIBLE);

					CardBox.cleanCardboxes(activity, graspCategory);
					decksModel.init();
					decksModel.notifyDataSetInvalidated();

					if(decksModel.getNumDecks()>0){
						decksLV.setVisibility(VISIBLE);
						noDecksTV.setVisibility(GONE);
					}
					else{
						decksLV.setVisibility(GONE);
						noDecksTV.setVisibility(VISIBLE);
					}

					return false;
				}
			});
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					reentryThreadRunning=true;
					// Rereads the stored property every 500 ms until it is no longer "true"; an
					// interrupt is only printed and polling goes on.
					while(PropsLoader.getProperties(activity).getProperty(Property.decksupdating,"false").equals("true")){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					postThreadHandler.sendEmptyMessage(0);
					reentryThreadRunning=false;
				}
			}).start();
		}
		else{
			decksProgBarRL.setVisibility(GONE);
			// Without a more-decks URL the add/remove button stays hidden.
			addRemoveB.setVisibility(moreDecksUrl!=null&&moreDecksUrl.length()>0?
							VISIBLE:GONE);
		}

		addRemoveB.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A getConnectionType result of -1 is taken as offline.
				final boolean isConnected=UBActivity.getConnectionType(activity)!=-1;
				if(!isConnected){
					UBActivity.getNoConnectionDialog(activity).show();
					return;
				}
				else{
					// Tab mode shows the store page in a dialog and syncs when it closes;
					// otherwise WebActivity is started for a result.
					if(activity.getTabMode()){
						Dialog d=new Dialog(activity);
						d.requestWindowFeature(Window.FEATURE_NO_TITLE);
						d.setContentView(new InAppWebView(activity, graspCategory.getMoreDecksUrl()).getView());
						d.setCanceledOnTouchOutside(true);
						d.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								updateDecksFromWeb(activity,graspCategory);
							}
						});
						
						WindowManager.LayoutParams lp=d.getWindow().getAttributes();
						
						DisplayMetrics dm=UBActivity.getDisplayMetrics(activity);
						// A square dialog 70 px smaller than the short side: on an 800x1280 screen
						// it is 730x730.
						int dialogSize=Math.min(dm.widthPixels, dm.heightPixels)-70;
						lp.gravity=Gravity.CENTER;
						lp.width=dialogSize;
						lp.height=dialogSize;
						lp.dimAmount=.5f;
						lp.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND
								|WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
						d.getWindow().setAttributes(lp);
						d.show();
					}
					else{
						Intent intent=new Intent();
						intent.putExtra(IntentExtraField.category.name(),graspCategory);
						intent.setClass(activity, WebActivity.class);
						activity.startActivityForResult(intent,0);
					}
				}
			}
		});

		decksModel = new GraspDecksModel(activity, graspCategory,
							CardBox.getCurSortOrder(activity));
		if(decksModel.getNumDecks()>0){
			decksLV.setVisibility(VISIBLE);
			noDecksTV.setVisibility(GONE);
		}
		else{
			decksLV.setVisibility(GONE);
			noDecksTV.setVisibility(VISIBLE);
		}
		decksLV.setAdapter(decksModel);
		decksLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GraspDecksModel fcdm=(GraspDecksModel) parent.getAdapter();
				// Clicking the selected row sends nothing. Only tab mode records the selection, so
				// elsewhere every tap sends the deck to deckItemHandler as msg.obj.
				if(position!=((GraspDecksModel)fcdm).getCurSelectedItem()){
					Deck d=(Deck) fcdm.getItem(position);

					Message msg=new Message();
					msg.obj=d;
					deckItemHandler.sendMessage(msg);
					if(activity.getTabMode())
						fcdm.setCurSelectedItem(position);
				}
			}
		});

		RadioGroup sortRG=(RadioGroup) findViewById(R.id.sort_buttons_rg);
		// The check is set before the listener is attached, so restoring the saved order does not
		// trigger a reload.
		sortRG.check(sortOrderTypeToRadioButtonId(decksModel.getSortOrder()));
		sortRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				// An unmatched id leaves the order unchanged, but the list is still rebuilt.
				if(checkedId==R.id.sort_by_title_b)
					decksModel.setSortOrder(SortOrderType.deck_title);
				else if(checkedId==R.id.sort_by_creator_b)
					decksModel.setSortOrder(SortOrderType.creator);
				else if(checkedId==R.id.sort_by_percent_complete_b)
					decksModel.setSortOrder(SortOrderType.progress);

				decksModel.init();
				decksModel.notifyDataSetInvalidated();
			}
		});
	}

	public void updateDecksFromWeb(final UBActivity activity,final GraspCategory graspCategory){
		// Filled by the worker thread and read by postReadUrlHandler only after the worker's
		// message arrives.
		final StringBuilder readUrlResponseSB=new StringBuilder();

		final Handler postDeckUpdateHandler=new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				Log.i("ub","deck update service done");

				//clear the updating prop
				PropsLoader props=PropsLoader.getProperties(activity);
				// Clearing the flag also ends the constructor's polling loop if it is running, and
				// that loop's handler then does the reload.
				props.remove(Property.decksupdating);
				props.save(activity);

				if(!reentryThreadRunning){
					final RelativeLayout decksProgBarRL=(RelativeLayout) findViewById(R.id.progress_wheel_rl);
					final ListView decksLV=(ListView) findViewById(R.id.decks_lv);
					final TextView noDecksTV=(TextView) findViewById(R.id.no_decks_tv);
					final Button addRemoveB=(Button) findViewById(R.id.add_remove_b);
					decksProgBarRL.setVisibility(GONE);
					addRemoveB.setVisibility(VISIBLE);

					CardBox.cleanCardboxes(activity, graspCategory);
					decksModel.init();
					decksModel.notifyDataSetInvalidated();

					if(decksModel.getNumDecks()>0){
						decksLV.setVisibility(VISIBLE);
						noDecksTV.setVisibility(GONE);
					}
					else{
						decksLV.setVisibility(GONE);
						noDecksTV.setVisibility(VISIBLE);
					}
				}

				return false;
			}
		});

		final Handler postReadUrlHandler=new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {

				String response=readUrlResponseSB.toString();
				// Any reply not starting with OK, including an empty one, ends the flow without
				// touching the flag or the service.
				if(response.length()>0&&response.startsWith("OK")){
					PropsLoader props=PropsLoader.getProperties(activity);
					String baseUrl=props.getBaseUrl(activity);
					String custKey=props.getCustomerKey();
					//set updating prop to true
					props.setProperty(Property.decksupdating,"true");
					props.save(activity);

					final RelativeLayout decksProgBarRL=(RelativeLayout) findViewById(R.id.progress_wheel_rl);
					final ListView decksLV=(ListView) findViewById(R.id.decks_lv);
					final TextView noDecksTV=(TextView) findViewById(R.id.no_decks_tv);
					final Button addRemoveB=(Button) findViewById(R.id.add_remove_b);
					decksProgBarRL.setVisibility(VISIBLE);
					decksLV.setVisibility(GONE);
					noDecksTV.setVisibility(GONE);
					addRemoveB.setVisibility(GONE);

					//start deck update service
					activity.startService(new Intent(activity,SyncService.class));

					//bind to service
					Messenger decksUpdateMsgr=new Messenger(new Handler(){

						@Override
						public void handleMessage(Message msg) {
							switch(msg.what){
							// Message what 2 marks the end of the sync; arg1 is copied to the
							// post-update message.
							case 2:
								if(dusc!=null)
									try{
										activity.getApplicationContext().unbindService(dusc);
									}
									catch(IllegalArgumentException iae){
										Log.i("ub", "SyncView.bindToSyncService(): "+iae);
									}

								Message postMsg=new Message();
								postMsg.arg1=msg.arg1;
								postDeckUpdateHandler.sendMessage(postMsg);
								break;
							default:
								super.handleMessage(msg);
							}
						}
					});
					// The connection gets the messenger plus the base URL, data directory,
					// customer key, creator id and partner id, which is empty when unset.
					dusc=new DeckUpdateServiceConnection(decksUpdateMsgr, baseUrl, 
							activity.getString(R.string.base_data_dir), custKey,
							PropsLoader.getCreatorId(activity),
							props.getProperty(Property.partner_id, ""));
					activity.getApplicationContext().bindService(
							new Intent(activity,SyncService.class), 
							dusc,
							0);
				}

				return false;
			}
		});

		// When offline, nothing is started and no dialog is shown.
		final boolean isConnected=UBActivity.getConnectionType(activity)!=-1;
		if(isConnected){
			new Thread(new Runnable() {

				@Override
				public void run() {

					PropsLoader props=PropsLoader.getProperties(activity);
					String baseUrl=props.getBaseUrl(activity);
					String custKey=props.getCustomerKey();

					final String url=new StringBuilder()
					.append(SQLiteDB.getSQLiteUrl(baseUrl, custKey))
					.toString();

					String response=PalmHelper.readUrl(null, url);
					readUrlResponseSB.append(response);
					postReadUrlHandler.sendEmptyMessage(0);			
				}
			}).start();
		}
	}
	
	/**
	 * Releases the sync binding if one was made; an IllegalArgumentException for a connection that
	 * is not bound is only logged.
	 */
	public void unbind(Context context){
		if(dusc!=null)
			try{
				context.unbindService(dusc);
			}
			catch(IllegalArgumentException iae){
				Log.i("ub", "GraspDecksView.bindToSyncService(): "+iae);
			}
	}
	
	/**
	 * deck_title and any other type map to the title button.
	 */
	private int sortOrderTypeToRadioButtonId(SortOrderType sot){
		int id;
		switch(sot){
		case creator:
			id=R.id.sort_by_creator_b;
			break;
		case progress:
			id=R.id.sort_by_percent_complete_b;
			break;
		default:
			id=R.id.sort_by_title_b;
		}
		return id;
	}

	/**
	 * Passes the deck id to the model; the list itself is not invalidated here.
	 */
	public void updateDeck(int deckId){
		decksModel.updateDeck(deckId);
	}
}
