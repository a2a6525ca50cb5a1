/*
 * Shows one record at a time in a single WebView, or in a journal table-of-contents list, and
 * keeps the record header and the crosslinks, favorite, sections and notes buttons in step with
 * that record. setRecord stores the record, updates the header, statistics and action bar, then
 * queues a message to postRecordLoadHandler. That handler adds the visit to the recent and history
 * lists, picks the visible pane, loads the content and attaches the button listeners. Events from
 * the web client (new record, section, note edit, navigation, load finished) come back through a
 * map of Handlers built in the constructor. Results go out to the host through the Handlers passed
 * to the constructor. setNewRecordViewGroup can later move the same WebView and journal list into
 * another container, carrying over widget state.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.model.RecentListModel;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActionModeCallback;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.RecordWebChromeClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds view references and list models between record changes; the header and button fields are
 * replaced each time setNewRecordViewGroup moves to a new container, while wv and journalTOCView
 * are kept.
 */
public class RecordView
{
	/**
	 * Each name matches one of the outgoing Handlers passed to the constructor.
	 */
	public enum CallbackType {NAVIGATION, DATA_LOADED, UPDATE_ACTION_BAR, UPDATE_NOTES, UPDATE_SECTIONS_INDEX, UPDATE_SECTIONS_NEW_RECORD}
    /**
     * Keys are used through name(), so receivers must read Bundles with the same strings. This
     * class writes SECTIONS_NAV, SECTIONS_ARRAY, CROSSLINKS_NAV, CROSSLINKS_ARRAY, FAVORITE_ADDED
     * and FAVORITE_REMOVED.
     */
    public enum BundleKey {NOTE_ID, SECTIONS_NAV, SECTIONS_ARRAY, CROSSLINKS_NAV, CROSSLINKS_ARRAY, RECENTLY_VIEWED, WEB_LINK, INTERNAL_WEB_LINK,
	    MAILTO, PHONE, IMAGE_LINK_INFO, FAVORITE_ADDED, FAVORITE_REMOVED, AUDIO_MEDIA_URL, VIDEO_MEDIA_URL, SEARCH_LINK, GLIMPSE_LINK, MEDLINE_LINK,
	    BUY_ACTION};
    /**
     * Device mode and orientation pair returned by getLayoutConfig, which never returns none.
     */
    public enum LayoutConfig {tablet_land, tablet_port, non_tablet_land, non_tablet_port, none}


    private static final String TAG = "RecordView";
    private UBActivity activity;
    private ViewGroup recordViewVG;
    private FrameLayout wvFL = null;
    private WebView wv = null;
    /**
     * Current record, null until setRecord is first called; setRecord replaces it before doing
     * anything else.
     */
    private Record r = null;
    /**
     * Back and forward trail of viewed records; it also serves as the adapter for the recently
     * viewed list.
     */
    private RecentListModel recentModel = null;
    /**
     * Persistent lists backed by HistoryDB and FavoritesDB, both built in the constructor.
     */
    private RecordDBListModel historyModel = null;
    private RecordDBListModel favoritesModel = null;
    /**
     * Notes for the current record, rebuilt on each index record load and by updateNotes; notesB
     * is enabled from its count.
     */
    private NotesListAdapter notesAdapter = null;
    private FrameLayout journalTOCViewFL = null;
    private JournalTOCView journalTOCView = null;
    private RelativeLayout recordTitleRL = null;
    private TextView recordTV = null;
    protected ActionMode mActionMode;
    private TextView catTV = null;
    private LinearLayout bottomRecButtonsLL = null;
    private Button crosslinksB = null;
    private Button favB = null;
    private Button sectionsB = null;
    private Button notesB = null;
    private View.OnClickListener crosslinksOCL = null;
    private View.OnClickListener favoritesOCL = null;
    private View.OnClickListener sectionsOCL = null;
    private View.OnClickListener notesOCL = null;
    /**
     * URL that postLoadHandler loads once the page has finished. It is set only when an index
     * record's HTML is loaded, and reset to null after use, so a later loading_finished skips the
     * deferred step.
     */
    private String urlForLaterLoading = null;
    /**
     * Outgoing channels supplied by the host; messages sent to them are handled on the thread that
     * owns each Handler.
     */
    private Handler navigationHandler;
    private Handler dataLoadedHandler;
    private Handler updateActionBarHandler;
    private Handler updateNotesHandler;
    private Handler updateSectionsIndexHandler;
    private Handler updateSectionsIndexNewRecord;
    /**
     * Built lazily by the WebView's startActionMode override; showFindDialog sets it to null so
     * the next selection builds a new one.
     */
    private NotesActionModeCallback mActionModeCallback = null;
    /**
     * Web client that reports new records, sections, note edits, navigation and load completion
     * through the handlers map built in the constructor.
     */
    private RecordViewClient rvc;

    /**
     * Second half of setRecord, run from the message queue after setRecord returns. arg1 == 1 adds
     * the record to recent and history. arg2 == 1 loads the content and, at the end, passes the
     * record itself to navigationHandler.
     */
    private final Handler postRecordLoadHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
    		Context context = recordViewVG.getContext();
    		boolean addToRecentAndHistory = msg.arg1==1 ? true : false;

    		if (addToRecentAndHistory) {
                recentModel.addRecord(r);
                // Journals go onto the recent trail only, never into history.
                if (!(r instanceof Journal))
                    historyModel.addRecord(r);
            }

            // Journals show the table of contents in place of the web view and hide all four
            // buttons.
            if (r instanceof Journal) {
                journalTOCViewFL.setVisibility(View.VISIBLE);
                wvFL.setVisibility(View.GONE);
                // crosslinksB may be missing from a layout, so it is null-checked here and
                // elsewhere, unlike the other three buttons.
                if(crosslinksB != null) crosslinksB.setVisibility(View.GONE);
                favB.setVisibility(View.GONE);
                sectionsB.setVisibility(View.GONE);
                notesB.setVisibility(View.GONE);
            } else {
                journalTOCViewFL.setVisibility(View.GONE);
                // A record that did not load keeps the web view visible but hides every button.
                if (!r.successfullyLoaded()) {
                    wvFL.setVisibility(View.VISIBLE);
                    if(crosslinksB != null) crosslinksB.setVisibility(View.GONE);
                    favB.setVisibility(View.GONE);
                    sectionsB.setVisibility(View.GONE);
                    notesB.setVisibility(View.GONE);
                } else {
                	boolean showFavDictB = false;
                    if (r instanceof IndexRecord) {
                        IndexRecord ir = (IndexRecord) r;
                        // Dictionary mode counts only outside tab mode; when it applies, it hides
                        // crosslinks and sections.
                        showFavDictB = !(activity.getTabMode()) && ir.getDictionaryMode(activity);
                    }

                    wvFL.setVisibility(View.VISIBLE);
                    // Crosslinks are also hidden whenever a resource of type NCL exists. INVISIBLE
                    // keeps the button's space in the row.
                    boolean hideCrossLinks = (showFavDictB || ResourceDB.getResourceDB(activity).getResourceByType(activity, "NCL") != null);
                    if(crosslinksB != null) crosslinksB.setVisibility(hideCrossLinks ? View.INVISIBLE : View.VISIBLE);

                    favB.setVisibility(View.VISIBLE);
                    sectionsB.setVisibility(showFavDictB ? View.INVISIBLE : View.VISIBLE);
                    // In tab mode the sections button is removed from the row with GONE.
                    sectionsB.setVisibility(activity.getTabMode() ? View.GONE : View.VISIBLE);
                }
            }

            // Content loads only when arg2 is 1, which setRecord always sends.
            if (r instanceof Journal) {
                Journal j = (Journal) r;
                if (msg.arg2 == 1) {
                    // Choosing a TOC entry returns a WebRecord, which becomes current through
                    // setRecord and so is added to recent and history.
                    journalTOCView.displayTOC(activity.getLayoutInflater(), new Handler(new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            WebRecord wr = (WebRecord) msg.obj;
                            setRecord(wr);
                            return false;
                        }
                    }), j);
                }
            } else if (r instanceof WebRecord) {
                // Plain web records load straight from their URL.
                if (msg.arg2 == 1)
                    wv.loadUrl(r.getUrl());
            } else if (r instanceof IndexRecord) {
                final IndexRecord ir = (IndexRecord) r;
                if (msg.arg2 == 1) {
                    String urlForWV = ir.getUrlForWebView();
                    // A record opened at a section, with an empty or null web-view URL, or already
                    // at a #page location, keeps its URL as is. Otherwise a section hash is
                    // appended. The result is stored and loaded only after the HTML below has
                    // finished loading.
                    if (ir.getSectionNum() > 0 || urlForWV == null || urlForWV.length() == 0 || urlForWV.contains("#page")) {
                        urlForLaterLoading = urlForWV;
                    }
                    else
                        urlForLaterLoading = RecordUrl.appendSectionHash(urlForWV, null, 0);

                    // FTD records are loaded with loadDataWithBaseURL
                    wv.loadDataWithBaseURL(ir.getUrl(), ir.getHTML(), "text/html", "utf-8", null);
                }
                // Final copy so the anonymous listeners and the worker thread can capture the
                // context.
                final Context context2 = context;

                // Without crosslinks the button is only disabled; its listener is not replaced.
                boolean hasCrosslinks = ir.checkCrosslinks(context);
                if(crosslinksB != null) crosslinksB.setEnabled(hasCrosslinks);
                if (hasCrosslinks)
                {
                    // Two steps: navigationHandler is first told to open the crosslinks panel, and
                    // the list follows later on dataLoadedHandler under CROSSLINKS_ARRAY. The
                    // panel can therefore appear before its data.
                    crosslinksOCL = new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            Bundle b = new Bundle();
                            b.putBoolean(BundleKey.CROSSLINKS_NAV.name(), true);
                            Message msg = new Message();
                            msg.setData(b);
                            navigationHandler.sendMessage(msg);

                            new Thread(new Runnable() // crosslinks are loaded off the UI thread
                            {
                                @Override
                                public void run()
                                {
                                    Bundle b = new Bundle();
                                    // loadCrosslinks fills the record's list, which getCrosslinks
                                    // then reads, so this order must be kept.
                                    ir.loadCrosslinks(context2);
                                    ArrayList<IndexRecord> crosslinks = ir.getCrosslinks();
                                    b.putParcelableArrayList(BundleKey.CROSSLINKS_ARRAY.name(), crosslinks);
                                    Message msg = new Message();
                                    msg.setData(b);
                                    dataLoadedHandler.sendMessage(msg);
                                }
                            }).start();
                        }
                    };
                    if(crosslinksB != null) crosslinksB.setOnClickListener(crosslinksOCL);
                }

                // favoritesModel is set in the constructor, so this enables the button for every
                // index record.
                boolean favoritable = favoritesModel != null;
                favB.setEnabled(favoritable);
                favB.setFocusable(favoritable);
                if (favoritable)
                {
                    boolean containsRecord = favoritesModel.containsRecord(ir);
                    // Four drawables are chosen by favorite membership, each with a tab-mode and a
                    // non-tab variant.
                    favB.setBackgroundResource(containsRecord ? (activity.getTabMode() ? R.drawable.btn_states_favorite_tab_on : R.drawable.btn_states_favorite_on) : (activity.getTabMode() ? R.drawable.btn_states_favorite_tab_off : R.drawable.btn_states_favorite_off));
                    favoritesOCL = new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Membership is checked again at click time, so repeated clicks
                            // alternate between add and remove. The background and the
                            // FAVORITE_ADDED or FAVORITE_REMOVED title message follow the new
                            // state.
                            boolean removeRec = favoritesModel.containsRecord(ir);
                            Bundle b;
                            if (!removeRec)
                            {
                                favoritesModel.addRecord(ir);
                                b = new Bundle();
                                b.putString(BundleKey.FAVORITE_ADDED.name(), ir.getTitle(context2));
                                v.setBackgroundResource(activity.getTabMode() ? R.drawable.btn_states_favorite_tab_on : R.drawable.btn_states_favorite_on);
                            }
                            else
                            {
                                favoritesModel.remove(ir);
                                b = new Bundle();
                                b.putString(BundleKey.FAVORITE_REMOVED.name(), ir.getTitle(context2));
                                v.setBackgroundResource(activity.getTabMode() ? R.drawable.btn_states_favorite_tab_off : R.drawable.btn_states_favorite_off);
                            }
                            Message msg = new Message();
                            msg.setData(b);
                            navigationHandler.sendMessage(msg);
                        }
                    };
                    favB.setOnClickListener(favoritesOCL);
                }

                // The notes button appears only when a notes resource exists. It is enabled only
                // if this record already has notes, looked up by the code parsed from its URL.
                if (UBActivity.hasNotesResource())
                {
                    notesB.setVisibility(View.VISIBLE);

                    NotesDB ndb = new NotesDB(context);
                    // The adapter needs a UBActivity, taken here from the container's context.
                    notesAdapter = new NotesListAdapter((UBActivity) context, ndb.getNotesListByCode(context, getRecordCode()), null);
                    notesB.setEnabled(notesAdapter.getCount() > 0);
                }
                else
                {
                    notesB.setVisibility(View.GONE);
                }

                // Opens the notes list for this record's code; the result returns to the
                // activity's onActivityResult with request code 7.
                notesOCL = new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(activity, NotesActivity.class);
                        intent.putExtra(UBActivity.IntentExtraField.notes_list.name(), "");
                        intent.putExtra(UBActivity.IntentExtraField.notes_record.name(), "" + getRecordCode());
                        // Request code 7 is what the activity's onActivityResult receives for this
                        // screen.
                        activity.startActivityForResult(intent, 7);
                    }
                };
                notesB.setOnClickListener(notesOCL);

                final IndexRecordSection irs = ir.getSections(context);
                // Sections are offered only when there are at least two; one section, none or a
                // null result disables the button.
                boolean hasSections = (irs != null && irs.getNumSections() > 1);
                sectionsB.setEnabled(hasSections);
                sectionsB.setFocusable(hasSections);
                if (hasSections)
                {
                    // Same two-step pattern as crosslinks: navigationHandler opens the panel
                    // first, then the IndexRecordSection built above is sent to dataLoadedHandler
                    // under SECTIONS_ARRAY.
                    sectionsOCL = new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            Bundle b = new Bundle();
                            b.putBoolean(BundleKey.SECTIONS_NAV.name(), true);
                            Message msg = new Message();
                            msg.setData(b);
                            navigationHandler.sendMessage(msg);

                            new Thread(new Runnable() // sections are handed over from a separate thread
                            {
                                @Override
                                public void run()
                                {
                                    Bundle b = new Bundle();
                                    b.putParcelable(BundleKey.SECTIONS_ARRAY.name(), irs);
                                    Message msg = new Message();
                                    msg.setData(b);
                                    dataLoadedHandler.sendMessage(msg);
                                }
                            }).start();

                        }
                    };
                    sectionsB.setOnClickListener(sectionsOCL);
                }
            }

            // The record itself is sent as msg.obj, with no Bundle, which sets it apart from the
            // Bundle messages above.
            if(msg.arg2 == 1)
            {
                Message newMsg = new Message();
                newMsg.obj = r;
                navigationHandler.sendMessage(newMsg);
            }

            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * Tablet mode picks the tablet pair and orientation picks land or port; for example, a phone
     * in landscape gives non_tablet_land.
     */
    public static LayoutConfig getLayoutConfig(UBActivity activity)
    {
        LayoutConfig lc;
        if (activity.getTabMode())
            lc = UBActivity.isLandscape(activity) ? LayoutConfig.tablet_land : LayoutConfig.tablet_port;
        else
            lc = UBActivity.isLandscape(activity) ? LayoutConfig.non_tablet_land : LayoutConfig.non_tablet_port;
        return lc;
    }

    /**
     * Receives the notes dialog and selection results, with the Note in msg.obj: what 0 cancels, 1
     * saves a highlight colour, 2 removes a note. Any other value returns false.
     */
    private Handler notesHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
    		boolean handled = true;
    		Context context = activity.getApplicationContext();
            NotesDB ndb = new NotesDB(context);
            Note note = (Note) msg.obj;
            switch (msg.what)
            {
                case 0: // cancel
                    break;
                case 1: // color the current selection
                    // Binds the note to the current record: FTD type, category code looked up by
                    // category name, record code from the URL, and the title.
                    Record r = getRecord();
                    Category c = r.getCategory(context);
                    int catCode = CategoriesDB.getCategoriesDB(activity).getCatCode(c.getName());
                    RecordUrl rurl = new RecordUrl(r.getUrl());

                    note.setType(Note.Type.FTD);
                    note.setCatcode(catCode);
                    note.setCode(rurl.getCode());
                    note.setTitle(r.getTitle(activity));
                    String jsCall;

                    // A DBID of -1 marks a note not yet stored. It is inserted, highlighted in the
                    // page with its new database id, and added to the adapter. An existing note
                    // keeps its id, and only its colour changes in the page and the database.
                    if (note.getDBID() == -1) // new color choice
                    {
                        int DbId = ndb.addNote(note);
                        jsCall = "javascript: androidHighlight(" + DbId + ", '" + note.getStartLocation() + "', " + note.getLength() + ", '" + note.getColor().name() + "')";
                        wv.loadUrl(jsCall);
                        notesAdapter.addNote(note);
                    }
                    else // change to another color
                    {
                        jsCall = "javascript: androidChangeColor(" + note.getDBID() + ", '" + note.getColor().name() + "')";
                        wv.loadUrl(jsCall);
                        ndb.updateNote(note);
                    }

                    // Case 1 only adds or updates, so notesB is enabled here but never disabled.
                    notesAdapter.notifyDataSetChanged();

                    if (notesAdapter.getCount() > 0)
                        notesB.setEnabled(true);

                    // Tells the host the notes changed; case 2 does the same after updateNotes has
                    // reloaded them.
                    updateNotesHandler.sendEmptyMessage(0);
                    break;
                case 2: // remove
                    // Removal clears the highlight in the page, deletes the note from the
                    // database, then updateNotes redraws all highlights and rebuilds the adapter.
                    jsCall = "javascript: androidUnHighlight(" + note.getDBID() + ")";
                    wv.loadUrl(jsCall);
                    ndb.removeNote(note);
                    updateNotes();
                    updateNotesHandler.sendEmptyMessage(0);
                    break;
                default:
                	handled = false;
                	break;
            }
            return handled;
        }
    });

    /**
     * Builds the three list models and wires the web-client callbacks, then attaches to the
     * container. setNewRecordViewGroup runs last because the WebView it creates uses rvc.
     */
    public RecordView(UBActivity activity, ViewGroup recordViewVG,
                      Handler navigationHandler, Handler dataLoadedHandler, Handler updateActionBarHandler,
                      Handler updateNotesHandler, Handler updateSectionsIndexHandler, Handler updateSectionsIndexNewRecord)
    {
        this.activity = activity;
        this.navigationHandler = navigationHandler;
        this.dataLoadedHandler = dataLoadedHandler;
        this.updateActionBarHandler = updateActionBarHandler;
        this.updateNotesHandler = updateNotesHandler;
        this.updateSectionsIndexHandler = updateSectionsIndexHandler;
        this.updateSectionsIndexNewRecord = updateSectionsIndexNewRecord;

        recentModel = new RecentListModel(activity);
        historyModel = new RecordDBListModel(activity, new HistoryDB(activity));
        favoritesModel = new RecordDBListModel(activity, new FavoritesDB(activity));

        // Maps each web-client event to the handler that reacts; navigation events go straight to
        // the host's navigationHandler.
        HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<>();
        
		// Runs shortly after the page has loaded: applies note highlights and loads the deferred url
        final Handler postLoadHandler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				// Acts only when a deferred URL is waiting, which only index record loads set up.
				if(urlForLaterLoading != null)
	            {
					//Send Notes/Highlight information
	                if (UBActivity.hasNotesResource())
	                {
	                	// The current record's highlights are passed as a single-quoted JSON
	                	// string prepared by getJSONForNoteHighlight. The second call adds a
	                	// tap-and-hold handler that alerts the selection as JSON; the alert goes
	                	// to the WebChromeClient set on the web view.
	                	wv.loadUrl("javascript: listNotes('" + getJSONForNoteHighlight() + "')");
	                    wv.loadUrl("javascript: $(document).taphold(function(event) {alert(JSON.stringify(getHTMLOfSelection(50)));});");

	                    // A non-empty anchor replaces any fragment: page.html#page3 with anchor
	                    // ref2 becomes page.html#ref2, and page.html becomes page.html#ref2.
	                    if (!r.getAnchor().equals(""))
	                    {
	                        if(urlForLaterLoading.contains("#"))
		                	{
		                		String[] urlParts = urlForLaterLoading.split("#");
		                		urlForLaterLoading = urlParts[0] + "#" + r.getAnchor();
		                	}
	                        else urlForLaterLoading += "#" + r.getAnchor();
	                    }
	                }
	                // The scroll listener starts before the deferred URL loads; the field is then
	                // cleared so later load events skip this block.
	                wv.loadUrl("javascript: pageScrollListener()");
	                wv.loadUrl(urlForLaterLoading);
	                urlForLaterLoading = null;
	            }
				return false;
			}
        });

        // A link to another record makes it current and adds it to recent and history.
        handlers.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                setRecord((Record)msg.obj);
                return false;
            }
        }));

        // A section link moves within the current record through setSection.
        handlers.put(RecordViewClient.CallbackType.new_section, new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                setSection((String) msg.obj);
                return false;
            }
        }));

        // The note id arrives as a string and is parsed, so a non-numeric id throws
        // NumberFormatException here. The stored note opens in a dialog whose results go to
        // notesHandler.
        handlers.put(RecordViewClient.CallbackType.note_edit, new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                Context c = activity.getApplicationContext();
                String noteid = (String) msg.obj;
                int realNoteid = Integer.parseInt(noteid);
                NotesDB ndb = new NotesDB(c);
                Note n = ndb.getNoteById(c, realNoteid);
                NotesView nv = new NotesView(activity, notesHandler, n);
                nv.showNotesDialog(nv);
				return false;
            }
        }));

        handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);
        // The spinner is hidden and the web view shown at once; the post-load scripts and the
        // deferred URL are queued to run 400 ms later.
        handlers.put(RecordViewClient.CallbackType.loading_finished, new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
				postLoadHandler.sendMessageDelayed(new Message(), 400);
				RelativeLayout layout = (RelativeLayout) RecordView.this.recordViewVG.findViewById(R.id.progress_wheel_rl);
				layout.setVisibility(View.GONE);
				wvFL.setVisibility(View.VISIBLE);
				return false;
            }
        }));
        // Created only after every entry is in the map.
        rvc = new RecordViewClient(activity, handlers);

        setNewRecordViewGroup(recordViewVG);
    }

    /**
     * Moves the one WebView and journal list into a new container. On the first call it creates
     * the WebView and caches the header and button widgets. On later calls it copies visibility,
     * enabled state, text and listeners from the old widgets to the new container's widgets, then
     * switches the fields over.
     */
    public void setNewRecordViewGroup(ViewGroup recordViewVG)
    {
        boolean refreshContainer = false;
        this.recordViewVG = recordViewVG;
        // Each view is removed from its old parent before being added again, because a view that
        // still has a parent cannot be added to another.
        if(journalTOCViewFL != null) journalTOCViewFL.removeAllViews();
        journalTOCViewFL = (FrameLayout)recordViewVG.findViewById(R.id.journal_toc_lv_fl);
        journalTOCViewFL.removeAllViews();
        if(journalTOCView == null)
	        journalTOCView = new JournalTOCView(activity);
        journalTOCViewFL.addView(journalTOCView.getListView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if(wvFL != null) wvFL.removeAllViews();
        wvFL = (FrameLayout)recordViewVG.findViewById(R.id.record_wv_fl);
        wvFL.removeAllViews();
        if(wv == null)
        {
        	// With notes enabled, text selection goes through a WebView subclass that swaps in the
        	// notes action mode.
        	if(UBActivity.hasNotesResource())
        	{ 
        		mActionModeCallback = null;
        		wv = new WebView(activity)
        		{
                    @Override
                    public ActionMode startActionMode(ActionMode.Callback callback) 
                    {
                    	ActionMode mode = null;
            			// The notes callback wraps the system callback given on first use and is
            			// kept until showFindDialog clears it.
            			if (mActionModeCallback == null) {
            				mActionModeCallback = new NotesActionModeCallback(activity, notesHandler, this, callback, rvc, updateSectionsIndexHandler);
                        }
                    	// When copying is requested, the system's own callback is used. Below API
                    	// 21 a script reselects the text first, and the returned mode stays null.
                    	if(mActionModeCallback.getToCopy()) {
                    		if(Build.VERSION.SDK_INT < 21) {
                    		    wv.loadUrl("javascript: deselectThenSelect()");
                    		    super.startActionMode(callback);
                    		}
                    		else {
                    			mode = super.startActionMode(callback);
                    		}
        				}
                    	else {
                    		mode = super.startActionMode(mActionModeCallback);
                    	}
                    	return mode;
                    }

                    @Override
                    public ActionMode startActionMode(ActionMode.Callback callback, int type) // a selection's, from API 23
                    {
                    	// Floating modes are sent to the single-argument override above; other
                    	// types keep the default behaviour.
                    	return type == ActionMode.TYPE_FLOATING ? startActionMode(callback) : super.startActionMode(callback, type);
                    }
               };
               wv.setWebChromeClient(new RecordWebChromeClient(rvc, updateSectionsIndexHandler));
        	}
        	else
        	{
        		wv = new WebView(activity);
               	wv.setWebChromeClient(new RecordWebChromeClient(rvc, updateSectionsIndexHandler));
        	}
        	wv.setWebViewClient(rvc);
            // JavaScript is needed for the highlight, listNotes and scroll scripts sent as
            // javascript: URLs.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setBuiltInZoomControls(true);

            wv.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // ACTION_DOWN falls through to ACTION_UP, so both give the web view focus.
                    // Returning false leaves the event to the web view.
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:

                        case MotionEvent.ACTION_UP:

                            if (!v.hasFocus())
                            	v.requestFocus();

                            break;
                    }
                    return false;
                }
            });

            // These references are taken only when the WebView is first created; later containers
            // go through the refresh branch below.
            catTV = (TextView) recordViewVG.findViewById(R.id.category_tv);
            recordTitleRL = (RelativeLayout) recordViewVG.findViewById(R.id.record_title_rl);
            recordTV = (TextView) recordViewVG.findViewById(R.id.record_title_tv);
            bottomRecButtonsLL = (LinearLayout) recordViewVG.findViewById(R.id.rec_buttons_ll);
            crosslinksB = (Button) recordViewVG.findViewById(R.id.crosslinks_b);
            favB = (Button) recordViewVG.findViewById(R.id.favorite_b);
            sectionsB = (Button) recordViewVG.findViewById(R.id.sections_b);
            notesB = (Button) recordViewVG.findViewById(R.id.notes_b);
        } else refreshContainer = true;       
        // The same WebView is reused across containers, so its loaded page is kept.
        wvFL.addView(wv);
        if(refreshContainer)
        {
        	// Only the pane that belongs to the current record is made visible; the other keeps
        	// the new layout's own setting.
        	if(r != null)
        	{
        		if(r instanceof Journal) {
        			journalTOCViewFL.setVisibility(View.VISIBLE);
        		} else {
        			wvFL.setVisibility(View.VISIBLE);
        		}
        	}
        	TextView lclcatTV = (TextView) recordViewVG.findViewById(R.id.category_tv);
        	ImageView view = (ImageView) recordViewVG.findViewById(R.id.category_iv);
            RelativeLayout lclrecordTitleRL = (RelativeLayout) recordViewVG.findViewById(R.id.record_title_rl);
            TextView lclrecordTV = (TextView) recordViewVG.findViewById(R.id.record_title_tv);
            LinearLayout lclbottomRecButtonsLL = (LinearLayout) recordViewVG.findViewById(R.id.rec_buttons_ll);
            Button lclcrosslinksB = (Button) recordViewVG.findViewById(R.id.crosslinks_b);
            Button lclfavB = (Button) recordViewVG.findViewById(R.id.favorite_b);
            Button lclsectionsB = (Button) recordViewVG.findViewById(R.id.sections_b);
            Button lclnotesB = (Button) recordViewVG.findViewById(R.id.notes_b);
            // The new widgets copy their state from the old ones, which the fields still point to
            // until the assignments below.
            if(lclcatTV != null) cloneTextView(lclcatTV, catTV);
            if(lclrecordTitleRL != null) cloneLayout(lclrecordTitleRL, recordTitleRL);
            if(lclrecordTV != null) cloneTextView(lclrecordTV, recordTV);
            if(lclbottomRecButtonsLL != null) cloneLayout(lclbottomRecButtonsLL, bottomRecButtonsLL);
            if(lclcrosslinksB != null) cloneButton(lclcrosslinksB, crosslinksB, crosslinksOCL);
            if(lclnotesB != null) cloneButton(lclnotesB, notesB, notesOCL);
            cloneButton(lclfavB, favB, favoritesOCL);
            cloneButton(lclsectionsB, sectionsB, sectionsOCL);
            cloneButton(lclnotesB, notesB, notesOCL);
            // The fields switch to the new widgets only after copying, because the copies read
            // from the old ones.
            catTV = lclcatTV;
            recordTitleRL = lclrecordTitleRL;
            recordTV = lclrecordTV;
            bottomRecButtonsLL = lclbottomRecButtonsLL;
            crosslinksB = lclcrosslinksB;
            favB = lclfavB;
            sectionsB = lclsectionsB;
            notesB = lclnotesB;            
        }
    }

    /**
     * Copies visibility and enabled state and attaches the given listener; the listener is passed
     * in because Button offers no getter for it.
     */
    private void cloneButton(Button destB, Button srcB, View.OnClickListener ocl)
    {
        destB.setVisibility(srcB.getVisibility());
        destB.setEnabled(srcB.isEnabled());
        destB.setOnClickListener(ocl);
    }

    /**
     * Only visibility is carried over for layouts.
     */
    private void cloneLayout(ViewGroup destVG, ViewGroup srcVG)
    {
        destVG.setVisibility(srcVG.getVisibility());
    }

    private void cloneImageView(ImageView destIV, ImageView srcIV)
    {
        destIV.setVisibility(srcIV.getVisibility());
        destIV.setImageDrawable(srcIV.getDrawable());
    }

    /**
     * TopTitleView takes its text through setTitle; the cast requires the source text to be a
     * plain String, not styled text.
     */
    private void cloneTextView(TextView destTV, TextView srcTV)
    {
        destTV.setVisibility(srcTV.getVisibility());
        if (destTV instanceof TopTitleView)
            ((TopTitleView)destTV).setTitle((String)srcTV.getText());
        else
            destTV.setText(srcTV.getText());
    }

    /**
     * Shows a record and adds the visit to recent and history.
     */
    public void setRecord(Record newR)
    {
        setRecord(newR, true);
    }

    /**
     * Updates the header at once, processes the record's HTML, and queues the content load on
     * postRecordLoadHandler. A null record only hides the header. Back and forward pass false so
     * that moving along the trail does not add to it.
     */
    public void setRecord(Record newR, boolean addToRecentAndHistory)
    {
        r = newR;
        setUpRecordHeader();
        if(r != null)
        {
        	// The current URL starts at the record's base URL, which setSection compares against.
        	r.setCurUrl(newR.getUrl());        	
	    	if (!(r instanceof Journal))
	    	{
	    		RelativeLayout layout = (RelativeLayout)recordViewVG.findViewById(R.id.progress_wheel_rl);
	    		wvFL.setVisibility(View.GONE);
	    	}
	    	Category cat = r.getCategory(activity);
			// Each shown record that has a category increments that category's count.
			if(cat != null) new Statistics().incrementCount(activity, cat.getName());
			if(r instanceof IndexRecord)
			{
				// Index records are handed to the web client and announced on
				// updateSectionsIndexNewRecord.
				rvc.setCurrentRecord(r);

				Message msg2 = new Message();
				IndexRecord ir = (IndexRecord) newR;        	
			    msg2.obj = ir;
			    if(ir != null)
			    {
			    	msg2.setTarget(updateSectionsIndexNewRecord);
			    	msg2.sendToTarget();
			    }
			}
			
        	// The HTML is processed before the load message is queued, so it is ready when
        	// postRecordLoadHandler loads it.
        	r.processHTML(activity);
			
			Message msg = new Message();
			msg.arg1 = addToRecentAndHistory ? 1: 0;
			msg.arg2 = 1; //Always load URL/HTML
			postRecordLoadHandler.sendMessage(msg);
			
			Message msg3 = new Message();
			String newTitle = newR.getTitle(activity.getApplicationContext());
			// In tab mode the title goes into the container's title view and the action bar shows
			// the category name; otherwise the action bar shows the title.
			if(activity.getTabMode())
			{
				TextView lclrecordTV = (TextView)recordViewVG.findViewById(R.id.record_title_tv);
				lclrecordTV.setText(newTitle);
			}
			newTitle = activity.getTabMode() ? (cat != null ? cat.getName() : null) : newTitle;
			msg3.obj = newTitle;
			msg3.setTarget(updateActionBarHandler);
			// The category icon replaces the action bar icon; without a category the previous icon
			// stays.
			if(cat != null)
			{
				CatIcon actionBarCI = new CatIcon(activity, cat.getName(), -1, false);
				activity.getActionBar().setIcon(actionBarCI.getBd());
			}
			msg3.sendToTarget();
        }
    }

    /**
     * Shows the category and, in tab mode, the title row; outside tab mode the bottom buttons
     * appear only for index records. With no record, the category and title row are hidden.
     */
    private void setUpRecordHeader()
    {
        String catName;
        int goneVisibility = View.GONE;
        if (r != null)
        {
            Category cat = r.getCategory(activity);
            catName = cat == null ? null : cat.getName();
            if(catTV != null) 
            {
            	catTV.setVisibility(View.VISIBLE);
            	catTV.setText(catName);
            }
            if(!activity.getTabMode())
            	if(bottomRecButtonsLL != null) bottomRecButtonsLL.setVisibility(r instanceof IndexRecord ? View.VISIBLE : goneVisibility);

            String title = r.getTitle(activity);
            if(activity.getTabMode())
            {
            	recordTitleRL.setVisibility(View.VISIBLE);
            	if(recordTV instanceof TopTitleView)
            		((TopTitleView)recordTV).setTitle(title);
            	else recordTV.setText(title);
            }
        }
        else
        {
            if(catTV != null) catTV.setVisibility(View.GONE);
            if(recordTitleRL != null) recordTitleRL.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a URL into the web view unless a journal is showing.
     */
    public void setUrl(String url)
    {
        if (r == null || !(r instanceof Journal))
            wv.loadUrl(url);
    }

    /**
     * A value starting with # is appended to the record URL; any other value becomes #page plus
     * the value, replacing an existing fragment. For example, 3 on book.html#x gives
     * book.html#page3, and #fig2 on book.html gives book.html#fig2. The load is skipped when the
     * current URL already matches, ignoring case.
     */
    public void setSection(String section)
    {
        if ((r == null || !(r instanceof Journal)) && r != null)
        {
            r.getUrl();
            String sectionUrl;
            if (section.startsWith("#"))
            {
                sectionUrl = r.getUrl() + section;
            }
            else
            {
                sectionUrl = r.getUrl().contains("#") ?
                        (r.getUrl().substring(0, r.getUrl().indexOf("#")) + "#page" + section) :
                        r.getUrl() + "#page" + section;
            }
            if (!(r.getCurUrl().equalsIgnoreCase(sectionUrl)))
            {
                r.setCurUrl(sectionUrl);
                wv.loadUrl(sectionUrl);
            }
        }
    }

    /**
     * Returns false when there is no recent list.
     */
    public boolean canGoBack()
    {
        return recentModel != null ? recentModel.canGoBack() : false;
    }

    /**
     * Moves back along the recent trail without adding to it, then reports the record to
     * navigationHandler. If moveBack returns null, nothing happens.
     */
    public void goBack()
    {
        Record newR;
        if (recentModel != null)
        {
            newR = recentModel.moveBack();
            if (newR != null)
            {
                setRecord(newR, false);
                Message msg = new Message();
                msg.obj = newR;
                navigationHandler.sendMessage(msg);
            }
        }
    }

    public boolean canGoForward()
    {
        return recentModel != null ? recentModel.canGoForward() : false;
    }

    /**
     * Same as goBack, in the forward direction.
     */
    public void goForward()
    {
        Record newR;
        if (recentModel != null)
        {
            newR = recentModel.moveForward();
            if (newR != null)
            {
                setRecord(newR, false);
                Message msg = new Message();
                msg.obj = newR;
                navigationHandler.sendMessage(msg);
            }
        }
    }

    /**
     * The journal table of contents is not a web view, so only non-journal records get the context
     * menu.
     */
    public void registerWebViewForContextMenu(Activity activity)
    {
        if (r == null || !(r instanceof Journal))
            activity.registerForContextMenu(wv);
    }

    /**
     * Returns false and leaves the list untouched when the trail holds one record or none.
     * Clicking the current entry does nothing. Any other entry moves the trail position and sends
     * the record to onItemClickHandler, which is left to load it.
     */
    public boolean setUpRecentlyViewedList(ListView recentlyViewedLV, final Handler onItemClickHandler)
    {
        boolean result = true;
        if (recentModel.getCount() > 1)
        {
            recentlyViewedLV.setAdapter(recentModel);
            recentlyViewedLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
                {
                    if (recentModel.getCurPosition() != position)
                    {
                        Record r = (Record) recentModel.getItem(position);
                        recentModel.setPosition(position);
                        Message msg = new Message();
                        msg.obj = r;
                        onItemClickHandler.sendMessage(msg);
                    }
                }
            });
        }
        else
            result = false;
        return result;
    }

    /**
     * Removes from the persistent favorites list only; the favorite button's background is not
     * refreshed here.
     */
    public void removeFavorite(Record r)
    {
        favoritesModel.remove(r);
    }

    public void removeAllFavorites()
    {
        favoritesModel.removeAll();
    }    

    public Record getRecord()
    {
        return r;
    }

    public View findChildViewById(int resId)
    {
        return recordViewVG.findViewById(resId);
    }

    public void requestFocus()
    {
        recordViewVG.requestFocus();
    }
    
    /**
     * The static toCopy flag is raised only while the find dialog starts. Clearing
     * mActionModeCallback makes the next selection build a new notes callback.
     */
    public void showFindDialog()
    {
    	NotesActionModeCallback.toCopy = true;
    	wv.showFindDialog("", true);
    	NotesActionModeCallback.toCopy = false;
    	mActionModeCallback = null;
    }
    
    /**
     * Backslashes are doubled first, then single quotes escaped, so the JSON survives inside
     * listNotes' single-quoted argument; for example, it's becomes it\'s. Doing the quotes first
     * would double their new backslashes.
     */
    private String getJSONForNoteHighlight()
    {
    	NotesDB ndb = new NotesDB(activity.getApplicationContext());
        return ndb.getNotesByCode(activity.getApplicationContext(), getRecordCode()).toString().replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'");
    }
    
    /**
     * Code parsed from the current record's URL; notes are stored and looked up by it.
     */
    private int getRecordCode()
    {
    	Record r = getRecord();
        RecordUrl rurl = new RecordUrl(r.getUrl()); 
        return rurl.getCode();
    }
    
    /**
     * Clears every highlight in the page before listing the stored notes again, so removed notes
     * disappear. The adapter is rebuilt, and notesB is enabled only if notes remain.
     */
    public void updateNotes()
    {
    	wv.loadUrl("javascript: unHighlightAllNotes()");
    	Context c = activity.getApplicationContext();
    	wv.loadUrl("javascript: listNotes('" + getJSONForNoteHighlight() + "')");
    	NotesDB ndb = new NotesDB(c);
    	notesAdapter = new NotesListAdapter(activity, ndb.getNotesListByCode(c, getRecordCode()), null);
    	notesB.setEnabled(notesAdapter.getCount() > 0);
    }
}
