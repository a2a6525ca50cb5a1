/*
 * Runs a study screen for one deck of a GraspCategory. onCreate reads the deck id and category
 * from the launching intent, init inflates a portrait or landscape layout and hands it to a single
 * GraspStudyView, and the deck is then loaded from the database into that view. init runs again on
 * every configuration change, so the same view object is kept while its layout is replaced. The
 * view calls back through two handlers: navigationHandler turns a message bundle into a media
 * dialog, another activity, or a web, mail or phone launch, and progChangedHandler stores a deck
 * id as this activity's result.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.GraspDeckInfoView;
import com.quanetix.android.view.GraspStudyView;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;

public class GraspStudyActivity extends UBActivity
{
	/**
	 * Created only by the first init and reused afterwards; it is null until then, so init must
	 * run before any use, as onCreate does before setDeck.
	 */
	private GraspStudyView graspStudyView = null;

	private GraspCategory graspCat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setHomeButtonEnabled(true);

	    Bundle intentBundle = getIntent().getExtras();
	    // Without extras init never runs, so no content view is set and graspStudyView stays null.
	    if ( intentBundle != null )
	    {
			int deckId = intentBundle.getInt(IntentExtraField.deck_id.name());
			// Must be assigned before init, because the first init passes graspCat to the
			// GraspStudyView constructor.
			graspCat = (GraspCategory)intentBundle.get(UBActivity.IntentExtraField.category.name());
			init();
			graspStudyView.setDeck(Deck.getDeckFromDB(this, graspCat, deckId));
	    }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// rebuild the layout and views for the new configuration
		super.onConfigurationChanged(newConfig);
		// graspStudyView is already non-null here, so init takes the reuse branch and only passes
		// it the newly inflated layout and layout config.
		init();
	}
	
	@Override
	protected void init()
	{
		// render content into the graspViewLL LinearLayout
		LayoutInflater li = getLayoutInflater();
		// isLandscape picks between the landscape and portrait layout resources, so a rotation
		// swaps the whole layout.
		LinearLayout graspViewLL = 
			(LinearLayout)li.inflate(isLandscape(this) ? R.layout.grasp_study_view_ll_land : R.layout.grasp_study_view_ll, null);
		setContentView(graspViewLL);
		
		// create the GraspStudyView once, afterwards just hand it the newly inflated layout
		if ( graspStudyView == null )
			graspStudyView = new GraspStudyView(this, graspCat, graspViewLL, navigationHandler, progChangedHandler);
		else
			graspStudyView.setNewRecordViewGroup(graspViewLL, RecordView.getLayoutConfig(this));
		
		// deck info button
		Button deckInfoB = (Button)findViewById(R.id.deck_info_b);
		// The listener is attached again on each init because every call inflates a new button.
		deckInfoB.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					showDeckInfoDialog();
				}
			});		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		
	    // Up/home just closes the screen; every other item goes to the base class.
	    if (item.getItemId() == android.R.id.home) { finish(); } 
	    else { result = super.onOptionsItemSelected(item); }
		
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// we remove the 'Browse Channels' option
		removeMenuItem(menu, MenuType.browse);
	    return true;
	}
	
	private void showDeckInfoDialog()
	{
		final GraspCategory cat = graspStudyView.getCategory();

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		

		// The deck is read again from the database using the view's current category and deck id,
		// and the handler makes the study view show a new card whenever the info view sends a
		// message.
		dialog.setContentView(
			new GraspDeckInfoView(this, cat, Deck.getDeckFromDB(this, cat, graspStudyView.getDeckId()),
								  new Handler(new Handler.Callback() { public boolean handleMessage(Message msg) {					                         													                		
					                												                		graspStudyView.showNewCard(); return false; } } )) );
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.dimAmount = 0.5f;
		// Overwrites the window's flags rather than adding to them: dims what is behind at 0.5 and
		// keeps the dialog from going full screen.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		dialog.getWindow().setAttributes(lp);
		
		dialog.setCanceledOnTouchOutside(true);			
		dialog.show();
	}
	
	// "this" handler is for navigating around the app
	private Handler navigationHandler = new Handler(new Handler.Callback() {
		
			public boolean handleMessage(Message msg) 
			{						
				Bundle data = msg.getData();

				final Activity activity = GraspStudyActivity.this;
				
				// Media popup types are handled first; otherwise the bundle keys are tried in a
				// fixed order: image link info, web or internal web link, mailto, phone, and
				// finally msg.obj opened as a Record.
				switch(RecPopupViews.getPopupViewType(data))
				{
					case audio_media_player:
						showMediaDialog(data.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()));
						break;
					
					case video_media_player:
						{
							Intent intent = new Intent();
							intent.setClass(activity, VideoActivity.class);
							intent.putExtra(IntentExtraField.url.name(), data.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()));								
							startActivity(intent);
						}
						break;
						
					default:
						String[] imgLinkInfo = data.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
						if ( imgLinkInfo != null )
						{
							Intent intent = new Intent();
							intent.setClass(activity, ImageActivity.class);
							intent.putExtra(IntentExtraField.image_link_info.name(), imgLinkInfo);								
							startActivity(intent);
						}
						else
						{
							String url = data.getString(RecordView.BundleKey.WEB_LINK.name());
							String internalWebUrl = data.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
							if ( (url != null) || (internalWebUrl != null) )
							{
								// When both links are present the web link wins over the internal
								// one.
								if ( (url == null) ) { url = internalWebUrl; }
								// A connection type of -1 shows the no_connection dialog instead
								// of launching the url.
								if ( getConnectionType(activity) == -1 ) { showDialog(DialogType.no_connection.ordinal()); }
								else { UBUrl.webLaunch(url, activity); } 
							}
							else 
							{
								String mailto = data.getString(RecordView.BundleKey.MAILTO.name());
								if ( mailto != null ) { emailLaunch(mailto, activity); } 
								else 
								{
									String tel = data.getString(RecordView.BundleKey.PHONE.name());
									if ( tel != null ) { phoneLaunch(tel, activity); }
									else
									{
										Record record = (Record)msg.obj;
										Intent intent = new Intent();
										intent.setClass(activity, RecordActivity.class);
										intent.putExtra(UBActivity.IntentExtraField.record.name(), record);
										intent.putExtra(UBActivity.IntentExtraField.enable_top_back.name(), true);
										// The record screen is started for a result with request
										// code 0 and enable_top_back set to true.
										startActivityForResult(intent, 0); 
									}
								}
							}
						}
						
						break;
				}
				
				return false;
			}
	});

	/**
	 * Each message stores msg.arg1 as deck_id with result code 1, so a later message replaces an
	 * earlier result; the activity is not finished here.
	 */
	private Handler progChangedHandler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(Message msg) 
		{						
			Intent i = new Intent();
			i.putExtra(IntentExtraField.deck_id.name(), msg.arg1);
			setResult(1, i);			
			return false;
		}
	});

	private void showMediaDialog(String mediaUrl)
	{
		final MediaView mv = new MediaView(this, mediaUrl);
		
		final Dialog dialog = new Dialog(this, R.style.no_heading_dialog_style);
		
		FrameLayout fl = new FrameLayout(this);
		fl.addView(mv.getMediaPlayerRL());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		

		dialog.setContentView(fl);						
		
		dialog.setCanceledOnTouchOutside(true);
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.5f;
	    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		dialog.getWindow().setAttributes(lp);
		
		// mv.stop runs on every dismissal, including a touch outside the dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) { mv.stop(); }
		});
		
		dialog.show();
	}
}
