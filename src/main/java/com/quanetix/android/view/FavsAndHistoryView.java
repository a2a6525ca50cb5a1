/*
 * Builds a three-page panel of favorites, notes and history lists inside a caller's container and
 * routes user actions on it to handlers the caller registers by CallbackType. The constructor
 * inflates three copies of the same body layout into a ViewFlipper and mounts a header whose
 * handler switches pages by message arg1. initialize must run after construction and before any
 * show or refresh call: it opens the three databases, fills the empty-state texts, builds the
 * adapters, wires click, long-click and fling listeners, and starts a favorites sync whose
 * callback reloads the favorites list. The showingFavs and showingNotes flags track the visible
 * page and choose flip animations, while listTapped links list touches to history item clicks.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.FavoritesMedlineDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;

public abstract class FavsAndHistoryView
{
	/**
	 * Values of msg.arg1 that the header's handler, built in the constructor, maps to showFavs,
	 * showHistory and showNotes; any other value is ignored.
	 */
	public static final int SWITCH_TO_FAVS = 1;
	public static final int SWITCH_TO_HISTORY = 2;
	public static final int SWITCH_TO_NOTES = 3;
	
	/**
	 * Passed to initialize to pick the starting page; a null value leaves the current page as it
	 * is.
	 */
	public enum ViewAllClickType
	{
		favorites,
		history,
		notes
	};
	
	/**
	 * Keys of the handlers map; the code here reads rec_click, medline_click, fav_popup_dialog,
	 * notes_popup_dialog and exit, and a key with no entry yields a null handler.
	 */
	public enum CallbackType
	{
		rec_click,
		view_all,
		fav_popup_dialog,
		clear_favs,
		clear_history,
		exit,
		medline_click,
		note_click,
		notes_popup_dialog
	};
	
	/**
	 * Text colours for getTextButtonOnTouchListener: the grey is the resting colour and the blue
	 * is shown while a finger is down or moving on the button.
	 */
	protected static final int NORMAL_COLOR = Color.argb(255, 121, 122, 123);
	protected static final int HIGHLIGHTED_COLOR = Color.argb(255, 2, 115, 211);

	private FavsAndHistoryHeaderView headerView;
	private ViewFlipper mainView;
	protected RelativeLayout favsRL;
	protected RelativeLayout historyRL;
	protected RelativeLayout notesRL;
	private FavoritesMedlineDB fmdb;
	protected HistoryDB historyDB;
	private NotesDB notesDB;
	private UBActivity activity;
	private FavoritesAndMedlineModel favsMedM = null;
	private RecordDBListModel historyDBLM = null;
	protected NotesListAdapter notesDBLM = null;
	
	protected HashMap<CallbackType, Handler> handlers;
	
	/**
	 * Starts true because a ViewFlipper shows its first child, the favorites page, until told
	 * otherwise.
	 */
	private boolean showingFavs = true;
	private boolean showingNotes = false;
	/**
	 * Set by every touch on any list and cleared by a page-switching fling or by a history item
	 * click, so a swipe that ends over a history row does not also open that row.
	 */
	private boolean listTapped = false; 
	
	public FavsAndHistoryView(final UBActivity activity, RelativeLayout containerRL, HashMap<CallbackType, Handler> handlers, int headerBGResId, int bodyBGResId, int footerBGResId)
	{
		LayoutInflater li = activity.getLayoutInflater();
		
		this.activity = activity;
		this.handlers = handlers;
		
		// Only a FavsAndHistoryFullView gives the header the exit handler; every other subclass
		// passes null.
		headerView = new FavsAndHistoryHeaderView(activity, li, new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				Context c = activity;
				
				switch(msg.arg1)
				{
				case SWITCH_TO_FAVS:
					showFavs(c);
					break;
				case SWITCH_TO_HISTORY:
					showHistory(c);
					break;
				case SWITCH_TO_NOTES:
					showNotes(c);
					break;
				}
				
				// Returning false lets the Handler also run its own handleMessage after this
				// callback.
				return false;
			}
		}), (this instanceof FavsAndHistoryFullView)?handlers.get(CallbackType.exit):null, headerBGResId);
		
		
		// Child order matters: favorites is added as child 0, notes as 1 and history as 2,
		// matching the indices that showFavs, showNotes and showHistory pass to setDisplayedChild.
		mainView = new ViewFlipper(activity);
		
		// Add favs UI
		favsRL = (RelativeLayout)li.inflate(R.layout.favs_history_body_rl, null);
		
		RelativeLayout favsListRL = (RelativeLayout)favsRL.findViewById(R.id.list_rl);
		
		// A resource id of -1 leaves the inflated layout's own background in place; the same check
		// guards each list and footer background below.
		if(bodyBGResId != -1)
		{
			favsListRL.setBackgroundResource(bodyBGResId);
		}
		
		RelativeLayout favsButtonsRL = (RelativeLayout)favsRL.findViewById(R.id.bottom_buttons_rl);
		
		if(footerBGResId != -1)
		{
			favsButtonsRL.setBackgroundResource(footerBGResId);
		}
		
		mainView.addView(favsRL, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Add notes UI
		notesRL = (RelativeLayout)li.inflate(R.layout.favs_history_body_rl, null);
		
		RelativeLayout notesListRL = (RelativeLayout)notesRL.findViewById(R.id.list_rl);
		
		if(bodyBGResId != -1)
		{
			notesListRL.setBackgroundResource(bodyBGResId);
		}
		
		RelativeLayout notesButtonsRL = (RelativeLayout)notesRL.findViewById(R.id.bottom_buttons_rl);
		
		if(footerBGResId != -1)
		{
			notesButtonsRL.setBackgroundResource(footerBGResId);
		}
		
		mainView.addView(notesRL, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Add history ui
		historyRL = (RelativeLayout)li.inflate(R.layout.favs_history_body_rl, null);
		
		RelativeLayout historyListRL = (RelativeLayout)historyRL.findViewById(R.id.list_rl);
		
		if(bodyBGResId != -1)
		{
			historyListRL.setBackgroundResource(bodyBGResId);
		}
		
		RelativeLayout historyButtonsRL = (RelativeLayout)historyRL.findViewById(R.id.bottom_buttons_rl);
		
		if(footerBGResId != -1)
		{
			historyButtonsRL.setBackgroundResource(footerBGResId);
		}
		
		mainView.addView(historyRL, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Add entire contents
		RelativeLayout favsHistoryRL = (RelativeLayout)li.inflate(R.layout.favs_history_rl, null);
		
		FrameLayout headerFL = (FrameLayout)favsHistoryRL.findViewById(R.id.favs_and_history_header_fl);
		
		headerFL.addView(headerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		FrameLayout bodyFL = (FrameLayout)favsHistoryRL.findViewById(R.id.favs_and_history_fl);
		bodyFL.addView(mainView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// The container is emptied first, so after construction this panel is its only child.
		containerRL.removeAllViews();
		containerRL.addView(favsHistoryRL);
	}	
	
	/**
	 * When onlyUpdate is true and the adapters already exist they are reloaded in place;
	 * otherwise, always on the first call, the adapters and listeners are built from scratch.
	 */
	public void initialize(final UBActivity activity, ViewAllClickType initWith, boolean onlyUpdate)
	{	
		// The creator id from PropsLoader selects one of two favorites headings, and tab mode
		// selects one of two body texts.
		final String noFavsTextHeading = activity.getString(PropsLoader.getCreatorId(activity).equals("CQfd")?R.string.no_favs_heading_cqfd:R.string.no_favs_heading_default); 
		final String noFavsTextBody = activity.getString(activity.getTabMode()?R.string.no_favs_body_tab:R.string.no_favs_body_nontab);
		final String noHistoryTextHeading = activity.getString(R.string.no_history_heading); 
		final String noHistoryTextBody = activity.getString(R.string.no_history_body);
		final String noNotesTextHeading = activity.getString(R.string.no_notes_heading);
		final String noNotesTextBody = activity.getString(R.string.no_notes_body);
		
		// Set some text when there are no favorites
		LinearLayout noContentLL = (LinearLayout)favsRL.findViewById(R.id.no_content_ll);
		TextView noContentHeadingTV = (TextView)favsRL.findViewById(R.id.no_content_heading_tv);
		TextView noContentBodyTV = (TextView)favsRL.findViewById(R.id.no_content_body_tv);
		
		fmdb = new FavoritesMedlineDB(activity);
		
		// The empty-state block shows only when the database reports a size of zero or less, and
		// is hidden otherwise.
		noContentLL.setVisibility(fmdb.size() <= 0?View.VISIBLE:View.GONE);
		noContentHeadingTV.setText(Html.fromHtml(noFavsTextHeading).toString());
		noContentBodyTV.setText(Html.fromHtml(noFavsTextBody).toString()); 
		
		// Set some text when there is no history
		LinearLayout historyNoContentLL = (LinearLayout)historyRL.findViewById(R.id.no_content_ll);
		TextView historyNoContentHeadingTV = (TextView)historyRL.findViewById(R.id.no_content_heading_tv);
		TextView historyNoContentBodyTV = (TextView)historyRL.findViewById(R.id.no_content_body_tv);
		
		historyDB = new HistoryDB(activity);
		
		historyNoContentLL.setVisibility(historyDB.size() <= 0?View.VISIBLE:View.GONE);
		historyNoContentHeadingTV.setText(Html.fromHtml(noHistoryTextHeading).toString());
		historyNoContentBodyTV.setText(Html.fromHtml(noHistoryTextBody).toString());
		
		// Set some text when there are no notes
		LinearLayout notesNoContentLL = (LinearLayout)notesRL.findViewById(R.id.no_content_ll);
		TextView notesNoContentHeadingTV = (TextView)notesRL.findViewById(R.id.no_content_heading_tv);
		TextView notesNoContentBodyTV = (TextView)notesRL.findViewById(R.id.no_content_body_tv);
		
		notesDB = new NotesDB(activity);
		
		notesNoContentLL.setVisibility(notesDB.size() <= 0?View.VISIBLE:View.GONE);
		notesNoContentHeadingTV.setText(Html.fromHtml(noNotesTextHeading).toString());
		notesNoContentBodyTV.setText(Html.fromHtml(noNotesTextBody).toString());
		
		// Only favsMedM is tested, because all three adapters are assigned together in the else
		// branch and are therefore either all set or all still null.
		if(onlyUpdate && favsMedM != null)
		{
			favsMedM.refreshFromDB();
			favsMedM.notifyDataSetInvalidated();
			
			historyDBLM.refreshFromDB();
			historyDBLM.notifyDataSetInvalidated();
			
			// In this update path the notes adapter is only redrawn, not reloaded from the
			// database; refreshNotes is the path that reloads it.
			notesDBLM.notifyDataSetInvalidated();
		}
		else
		{
			ListView favsLV = (ListView)favsRL.findViewById(R.id.records_lv);
			ListView historyLV = (ListView)historyRL.findViewById(R.id.records_lv);
			
			favsMedM = new FavoritesAndMedlineModel(activity, fmdb);
			historyDBLM = new RecordDBListModel(activity, historyDB);
			// After a favorites selection this handler clears the history selection (-1) and
			// redraws the history and notes lists, so only one list shows a highlighted row.
			setUpListView(activity, favsLV, favsMedM, new Handler(new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message msg)
				{
					historyDBLM.setCurSelectedItem(-1);
					historyDBLM.notifyDataSetInvalidated();
					notesDBLM.notifyDataSetInvalidated();
					
					return false;
				}
			}), true, false);
			
			// History is the RecordDBListModel, so this call goes to the overload that sends this
			// handler after a row is selected; it redraws the other two lists.
			setUpListView(activity, historyLV, historyDBLM, new Handler(new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message msg)
				{
					favsMedM.notifyDataSetInvalidated();
					notesDBLM.notifyDataSetInvalidated();
					
					return false;
				}
			}), false, false);
			
			ListView notesLV = (ListView)notesRL.findViewById(R.id.records_lv);
			// The notes adapter is filled with a snapshot of all notes read at this moment and
			// later changes appear only after refreshNotes.
			notesDBLM = new NotesListAdapter(activity, notesDB.getAllNotes(activity), null);
			notesDBLM.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);
			setUpListView(activity, notesLV, notesDBLM, new Handler(new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message msg)
				{
					return false;	
				}
			}), false, true);
			
			// Animations are first set here from the current flags, which on a first call still
			// say favorites.
			setUpAnimations(activity);
		}
		
		if(initWith != null)
		{
			switch(initWith)
			{
			case history:
				headerView.switchToHistory();
				break;
			case favorites:
				headerView.switchToFavs();
				break;
				
			case notes:
				headerView.switchToNotes();
				break;
			}
		}

		// Runs on every initialize, after the adapters exist, because the sync callback
		// dereferences favsMedM.
		refreshFavs();
	}
	
	/**
	 * Wires a list whose adapter is a BaseAdapter: taps send a record or a Medline item to the
	 * caller, and long presses open a popup; the click handlers are read from the map once here,
	 * while the popup handlers are read again on every long press.
	 */
	private void setUpListView(final UBActivity activity, ListView lv, final BaseAdapter dblm, final Handler postItemClickHandler, final boolean favsView,
			final boolean notesView) 
	{ 
		final Handler recClickHandler = handlers.get(CallbackType.rec_click);
		final Handler medClickHandler = handlers.get(CallbackType.medline_click);
		
		lv.setAdapter(dblm); 

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{ 
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{ 
				FavMedRecord rec;
				
				// A note is wrapped as a FavMedRecord whose anchor is "note-" plus its database
				// id, so a note with id 42 gets the anchor "note-42".
				if(dblm instanceof NotesListAdapter)
				{
					Note n = (Note)dblm.getItem(pos);
					rec = new FavMedRecord(activity, n.toRecord(activity));
					rec.setAnchor("note-" + n.getDBID());
				}
				else
				{
					rec = (FavMedRecord)dblm.getItem(pos);
				}
				
				// A record wins over a Medline item; if the row has neither, the tap does nothing.
				if(rec.getRecord() != null)
				{
					Message msg = new Message();
					msg.obj = rec.getRecord();
					recClickHandler.sendMessage(msg);					
				}
				else if(rec.getMedlineSavable() != null)
				{
					Message msg = new Message();
					msg.obj = rec.getMedlineSavable();
					medClickHandler.sendMessage(msg);	
				} 
			} 		
		});
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{

			@Override 
			public boolean onItemLongClick(AdapterView<?> lv, View view, int position, long id) 		 
			{  
				boolean handled = true;
				
				Handler favPopupDialogHandler = handlers.get(CallbackType.fav_popup_dialog);
				Handler notePopupDialogHandler = handlers.get(CallbackType.notes_popup_dialog);
				
				// Notes go to the notes popup only when that handler is registered; otherwise
				// control falls to the favorites popup branch.
				if(dblm instanceof NotesListAdapter && notePopupDialogHandler != null)
				{
					NotesListAdapter nla = (NotesListAdapter)lv.getAdapter();
					Note n = (Note)nla.getItem(position);
					
					Message msg = new Message();
					msg.obj = n;
					notePopupDialogHandler.sendMessage(msg);
				}
				else if(favPopupDialogHandler != null)
				{
					FavoritesAndMedlineModel ldblm = (FavoritesAndMedlineModel)lv.getAdapter(); 
					FavMedRecord r = (FavMedRecord)ldblm.getItem(position);
					
					Message msg = new Message();
					msg.obj = r;
					favPopupDialogHandler.sendMessage(msg);
				}
				else
				{
					// The press is reported unhandled when neither popup branch ran, leaving the
					// list free to treat it as an ordinary press.
					handled = false;
				}
					
				return handled; 
			} 		
		 
		});

		setListViewGesture(activity, lv, favsView, notesView);
	} 
	
	/**
	 * Wires the history list: a tap sends the Record to rec_click and, inside an
	 * IndexAndRecActivity, also highlights the row and runs postItemClickHandler.
	 */
	private void setUpListView(final UBActivity activity, ListView lv, final RecordDBListModel dblm, final Handler postItemClickHandler, final boolean favsView,
			final boolean notesView) 
	{ 
		final Handler recClickHandler = handlers.get(CallbackType.rec_click);
		
		lv.setAdapter(dblm); 

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{ 
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{ 
				// The tap acts only if a touch set listTapped and no fling has cleared it since;
				// resetting it here makes one touch produce at most one open.
				if(listTapped)
				{
					listTapped = false;
					
					Message msg = new Message();
					msg.obj = (Record)dblm.getItem(pos);
					recClickHandler.sendMessage(msg);	
	
					if(activity instanceof IndexAndRecActivity)
					{
						// Row highlighting is kept only in IndexAndRecActivity; elsewhere no row
						// is marked as selected.
						dblm.setCurSelectedItem(pos);
						dblm.notifyDataSetInvalidated();
						postItemClickHandler.sendEmptyMessage(0);
					}
				}
			} 
		}); 
		
		setListViewGesture(activity, lv, favsView, notesView);
	} 
	
	/**
	 * Turns horizontal flings on a list into page switches through the header; favsView and
	 * notesView tell which page the list belongs to, and both false means history.
	 */
	private void setListViewGesture(final UBActivity activity, ListView lv, final boolean favsView, final boolean notesView)
	{
		DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
    	
    	// Thresholds scale with screen density: at 160 dpi a fling is dropped after more than 320
    	// px of vertical travel and needs more than 320 px/s horizontal speed, while the minimum
    	// distance is a quarter of getViewWidth, e.g. 120 px for a 480 px wide screen.
    	final int SWIPE_MAX_OFF_PATH = 2 * dm.densityDpi;
		final int SWIPE_MIN_DISTANCE = getViewWidth(activity)/4;
		final int SWIPE_THRESHOLD_VELOCITY = 2 * dm.densityDpi;
		
		class FavsHistGestureListener extends GestureDetector.SimpleOnGestureListener
		{
			@Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
			{
		        try 
		        { 
		            // The fling is still reported as consumed, so a mostly vertical motion just
		            // does nothing here.
		            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
		            {
		                return true; // too much vertical movement for a normal swipe
		            }
		            
		            // With notes available the pages form the order favorites, history, notes: a
		            // leftward fling (start x greater than end x) moves one page right and a
		            // rightward fling moves one page left, so history can go either way.
		            if(UBActivity.hasNotesResource())
		            {
			            if(favsView && (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
			            {
			                headerView.switchToHistory();
			                listTapped = false;
			            }
			            else if(!favsView && !notesView && (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
			            {
			                headerView.switchToNotes();
			                listTapped = false;
			            }
			            else if(notesView && (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
			            {
			                headerView.switchToHistory();
			                listTapped = false;
			            }		            
			            else if(!favsView && !notesView && (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
			            {
			                headerView.switchToFavs();
			                listTapped = false;
			            }
		            }
		            else
		            {
			            // Without notes only two pages exist: favorites goes left to history, and
			            // history goes right back to favorites.
			            if(favsView && (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
			            {
			                headerView.switchToHistory();
			                listTapped = false;
			            }
			            else if(!favsView && (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
			            {
			                headerView.switchToFavs();
			                listTapped = false;
			            }
		            	
		            }
		        } 
		        catch (Exception e) 
		        {
		            // nothing
		        } 
		        
		        return true;
		    } 
		}
		
		final GestureDetector gd = new GestureDetector(new FavsHistGestureListener());
		
		lv.setOnTouchListener(new View.OnTouchListener() 
		{
		    public boolean onTouch(View v, MotionEvent event) 
		    {	
		    	// Each touch event, moves included, marks the list as tapped before the detector
		    	// runs, so a fling that follows clears the mark.
		    	listTapped = true;
		    	
		        gd.onTouchEvent(event);
		        // Returning false lets the ListView keep its own scrolling and item-click
		        // handling.
		        return false;
		    }
		});
	}
	
	/**
	 * Chooses the flip animation for the next page change from the current page: favorites and
	 * history use the left slide and notes uses the right slide.
	 */
	private void setUpAnimations(final Context c)
	{
		if(showingFavs)
		{
			mainView.setInAnimation(AnimationUtils.loadAnimation(c, R.anim.slideleftin));
			mainView.setOutAnimation(AnimationUtils.loadAnimation(c, R.anim.slideleftout));
		}
		else if(showingNotes || showingFavs)
		{
			mainView.setInAnimation(AnimationUtils.loadAnimation(c, R.anim.sliderightin));
			mainView.setOutAnimation(AnimationUtils.loadAnimation(c, R.anim.sliderightout));
		}
		else
		{
			mainView.setInAnimation(AnimationUtils.loadAnimation(c, R.anim.slideleftin));
			mainView.setOutAnimation(AnimationUtils.loadAnimation(c, R.anim.slideleftout));
		}

	}
	
	public boolean getShowingFavs()
	{
		return showingFavs;
	}
	
	public boolean getShowingNotes()
	{
		return showingNotes;
	}
	
	public void showFavs(Context c)
	{
		// Each show method sets the flags after the flip and only then reloads the animations, so
		// the next transition matches the newly shown page.
		mainView.setDisplayedChild(0);
		showingFavs = true;
		showingNotes = false;
		setUpAnimations(c);
	}
	
	public void showNotes(Context c)
	{
		// A notes sync starts first, and the page flips at once without waiting for it; when it
		// completes, notesRefreshHandler reloads the notes list.
		SyncNotes.getSyncNotes(c).sync(notesRefreshHandler, false);
		
		mainView.setDisplayedChild(1);
		showingNotes = true;
		showingFavs = false;
		setUpAnimations(c);
	}	
	
	public void showHistory(Context c)
	{
		mainView.setDisplayedChild(2);
		showingFavs = false;
		showingNotes = false;
		setUpAnimations(c);
	}
	
	public void onConfigChanged(UBActivity activity)
	{
		headerView.onConfigChanged(getViewWidth(activity));
	}
	
	/**
	 * In tab mode the width is 1.9357 times the screen dpi, e.g. 1.9357 × 240 = 464.57, cast to
	 * 464 px; otherwise it is the full screen width in pixels.
	 */
	public static int getViewWidth(UBActivity activity)
	{
		DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		
		return activity.getTabMode()?(int)(1.9357 * dm.densityDpi):dm.widthPixels;
	}
	
	/**
	 * Gives a TextView button press feedback: down and move events turn it blue and are consumed
	 * so later events keep arriving, up sends an empty click message and restores grey, and any
	 * other action, such as a cancel, restores grey without a click.
	 */
	public static View.OnTouchListener getTextButtonOnTouchListener(final Handler clickHandler)
	{
		return new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event)
			{ 
				TextView tv = (TextView)v; 
				
				boolean consumed = false;
				
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
				{
					tv.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);	
					consumed = true;
				}
				else
				{
					if(event.getAction() == MotionEvent.ACTION_UP)
						clickHandler.sendEmptyMessage(0);
					
					tv.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
				}							
				
				return consumed;
			} 
		}; 
	}
	
	public FavoritesMedlineDB getFavoritesMedlineDB()
	{
		return fmdb;
	}
	
	/**
	 * Recomputes the notes empty-state from notesDB and redraws the list; it depends on notesDB
	 * and notesDBLM that initialize creates.
	 */
	private void initNotes()
	{
		final String noNotesTextHeading = activity.getString(R.string.no_notes_heading);
		final String noNotesTextBody = activity.getString(R.string.no_notes_body);

		LinearLayout noContentLL = (LinearLayout)notesRL.findViewById(R.id.no_content_ll);
		TextView noContentHeadingTV = (TextView)notesRL.findViewById(R.id.no_content_heading_tv);
		TextView noContentBodyTV = (TextView)notesRL.findViewById(R.id.no_content_body_tv);		
		
		noContentLL.setVisibility(notesDB.size() <= 0?View.VISIBLE:View.GONE);
		noContentHeadingTV.setText(Html.fromHtml(noNotesTextHeading).toString());
		noContentBodyTV.setText(Html.fromHtml(noNotesTextBody).toString());
		
		notesDBLM.notifyDataSetInvalidated();
	}
	
	public void refreshNotes()
	{
		// The adapter reloads its data before initNotes redraws the list and updates the
		// empty-state block.
		notesDBLM.refresh();
		initNotes();
	}
	
	/**
	 * Built when the field is initialised, so it is bound to the Looper of the thread that
	 * constructs this view; it is the completion callback passed to the notes sync in showNotes.
	 */
	private Handler notesRefreshHandler = new Handler(new Handler.Callback()
	{

		@Override
		public boolean handleMessage(Message arg0) 
		{
			refreshNotes();
			return true;
		}
		
	});
	
	/**
	 * Starts a favorites sync; when it reports back, the favorites list is reloaded from the
	 * database and the empty-state block follows the reloaded model's size instead of the count
	 * read in initialize.
	 */
	private void refreshFavs()
	{	
		SyncFavorites.getSyncFavorites(activity).sync(new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				favsMedM.refreshFromDB();
				favsMedM.notifyDataSetInvalidated();
				
				if(favsMedM.size() > 0)
				{
					LinearLayout ll = (LinearLayout)favsRL.findViewById(R.id.no_content_ll); 
					ll.setVisibility(View.GONE); 
				}
				else
				{
					LinearLayout ll = (LinearLayout)favsRL.findViewById(R.id.no_content_ll);
					ll.setVisibility(View.VISIBLE);
				}
				
				return false;
			}
		}));
	}
}
