/*
 * Shows one Record, passed in the launching Intent, inside a RecordView, and turns the messages
 * that view posts on its Handlers into actions. Those actions open a sections index, crosslinks,
 * recently viewed or Glimpse popup, start image, PDF, video, Medline or web screens, or swap the
 * shown record. onCreate must call init before the first setRecord, because init builds the
 * RecordView the rest of the code uses. A configuration change calls init again, which keeps that
 * RecordView but rebinds it to a freshly inflated layout. Every popup shares the single dialog
 * field, and each show method dismisses what it holds first.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.KeepDB;
import com.quanetix.android.sync.KeepRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.SectionsIndexView;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Displays a single resource record with clickable links.
 * Inaccessible links, like web links when there's no connection, are handled
 * using dialog boxes; other links are launched (web links, phone, email, etc)
 * or replaced in the webview.
 */

public class RecordActivity extends UBActivity {

	/**
	 * Created by the first init call and reused by later ones, so the record it holds survives a
	 * layout rebuild; stays null when the Intent has no extras.
	 */
	private RecordView recordView=null;
    private SectionsIndexView siv;
	/**
	 * Kept only when isOK reports it usable; null otherwise, which turns off both the Glimpse
	 * popup and the copy-text hint toast.
	 */
	private GlimpseSearcher glimpseSearcher=null;
    /**
     * Built in onCreate for ContentCategory records and refreshed in place by
     * updateSectionsIndexNewRecord when another record posts its index.
     */
    private SectionsIndexAdapter sectionsIndexAdapter;
	/**
	 * Shared by the sections, crosslinks, recently viewed, media and Glimpse popups; each show
	 * method dismisses the old one before storing a new one.
	 */
	private Dialog dialog=null; // for crosslinks, glimpse, etc
	private static final String TAG="RecordActivity";
    /**
     * Lets the anonymous handler callbacks pass the activity without writing RecordActivity.this.
     */
    private Activity activity=this;
    /**
     * Category of the record from the launching Intent, set only in onCreate; the sections index
     * code casts it to ContentCategory.
     */
    private Category cat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Without extras nothing is built, neither the layout nor the RecordView.
		Bundle intentBundle=getIntent().getExtras();
		if(intentBundle!=null) {
			// Must come before setRecord below, since init is what creates recordView.
			init();
			// The searcher posts copied text to clipChangeHandler, which opens the Glimpse popup,
			// and receives navigationHandler so links followed from its results are handled like
			// record links.
			glimpseSearcher=new GlimpseSearcher(this,
					clipChangeHandler,navigationHandler);
				if(!glimpseSearcher.isOK()) {
					glimpseSearcher=null;
				}
			// The record is stored under the name of IntentExtraField.record and must be a Record.
			Record record=(Record)intentBundle.get(IntentExtraField.record.name());
			recordView.setRecord(record);
            getActionBar().setTitle(record.getTitle(getApplicationContext()));

            cat = record.getCategory(getApplicationContext());
            if(cat!=null){
                // The category's icon replaces the action bar icon; without a category the default
                // icon stays.
                CatIcon actionBarCI = new CatIcon((UBActivity) this, cat.getName(), -1, false);
                getActionBar().setIcon(actionBarCI.getBd());
            }
            else {
                Log.e("jjj","RecordActivity onCreate, cat is null" );
            }

            // build the sections index model
            if(cat instanceof ContentCategory){
                // The index is read from the record's URL; when getSections returns null the
                // adapter stays null until updateSectionsIndexNewRecord creates one.
                IndexRecord ir = new IndexRecord(new RecordUrl(record.getUrl()), (ContentCategory) cat);
                IndexRecordSection irs= ir.getSections(this);
                if(irs!=null){
                    sectionsIndexAdapter = new SectionsIndexAdapter(this, irs.flatten(), (ContentCategory) cat);

                    ContentCategory cc=(ContentCategory)cat;
                    // Level styles are set up together with the adapter so the index rows can be
                    // styled by level.
                    cc.initSectionsIndexLevelStyles((UBActivity) this);
                }
            }
		}
	}
	
	@Override
	public void init() {		
		LayoutInflater li=getLayoutInflater();
		// The layout is chosen by the orientation at call time, which is why
		// onConfigurationChanged calls init again.
		RelativeLayout recordViewRL=(RelativeLayout)li.inflate(
				(isLandscape(this)?R.layout.record_view_rl_land:R.layout.record_view_rl),null);
		if(!UBActivity.hasNotesResource()) {
			// for this scenario, the popup layout menu will
			// include rec notes, but the button in the
			// webview will not
			LinearLayout recButLL=(LinearLayout)recordViewRL.findViewById(R.id.rec_buttons_inner_ll);
			// setWeightSum is applied only when the inflated layout has the inner button row.
			if(recButLL!=null)
				recButLL.setWeightSum(3f);
		}
		setContentView(recordViewRL);
		// The first call creates the view with all six handlers; later calls keep the same view
		// and its record and only point it at the new layout.
		if(recordView==null) {
			recordView=new RecordView(this, recordViewRL, navigationHandler,
                    dataLoadedHandler,
                    updateActionBarHandler,
                    updateNotesHandler,
                    updateSectionsIndexHandler,
                    updateSectionsIndexNewRecord);
		} else {
			recordView.setNewRecordViewGroup(recordViewRL);
		}
		// Registered on every call so the webview of the current layout gets the context menu,
		// whose hint toast comes from onCreateContextMenu.
		recordView.registerWebViewForContextMenu(this);
	}

    /**
     * Toggles the sections popup: a showing dialog is dismissed, otherwise the current one is
     * shown. dataLoadedHandler calls setupSectionsDialog just before, which leaves a new unshown
     * dialog, so that path always shows it.
     */
    private void showSectionsDialog(){
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    /**
     * Builds the sections popup without showing it; its rows come from sectionsIndexAdapter.
     */
    private void setupSectionsDialog(ArrayList<IndexRecordSection> sections){
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }


        dialog=new Dialog((Activity)this, R.style.heading_dialog_style);

        // Both handler slots get updateSectionsIndexHandler, so taps in the index return through
        // that handler; cat must be a ContentCategory here.
        siv = new SectionsIndexView(this, this, sectionsIndexAdapter, this.updateSectionsIndexHandler, (ContentCategory) cat, updateSectionsIndexHandler);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(siv);
        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
        DisplayMetrics dm=UBActivity.getDisplayMetrics(this);
        // 2.5 times the dots per inch gives about 2.5 inches of height, capped at the screen
        // height less 40 pixels; at 320 dpi on a 1280 pixel screen that is min(800, 1240) = 800.
        lp.height=Math.min((int)(2.5*dm.densityDpi), dm.heightPixels-40);
        lp.gravity=Gravity.CENTER;
        lp.dimAmount=0.5f;
        // Dims what is behind to half with dimAmount, and lets the window extend past the screen
        // bounds.
        lp.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        dialog.getWindow().setAttributes(lp);
    }

    private Handler updateSectionsIndexHandler=new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // msg.obj holds the section id; arg1 of 1 means the user chose it, so the record jumps
            // there and the popup closes. Any other value only updates the index view.
            String section=(String) msg.obj;
            boolean closeDialog=msg.arg1==1;
            if(recordView!=null) {
                if(closeDialog) recordView.setSection(section);
                if(closeDialog && dialog!=null)
                    dialog.dismiss();

                if(siv!=null){
                    try {
                        // Removes "page" before the index view gets the id, so "page12" becomes
                        // "12"; a NumberFormatException from updateView is logged instead of
                        // ending the handler.
                        section=section.replaceAll("page","");
                        siv.updateView(section);
                    } catch (NumberFormatException nfe){
                        Log.e(TAG, "" + nfe.getMessage());
                    }

                }

            }
            // Returning false lets the Handler's own handleMessage run as well; the handlers here
            // never override it.
            return false;
        }
    });

    private Handler updateSectionsIndexNewRecord =new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message message){

            // refresh the sections index for the newly loaded record
            IndexRecord ir = (IndexRecord) message.obj;
            // msg.obj is the IndexRecord of the record that just loaded. A null index leaves the
            // adapter as it is; otherwise the adapter is refreshed, or created when onCreate could
            // not create one.
            IndexRecordSection irs= ir.getSections(activity);
            if(irs!=null){
                if(sectionsIndexAdapter!=null) {
                    sectionsIndexAdapter.refreshData(irs.flatten());
                } else if(cat instanceof ContentCategory) {
                    sectionsIndexAdapter = new SectionsIndexAdapter(RecordActivity.this, irs.flatten(), (ContentCategory) cat);
                    ((ContentCategory) cat).initSectionsIndexLevelStyles(RecordActivity.this);
                }
            }
            return false;
        }
    });


    private Handler updateNotesHandler=new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			return false;
		}
	});

    private Handler updateActionBarHandler=new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // msg.obj carries the new title; null falls back to the literal "Title".
            String actionBarTitle = (String)msg.obj;
            if(actionBarTitle!=null){
                getActionBar().setTitle(actionBarTitle);
            }else {
                getActionBar().setTitle("Title");
            }
            return false;
        }
    });


    private Handler dataLoadedHandler=new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Bundle b=msg.getData();
			// The bundle carries either a sections index or a crosslinks list. Sections are
			// checked first, and a bundle with neither does nothing.
			IndexRecordSection irs=(IndexRecordSection)b.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());
			if(irs!=null){
                setupSectionsDialog(irs.flatten());
                showSectionsDialog();
            }
			else {
				ArrayList<Parcelable> crosslinks=b.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
				if(crosslinks!=null) {
					showCrosslinksDialog(crosslinks);
				}
			}
			return false;
		}
	});

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// comingBack is a UBActivity field, set on every return from a started activity.
		comingBack=true;
		Bundle extras=null;
		if(data!=null) {
			extras=data.getExtras();
		}
		// A screen started for a result may send back a record in its extras, which then replaces
		// the shown record and the title.
		if (extras!=null) {
			Record r=(Record)extras.get(IntentExtraField.record.name());
			recordView.setRecord(r);
            if(r!=null)
                getActionBar().setTitle(r.getTitle(getApplicationContext()));
		}
		// Request code 7 comes back from the notes screen, so the notes shown for the record are
		// reloaded.
		if(requestCode==7) { // rec notes
			recordView.updateNotes();
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	
	@Override
	public void onDestroy() {
		// Unregistered only when the searcher was kept in onCreate.
		if(glimpseSearcher!=null)
			glimpseSearcher.unregister();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {		
		// Back first steps through the record view's own history; only when there is nothing to go
		// back to does the default handling close the activity.
		if(keyCode==KeyEvent.KEYCODE_BACK && recordView.canGoBack()) {
			recordView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode,event);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        PropsLoader ubProps = PropsLoader.getProperties(this);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // In tab mode the home item from the inflated menu is shown; otherwise a MenuType.home
        // item is added by code.
        if(getTabMode()){
            menu.findItem(R.id.home_button).setVisible(true);
        } else {
            addMenuItem(menu, MenuType.home, getString(R.string.action_home_button), R.drawable.btn_home_normal);
        }

        // The write-record item appears only when the super user property equals "true", ignoring
        // case.
        if (ubProps.getSuperUser().equalsIgnoreCase("true")){
            menu.findItem(R.id.action_write_record).setVisible(true);
        }

        Record record = recordView.getRecord();
        if(record != null){
            Category cat = record.getCategory(this);
            if(cat!=null){
       	        ResourceDB resDB=ResourceDB.getResourceDB(this);
	            // CME Questions is offered only when a resource with extra type "CCL" exists for
	            // the category; createSurveyDialog reads the same resource.
	            if (resDB.hasResourceByExtraType(this,cat.getName(),"CCL")) {
                    addMenuItem(menu, MenuType.survey, "CME Questions", R.drawable.cme);
                }
            }
        }

        addMenuItem(menu, MenuType.find_on_page, getString(R.string.find), R.drawable.search_icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow closes this screen and returns to the previous one.
        if(id == android.R.id.home){
            finish();
        } else if (id == R.id.home_button) {

            Intent i = new Intent();
            i.setClass(this, MainActivity.class);

            // The bypass flag is passed so MainActivity can skip its splash screen; this activity
            // then finishes.
            i.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());
            startActivity(i);
            finish();

        } else if (id == R.id.action_write_record) {
            recordView.getRecord().writeHTML(getApplicationContext());
        } else if (id == R.id.action_search) {
            Intent i = new Intent();
            i.setClass(this, SearchActivity.class);
            i.putExtra(IntentExtraField.record.name(), IntentExtraField.record.name());
            // Started with request code 0, so any record it sends back is shown by
            // onActivityResult.
            startActivityForResult(i, 0);
        } else {
            // Item ids outside the fixed ids above are read as MenuType ordinals, the ids given to
            // items added by addMenuItem.
            MenuType mt=MenuType.values()[(int)item.getItemId()];
            switch(mt) {
                case survey:
                    // createSurveyDialog appends the survey title into this buffer, so it is made
                    // first and read after the call.
                    StringBuffer titleSB=new StringBuffer();
                    String catName = recordView.getRecord().getCategory(this).getName();
                    LinearLayout surveyFrame=createSurveyDialog((Activity)this, catName, titleSB,0,"ui");
                    Dialog surveyDialog=new Dialog(this);
                    surveyDialog.setTitle(titleSB);
                    surveyDialog.setContentView(surveyFrame);
                    surveyDialog.show();
                    break;
                case find_on_page:
                    // The record's HTML is written, as the write-record item does, before the find
                    // dialog opens.
                    recordView.getRecord().writeHTML(getApplicationContext());
                    recordView.showFindDialog();
                    break;
                default:
                    break;
            }
            // Items handled in this branch return the superclass result; the branches above return
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		// id is a DialogType ordinal, as passed by showDialog(DialogType.no_connection.ordinal())
		// in navigationHandler.
		DialogType dt=DialogType.values()[id];
		switch(dt) {
			case no_connection:
				d=getNoConnectionDialog((Activity)this);
				break;
			default:
				d=super.onCreateDialog(id);
				break;
		}
		return d;
	}
	
	// show a hint toast when glimpse searching is available
	@Override
	public void onCreateContextMenu(
			android.view.ContextMenu menu,
			android.view.View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		if(glimpseSearcher!=null)
			Toast.makeText((Activity)this, getString(R.string.copy_text),Toast.LENGTH_LONG).show();
		super.onCreateContextMenu(menu,v,menuInfo);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A showing popup is closed because its height came from the old screen size; init then
		// inflates the layout for the new orientation.
		if(dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
		init();
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Lists crosslinked Records; tapping a row shows that record and closes the popup.
	 */
	private void showCrosslinksDialog(ArrayList<Parcelable> crosslinks) {
		if(dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog=new Dialog((Activity)this, R.style.heading_dialog_style);
		LinearLayout crosslinksLL=(LinearLayout)getLayoutInflater().inflate(
				R.layout.crosslinks_ll,null);
		ListView crosslinksLV=(ListView)crosslinksLL.findViewById(R.id.crosslinks_lv);

		RecordListModel rlm=new RecordListModel((Activity)this);
		rlm.setRecs(crosslinks);
		crosslinksLV.setAdapter(rlm);
		
		crosslinksLV.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?>listView, View view,
							int position, long rowId) {
						// The row's record is taken from the list's own adapter, the
						// RecordListModel filled above.
						RecordListModel rlm=(RecordListModel)listView.getAdapter();
						Record r=(Record)rlm.getItem(position);
						recordView.setRecord(r);
						dialog.dismiss();
					}
				});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(crosslinksLL);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
		DisplayMetrics dm=UBActivity.getDisplayMetrics(this);
		lp.height=Math.min((int)(2.5*dm.densityDpi), dm.heightPixels-40);
		lp.gravity=Gravity.CENTER; 
		lp.dimAmount=0.5f;
		lp.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}
	
	/**
	 * The layout comes from RecPopupViews, whose callback receives the chosen record in msg.obj; a
	 * null record just closes the popup.
	 */
	private void showRecentlyViewedDialog() {
		if(dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog=new Dialog((Activity)this, R.style.heading_dialog_style);
		LinearLayout rvLL=RecPopupViews.getRecentlyViewedLayout((Activity)this,recordView,
				new Handler(new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						Record r=(Record)msg.obj;
						if(r!=null) {
							recordView.setRecord(r,false);
						}
						dialog.dismiss();
						return false;
					}
			}));
		// A null layout returns early, leaving the new Dialog in the field unshown.
		if(rvLL==null) {
			return;
		}
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rvLL);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
		DisplayMetrics dm=UBActivity.getDisplayMetrics(this);
		lp.height=Math.min((int)(2.5*dm.densityDpi), dm.heightPixels-40);
		lp.gravity=Gravity.CENTER; 
		lp.dimAmount=0.5f;
		lp.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}
	
	/**
	 * Plays audio from mediaUrl in a popup. Unlike the others it sets no height, so the window
	 * takes its content's size.
	 */
	private void showMediaDialog(String mediaUrl) {
		if(dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
		final MediaView mv=new MediaView(this,mediaUrl);
		
		dialog=new Dialog((Activity)this, R.style.no_heading_dialog_style);
		FrameLayout fl=new FrameLayout(this);
		fl.addView(mv.getMediaPlayerRL());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(fl);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
		lp.dimAmount=0.5f;
		lp.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		dialog.getWindow().setAttributes(lp);
		
		// Playback stops on any dismissal, whether from a touch outside or from another popup
		// replacing this one.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mv.stop();
			}
		});
		
		dialog.show();		
	}

	/**
	 * glimpseSearcher must be non-null; this is reached only through clipChangeHandler, which the
	 * searcher itself was given.
	 */
	private void showGlimpseDialog(String searchText) {
		if(dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
		LinearLayout glimpseLL=(LinearLayout)getLayoutInflater().inflate(
				R.layout.glimpse_ll,null);
		// The searcher fills the inflated layout with results for the text before it is shown.
		glimpseSearcher.search(glimpseLL,searchText);
		FrameLayout glimpseContainerFL=new FrameLayout(this);
		glimpseContainerFL.removeAllViews();
		glimpseContainerFL.addView(glimpseLL);
		dialog=new Dialog((Activity)this, R.style.no_heading_dialog_style);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(glimpseContainerFL);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
		DisplayMetrics dm=UBActivity.getDisplayMetrics(this);
		lp.height=Math.min((int)(2.5*dm.densityDpi), dm.heightPixels-40);
		lp.gravity=Gravity.CENTER; 
		lp.dimAmount=0.5f;
		lp.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}
	
	// glimpse clipboard change

	private Handler clipChangeHandler=new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if(dialog!=null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// msg.obj carries the copied text that is searched.
			String text=(String)msg.obj;
			showGlimpseDialog(text);
			return false;
		}
	});

	// handling of linkclicks in the webviews
	
	private Handler navigationHandler=new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Bundle b=msg.getData();
			// The popup type in the bundle picks the action. Sections and crosslinks need nothing
			// here because they arrive through dataLoadedHandler. The default branch tests bundle
			// keys in a fixed order, and the first one present wins: image link, Medline, buy
			// action, web link, mailto, phone, favorite, then a search or Glimpse record.
			switch(RecPopupViews.getPopupViewType(b)) {
				case sections:
				case crosslinks:
                    break;
				case recently_viewed:
					showRecentlyViewedDialog();
					break;
				case audio_media_player:
					showMediaDialog(b.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()));
					break;
                case video_media_player:
                    Intent i=new Intent();
                    i.setClass(RecordActivity.this, VideoActivity.class);
                    i.putExtra(IntentExtraField.url.name(), b.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()));
                    startActivity(i);
                    break;
				default:
					// Entry 0 is passed first to createImage, entry 1 is the resource bundle id as
					// integer text, and entry 2 is the file name.
					String[] imgLinkInfo=b.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
					if(imgLinkInfo!=null) {
                        boolean testPDF = false;

                        String fileName = imgLinkInfo[2];
						// Only a lower or upper case .pdf ending counts, so "a.pdf" and "a.PDF"
						// take the PDF path while "a.Pdf" opens ImageActivity.
						if(!(fileName.endsWith(".pdf") || fileName.endsWith(".PDF") || testPDF)) {
							i=new Intent();
							i.setClass(RecordActivity.this, ImageActivity.class);
							i.putExtra(IntentExtraField.image_link_info.name(), imgLinkInfo);
							startActivityForResult(i, 0);
							break;
                        } else {
                            StringBuilder reasonForNullImage=new StringBuilder(); // ignore
                            String imgResBundleIdStr=imgLinkInfo[1];
                            int imgResBundleId;
                            try {
                                // A non-numeric bundle id logs every entry in brackets, such as
                                // "[a][x][b.pdf]", and stops.
                                imgResBundleId=Integer.parseInt(imgResBundleIdStr);
                            } catch(NumberFormatException nfe) {
                                String linkInfoString="";
                                for(String s:imgLinkInfo) {
                                    linkInfoString+="["+s+"]";
                                }
                                Log.e("ub","RecordActivity: could not display image: "+linkInfoString);
                                break;
                            }
                            // The PDF is taken out of its resource bundle, and its file URI is
                            // handed to any app that views application/pdf.
                            ResourceBundle rb=ResourceBundle.getResourceBundle(RecordActivity.this, imgResBundleId);
                            ContentImage ci=rb.createImage(RecordActivity.this, imgLinkInfo[0],imgResBundleIdStr,imgLinkInfo[2],
                                    reasonForNullImage);
                            if(ci==null) {
                                // createImage writes into reasonForNullImage why it returned null,
                                // and that text is logged.
                                Log.e("ub","RecordActivity: could not display image: "+reasonForNullImage);
                                break;
                            }
                            Intent pdfIntent=new Intent(Intent.ACTION_VIEW);

                            pdfIntent.setDataAndType(ci.getFileUri(), "application/pdf");
							startActivity(pdfIntent);
							break;
						}
					}
					String mlLink=b.getString(RecordView.BundleKey.MEDLINE_LINK.name());
					if(mlLink!=null) {
						try {
							MedlineCategory mc=new MedlineCategory(RecordActivity.this);
							// The Medline link is followed only when the Medline category has a
							// resource id other than -1. Tab mode opens MedlineActivity, otherwise
							// the search results screen, with request code 1.
							if(mc.getResId()!=-1) {
								Citation cit=new Citation(mlLink);
								i=new Intent();
								i.setClass(RecordActivity.this,getTabMode()?
										MedlineActivity.class:MedlineSearchResultsActivity.class);
								i.putExtra(IntentExtraField.medline_citation.name(),cit);
								i.putExtra(IntentExtraField.category.name(),mc);
								startActivityForResult(i,1);
							}
						} catch (ParseException e) {
							// A link that Citation cannot parse is printed and dropped; the break
							// still stops the later checks.
							e.printStackTrace();
						}
						break;
					}
					
					InAppAction iaa=(InAppAction)b.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
					if(iaa!=null) {
						Intent j=new Intent();
						j.putExtra(IntentExtraField.iap_buy.name(),iaa);
						// The purchase action is handed back to the launching activity as result
						// code 1, and this screen closes.
						setResult(1, j);
						RecordActivity.this.finish();
						break;
					}
					
					String webUrl=b.getString(RecordView.BundleKey.WEB_LINK.name());
					String internalWebUrl=b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());

					if(webUrl!=null || internalWebUrl!=null) {
						Activity activity=RecordActivity.this;
						// A connection type of -1 is treated as no connection and shows the
						// no-connection dialog built in onCreateDialog.
						if(UBActivity.getConnectionType(activity)==-1) {
							showDialog(DialogType.no_connection.ordinal());
							break;
						}
						if(webUrl!=null) {
                            // External links open outside the app. Internal links become a
                            // WebRecord shown in place, using the current record's category, cast
                            // to ContentCategory, and its title.
                            UBUrl.webLaunch(webUrl, activity);
						} else {
							Record r=recordView.getRecord();
							WebRecord wr=new WebRecord(internalWebUrl,(ContentCategory)r.getCategory(activity),r.getTitle(activity));
							recordView.setRecord(wr);
						}
						break;
					}
					
					String mailto=b.getString(RecordView.BundleKey.MAILTO.name());
					if(mailto!=null) {
						emailLaunch(mailto, activity);
						break;
					}
					
					String tel=b.getString(RecordView.BundleKey.PHONE.name());
					if(tel!=null) {
						phoneLaunch(tel, activity);
						break;
					}

					String favoriteName = b.getString(RecordView.BundleKey.FAVORITE_ADDED.name());
					if(favoriteName != null){
						// The text after the favorite's name depends on the creator id from
						// PropsLoader.
						Toast t = Toast.makeText(activity, favoriteName + " " + getString(PropsLoader.getCreatorId(activity).equals("CQfd") ? R.string.added_to_favs_msg_cqfd : R.string.added_to_favs_msg_default), Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						break;
					}
					
					
					// A record in msg.obj is shown only for a search or Glimpse link, and a
					// Glimpse link first closes the Glimpse popup. A message that matches nothing
					// is ignored.
					Record r=(Record)msg.obj;
					if(b.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
						if(dialog!=null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					if(b.getBoolean(RecordView.BundleKey.SEARCH_LINK.name()) ||
							b.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
						recordView.setRecord(r);
						break;
					}
			}
			return false;
		}
	});

    /**
     * Builds the CME survey form. The CCL resource's blob holds the bundle's resource id as
     * decimal text, and that bundle's an.css is inlined as the style and its form.xml as the body.
     * The title is appended from the bundle record's extra. Without a CCL resource, or when the
     * bundle reports an error, an empty page loads and the title is left as it is.
     */
    private LinearLayout createSurveyDialog(Activity activity,String catName, StringBuffer title, final int code, final String ui) {
    	String htmlData="<html></html>";
        final ResourceDB resDB=ResourceDB.getResourceDB(activity);
		ResourceRec cclRec=resDB.getResourceByExtra(activity, catName, "CCL");
		String bundleResID = null;
		if(cclRec!=null) {
			bundleResID=cclRec.getBlobAsString().trim();
			ResourceBundle resBundle=ResourceBundle.getResourceBundle(activity, Integer.parseInt(bundleResID));
			if(!resBundle.hadError()) {
				htmlData="<html><head><style type=\"text/css\">";
				htmlData+=resBundle.get("an.css");
				htmlData+="</style></head>";
				htmlData+=resBundle.get("form.xml");
				htmlData+="</html>";
				ResourceRec bundleRec=resDB.getResourceByID(activity,Integer.parseInt(bundleResID));
				title.append(bundleRec.getExtra());
			}
		}
		final String finalBundleResID=bundleResID;
        final Activity finalActivity=activity;
    	WebView wv=new WebView(activity);
    	wv.setWebViewClient(new WebViewClient() {
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view,String url) {
    			Log.i("ub",url);
    			boolean allOK=true;
    			String message;
    			int messageLoc=url.indexOf("&message=");
    			if(messageLoc==-1) {
    				message="Thank you!\n\nYour submitted data will be sent to your online profile next time you update."; 
    			} else {
    				// The 9 skipped characters are the length of "&message=", so
    				// "x&message=Saved+ok%21" gives "Saved+ok%21", which becomes "Saved ok!" after
    				// the plus signs are replaced and the text is decoded.
    				message=url.substring(messageLoc+9);
    			}
    			message=android.net.Uri.decode(message.replace('+',' '));
    			try {
    				KeepDB kdb=new KeepDB();
    				KeepRec kr=new KeepRec(url, code,ui,finalBundleResID);
    				kdb.storeEntryInDB(finalActivity, kr, false);
    			} catch(Exception e) {
    				message="Database Error: could not save submitted data.";
    				allOK=false;
    			}

                AlertDialog.Builder messageDialog=new AlertDialog.Builder(finalActivity);
                messageDialog.setMessage(message);
                messageDialog.setNeutralButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                messageDialog.show();

            	// Returning true keeps the webview on the form.
            	return true;
    		}
               	
    	});
		// JavaScript is turned on so scripts in the form can run.
		wv.getSettings().setJavaScriptEnabled(true);
        wv.loadDataWithBaseURL(null, htmlData, "text/html","utf-8", null);
		LinearLayout wvll=new LinearLayout(activity);
		wvll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		wvll.addView(wv,lparams);
		return wvll;
    }
}
