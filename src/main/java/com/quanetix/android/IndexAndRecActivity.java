/*
 * Hosts an index panel next to a record view, or next to a study view for GraspCategory, and links
 * them through Handler callbacks. onCreate reads the launching intent to choose a category and an
 * optional first record. It then calls init to build the layout and views, and update to load the
 * index content. The views post messages to the handlers declared here: navigationHandler routes
 * link taps to other activities, dialogs, email, phone or web, or loads the tapped record, and the
 * other handlers open index, journal, favorite or deck items. Shared flags such as stayInCategory,
 * showSpecificRecord, isDefaultRecord, isSections, isGrasp and isFavs decide which category update
 * receives and how the back and home buttons behave.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.SectionsIndexCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;
import com.quanetix.android.view.GraspDeckInfoView;
import com.quanetix.android.view.GraspStudyView;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.IndexPanel;
import com.quanetix.android.view.IndexView;
import com.quanetix.android.view.JournalsView;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.SearchView;

import java.text.ParseException;
import java.util.ArrayList;

public class IndexAndRecActivity extends UBActivity {
	private final String TAG = IndexAndRecActivity.class.getSimpleName();
	
	/**
	 * Holds the activity itself, so anonymous classes and showSectionsIndex can use it where a
	 * Context is needed.
	 */
	private Context context = this;
	
	private RelativeLayout indexRL = null;
	private IndexPanel indexPanel = null;
	private RecordView recordView = null;
	private GraspStudyView graspStudyView = null;
	/**
	 * Category chosen in onCreate. It is replaced by a HistoryCategory or FavoritesCategory when
	 * favorites, history or notes were requested. showSectionsIndex casts it to ContentCategory,
	 * and the back menu item checks it for JournalCategory.
	 */
	private Category category;
	private Button backButton = null;
	private Button forwardButton = null;
	/**
	 * Stays null when GlimpseSearcher reports it is not OK, so every later use checks for null
	 * first.
	 */
	private GlimpseSearcher glimpseSearcher = null;
	/**
	 * The glimpse dialog most recently shown, kept so that a new clip, a glimpse link or a
	 * configuration change can dismiss it first.
	 */
	private Dialog glimpseDialog = null;
	/**
	 * Set true when a record is opened from the index or favorites. The next record navigation
	 * then passes null to update, so the index keeps its current content instead of switching to
	 * the record's category. The flag is reset after that navigation.
	 */
	private boolean stayInCategory = false;
	private SearchView searchView = null;
	/**
	 * Read from the intent. It enables the back control even without record history, and pressing
	 * back then finishes this activity.
	 */
	private boolean enableRecordTopBackButton = false;
	/**
	 * Set by init for study mode. It hides the back and forward menu items and lets
	 * onOptionsItemSelected go on without a record view or index panel.
	 */
	private boolean isGrasp = false;
	/**
	 * True when launched to show favorites, history or notes. In single-channel mode, home then
	 * simply finishes.
	 */
	private boolean isFavs = false;
	/**
	 * True when the intent carried a record. The index panel is then not opened on create, and
	 * record navigation first checks the record for a sections index.
	 */
	private boolean showSpecificRecord = false;
	/**
	 * True while the index panel shows a sections index built by showSectionsIndex. The home
	 * button removes that view before doing anything else.
	 */
	private boolean isSections = false;
	/**
	 * True only while a category's default record is shown first. It makes the next
	 * showSectionsIndex call skip sections, and that call always clears it.
	 */
	private boolean isDefaultRecord = false;
	private NavDrawer drawer;	

	/**
	 * Receives the search text that GlimpseSearcher posts. Any glimpse dialog already open is
	 * closed before a new one is built, so at most one is showing.
	 */
	private Handler clipChangeHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			if (glimpseDialog != null && glimpseDialog.isShowing()) {
				glimpseDialog.dismiss();
			}
			String searchText = (String) msg.obj;
			showGlimpseDialog(searchText);
			return false;
		}});
	
	/**
	 * Handed to RecordView, so that notes changed in the record are refreshed in the index panel
	 * too.
	 */
	private Handler updateNotesHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			if (indexPanel != null) {
				indexPanel.updateNotes();
			}
			
			return false;
		}});
	
	/**
	 * msg.obj is a section name. The panel highlights that section and then closes;
	 * setDefaultSectionIndex posts here with "page" plus a section number.
	 */
	private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			String section = (String) msg.obj;
			if (indexPanel != null) {
				indexPanel.updateSection(section);
				indexPanel.setOpen(false, false);
			}
			return false;
		}});
	
	/**
	 * Called when the record view moves to a new IndexRecord. The old sections view is removed
	 * before a new one is built for that record.
	 */
	private Handler updateSectionsIndexNewRecord = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			IndexRecord r = (IndexRecord) msg.obj; 
			if (indexPanel != null) {
				indexPanel.removeSectionsView();
			}
			showSectionsIndex(r);
			return false;
		}});
	
	/**
	 * Passed to indexPanel.setContent in update, so choosing a section in the index moves the
	 * record view to that section.
	 */
	private Handler updateRecordSection = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			String section = (String) msg.obj;
			if (recordView != null) recordView.setSection(section);
			return false;
		}});
	
	/**
	 * Picks the action bar title in order: the given title, else the current category's name, else
	 * the app name. The last branch is reached only when the category is null.
	 */
	private Handler updateActionBarHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			String title = (String) msg.obj;

			if (title != null) {
				getActionBar().setTitle(title);
			} else if (category != null && title == null) {
				getActionBar().setTitle(category.getName());
			} else if (title == null) {
				// set to app name
				String appName = getResources().getString(R.string.app_name);
				getActionBar().setTitle(appName);
			}
			// In single-channel mode the up arrow is shown only while the index panel has
			// somewhere to go back to.
			if (UBActivity.isSingleChannel(getApplicationContext())) {
				getActionBar().setDisplayHomeAsUpEnabled(indexPanel.canGoBack());
			}
			return false;
		}});
	
	/**
	 * msg.obj is the URL of the tapped index entry, and the record is built in the panel's current
	 * category, which must be a ContentCategory. Setting stayInCategory makes the navigation that
	 * follows keep the index content. The keyboard for the jump-to field is hidden even when the
	 * URL is null.
	 */
	private Handler indexItemHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			String url = (String) msg.obj;
			if (url != null) {
				IndexRecord r = new IndexRecord(new RecordUrl(url), (ContentCategory) indexPanel.getCategory());
				stayInCategory = true;
				recordView.setRecord(r);
				indexPanel.setOpen(false, true);
				showSectionsIndex(r);
			}
			
			EditText jumpToET = indexPanel.getJumpToET();
			if (jumpToET != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(jumpToET.getWindowToken(), 0);
			}
			return false;
		}});
	
	/**
	 * Central router for taps in the record or study view. The bundle is checked in a fixed order
	 * and the first match wins: popup type, image link, citation link, buy action, web links,
	 * mailto, phone, favorite added or removed. Only when none of these match is msg.obj treated
	 * as a Record to move to.
	 */
	private Handler navigationHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch(RecPopupViews.getPopupViewType(b)) {
				case recently_viewed:
					showRecentlyViewedDialog();
					break;
				// These popup types need no action in this handler.
				case crosslinks:
				case sections:
					break;
				case audio_media_player:
					showMediaDialog(b.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()));
					break;
				case video_media_player:
					showMediaDialog(b.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()));
					break;
				default:
					// An image link opens ImageActivity with request code 0 and passes the link
					// info array on.
					String[] imgLinkInfo = b.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
					if (imgLinkInfo != null) {						
						Intent i = new Intent();
						i.setClass(IndexAndRecActivity.this, ImageActivity.class);
						i.putExtra(IntentExtraField.image_link_info.name(), imgLinkInfo);
						startActivityForResult(i, 0);
					} else {
						String mlLink = b.getString(RecordView.BundleKey.MEDLINE_LINK.name());

						if (mlLink != null) {
							// launch MedlineActivity
							try {
								// The citation activity starts only when the category's resource
								// id is not -1; otherwise the tap is ignored. A ParseException
								// from parsing the link is only logged, and the user sees nothing.
								MedlineCategory mc = new MedlineCategory(IndexAndRecActivity.this);
								if (mc.getResId() != -1) {
									Citation cit = new Citation(mlLink);
							        Intent i = new Intent();
							        i.setClass(IndexAndRecActivity.this, MedlineActivity.class);
									i.putExtra(IntentExtraField.medline_citation.name(), cit);
									i.putExtra(IntentExtraField.category.name(), mc);
									startActivityForResult(i, 1);
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}							
						} else {
							// A buy action is passed back to the caller with result code 1 and the
							// action as an extra, and this activity finishes, so the caller
							// carries out the purchase.
							InAppAction iaa = (InAppAction) b.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
							if (iaa != null) {
                                Intent i = new Intent();
                                i.putExtra(UBActivity.IntentExtraField.iap_buy.name(), iaa);
								setResult(1, i);
								finish();
							} else {
								String webUrl = b.getString(RecordView.BundleKey.WEB_LINK.name());
								String internalWebUrl = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());

								// With neither kind of web link present, the message is a mailto,
								// a phone number, a favorite change or a record navigation,
								// checked in that order.
								if (webUrl == null && internalWebUrl == null){
									String mailto = b.getString(RecordView.BundleKey.MAILTO.name());

									if (mailto != null) {
										//launch email
										emailLaunch(mailto, IndexAndRecActivity.this);
									} else {
										String tel = b.getString(RecordView.BundleKey.PHONE.name());

										if (tel != null) {
											phoneLaunch(tel, IndexAndRecActivity.this);
									} else {
										// The favorites and history part of the panel is refreshed
										// for every message that reaches this point, before the
										// added and removed keys are checked.
										indexPanel.initFAHFV(); // update favs																	
										
										String favoriteName = b.getString(RecordView.BundleKey.FAVORITE_ADDED.name());

										if (favoriteName != null) {
											// The toast text is the favorite name followed by one
											// of two strings, chosen by comparing the creator id
											// with a fixed value.
											Toast t = Toast.makeText(IndexAndRecActivity.this,
													favoriteName + " " + getString(
														PropsLoader.getCreatorId(IndexAndRecActivity.this).equals("CQfd")
														? R.string.added_to_favs_msg_cqfd : R.string.added_to_favs_msg_default),
													Toast.LENGTH_SHORT);
											t.setGravity(Gravity.CENTER, 0, 0);
											t.show();
										} else {
											String favoriteRemoved = b.getString(RecordView.BundleKey.FAVORITE_REMOVED.name());
	
											// When no favorite was added or removed, msg.obj is
											// the target record. A null record leaves the switch,
											// so the glimpse and search handling below is skipped.
											if (favoriteRemoved == null) {
	
												Record r = (Record) msg.obj;
												if (r == null) break;
	
												IndexView indexView = indexPanel.getIndexView();
												if (indexView != null) {
													indexView.setCurURL(r.getCurUrl());
												}
												// This local shadows the field: it is the target
												// record's own category, used by update unless
												// stayInCategory is set.
												Category category = r.getCategory(IndexAndRecActivity.this);
												
												// In the study view a record opens in a new instance
												// of this activity with the top back control
												// enabled, so finishing it returns to the deck.
												if (graspStudyView != null) {
													Intent i = new Intent();
													i.setClass(IndexAndRecActivity.this, IndexAndRecActivity.class);
													i.putExtra(UBActivity.IntentExtraField.record.name(), r);
													i.putExtra(IntentExtraField.enable_top_back.name(), true);
													startActivityForResult(i, 0);
												} else if (showSpecificRecord) {
													if (IndexAndRecActivity.this.category != null &&
															IndexAndRecActivity.this.category instanceof ContentCategory) {
														RecordUrl recordUrl = new RecordUrl(r.getUrl());
														IndexRecord ir = new IndexRecord(recordUrl, (ContentCategory) IndexAndRecActivity.this.category);
														
														if (!showSectionsIndex(ir)) {
															// Do not want to update, if there is a sections index, since already called.
															update(stayInCategory ? null : category, null);
														}
													}
												} else {
													update(stayInCategory ? null : category, null);
												}
												// Cleared after every record navigation, so the next
												// one follows the record's category unless an index
												// or favorite tap sets it again.
												stayInCategory = false;
	
												if (b.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
													if (glimpseDialog != null && glimpseDialog.isShowing()) {
														glimpseDialog.dismiss();
													}
												}
												// Only for search and glimpse links is the record
												// loaded into the record view here.
												if ((b.getBoolean(RecordView.BundleKey.SEARCH_LINK.name()) ||
														b.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) && recordView != null) {
													// set Record now
													recordView.setRecord(r);
												}
											}
										}
									}}} else {
										// A connection type of -1 shows the no-connection dialog.
										// An external URL opens outside the app. An internal URL
										// loads as a WebRecord in the record view, keeping the
										// current record's category and title, or opens outside
										// when there is no record view, as in study mode.
										Activity activity = IndexAndRecActivity.this;
										int conType = getConnectionType(activity);

										if (conType == -1) {
											showDialog(UBActivity.DialogType.no_connection.ordinal());
										} else if (webUrl != null) {
											UBUrl.webLaunch(webUrl, activity);
										} else {
											// launch in WebView
											if (recordView == null) { // i.e. grasp view
												UBUrl.webLaunch(internalWebUrl, activity);
											} else {
												Record r = recordView.getRecord();
												WebRecord wr = new WebRecord(internalWebUrl,
														(ContentCategory) r.getCategory(activity), r.getTitle(activity));
												recordView.setRecord(wr);
											}
										}
									}
								
								}
							}
						}
			}
			
			return false;
		}});
	
/**
 * A long press on a navigation button opens the same recently viewed list as the recently_viewed
 * popup type.
 */
private Handler navButtonLongClickHandler = new Handler(new Handler.Callback(){
		
		@Override
		public boolean handleMessage(Message msg) {
			showRecentlyViewedDialog();
			return false;
		}});
	
	/**
	 * The crosslinks dialog is shown only when the loaded data has no sections array and does have
	 * a crosslinks list.
	 */
	private Handler dataLoadedHandler = new Handler(new Handler.Callback(){
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			IndexRecordSection irs = b.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());
			
			if (irs == null) {
				ArrayList<Parcelable> crosslinks = b.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
				
				if (crosslinks != null) {
					showCrosslinksDialog(crosslinks);
				}
			}
			
			return false;
		}});
	
	/**
	 * Builds a Journal from msg.arg1 and the string in msg.obj within the panel's category, then
	 * loads it and closes the panel.
	 */
	private Handler journalItemHandler = new Handler(new Handler.Callback(){
		
		@Override
		public boolean handleMessage(Message msg) {
			Journal j = new Journal(msg.arg1, (ContentCategory) indexPanel.getCategory(), 
					(String) msg.obj, 0L);
			
			recordView.setRecord(j);
			
			indexPanel.setOpen(false, true);
			return false;
		}});

	/**
	 * The FavMedRecord carries a record, a citation savable, or neither. When it carries neither,
	 * all favorites are removed.
	 */
	private Handler unfavoriteHandler = new Handler(new Handler.Callback(){
		
		@Override
		public boolean handleMessage(Message msg) {
			FavMedRecord fmr = (FavMedRecord) msg.obj;
			Record unfavoritedRec = fmr.getRecord();
			MedlineDBSavable unfavoritedMed = fmr.getMedlineSavable();
			
			Record r = recordView.getRecord();
			
			// The && binds first, so the favorite button is reset when all favorites are removed
			// or when the unfavorited record is the one on screen.
			if (unfavoritedRec == null || r != null && 
					r.isSameAs(unfavoritedRec)) { //same record unfavorited
				Button favoriteB = (Button) recordView.findChildViewById(R.id.favorite_b);
				
				favoriteB.setBackgroundResource(R.drawable.btn_states_favorite_tab_off);
			}
			
			if (unfavoritedRec != null) {
				recordView.removeFavorite(unfavoritedRec);
			} else if (unfavoritedMed != null){
				// A citation favorite is deleted from MedlineDB only; the record view is not
				// touched.
				MedlineDB mdb = MedlineDB.getDB(getBaseContext());
				mdb.deleteSavable(unfavoritedMed.getSavableType(), unfavoritedMed.getKeyString(), true);
			} else {
				recordView.removeAllFavorites();
			}
			
			return false;
		}});
	
	/**
	 * Opens a record tapped in the favorites list. stayInCategory keeps the index on its current
	 * content when navigation follows.
	 */
	private Handler favRecClickHandler = new Handler(new Handler.Callback(){
		
		@Override
		public boolean handleMessage(Message msg) {
			Record r = (Record) msg.obj;
			if (r != null) {
				stayInCategory = true;
				recordView.setRecord(r);
				indexPanel.setOpen(false, true);
			}
			return false;
		}});
	
	/**
	 * Opens a saved citation item in MedlineActivity under a new MedlineCategory, with request
	 * code 0.
	 */
	private Handler medlineClickHandler = new Handler(new Handler.Callback(){
		
		@Override
		public boolean handleMessage(Message msg) {
			MedlineDBSavable mdbs = (MedlineDBSavable) msg.obj;
			if (mdbs != null) {
		        Intent i = new Intent();
		        i.setClass(IndexAndRecActivity.this, MedlineActivity.class);
		        MedlineCategory mc = new MedlineCategory(IndexAndRecActivity.this);
				i.putExtra(IntentExtraField.category.name(), mc);
				i.putExtra(IntentExtraField.search_data.name(), mdbs);
				startActivityForResult(i, 0);
			}
			return false;
		}});
	
	/**
	 * Loads the chosen deck into the study view, closes the index panel and shows the deck info
	 * button. That button opens a square info dialog.
	 */
	private Handler deckItemHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			graspStudyView.setDeck((Deck) msg.obj);			
			indexPanel.setOpen(false, true);
			
			RelativeLayout recordLayout = (RelativeLayout) findViewById(R.id.record_layout);
			Button b = (Button) recordLayout.findViewById(R.id.deck_info_b);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UBActivity activity = IndexAndRecActivity.this;

					GraspCategory cat = graspStudyView.getCategory();

			        Dialog dialog = new Dialog(activity);
			        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			        dialog.setContentView(new GraspDeckInfoView(activity, cat,
			        		Deck.getDeckFromDB(activity, cat, graspStudyView.getDeckId()),
			        								   new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							graspStudyView.showNewCard();
							return false;
						}})));

			    	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	
			    	DisplayMetrics dm = getDisplayMetrics(activity);
			    	
			    	// The dialog is a square whose side is the shorter screen side minus 120 px;
			    	// on a 1080 by 1920 screen that is 960 px.
			    	int	dialogSize = Math.min(dm.widthPixels, dm.heightPixels) - 120;
	
			        lp.gravity=Gravity.CENTER;
			        lp.width = dialogSize;
			        lp.height = dialogSize;
			        lp.dimAmount = 0.5f;
			        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
			            	   WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
			        dialog.getWindow().setAttributes(lp);
			        dialog.setCanceledOnTouchOutside(true);
			        dialog.show();
				}});
			
			return false;
		}});
	
	/**
	 * msg.arg1 is passed to the index panel's deck display as the new progress value.
	 */
	private Handler progChangedHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			if (indexPanel != null) {
				indexPanel.updateDeck(msg.arg1);
			}
			
			return false;
		}});
	
	/**
	 * Handed to callOpenSync from the drawer's update item. It takes no action and reports the
	 * message as handled.
	 */
	private Handler postCheckHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) 
		{

			return true;
		}});
	
	/**
	 * The drawer, up arrow and fullscreen flags are set before the extras are read. When the
	 * intent has no extras, none of the rest runs, so no content view is set.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        //      Handle drawer stuff

        drawer = new NavDrawer(getApplicationContext());
        // Enable up navigation
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Add full screen capabilities
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            showSpecificRecord = false;
            Record r = null;
            // A record in the intent decides the category. Otherwise the category extra is used,
            // and for a ContentCategory its default record is loaded with isDefaultRecord set, so
            // sections are skipped once.
            if ((r = (Record) intentBundle.get(IntentExtraField.record.name())) != null) {
                showSpecificRecord = true;
                category = r.getCategory(IndexAndRecActivity.this);
            } else {
                category = (Category) intentBundle.get(IntentExtraField.category.name());
                if (category != null && category instanceof ContentCategory) {
                    isDefaultRecord = true;
                    r = IndexRecord.getDefaultRecordForCategory(this, (ContentCategory) category);
                }

                if (category != null) {
                    if (category instanceof GraspCategory) {
                        getActionBar().setIcon(R.drawable.grasp_category_icon);
                    } else {
                        CatIcon actionBarCI = new CatIcon(this, category.getName(), -1, false);
                        getActionBar().setIcon(actionBarCI.getBd());
                    }
                }
            }
            ViewAllClickType vact = null;

            if (intentBundle.containsKey(IntentExtraField.favorites_or_history_or_notes.name())) {
                isFavs = true;
                getActionBar().setIcon(R.drawable.ic_launcher);
                // The extra is a ViewAllClickType ordinal. history gives a HistoryCategory and any
                // other value gives a FavoritesCategory, replacing whatever category was found
                // above.
                vact = ViewAllClickType.values()[intentBundle.getInt(IntentExtraField.favorites_or_history_or_notes.name())];
                category = vact == ViewAllClickType.history ? new HistoryCategory(this) : new FavoritesCategory(this);
            }

            if (category != null) {
                // A WebCategory only opens its URL outside the app and finishes, without building
                // any views.
                if (category instanceof WebCategory) {
                    WebCategory wc = (WebCategory) category;
                    UBUrl.webLaunch(wc.getUrl(), this);
                    finish();
                } else {
                    enableRecordTopBackButton = intentBundle.getBoolean(IntentExtraField.enable_top_back.name());
                    // init must run first, because it creates the record view and index panel that
                    // the next lines use. In study mode recordView stays null, so no record is
                    // set.
                    init(category, vact);
                    glimpseSearcher = new GlimpseSearcher(this, clipChangeHandler, navigationHandler);
                    // A searcher that is not OK is dropped, so the context menu hint and glimpse
                    // dialogs never appear.
                    if (!glimpseSearcher.isOK()) glimpseSearcher = null;
                    if (recordView != null) recordView.setRecord(r);
                    update(category, vact);

                    // No sections only on Default or specific record going in.
                    if (!showSpecificRecord) indexPanel.setOpen(true, true);
                }
            }
        }
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Unregisters the glimpse searcher before teardown, if there is one.
	 */
	@Override
	public void onDestroy() {
		if (glimpseSearcher != null) glimpseSearcher.unregister();
		
		super.onDestroy();
	}
	
	/**
	 * Back first steps through the record view's history, then through the index panel's history
	 * while the panel is open. Otherwise the default behaviour runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	if (recordView != null && recordView.canGoBack()) {
	        	recordView.goBack();
	        	return true;
	    	}
	    	else { 
	    		if (indexPanel != null && indexPanel.isOpen() && indexPanel.goBack())
	    			return true;
	    	}
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// In single-channel mode, any returning result sets the inherited comingBack flag.
		if (isSingleChannel(this)) comingBack = true;
		
        // Check which request we're responding to
        if (requestCode == 15589 && resultCode == RESULT_OK) {
           	// For request code 15589 with RESULT_OK, the first phrase in EXTRA_RESULTS is searched
           	// in the search view and the search dialog is shown. An empty list does nothing.
           	ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
           	if (matches != null && matches.size() > 0) {
           		searchView.search(matches.get(0));
				showDialog(DialogType.search.ordinal());
           	}
        }
        else { // default behavior
        	// Request code 7 refreshes notes in both the index panel and the record view; every
        	// code other than 15589 also reaches the superclass.
        	if (requestCode == 7) {
				indexPanel.updateNotes();
				
				recordView.updateNotes();
			}
        	
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Does nothing without both views, as in study mode. With a glimpse searcher, a hint toast
		// is shown each time the menu opens.
		if (recordView == null || indexPanel == null) return;
		
		if (glimpseSearcher != null) {
        	Toast.makeText(this, getString(R.string.copy_text), Toast.LENGTH_LONG) .show();
        }
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Back is enabled when the record has history or the top back flag is set, matching the rule
	 * in onCreateOptionsMenu and update.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (recordView == null || indexPanel == null) return true;

		super.onPrepareOptionsMenu(menu);

		if (!isGrasp) {
			boolean canGoBack = recordView.canGoBack() || enableRecordTopBackButton;
			boolean canGoForward = recordView.canGoForward();

			menu.findItem(R.id.forward_button).setEnabled(canGoForward);
			menu.findItem(R.id.back_button).setEnabled(canGoBack);
		}
		return true;
	}

	/**
	 * When either view is missing, it returns before inflating, so study mode gets no menu items
	 * from here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		PropsLoader ubProps = PropsLoader.getProperties(this);
		if (recordView == null || indexPanel == null) return true;

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The write-record item shows only when the super-user property equals "true", ignoring
		// case.
		if (ubProps.getSuperUser().equalsIgnoreCase("true"))
			menu.findItem(R.id.action_write_record).setVisible(true);

		if (!isGrasp) {
			menu.findItem(R.id.back_button).setVisible(true);
			menu.findItem(R.id.forward_button).setVisible(true);

			boolean canGoBack = recordView.canGoBack() || enableRecordTopBackButton;
			boolean canGoForward = recordView.canGoForward();

			menu.findItem(R.id.forward_button).setEnabled(canGoForward);
			menu.findItem(R.id.back_button).setEnabled(canGoBack);
		}

		// The home item and the update item are mutually exclusive: home outside single-channel
		// mode, update inside it.
		if (!isSingleChannel(getApplicationContext())) {
			menu.findItem(R.id.home_button).setVisible(true);
		}

		if (isSingleChannel(getApplicationContext())) {
			addMenuItem(menu, UBActivity.MenuType.update_content, getString(R.string.settings_title_update),
					R.drawable.settings_update);
		}

		// Show Add/Remove for Journal categories
		if (indexPanel.getCategory() instanceof JournalCategory
				&& hasUALResource()) {
			menu.findItem(R.id.action_add_remove_journal).setVisible(true);
		}

		super.onCreateOptionsMenu(menu);

		// Putting this here forces this to show up at the bottom of menu
		addMenuItem(menu, UBActivity.MenuType.find_on_page, getString(R.string.find), R.drawable.search_icon);

		return true;
	}
	    
    /**
     * Without both views, only study mode goes on; any other case finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	if (recordView == null || indexPanel == null) {
    		// Grasp view can get here without these from top back grasp button
    		if (!isGrasp) {
    			finish();
    			return true;
    		}
	    }
    	
    	boolean retVal = true;
    	
    	int itemId = item.getItemId();
        if (itemId == R.id.back_button) {
        	if (recordView != null && recordView.canGoBack()) {
            	recordView.goBack();
            	// Journal categories step back twice for one press.
            	if (category instanceof JournalCategory) recordView.goBack();
        	} else if (enableRecordTopBackButton) {
        		finish();
        	}
        } else if (itemId == R.id.forward_button) {
        	recordView.goForward();
        } else if (itemId == R.id.home_button) {
        	// Outside single-channel mode, home returns result code 1 with the go_home extra so
        	// the caller can return to its start; inside it, the item is hidden.
        	if (!isSingleChannel(this)) {
	        	Intent i = new Intent();
	        	i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
	        	setResult(1, i);
	        	finish();
        	} else {
        		item.setVisible(false);
        	}
        } else if (itemId == R.id.action_search) {
        	if (searchView != null) searchView.clearEditText();
        	showDialog(UBActivity.DialogType.search.ordinal());
        } else if (itemId == R.id.action_write_record) {
			recordView.getRecord().writeHTML(getApplicationContext());
		} else if (itemId == android.R.id.home) {
			if (isSections) {
				if (isLandscape(this) || indexPanel.isOpen()) {
					if (indexPanel != null) indexPanel.removeSectionsView();
					isSections = false;
				} else {
					indexPanel.setOpen(true, false);
				}
			} else {
				if (isSingleChannel(getApplicationContext()) && isFavs) {
					finish();
				} else {
					if (isSingleChannel(getApplicationContext()) && !indexPanel.canGoBack()) {
						if (!isLandscape(this) && !indexPanel.isOpen()) {
							indexPanel.setOpen(true, false);
						}
					} else if (getTabMode() && !isLandscape(this) && !indexPanel.isOpen()) {
						indexPanel.setOpen(true, false);
					} else {
						if ((indexPanel.getCategory() instanceof JournalCategory ||
								isFavs || isGrasp) || !indexPanel.canGoBack()) {
				        	Intent i = new Intent();
				        	i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
				        	setResult(1, i);
				        	finish();
						} else {
							indexPanel.goBack();
						}
					}
				}
			}
		} else if (itemId == R.id.action_add_remove_journal) {
			showAddRemoveJournalWeb(indexPanel.getCategory());
		} else {
			// Any other item id is used as an index into MenuType values, so it must fall inside
			// that range; the superclass is then given the item as well.
			MenuType mt = MenuType.values()[item.getItemId()];
			switch (mt) {
			case find_on_page:
				recordView.showFindDialog();
				break;
			case update_content:
				callOpenSync();
				break;
			default:
				break;
			}

			retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is a DialogType ordinal, as passed to showDialog elsewhere here.
		DialogType dt = DialogType.values()[id];

		Dialog dialog;
		
		switch (dt) {
		case no_connection:
			dialog = getNoConnectionDialog(this);
			  break;
		case search:
			LinearLayout searchViewLL = (LinearLayout) getLayoutInflater().inflate(R.layout.search_view_ll_tab, null);
		    LinearLayout searchFilterLL = (LinearLayout) getLayoutInflater().inflate(R.layout.search_filter_ll_tab, null);
		    dialog = new Dialog(this, R.style.right_arrow_dialog_style);
			// When a search result is picked, the dialog closes and a record is built from the
			// entry's URL and category code. The record is sent to navigationHandler with
			// SEARCH_LINK set, which makes that handler load it into the record view. The keyboard
			// is hidden and the index panel closed.
			searchView = new SearchView(this, searchViewLL, searchFilterLL, null, new Handler(new Handler.Callback(){
		        @Override
		        public boolean handleMessage(Message msg) {
					dismissDialog(DialogType.search.ordinal());
					
					IndexEntry ie = (IndexEntry) msg.obj;
					
					if (ie != null) {
						Record r = Record.createRecord(IndexAndRecActivity.this, ie.getUrl(),
									CategoriesDB.getCategoriesDB(IndexAndRecActivity.this)
									.getCategory(ie.getCatCode()), null);
						Bundle b = new Bundle();
						b.putBoolean(RecordView.BundleKey.SEARCH_LINK.name(), true);
						
						Message msgForNavHandler = new Message();
						msgForNavHandler.obj = r;
						msgForNavHandler.setData(b);
						navigationHandler.sendMessage(msgForNavHandler);
						
						InputMethodManager imm =
							    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null)
							imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
						
						if (indexPanel != null) indexPanel.setOpen(false, false);
					}
					return false;
				}}), false);
		    
		    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    
		    dialog.setContentView(searchView);

	        dialog.setCanceledOnTouchOutside(true);
		    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		    
		    DisplayMetrics dm = getDisplayMetrics(this);
		    // Scales offsets from 160 dpi units. At 320 dpi the ratio is 2.0, so x is 20 px, y is
		    // 74 px, and the size is 640 by 800 px, about 2 by 2.5 inches.
		    float nativeDensityRatio = (float) dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

		    lp.width = dm.densityDpi * 2;
	    	lp.height = (int) (dm.densityDpi * 2.5);
	    	lp.x = (int) (10 * nativeDensityRatio);
	    	lp.y = (int) (37 * nativeDensityRatio);

	    	lp.gravity=Gravity.TOP|Gravity.RIGHT;
		    lp.dimAmount = 0.5f;
    		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
    					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		    dialog.getWindow().setAttributes(lp);
		    // Keeps the keyboard up while the search dialog shows.
		    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    
		    break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
    
    /**
     * Reinflates the layout for the new orientation through init(null, null), which keeps the
     * existing view objects. The panel is reattached to the new index layout, and update(null,
     * null) reloads it without changing category. Any glimpse dialog is closed, and in portrait
     * the panel ends closed.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	init(null, null);
    	indexPanel.configChanged(this);
    	if (indexRL != null) {
    		RelativeLayout recordBlack = (RelativeLayout) findViewById(R.id.record_black);
    		indexPanel.setRecordBlack(recordBlack);
    		indexRL.removeAllViews();
    		indexRL = (RelativeLayout) findViewById(R.id.index_layout);
    		indexRL.addView(indexPanel, new ViewGroup.LayoutParams(
    		        LinearLayout.LayoutParams.MATCH_PARENT,
    		        LinearLayout.LayoutParams.MATCH_PARENT));
    	}
        update(null, null);
    	
    	if (glimpseDialog != null && glimpseDialog.isShowing()) {
    		glimpseDialog.dismiss();
    	}

		indexPanel.changedConfiguration(newConfig);
		if (!isLandscape(this)) {
			indexPanel.setOpen(false, true);
		}
	}

	
	/**
	 * Called from onCreate with the starting category and from onConfigurationChanged with nulls.
	 * A null category leaves the title alone and keeps study mode when a study view already
	 * exists.
	 */
	private void init(Category category, ViewAllClickType vact) {
		if (category != null) {
			// History, favorites and notes show the app name instead of a category name.
			if (category instanceof HistoryCategory || category instanceof FavoritesCategory
					|| category instanceof NotesCategory) {
				String appName = getResources().getString(R.string.app_name);
				getActionBar().setTitle(appName);
			} else {
				getActionBar().setTitle(category.getName());
			}
		}

		int layoutId = R.layout.index_and_rec_activity;
		if (isLandscape(this)) layoutId =
				R.layout.index_and_rec_activity_land;
    	setContentView(layoutId);

		// In single-channel mode the up arrow is shown only in portrait.
		if (isSingleChannel(getApplicationContext())) {
			getActionBar().setDisplayHomeAsUpEnabled(!isLandscape(this));
		}

		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout.removeView(mDrawerList);

		LayoutInflater li = getLayoutInflater();
				
		RelativeLayout recordRL = (RelativeLayout) findViewById(R.id.record_layout);
		RelativeLayout recordBlack = (RelativeLayout) findViewById(R.id.record_black);
		
		// The panel is created once with every item handler; later calls only let it adapt to the
		// new layout.
		if (indexPanel == null) {
			indexPanel = new IndexPanel(category, this, 
					indexItemHandler, journalItemHandler, favRecClickHandler, 
					medlineClickHandler, unfavoriteHandler, deckItemHandler,
					vact, recordBlack, updateActionBarHandler);

			indexRL = (RelativeLayout) findViewById(R.id.index_layout);
    		indexRL.removeAllViews();
    		indexRL.addView(indexPanel, new ViewGroup.LayoutParams(
    		        LinearLayout.LayoutParams.MATCH_PARENT,
    		        LinearLayout.LayoutParams.MATCH_PARENT));
		} else {
			indexPanel.configChanged(this);
		}
		
		// Study mode either creates the study view or moves the existing one into the newly
		// inflated layout. Otherwise the same is done for the record view.
		if (category instanceof GraspCategory || (category == null && graspStudyView != null)) {
			isGrasp = true;
			
			LinearLayout graspViewLL = (LinearLayout) li.inflate(R.layout.grasp_study_view_ll_tab, null);
			recordRL.addView(graspViewLL, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			if (graspStudyView == null) {
				graspStudyView = new GraspStudyView(this, (GraspCategory) category, graspViewLL,
													navigationHandler,
													progChangedHandler);
			} else {
				graspStudyView.setNewRecordViewGroup(graspViewLL, RecordView.getLayoutConfig(this));
			}
		} else {			
			LinearLayout recordViewLL = (LinearLayout) li.inflate(R.layout.record_view_ll_tab, null);
			recordRL.addView(recordViewLL, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			if (recordView == null) {
				recordView = new RecordView(this, recordViewLL,
						navigationHandler, dataLoadedHandler, updateActionBarHandler, updateNotesHandler,
						updateSectionsIndexHandler, updateSectionsIndexNewRecord);
			} else {
				recordView.setNewRecordViewGroup(recordViewLL);
			}

			// Registering the web view is what makes onCreateContextMenu run for long presses in
			// the record.
			recordView.registerWebViewForContextMenu(this);
		}
    }
	
	/**
	 * Callers pass null when the index should keep its current category. The options menu is
	 * rebuilt on every call, so back and forward states stay current.
	 */
	private void update(Category newCategory, ViewAllClickType vact) {
		invalidateOptionsMenu();
		
		// When setContent returns true, the panel is added again to the current index layout.
		if (indexPanel.setContent(newCategory, vact, updateRecordSection)) {
			indexRL = (RelativeLayout) findViewById(R.id.index_layout);
			indexRL.removeAllViews();
			indexRL.addView(indexPanel, new ViewGroup.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.MATCH_PARENT));
		}
		
		// The back and forward controls use the same rule as the options menu: back is allowed
		// with record history or the top back flag.
		if (backButton != null && forwardButton != null ) {
			boolean canGoBack = recordView.canGoBack() || enableRecordTopBackButton;
			boolean canGoForward = recordView.canGoForward();
			
			backButton.setEnabled(canGoBack);
			backButton.setFocusable(canGoBack);
			forwardButton.setEnabled(canGoForward);
			forwardButton.setFocusable(canGoForward);
		}
	}
	
	private void setCategory(Category inCategory) {
		category = inCategory;
	}
	
	/**
	 * Shorter screen side minus 100 px; for 800 by 1280 that is 700.
	 */
	private int getPreferredDialogHeight() {
    	DisplayMetrics dm = getDisplayMetrics(this);
    	
    	return Math.min(dm.widthPixels, dm.heightPixels) - 100;    	
    }
	
	/**
	 * Lists the crosslinked records; a tap loads the record into the record view and closes the
	 * dialog.
	 */
	private void showCrosslinksDialog(ArrayList<Parcelable> crosslinks) {
		final Dialog dialog = new Dialog(this, R.style.right_arrow_dialog_style);
	    LinearLayout crosslinksLL = (LinearLayout) getLayoutInflater().inflate(R.layout.crosslinks_ll, null);
	    ListView crosslinksLV = (ListView) crosslinksLL.findViewById(R.id.crosslinks_lv);	 
	    RecordListModel rlm = new RecordListModel(this);
	    rlm.setRecs(crosslinks);
	    crosslinksLV.setAdapter(rlm);
	    crosslinksLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) {
				RecordListModel rlm = (RecordListModel) listView.getAdapter();
				Record r = (Record) rlm.getItem(position);
				recordView.setRecord(r);
				dialog.dismiss();
			}
		});
	    
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    dialog.setContentView(crosslinksLL);

        dialog.setCanceledOnTouchOutside(true);
	    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	    
	    DisplayMetrics dm = getDisplayMetrics(this);
	    float nativeDensityRatio = (float) dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

    	lp.width = dm.densityDpi * 2;
    	lp.height = (int) (dm.densityDpi * 2.5);
    	// Offsets use the same 160 dpi scaling as the search dialog; at 240 dpi x is 162 px and y
    	// is 130 px.
    	lp.x = (int) (108 * nativeDensityRatio);
    	lp.y = (int) (87 * nativeDensityRatio);

    	lp.gravity=Gravity.TOP|Gravity.RIGHT;
	    lp.dimAmount = 0.5f;
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	    
	    dialog.getWindow().setAttributes(lp);
	    dialog.show();
	}
	
	/**
	 * RecPopupViews may return no layout, and then no dialog is shown. A picked record is loaded
	 * with a second argument of false.
	 */
	private void showRecentlyViewedDialog() {
		final Dialog dialog = new Dialog(this, R.style.heading_dialog_style);
	    
	    LinearLayout rvLL = RecPopupViews.getRecentlyViewedLayout(this, recordView,
	    		new Handler(new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						Record r = (Record) msg.obj;
						
						if (r != null) {
							recordView.setRecord(r, false);
						}
						dialog.dismiss();
						
						return false;
					}
				}));
	    
	    if (rvLL != null) {
		    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    
		    dialog.setContentView(rvLL);

	        dialog.setCanceledOnTouchOutside(true);
		    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		    
		    DisplayMetrics dm = getDisplayMetrics(this);

		    	lp.width = dm.densityDpi * 2;
		        lp.height = (int) (dm.densityDpi * 2.5);

	    	lp.gravity=Gravity.CENTER;
		    lp.dimAmount = 0.5f;
    		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
    					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		    dialog.getWindow().setAttributes(lp);
		    dialog.show();
	    }
	}
	
	/**
	 * The frame is flDim wide. Its height comes from the media view, or equals flDim when the view
	 * reports -1, giving a square.
	 */
	private void showMediaDialog(final String mediaUrl) {
		final MediaView mv = new MediaView(this, mediaUrl);
		final Dialog dialog = new Dialog(this, R.style.no_heading_dialog_style);
	    FrameLayout fl = new FrameLayout(this);
	    int mvHeight = mv.getPreferredDialogHeight();
	    int flDim = getPreferredDialogHeight();
	    RelativeLayout mediaPlayerRL =	mv.getMediaPlayerRL();

	    fl.addView(mediaPlayerRL, new FrameLayout.LayoutParams(flDim,
			    (mvHeight == -1 ? flDim : mvHeight)));

	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    dialog.setContentView(fl);

        dialog.setCanceledOnTouchOutside(true);
	    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	    
	    lp.gravity=Gravity.CENTER;
	    lp.dimAmount = 0.5f;
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	    
	    dialog.getWindow().setAttributes(lp);
	    
	    // Dismissing the dialog stops the media, so playback does not go on after it closes.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mv.stop();
			}
		});

	    dialog.show();
	}
	
	/**
	 * Reached only through clipChangeHandler, which only the glimpse searcher is given, so
	 * glimpseSearcher is set. The dialog is kept in the field so it can be closed later.
	 */
	private void showGlimpseDialog(String searchText) {
		LinearLayout glimpseLL = (LinearLayout) getLayoutInflater().inflate(R.layout.glimpse_ll, null);
		
		glimpseSearcher.search(glimpseLL, searchText);
		
		FrameLayout glimpseContainerFL = new FrameLayout(this);
		glimpseContainerFL.addView(glimpseLL, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		glimpseDialog = new Dialog(this, R.style.no_heading_dialog_style);

		glimpseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		glimpseDialog.setContentView(glimpseContainerFL);
		
        glimpseDialog.setCanceledOnTouchOutside(true);
	    WindowManager.LayoutParams lp = glimpseDialog.getWindow().getAttributes();
	    
	    // Half the screen width and full height less 100 px; on 1200 by 1920 that is 600 by 1820.
	    lp.width = getDisplayMetrics(this).widthPixels / 2;
	    lp.height = getDisplayMetrics(this).heightPixels - 100;

    	lp.gravity=Gravity.CENTER;
	    lp.dimAmount = 0.5f;
	    
		
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
				   WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	    
	    glimpseDialog.getWindow().setAttributes(lp);
	    
	    glimpseDialog.show();
	}
	
	/**
	 * Looks up a resource keyed by the category name and a fixed extra. Its text, with %id%
	 * replaced by the customer key, is the page URL. No resource means nothing happens.
	 */
	private void showAddRemoveJournalWeb(Category category) {
		ResourceDB resDB = ResourceDB.getResourceDB(this);
		ResourceRec ualRR = resDB.getResourceByExtra(this,
				category.getName(), 
				"UAL");

		if (ualRR != null) {
			String ualUrl = ualRR.getBlobAsString().replace("%id%", PropsLoader.getProperties(this).getCustomerKey());
			if (UBActivity.getConnectionType(this) == -1) {
				UBActivity.getNoConnectionDialog(this).show();
			} else if (getTabMode()) {
		        Dialog d = new Dialog(this);
		        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        d.setContentView(new InAppWebView(this, ualUrl).getView());

		        d.setCanceledOnTouchOutside(true);
			    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// update journals
						JournalsView.updateJournalsFromWeb(IndexAndRecActivity.this);
					}
				});

			    WindowManager.LayoutParams lp = d.getWindow().getAttributes();

			    DisplayMetrics dm = UBActivity.getDisplayMetrics(this);

			    // A square of the shorter screen side minus 70 px.
			    int dialogSize = Math.min(dm.widthPixels, dm.heightPixels) - 70;

			    lp.gravity = Gravity.CENTER;
			    lp.width = dialogSize;
			    lp.height = dialogSize;
			    lp.dimAmount = 0.5f;
			    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
			            	   WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
			    d.getWindow().setAttributes(lp);

			    d.show();
			} else {
		        Intent intent = new Intent();
		    	intent.putExtra(IntentExtraField.category.name(), category);
		    	intent.putExtra(IntentExtraField.url.name(), ualUrl);
		    	intent.setClass(this, WebActivity.class);
		    	startActivityForResult(intent, 0);
		    }
		}
	}
	
	/**
	 * Uses the same lookup as showAddRemoveJournalWeb, so the add and remove menu item appears
	 * only when that page exists.
	 */
	private boolean hasUALResource() {
		ResourceDB resDB = ResourceDB.getResourceDB(this);
		ResourceRec ualRR = resDB.getResourceByExtra(this,
				indexPanel.getCategory().getName(), 
				"UAL");
		return ualRR != null;
	}
	
	// Returns true if record had sections.
	private boolean showSectionsIndex(final IndexRecord r) {
		boolean hasSections = false;
		
		if (!isDefaultRecord) {
			IndexRecordSection irs = r.getSections(context);
			ContentCategory cc = (ContentCategory) category;
			cc.initSectionsIndexLevelStyles(context);
			
			if (irs != null) {
				SectionsIndexAdapter sectionsAdapter = new SectionsIndexAdapter(context, irs.flatten(), (ContentCategory) category);
			
				if (irs != null && irs.getNumSections() > 1) {
					hasSections = true;
				} else {
					hasSections = false;
				}

				if (hasSections) { // valid sections
					isSections = true;
					update(new SectionsIndexCategory(context, sectionsAdapter), null);
					setDefaultSectionIndex(r);
				}
			}
		}
		
		// Cleared on every call, so only the first call after a default record is skipped.
		isDefaultRecord = false;
		
		return hasSections;
	}

	private void setDefaultSectionIndex(IndexRecord r) {
		// Select the record's section through the sections index handler
			Message msg2 = new Message();
			// Section number 3 gives "page3"; the handler selects that section and closes the
			// panel.
			String page = "page" + r.getSectionNum();
			msg2.obj = page;
			msg2.setTarget(updateSectionsIndexHandler);
			msg2.sendToTarget();
	}

	/**
	 * Handles taps in the navigation drawer list by the tapped item's drawer type, then closes the
	 * drawer.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		public DrawerItemClickListener() {

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stays "NA" when the package lookup fails, so the app id string is always built.
			String version = "NA";
			Intent intent = new Intent(Intent.ACTION_VIEW);

			// get version name
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			PropsLoader ubProps = PropsLoader.getProperties(IndexAndRecActivity.this);
			String baseURL = ubProps.getBaseUrl(IndexAndRecActivity.this);
			String platform = getTabMode() ? "antab" : "an";
			// Joins creator id, platform code and version with underscores; feedback and about
			// pages receive it as a query parameter with the platform and customer key.
			String appIdStr = PropsLoader.getCreatorId(IndexAndRecActivity.this) + "_" + platform + "_" + version;
			String customerKey = ubProps.getCustomerKey();

			NavDrawerItem ndi = (NavDrawerItem) drawer.getAdapter().getItem(position);
			NavDrawerItem.DrawerType drawerType = ndi.getDrawerType();

			switch (drawerType) {
				case UPDATE_CONTENT:
					callOpenSync(false, postCheckHandler);
					break;
				case MANAGE_CONTENT:
					showWebDialog(baseURL + "apis/mobile?ck=" + customerKey);
					break;
				case GET_SUPPORT:
					intent.setData(Uri.parse(baseURL + "support/android"));
					startActivity(intent);
					break;
				case GIVE_FEEDBACK:
					intent.setData(Uri.parse(baseURL + "apis/app_feedback?appIdStr=" + appIdStr + "&pl=" +
							platform + "&akey=" + customerKey));
					startActivity(intent);
					break;
				case RATE_THIS_APP:
					marketLaunch(IndexAndRecActivity.this);
					break;
				case ABOUT_US:
					showWebDialog(baseURL + "apis/about_unbound?appIdStr=" + appIdStr +
							"&pl=" + platform + "&akey=" + customerKey);
					break;
				// Opens a store search for the publisher name held in a string resource.
				case UNBOUND_APPS:
					intent.setData(Uri.parse("market://search?q=pub:" +
							getString(R.string.company_name_for_store_search)));
					startActivity(intent);
					break;
			}

			// close drawer after item clicked
			drawer.getDrawerLayout().closeDrawer(drawer.getDrawerList());
		}
	}
}
