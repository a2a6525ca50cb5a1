/*
 * A ViewFlipper that lets the user page through a content category's index. Page 0 is a list of
 * index nodes. Each later page is a list of index entries, added as the user drills into a node or
 * a sub-index. Taps send a URL, or an empty message, to the caller's item handler and send the new
 * title to the action bar handler. The favorites, history and notes nodes open a full-screen view
 * instead. curPage follows the shown child through the showNext/showPrevious overrides, and a
 * right swipe on a list page goes back one level.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.model.IndexListModel;
import com.quanetix.android.model.IndexNodeModel;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.record.IndexRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The single-argument GestureDetector constructor used in setUpIndexListLayout is deprecated,
 * which is what this annotation silences.
 */
@SuppressWarnings("deprecation")
public class IndexView extends ViewFlipper {
	// minimum number of index items to show the jump to text box
	private static final int MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO = 60;
	
	private UBActivity activity;
	/**
	 * Compared with the category name in update(); only a change of name rebuilds the models and
	 * drops the list pages.
	 */
	private String catName = "";
	private Handler indexItemHandler;
	/**
	 * Index of the displayed child, where 0 is the node list. It stays in step with the flipper
	 * only while every page change goes through the showNext/showPrevious overrides below.
	 */
	private int curPage = 0;
	private View.OnClickListener searchOCL = null;
	private Handler updateActionBarHandler;
	
	private ListView nodeLV;
	private IndexNodeModel indexNodeModel;
	private IndexListModel indexListModel;
	private String indexNodeName;
	/**
	 * Jump-to box of the most recently built list page; its text is cleared whenever an entry is
	 * tapped.
	 */
	private EditText curJumpToET;

	/**
	 * Set by the list's touch listener and consumed by its item click, so a click only acts after
	 * a real touch. A fling that goes back clears it so the lifted finger does not also open an
	 * entry.
	 */
	private boolean listTapped = false;
	
	/**
	 * Created when a favorites, history or notes node is tapped; updateFavsAndHistory refreshes it
	 * if it exists.
	 */
	private FavsAndHistoryFullView fahfv = null;
	
	private Class<?> indexListViewClass;
	private Method setFastScrollAlwaysVisibleMethod;

	private String curURL = ""; // used to limit clicking on pages that are open on a tablet
	
	private boolean singleChannel;
	
	public IndexView(Context context) {
		super(context);
	}
	
	/**
	 * ih receives URLs and empty "page changed" messages, updActionBarHandler receives titles, and
	 * the remaining handlers are passed on to the favorites/history view. The layouts must contain
	 * top_for_tab_rl and index_node_lv, since both are used without a null check.
	 */
	public IndexView(final UBActivity a, final ContentCategory category, Handler ih, final Handler favRecClickHandler, 
			final Handler medlineClickHandler, final OnClickListener sOCL, final Handler unfavoriteshandler,
			final Handler goHomeHandler, final Handler updActionBarHandler) {
		super(a);

		activity = a;
		indexItemHandler = ih;
		updateActionBarHandler = updActionBarHandler;

		singleChannel = UBActivity.isSingleChannel(a);
		
		// get top for the index nodes
		View indexNodeLayout = null;
		// Tab mode wins over single-channel mode when choosing the node page layout.
		if (a.getTabMode()) {
			indexNodeLayout = (LinearLayout) a.getLayoutInflater().inflate(R.layout.index_node_tablet_layout, null);
		} else if (singleChannel) {
			indexNodeLayout = (DrawerLayout) a.getLayoutInflater().inflate(R.layout.index_node_sc_layout, null);
		} else {
			indexNodeLayout = (LinearLayout) a.getLayoutInflater().inflate(R.layout.index_node_layout, null);
		}

		RelativeLayout tabletTopRL = (RelativeLayout) indexNodeLayout.findViewById(R.id.top_for_tab_rl);
		searchOCL = sOCL;
		// The search button exists only in some layouts, so it is wired only when present.
		if (indexNodeLayout.findViewById(R.id.search_b) != null)
			indexNodeLayout.findViewById(R.id.search_b).setOnClickListener(searchOCL);
		Button syncB = null, backB = null;

		// The top bar shows only in tab mode, and its sync button only when the app is also
		// single-channel.
		if (!a.getTabMode() && singleChannel) {
			tabletTopRL.setVisibility(View.GONE);
		} else if (a.getTabMode()) {
			tabletTopRL.setVisibility(View.VISIBLE);
			syncB = (Button) indexNodeLayout.findViewById(R.id.sync_tab_b);
			syncB.setVisibility(singleChannel ? View.VISIBLE : View.GONE);
		} else if (!a.getTabMode()) {
			tabletTopRL.setVisibility(View.GONE);
		}

		if (syncB != null && syncB.getVisibility() == View.VISIBLE) {
			syncB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hands a sync request back to the calling activity as result code 1, with an
					// extra whose key and value are both the sync_start name, then closes this
					// screen.
					Intent intent = new Intent();
					intent.putExtra(UBActivity.IntentExtraField.sync_start.name(), UBActivity.IntentExtraField.sync_start.name());
					a.setResult(1, intent);
					a.finish();
				}
			});
		}
		
		if (backB != null && backB.getVisibility() == View.VISIBLE) {
			backB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					a.finish();
				}
			});
		}
		
		nodeLV = (ListView) indexNodeLayout.findViewById(R.id.index_node_lv);
		nodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Rows of the node list are either purchasable InAppAction items or IndexNode
				// entries.
				Object o = indexNodeModel.getItem(position);
				if (o instanceof InAppAction) {
					InAppAction ia = (InAppAction) o;

					Log.i("UB_BILLING", "IV google type: " + ia.getGoogleType());
					Log.i("UB_BILLING", "IV prod id:" + ia.getProductId());
					Log.i("UB_BILLING", "IV url:" + ia.getUrl());
					Log.i("UB_BILLING", "IV price:" + ia.getPrice());
					
					// A purchase is not made here; the InAppAction is returned to the caller with
					// result code 1.
					Intent iapIntent = new Intent();
					iapIntent.putExtra(UBActivity.IntentExtraField.iap_buy.name(), ia);
					a.setResult(1, iapIntent);
					a.finish();
				} else {
					IndexNode i = (IndexNode) o;
					// The special nodes are recognised only by their display name matching the
					// localised strings.
					boolean isFav = i.getName().equals(UBActivity.getFavoritesString(a));
					boolean isHistory = i.getName().equals(a.getString(R.string.history));
					boolean isNotes = i.getName().equals(a.getString(R.string.notes_category_title));

					if (isFav || isHistory || isNotes) {
						Log.i("ub", "favorites and history (notes) clicked in single user mode");
						RelativeLayout fahfvLayout = new RelativeLayout(a);
						fahfvLayout.setBackgroundColor(Color.WHITE);
						HashMap<FavsAndHistoryView.CallbackType, Handler> fahfvHandlers =
								new HashMap<FavsAndHistoryView.CallbackType, Handler>();
						fahfvHandlers.put(FavsAndHistoryView.CallbackType.rec_click, favRecClickHandler);
						fahfvHandlers.put(FavsAndHistoryView.CallbackType.medline_click, medlineClickHandler);
						// Leaving the favorites/history view unwinds to the node list rather than
						// one page back.
						fahfvHandlers.put(FavsAndHistoryView.CallbackType.exit, new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								// have this exit just go all the way back to the top level
								goAllTheWayBack();
								return false;
							}
						}));
						// The dialog handlers need the new view itself, so they are created after
						// it.
						fahfv = new FavsAndHistoryFullView(a, fahfvLayout, fahfvHandlers);
						fahfvHandlers.put(FavsAndHistoryView.CallbackType.fav_popup_dialog, FavoritesActivity.getFavPopupDialogHandler(
								a, fahfv, unfavoriteshandler));
						fahfvHandlers.put(FavsAndHistoryView.CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(
								a, fahfv, null));
						fahfvHandlers.put(FavsAndHistoryView.CallbackType.clear_favs, FavoritesActivity.getClearFavsDialogHandler(
								a, fahfv, unfavoriteshandler));
						fahfvHandlers.put(FavsAndHistoryView.CallbackType.clear_history, FavoritesActivity.getClearHistoryDialogHandler(
								a, fahfv, null));

						if (isFav) {
							fahfv.initialize(a, FavsAndHistoryView.ViewAllClickType.favorites);							
						} else if (isNotes) {
							fahfv.initialize(a, FavsAndHistoryView.ViewAllClickType.notes);
						} else {
							fahfv.initialize(a, FavsAndHistoryView.ViewAllClickType.history);
						}

						// remove all views except for node view
						if (getChildCount() > 1) {
							removeViewsInLayout(1, getChildCount() - 1);
						}
						
						addView(fahfvLayout);
						showNext();
					} else {
						// A positive code means the node is a single document whose URL is built
						// from the code. Zero or less means it opens a list of entries.
						int code = i.getCode();
						if (code > 0) {
							// this is a single entry - not a sub index
							Message msg = new Message();
							msg.obj = IndexRecord.getUrl(code, "0");
							indexItemHandler.sendMessage(msg);
						} else {
							indexNodeName = i.getName();
							// The adapter position is translated by the node model before being
							// used as the node index for the list model.
							indexListModel.setIndexNode(indexNodeModel.getRealIndexNodePosition(position));
							// In tab mode the category is passed as null.
							setUpIndexListLayout(indexNodeName, a.getTabMode() ? null : category);
							IndexView.this.showNext();
							// Callers first get an empty message announcing the page change, then
							// the action bar gets the node name as its title.
							indexItemHandler.sendMessage(new Message()); // send generic message here
							
							Message msg = new Message();
							msg.obj = indexNodeName;
							msg.setTarget(updateActionBarHandler);
							msg.sendToTarget();
						}
					}
				}
			}
		});
	       
        addView(indexNodeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		     
        update(category);
	}
	
	/**
	 * Does nothing when the category name is unchanged. Otherwise it returns to page 0 first, so
	 * the displayed child stays valid while later pages are removed.
	 */
	public void update(ContentCategory category) {
		if (!catName.equals(category.getName())) {
			catName = category.getName();
			showFirst();
			
			// remove any children beyond the index node layout
			while (getChildCount() > 1) {
				removeViewAt(1);
			}
			
			indexNodeName = "";
			
			indexNodeModel = new IndexNodeModel(activity, category);
			nodeLV.setAdapter(indexNodeModel);
			
			indexListModel = new IndexListModel(activity, category);
			
			updateCatIconAndTitle();
		}
	}
	
	/**
	 * Empty hook.
	 */
	public void updateCatIconAndTitle() {
		// do nothing here
	}	
	
	public void updateFavsAndHistory() {
		if (fahfv != null) {
			fahfv.initialize(activity, null);
		}
	}

	/**
	 * Builds a new list page showing the current level of indexListModel. One model object backs
	 * every list page, and enterSubIndex/exitSubIndex change what it shows.
	 */
	private void setUpIndexListLayout(String indexNodeName, ContentCategory category) {
		// create layout from XML
		RelativeLayout indexListLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.index_list_layout, null);
		
		// remove any views after the current page index	
		while ((getChildCount() - 1) > curPage) {
			removeViewAt(getChildCount() - 1);
		}
		
		addView(indexListLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
	  	// set up index list 
		FrameLayout indexListFrame = (FrameLayout) indexListLayout.findViewById(R.id.index_list_fl);
		ListView indexListView = (ListView) activity.getLayoutInflater().inflate(R.layout.lv, null);
		indexListFrame.addView(indexListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.MATCH_PARENT));
		indexListView.setAdapter(indexListModel);
		indexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Ignores clicks that were not preceded by a touch on this list.
				if (listTapped) {
					listTapped = false;
					IndexEntry ie = (IndexEntry) indexListModel.getItem(position);
					
					// Highlighting the selected entry only matters in tab mode, where the document
					// opens beside the list.
					if (activity.getTabMode()) {
						// indicate currently selected item
						indexListModel.setCurSelectedItem(position);
						indexListModel.notifyDataSetInvalidated();
					}
					
					if (curJumpToET != null) {
						// empty out jump to ET
						curJumpToET.setText("");
					}
					// A sub-index pushes another page in the same way as a node tap: the empty
					// message first, then the title.
					if (ie.isSubindex()) {
						indexListModel.enterSubIndex(ie);
						setUpIndexListLayout(ie.getName(), activity.getTabMode() ? null : category);
						IndexView.this.showNext();
						indexItemHandler.sendMessage(new Message()); // send generic message here
						
						Message msg = new Message();
						msg.obj = ie.getName();
						msg.setTarget(updateActionBarHandler);
						msg.sendToTarget();
					} else {
						String ieUrl = ie.getUrl();
						// In tab mode, tapping the entry that is already open does nothing; on
						// phones the URL is always sent.
						if (!ieUrl.equals(getCurURL()) || !activity.getTabMode()) {
							setCurURL(ieUrl);
							Message msg = new Message();
							msg.obj = ieUrl;
							indexItemHandler.sendMessage(msg);
						}
					}
				}
			}
		});

		// finally set up jump to b (down) and et
		RelativeLayout jumpToGroup = (RelativeLayout) indexListLayout.findViewById(R.id.jump_to_group);
		curJumpToET = (EditText) indexListLayout.findViewById(R.id.jump_to_edit_text);
		
		// fast scroll and jump to are only used for long alphabetical lists
		if (!indexListModel.isAlphabetical() || indexListModel.getCount() < MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO) {
			jumpToGroup.setVisibility(View.GONE);
		} else {
			indexListView.setFastScrollEnabled(true);
			
			// need to do this using the backward compatible Java reflection technique 
			if (Build.VERSION.SDK_INT > 11) {
				try {
					indexListViewClass = Class.forName("android.widget.ListView");
					setFastScrollAlwaysVisibleMethod = indexListViewClass.getMethod("setFastScrollAlwaysVisible", boolean.class);
					setFastScrollAlwaysVisibleMethod.invoke(indexListView, true);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			
			jumpToGroup.setVisibility(View.VISIBLE);

			// Typing scrolls the list to the first entry that findEntry matches. Text that matches
			// nothing is replaced by the text saved in beforeTextChanged, and an empty box does
			// nothing.
			curJumpToET.addTextChangedListener(new TextWatcher() {
				private String formerJumpToText = "";
								
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					formerJumpToText = s.toString();
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String newText = s.toString();
					if (newText.length() > 0) {
						int newIndex = indexListModel.findEntry(newText);
						if (newIndex < 0) {
							// add the thing back
							curJumpToET.setText(formerJumpToText);
							// Puts the cursor back at the end of the restored text.
							curJumpToET.setSelection(curJumpToET.getText().length());
						} else {
							if (indexListView != null) {
								indexListView.setSelection(newIndex);
							}						
						}
					}
				}

				@Override
				public void afterTextChanged(Editable s) {;}
			});
		}
		
		DisplayMetrics dispMet = UBActivity.getDisplayMetrics(activity);
		
		// Thresholds in pixels scale with density. At 320 dpi the vertical drift may be at most
		// 640 and the velocity must exceed 640/s; the minimum distance is a quarter of the width,
		// e.g. 270 on a 1080-pixel phone or 77 in tab mode.
		final int SWIPE_MAX_OFF_PATH = ((int) dispMet.densityDpi) * 2;
		int scrWidth = getViewWidth(activity);
		final int SWIPE_MIN_DISTANCE = scrWidth / 4;
		final int SWIPE_THRESHOLD_VELOCITY = ((int) dispMet.densityDpi) * 2;
		
		class FavsHistGestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					// A fling that drifts too far vertically is consumed but ignored. A long, fast
					// left-to-right fling goes back one page.
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
						return true;
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						goBack();
						listTapped = false;
					}  
				} catch (Exception e) {
					// nothing
				}
				return true;
			}
		
		}

		final GestureDetector gestureDetector = new GestureDetector(new FavsHistGestureListener());
		
		// Returns false so the ListView still scrolls and clicks normally after the gesture
		// detector has seen the event.
		indexListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				listTapped = true;
				gestureDetector.onTouchEvent(event);

				return false;
			}
		});		

	}

	/**
	 * Tab mode uses a fixed 310-pixel list width; otherwise the full display width is used.
	 */
	private int getViewWidth(UBActivity a) {
		return a.getTabMode() ? 310 : UBActivity.getDisplayMetrics(a).widthPixels;
	}
	
	/**
	 * Steps back one animated page at a time without touching the models or the action bar.
	 */
	public void showFirst() {
		while (curPage > 0) {
			showPrevious();
		}
	}
	
	@Override
	public void showNext() {
		if (curPage < getChildCount() - 1) {
			setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftin));
			setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftout));
			
			curPage++;
			super.showNext();
		}
	}

	@Override
	public void showPrevious() {
		if (curPage > 0) {
			setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightin));
			setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightout));
			
			curPage--;
			super.showPrevious();
		}
	}
	
	public boolean canGoBack() {
		return curPage > 0;
	}
	
	/**
	 * Going back from a sub-index page (curPage above 1) leaves the sub-index and restores the
	 * node name as the title. Going back from page 1 clears the selection and sends a null title.
	 * At page 0 a message with null obj is still sent, but showPrevious does not move.
	 */
	public void goBack() {
		Message msg = new Message();
		if (curPage > 1) {
			indexListModel.exitSubIndex();
			msg.obj = indexNodeName;
		} else if (curPage == 1) {
			indexListModel.setCurSelectedItem(-1);
			msg.obj = null;
		}
		msg.setTarget(updateActionBarHandler);
		msg.sendToTarget();
		
		showPrevious();
	}
	
	/**
	 * Each step sends its own action bar message and exits one sub-index level, so the model ends
	 * at the node's top level.
	 */
	public void goAllTheWayBack() {
		while (canGoBack()) {
			goBack();
		}
	}
	
	public EditText getCurJumpToEditText() {
		return curJumpToET;
	}
	
	/**
	 * Recorded whenever an entry's URL is sent and compared with later taps in tab mode.
	 */
	public void setCurURL(String curURL) {
		this.curURL = curURL;
	}

	public String getCurURL() {
		return curURL;
	}

	

}
