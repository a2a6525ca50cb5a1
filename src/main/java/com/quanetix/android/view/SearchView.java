/*
 * Implements a two-page search screen: child 0 holds the search field and results, and child 1
 * holds a list for choosing which categories to search. Each text edit calls startSearchThread. It
 * searches the chosen categories, or every one when none is chosen, on a background thread, then
 * hands the merged list to a Handler that fills the results adapter on the calling thread. Tapping
 * a result goes back, opens a sub-index page pushed onto the inner flipper searchVF, or sends the
 * entry to the caller's resultSelectHandler. Only one search thread runs at a time; text typed
 * meanwhile is kept in pendingSearchText and searched once the current run finishes.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.model.ListModel;
import com.quanetix.android.model.SearchResultsListModel;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Search screen with a results list and a category filter view.
 */
public class SearchView extends ViewFlipper {
	/**
	 * Category search items keyed by category name, filled once in the constructor; the same names
	 * supply the rows of the filter list.
	 */
	private HashMap<String, CategorySearchItem> csiList = null;
	private ListView searchLV;
	private SearchResultsListModel srlm;
	/**
	 * True while a search thread runs or its result has not yet been handled; while it is set,
	 * startSearchThread only records the text.
	 */
	private boolean waitingOnThread = false;
	/**
	 * Latest text asked for; both the worker and the result handler compare against it to decide
	 * whether to search again.
	 */
	private String pendingSearchText = "";
	/**
	 * Inner flipper: the results list first, then any sub-index pages pushed on top of it.
	 */
	private ViewFlipper searchVF;
	private TextView messageTV;
	private RelativeLayout pbrl;
	private Handler resultSelectHandler;
	/**
	 * Categories picked in the filter view; an empty map means every item in csiList is searched.
	 */
	private HashMap<String, CategorySearchItem> catsToSearch = new HashMap<String, CategorySearchItem>();
	private ListView searchFilterLV = null;
	private Button searchFilterB;
	/**
	 * One-shot flag for the current run, read by the worker thread and the result handler; it is
	 * cleared when the worker reruns with newer text.
	 */
	private boolean localOneShotSearch;
	/**
	 * Slide directions understood by setupIndexAnimation.
	 */
	private static final int DOWN = 2;
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
	private EditText searchET;
	/**
	 * Set by switchView; decides which slide pair the outer flipper uses.
	 */
	private boolean showingFilterView = false;
	/**
	 * Request code passed to startActivityForResult for the speech recognizer, so the activity can
	 * recognise the returning result by it.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 15589;
	
	public SearchView(final UBActivity activity, ViewGroup searchViewVG, 
			ViewGroup searchFilterVG, Category category, 
			Handler resultSelectHandler, boolean isWidgetSearch){
		super(activity);
		searchFilterB = ((Button)searchViewVG.findViewById(R.id.search_filter_b));
		searchLV = ((ListView)searchViewVG.findViewById(R.id.search_lv));
		searchVF = (ViewFlipper)searchViewVG.findViewById(R.id.search_vf);
		messageTV = (TextView)searchViewVG.findViewById(R.id.search_message_tv);
		pbrl = (RelativeLayout)searchViewVG.findViewById(R.id.search_prog_bar_rl);
		this.resultSelectHandler = resultSelectHandler;
		srlm = new SearchResultsListModel(activity);
		searchLV.setAdapter(srlm);
		
		csiList = new HashMap<String, CategorySearchItem>();

		// Fills csiList for this creator before anything reads it; the filter list and every
		// search depend on this map.
		CategoriesDB.getCategoriesDB(activity).
			collectCategorySearchItems(activity, csiList, PropsLoader.getCreatorId(activity));
		
		boolean isSingleChannel = UBActivity.isSingleChannel(activity);
		
		// With a single channel there is no filter button, no filter view and no preselected
		// category.
		if(isSingleChannel){
			searchFilterB.setVisibility(View.GONE);
		}else{
			searchFilterB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switchView(true);
				}
	        });
		}
		
		// Opening from a category starts with that category as the only one filtered.
		if(category != null && !isSingleChannel){
			final String catName = category.getName();
			catsToSearch.put(catName, csiList.get(catName));
		}
		
        searchET = ((EditText)searchViewVG.findViewById(R.id.search_et));
        // Every edit, including a setText from code, starts a search of the new text.
        searchET.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                startSearchThread(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
        });
        
		searchLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, final View view, final int index, long id) {
				ListView currentView = (ListView) parent;
				
				IndexEntry ie = (IndexEntry)((SearchResultsListModel)currentView.getAdapter()).getItem(index);
				// An id of -1 marks a back entry: slide right to the previous page and drop the
				// current one, which is the wrapping layout when the list sits inside a sub-index
				// page.
				if(ie.getId()==-1){
					setupIndexAnimation(activity, RIGHT);
					searchVF.showPrevious();
					searchVF.removeViewInLayout(currentView.getParent() == searchVF ? currentView : (View)currentView.getParent());

				}else if(ie.isSubindex()){
					
					
					// A sub-index entry gets a new page: a header row with a back arrow and the
					// entry's name, a ruler, its own list and a bottom divider, all stacked in ll.
					final ListView isv = (ListView)activity.getLayoutInflater().inflate(R.layout.lv, null);
					SearchResultsListModel srlmIndex = new SearchResultsListModel(activity);
					isv.setAdapter(srlmIndex);
					
					ImageView im = new ImageView(activity);
					im.setImageResource(R.drawable.btn_back_normal);
					LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(40, 40);
					im.setLayoutParams(parms);
					im.setPadding(0, 0, 10, 0);
					
					TextView tex = new TextView(activity);
					tex.setText(ie.getName());
	    			tex.setBackgroundColor(Color.WHITE);
	    			tex.setTextColor(Color.BLACK);

					LinearLayout sl = new LinearLayout(activity);
					sl.setPadding(15,15,15,15);
					sl.setOrientation(LinearLayout.HORIZONTAL);
					sl.setGravity(Gravity.CENTER_VERTICAL);
					sl.addView(im);
					sl.addView(tex);

					LinearLayout buttonLayout = new LinearLayout(activity);
					buttonLayout.setOrientation(LinearLayout.VERTICAL);
					buttonLayout.addView(sl);

					View ruler = new View(activity);
					ruler.setBackgroundColor(Color.DKGRAY);
					
					buttonLayout.addView(ruler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
					
					
					// Paints the header and both children orange while pressed and white on
					// release; returning false lets the click listener still fire.
					sl.setOnTouchListener(new OnTouchListener() { 
						public boolean onTouch(View v, MotionEvent event) {
							int act = event.getAction();
							if(act==MotionEvent.ACTION_DOWN){
								v.setBackgroundColor(Color.argb(255, 255, 165, 0));
								((LinearLayout)v).getChildAt(0).setBackgroundColor(Color.argb(255, 255, 165, 0));
								((LinearLayout)v).getChildAt(1).setBackgroundColor(Color.argb(255, 255, 165, 0));
							}else if(act==MotionEvent.ACTION_UP){
								v.setBackgroundColor(Color.argb(255, 255,255,255));
								((LinearLayout)v).getChildAt(0).setBackgroundColor(Color.argb(255, 255,255,255));
								((LinearLayout)v).getChildAt(1).setBackgroundColor(Color.argb(255, 255,255,255));
							}
							return false;
							
						} 
					});
					// Tapping the header removes the current sub-index page, sliding right back to
					// the page beneath it.
					sl.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v){
							v.setBackgroundColor(Color.argb(255, 255, 165, 0));
							((LinearLayout)v).getChildAt(0).setBackgroundColor(Color.argb(255, 255, 165, 0));
							((LinearLayout)v).getChildAt(1).setBackgroundColor(Color.argb(255, 255, 165, 0));
							
							setupIndexAnimation(activity, RIGHT);
							searchVF.removeViewInLayout(searchVF.getCurrentView());
						}
					});

					LinearLayout ll = new LinearLayout(activity);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.addView(buttonLayout);
					ll.addView(isv);
					FrameLayout bottomDividerFL = new FrameLayout(activity);
					bottomDividerFL.setBackgroundResource(R.drawable.color_lv_divider);
					ll.addView(bottomDividerFL, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
					
					ArrayList<IndexEntry> resultSet = new ArrayList<IndexEntry>();
					CategorySearchItem catIndex = csiList.get(ie.getCatCode());
					
					CategorySearchItem catSearcher = null;
					Iterator<String> it = csiList.keySet().iterator();
					// find the search item whose category code matches the entry
					while(it.hasNext() && catSearcher == null){
						String item = it.next();
						CategorySearchItem csi = csiList.get(item);
						if(csi.getCatCode()==ie.getCatCode()){
							catSearcher=csi;
						}
					}
					
					// When no search item matches, the page is built but never added or shown.
					if(catSearcher != null){
						Index in = catSearcher.getIndex();
						
						// Copies every entry of the sub-index into resultSet, which is handed to
						// the new list together with the current search text.
						Index subIndex = in.getSubIndex(ie, 0);
						for(int x=0; x<subIndex.getSize(); x++){
							resultSet.add(subIndex.getItem(x));
						}

						srlmIndex.setResults(resultSet, pendingSearchText);
						searchVF.addView(ll);

						// Reusing this listener lets entries on the new page open deeper
						// sub-indexes or go back the same way.
						isv.setOnItemClickListener(this);
					
						// Left slide while pushing the page, then right is preset so the next
						// removal or back step slides the other way.
						setupIndexAnimation(activity, LEFT);
						

						searchVF.showNext();
						setupIndexAnimation(activity, RIGHT);
						
					}
					
				}else{
						// Any other entry is a real result and goes to the caller's handler as
						// msg.obj.
						Message msg = new Message();
						msg.obj = ie;
						resultSelectHandler.sendMessage(msg);
				}
			}
		});
		
		ImageButton vsib = (ImageButton)searchViewVG.findViewById(R.id.voice_search_ib);
		PackageManager pm = activity.getPackageManager();
        // The voice button is shown only when some installed activity handles the speech
        // recognition intent.
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() > 0) {
        	vsib.setVisibility(View.VISIBLE);
        	vsib.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v){

                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.speak_now));
                    activity.startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        			
        		}
        	});
        	
        	// A search started from a widget opens voice input at once.
        	if(isWidgetSearch){
        		vsib.performClick();
        	}
        
        	
        }else{
        	vsib.setVisibility(View.GONE);
        }
		
		// The search page becomes child 0 and the filter page child 1; switchView moves between
		// them with showNext and showPrevious.
		addView(searchViewVG);
		
		if(!isSingleChannel){
	        searchFilterLV = (ListView)searchFilterVG.findViewById(R.id.search_filter_lv);
			// Filter rows are "All" followed by the category names in the key set's iteration
			// order.
			final CSIListModel catListModel = new CSIListModel(activity,(csiList == null) ? null : csiList.keySet());
			
			searchFilterLV.setAdapter(catListModel);
			searchFilterLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> av, View view, int position, long id) {
					// Toggles the tapped category, then redraws the rows so the check marks follow
					// catsToSearch.
					updateCatsToSearch(position);
					catListModel.notifyDataSetInvalidated();
				}
	        });
	
			Button doneB = (Button)searchFilterVG.findViewById(R.id.search_filter_done_b);
			doneB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// switching back starts a new search
					switchView(false);
				}
	        });
	        addView(searchFilterVG);
	        
	        setUpAnimations(activity);
		}
	}
	
	/**
	 * Sets the inner flipper's slide pair; a value other than the three constants leaves the
	 * current animations unchanged.
	 */
	private void setupIndexAnimation(Context context, int animation){
		switch(animation){
			case LEFT:
				searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
				searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
				break;
			case RIGHT:
				searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightin));
				searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightout));
				break;
			case DOWN:
				searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slidedownin));
				searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideupout));
				break;
		}
	}
	
	/**
	 * Called after showingFilterView changes, so the chosen pair applies to the next flip of the
	 * outer flipper: left slides while on the filter view, right slides while on the results.
	 */
	private void setUpAnimations(Context context){
		if(showingFilterView){
			setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
    		setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
		}else{
			setInAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightin));
    		setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightout));
		}
	}
	

	/**
	 * Going to the filter view also drops any sub-index pages, so only the results list remains;
	 * coming back reruns the last text so the changed filter takes effect.
	 */
	public void switchView(boolean toFilterView){
		if(toFilterView){
			showNext();
			searchVF.removeAllViews();
			searchVF.addView(searchLV);
		}else{
			showPrevious();
			startSearchThread(pendingSearchText);
		}
		showingFilterView = toFilterView;
		setUpAnimations(this.getContext());
	}
	
	public boolean isOnFilterView(){
		return showingFilterView;
	}
	
	/**
	 * Position 0 is the "All" row and empties the selection; any other row toggles its category in
	 * or out of catsToSearch.
	 */
	private void updateCatsToSearch(final int clickedPosition){
		if(clickedPosition==0){
			if(catsToSearch.size()>0){
				catsToSearch.clear();
			}
		}else{
			String csiName = (String)searchFilterLV.getItemAtPosition(clickedPosition);
			if(catsToSearch.containsKey(csiName)){
				catsToSearch.remove(csiName);
			}else{
				catsToSearch.put(csiName, csiList.get(csiName));
			}
		}
	}
	
	/**
	 * Clears every filtered category, so later searches cover all of csiList.
	 */
	public void resetSearchFilter(){
		if(catsToSearch != null){
			updateCatsToSearch(0);
		}
	}
	

	/**
	 * setText already starts a search through the text watcher, so the second call normally only
	 * rewrites pendingSearchText while that thread runs.
	 */
	public void search(String searchString){
		searchET.setText(searchString);
        startSearchThread(searchString, false);
	}
	
	/**
	 * The one-shot search starts before setText so that it is the run that owns the thread; the
	 * search the watcher requests then finds a thread running and only records the same text. In
	 * the reverse order a normal search would start first and the one-shot request would only
	 * update the text.
	 */
	public void doOneShotSearch(String searchString){
        startSearchThread(searchString, true);
		searchET.setText(searchString);
	}
	
	private void startSearchThread(String searchString){
		startSearchThread(searchString, false);
	}
	
	//Searches the selected categories (or all of them) on a background thread.
	//Each category fills three result groups, which are merged in order across categories.
	//If the search text changed while searching, the search runs again with the new text.
	//A one-shot search stops once a category reports -1 and then selects the first result.
	private void startSearchThread(String searchString, boolean oneShotSearch){
		// Recorded even when a search is running, so the running thread or its handler picks it
		// up.
		pendingSearchText = searchString;
Log.i("ub", "searchString: " + searchString);
		if(!waitingOnThread){
			localOneShotSearch = oneShotSearch;
			final Context context = getContext();
			final String[] searchedText = new String[1];
			pbrl.setVisibility(View.VISIBLE);
	    	
			// Created here on the calling thread, so handleMessage runs there and may touch the
			// views.
			final Handler afterThreadHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					final ArrayList<IndexEntry> resultSet = (ArrayList<IndexEntry>)msg.obj;
			    	srlm.setResults(resultSet, pendingSearchText);
			    	srlm.notifyDataSetInvalidated();
			    	pbrl.setVisibility(View.GONE);
					// No results: show the message with the text unless the text is empty, and
					// hide the list either way.
					if(srlm.getCount()==0){
						if (pendingSearchText.length()>0){
							messageTV.setText(context.getString(R.string.no_search_results) + pendingSearchText + "\"");
							messageTV.setVisibility(View.VISIBLE);
						} else {
							messageTV.setVisibility(View.GONE);
						}
						searchLV.setVisibility(View.GONE);
					}else{
						messageTV.setVisibility(View.GONE);
						searchLV.setVisibility(View.VISIBLE);
					}
					
					// One-shot mode passes the first result on as if it had been tapped.
					if(localOneShotSearch){
						Message oneShotMsg = new Message();
						oneShotMsg.obj = srlm.getItem(0);
						resultSelectHandler.sendMessage(oneShotMsg);
					}
					
					// New results replace any sub-index pages left on the inner flipper.
					if(searchVF.getChildCount()>1){
						searchVF.removeAllViews();
						searchVF.addView(searchLV);
					}
					// Cleared before the comparison so the restart below is not refused by the
					// guard; text typed after the worker's last check is searched from here.
					waitingOnThread = false;
					if(!pendingSearchText.equals(searchedText[0])){
						startSearchThread(pendingSearchText);
					}
				}
			};	
			
			final Runnable searchRunnable = new Runnable(){
				public void run(){
					// Snapshot of the text for this pass; any change made during the pass is
					// caught after it.
					String searchText = pendingSearchText;
					ArrayList<IndexEntry> resultSet = new ArrayList<IndexEntry>();
					ArrayList<ArrayList<IndexEntry>> totalResultsSetArr = new ArrayList<ArrayList<IndexEntry>>();
					boolean searchAgain;
					
					do{
						resultSet.clear();
						totalResultsSetArr.clear();
						// Three result groups: each category's k-th set goes into group k, and the
						// groups are then joined in order. If A is iterated before B, and A gives
						// [a1],[a2],[] while B gives [b1],[],[b3], the final list is a1, b1, a2,
						// b3. A category that fills more than three sets has no group for the
						// fourth.
						totalResultsSetArr.add(new ArrayList<IndexEntry>());
						totalResultsSetArr.add(new ArrayList<IndexEntry>());
						totalResultsSetArr.add(new ArrayList<IndexEntry>());

						Iterator<CategorySearchItem> i;
						if (catsToSearch.size()>0){
							i = catsToSearch.values().iterator();
						}else{
							i = csiList.values().iterator();
						}
						while(i.hasNext()){
							CategorySearchItem csi = i.next();
							ArrayList<ArrayList<IndexEntry>> resultSetArr = new ArrayList<ArrayList<IndexEntry>>(); 
							int found = csi.search(context, resultSetArr, searchText, localOneShotSearch);
							int setCtr = 0;
							for(ArrayList<IndexEntry> set : resultSetArr){
								totalResultsSetArr.get(setCtr++).addAll(set);
							}
							if(localOneShotSearch && found==-1){
								break;
							}
						}
						
						for(ArrayList<IndexEntry> set : totalResultsSetArr){
							resultSet.addAll(set);
						}
						
						// The text changed during the pass, so the worker searches again with it
						// as a normal search.
						if(!pendingSearchText.equals(searchText)){
Log.i("ub", "search again");
							localOneShotSearch = false;
							searchAgain = true;
							searchText = pendingSearchText;
						}else{
							searchAgain = false;
						}
					}while(searchAgain);
					Message msg = new Message();
					msg.obj = resultSet;
					// Stored before sending so the handler can tell which text these results
					// belong to.
					searchedText[0] = searchText;
					afterThreadHandler.sendMessage(msg);
				}
			};
			// Set before the thread starts, so a call that arrives before the thread runs only
			// records its text.
			waitingOnThread = true;
			(new Thread(searchRunnable)).start();
		}
	}
	
	public void clearEditText(){
		searchET.setText("");
	}
	
	/**
	 * Adapter for the filter list: row 0 is "All" and the rest are category names; with a null
	 * name set the list stays empty.
	 */
	private class CSIListModel extends ListModel{
		private Vector<String> csiNames = new Vector<String>();
		private Activity activity;
		public CSIListModel(Activity activity, Set<String> csiNamesSet){
			this.activity = activity;
			if(csiNamesSet != null){
				csiNames = new Vector(csiNamesSet);
				csiNames.insertElementAt("All", 0);
			}
		}
		public int getCount(){
			return csiNames.size();
		}
		public Object getItem(int position){
			return csiNames.get(position);
		}
		public long getItemId(int position){
			return position;
		}
		/**
		 * Reuses convertView when given. The check mark shows on "All" only when nothing is
		 * selected, and on a category only while it is in catsToSearch.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			RelativeLayout rl = (RelativeLayout) convertView;
			
			if(rl == null){
				rl = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.csi_list_item, null);
			}
			TextView tv = (TextView)rl.findViewById(R.id.list_item_text);
			final String title = (String)getItem(position);
			tv.setText(title);
			tv.setTextSize(14);
			ImageView iv = (ImageView)rl.findViewById(R.id.list_item_image);
			// the "All" item uses the app icon
			if(position==0){
				iv.setImageResource(R.drawable.ic_launcher);
			}else{
				CatImageCache.getCatImageCache().getCatIconFromName(activity, title, iv, false);
			}
			final boolean checked = (position==0 && catsToSearch.size()==0) || (position>0 && catsToSearch.containsKey(title));
			iv = (ImageView)rl.findViewById(R.id.checkmark_iv);
			iv.setVisibility(checked ? View.VISIBLE : View.GONE);
			return rl;
		}
	}
}
