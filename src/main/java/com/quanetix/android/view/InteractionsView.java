/*
 * Builds a two-page flipper for checking drug interactions. The first page is a multi-select drug
 * index with a type-to-jump box and a button that shows the interaction count. The second page
 * lists the picked drugs and their interactions. Tapping an index row toggles that drug in a
 * DrugsListModel, which feeds the second page. Tapping a drug on the second page removes it and
 * unchecks it in the index, while tapping an interaction sends its URL to the caller's handler.
 * Every change reruns updateShowInteractionsButton, and showingDrugsView records which page is
 * showing so that setUpAnimations picks the slide direction before each flip.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.model.DrugsListModel;
import com.quanetix.android.model.IndexListModel;
import com.quanetix.android.utility.CatIconTouchListener;

/**
 * Flips between the list of drugs to pick from and the list of the picked drugs with their interactions.
 */
public class InteractionsView extends ViewFlipper {
	/**
	 * Name of the category last applied by update; the constructor never sets it, so the first
	 * update call rebuilds the model even for the same category.
	 */
	private String catName = "";
	/**
	 * Second child of the flipper, holding the picked drugs and interactions; drugsView below is
	 * the first child, holding the index.
	 */
	private RelativeLayout interactionsView;
	private RelativeLayout drugsView;
	private ListView drugListView;
	private UBActivity activity;
	private DrugsListModel drugsListModel;
	/**
	 * Being static, this flag is shared by every instance, so one toast covers them all until some
	 * instance counts zero interactions and clears it.
	 */
	private static boolean interactionFoundMessageShown; //when this is true and an interaction is found, the message is not displayed again.
	/**
	 * Interaction count at the last update that had any; the header flashes only when a new count
	 * exceeds it, and it resets to 0 when the count drops to zero.
	 */
	private int previousNumInts;
	/**
	 * True while child 0, the drug index, is showing.
	 */
	boolean showingDrugsView = true;
	private EditText curJumpToET = null;


	/**
	 * Inflates both pages, wires each list to its model and adds the pages in order; the button
	 * update comes last because it finds the button through this view, which holds it only after
	 * addView.
	 */
	public InteractionsView(final UBActivity activity, final DrugInteractionsCategory category, final Handler indexItemHandler,
			OnClickListener searchOCL, final Handler goHomeHandler) {
		super(activity);
		this.activity = activity;
		final LayoutInflater li = activity.getLayoutInflater();
		drugsView = (RelativeLayout)li.inflate(R.layout.drugs_list_group, null);
		interactionsView = (RelativeLayout)li.inflate(R.layout.interactions_view_group, null);
		// The flash drawable is created lazily on the first rise in the interaction count.
		headerFlash = null;
		
		drugListView = (ListView)drugsView.findViewById(R.id.drugs_list_view);
		
		drugsListModel = new DrugsListModel(activity, category);
		final IndexListModel indexListModel = new IndexListModel(activity, category, true);
		drugListView.setAdapter(indexListModel);
		drugListView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index position is stored on the entry so that removing the drug from the
				// second page can uncheck the same index row.
				final IndexEntry ie = (IndexEntry)indexListModel.getItem(position);
				ie.setIndexPosition(position);
				drugsListModel.addOrRemoveDrug(ie);
				updateShowInteractionsButton();
				indexListModel.notifyDataSetChanged();
				// Clearing the jump box after a pick is harmless to the list, because the watcher
				// ignores empty text.
				if ( curJumpToET != null ) {
					curJumpToET.setText("");
				}
			}
		});
		drugListView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		drugListView.setDividerHeight(1);
		drugListView.requestFocus();
		// Multiple choice keeps every picked drug checked at once.
		drugListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		

		
		ListView interactionsListView = (ListView)interactionsView.findViewById(R.id.interactions_list_view);
		
		Button intShowButton = (Button)drugsView.findViewById(R.id.interaction_show_button);
		intShowButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Called while showingDrugsView is still true, so the slide-left pair is chosen.
				setUpAnimations(activity);
				showNext();
				showingDrugsView = false;
			}
		});

		curJumpToET = (EditText)drugsView.findViewById(R.id.jump_to_edit_text);
		curJumpToET.setVisibility(View.VISIBLE);
		curJumpToET.addTextChangedListener(new TextWatcher() {
			// Holds the box text as it was before the latest edit, so a non-matching edit can be
			// undone.
			private String formerJumpToText = "";
			public void afterTextChanged(Editable e) {
			}

			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
				formerJumpToText = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newText = s.toString();	
				// Rejects any edit with no match: if "asp" matches but "aspq" gives a negative
				// index, the box is set back to "asp" and the cursor goes to its end; that setText
				// fires this watcher again with matching text.
				if ( newText.length() > 0 ) {
					int newIndex = indexListModel.findEntry(newText);
					if ( newIndex < 0 ) {
						curJumpToET.setText(formerJumpToText);
						curJumpToET.setSelection(curJumpToET.getText().length());
					}					
					else {
						if ( drugListView != null ) drugListView.setSelection(newIndex);
					}
				}
			}
		});

		interactionsListView.setAdapter(drugsListModel);
		interactionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final IndexEntry item = (IndexEntry)drugsListModel.getItem(position);
				// Interaction rows open their URL; drug rows are removed from the selection.
				if ( item.getIsInteraction() == true ) {
					final IndexEntry ie = (IndexEntry)drugsListModel.getItem(position);
					// The handler receives the entry's URL in msg.obj.
					final Message msg = new Message();
					msg.obj = ie.getUrl();
					indexItemHandler.sendMessage(msg);
				}
				else {
					final IndexEntry ie = (IndexEntry)drugsListModel.getItem(position);
						//tricky part - we have to actually unselect it in the other list view!
					drugListView.setItemChecked(ie.getIndexPosition(), false);
					drugsListModel.removeDrug(position);
					// Invalidation makes the list rebuild its rows after the removal shifts
					// positions.
					drugsListModel.notifyDataSetInvalidated();
					int numDrugs = drugsListModel.getNumDrugs();
					int[] drugIndexArray = new int[numDrugs];
					for (int ctr=0; ctr<numDrugs; ctr++) {
						drugIndexArray[ctr] = drugsListModel.getDrug(ctr).getIndexPosition(); 
					}
					updateShowInteractionsButton();
				}

			}
		});
		

		TextView tv = (TextView)interactionsView.findViewById(R.id.index_title_text);
		tv.setText(category.getName());

		CatImageCache catImageCache = CatImageCache.getCatImageCache();
		ImageView drugsIcon = (ImageView)drugsView.findViewById(R.id.category_iv);
		// In tab mode this listener is replaced below by one that finishes the activity, since a
		// view keeps only its last click listener.
		drugsIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( goHomeHandler != null ) {
					goHomeHandler.sendEmptyMessage(0);
				}
			}
		});
		if ( activity.getTabMode() ) {
			drugsIcon.setImageResource(R.drawable.back_button_states);
			drugsIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
		else {
			catImageCache.getCatIconFromName(activity, category.getName(), drugsIcon, false);
			drugsIcon.setOnTouchListener(new CatIconTouchListener());		
		}
		
		// The second page's icon always flips back to the index; only its image depends on tab
		// mode.
		ImageView icon = (ImageView)interactionsView.findViewById(R.id.category_iv);
		if ( activity.getTabMode() ) {
			icon.setImageResource(R.drawable.back_button_states);
		} else {
			catImageCache.getCatIconFromName(activity, category.getName(), icon, false);
			icon.setOnTouchListener(new CatIconTouchListener());
		}
		icon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		// Adding order fixes the index as child 0 and the interactions page as child 1, which
		// showNext, showPrevious and update rely on.
		addView(drugsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		updateShowInteractionsButton();
	}
	
	/**
	 * Picks the animation pair from the flag as it stands before the flip: leaving the index
	 * slides left, returning slides right, so callers must change the flag only after calling
	 * this.
	 */
	private void setUpAnimations(Context context) {
		if ( showingDrugsView ) {
			setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
			setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
		}
		else {
			setInAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightin));
			setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightout));
		}
	}
	
	/**
	 * Relabels the button with the count: 0 shows the nointeractions string, 1 shows "1 " plus the
	 * interaction string, and 3 shows "3 " plus the interactions string. The button is enabled
	 * whenever at least one drug is picked, even with no interactions.
	 */
	private void updateShowInteractionsButton() {
		int numInteractions = drugsListModel.getNumInteractions();
		Button intShowButton = (Button)findViewById(R.id.interaction_show_button);
		if ( numInteractions == 0 ) {
			intShowButton.setText(R.string.nointeractions);	
		}
		else {
			intShowButton.setText(numInteractions == 1 ? "1 " + activity.getString(R.string.interaction) : numInteractions + " " + activity.getString(R.string.interactions));	
		}
		intShowButton.setEnabled(drugsListModel.getNumDrugs() > 0);
		if ( numInteractions > 0 ) {
			if ( !interactionFoundMessageShown ) {
				interactionFoundMessageShown = true;
				Toast.makeText(activity, numInteractions == 1 ? "An interaction has been found." : "Interactions have been found." , Toast.LENGTH_LONG).show();
			}
			// Flashes only on a rise: going from 1 to 2 flashes and 2 to 1 does not, but
			// previousNumInts still drops to 1, so a later return to 2 flashes again.
			if ( numInteractions > previousNumInts ) {
				// The background is set once and its drawable kept; the cast relies on the
				// interactions_flash resource being a transition drawable.
				if ( headerFlash == null ) {
					RelativeLayout layout = (RelativeLayout)drugsView.findViewById(R.id.drugs_list_button_layout);
					layout.setBackgroundResource(R.drawable.interactions_flash);
					headerFlash = (TransitionDrawable) layout.getBackground();
				}
				headerFlash.startTransition(500);
			}
			previousNumInts = numInteractions;
		}
		else {
			// Zero interactions rearm both the toast and the flash for the next time interactions
			// appear.
			interactionFoundMessageShown = false;
			previousNumInts = 0;
		}
	}
	private TransitionDrawable headerFlash;
	
	/**
	 * Re-enabling refreshes the button so that counts changed meanwhile are shown; disabling
	 * leaves it as it is.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if ( enabled ) updateShowInteractionsButton();
	}

	
	/**
	 * Rebuilds only when the category name differs from the last one applied. The loop removes the
	 * child at index 1 while more than two remain, so it keeps the first and last children. The
	 * index click listener reads the drugsListModel field, so it also switches to the new model.
	 */
	public void update(final DrugInteractionsCategory category) {
		if ( !catName.equals(category.getName()) ) {
			catName = category.getName();
			while ( this.getChildCount() > 2 ) {
				this.removeViewAt(1);
			}
			drugsListModel = new DrugsListModel(activity, category);
			((ListView)interactionsView.findViewById(R.id.interactions_list_view)).setAdapter(drugsListModel);
			updateShowInteractionsButton();
			updateCatIcon();
		}
	}
	
	/**
	 * findViewById on the flipper returns the first category_iv in child order, the one on the
	 * index page; it is hidden only outside tab mode in portrait.
	 */
	public void updateCatIcon() {
		ImageView iv = (ImageView)findViewById(R.id.category_iv);
		if ( !activity.getTabMode() && !UBActivity.isLandscape(activity) ) {
			iv.setVisibility(GONE);
		}
		else {
			iv.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * True only while the interactions page is showing, the one case where goBack flips.
	 */
	public boolean canGoBack() {
		return !showingDrugsView;
	}

	public void goBack() {
		if (!showingDrugsView ) {
			setUpAnimations(activity);
			showPrevious();
			showingDrugsView = true;
		}
	}

	public EditText getCurJumpToEditText() {
		return curJumpToET;
	}
}
