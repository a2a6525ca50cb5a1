package com.quanetix.android.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.SectionsIndexCategory;
import com.quanetix.android.medline.MedlineSearchContainer;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;

import java.util.HashMap;

/**
 * The tablet's index panel: beside the record in landscape, a slide-in over a dimmed record (recordBlack) in portrait.
 * It hosts the view that fits the category and, on top of it, a record's sections list.
 */
public class IndexPanel extends FrameLayout {
	private UBActivity activity;
	private Handler indexItemHandler, journalItemHandler, favRecClickHandler, medlineClickHandler,
			unfavoriteHandler, deckItemHandler, updateActionBarHandler, updateRecordSection;
	private RelativeLayout recordBlack;
	private boolean open = false;

	private Category category;
	private ViewAllClickType vact;
	private View content;
	private IndexView indexView;
	private InteractionsView interactionsView;
	private GraspDecksView graspDecksView;
	private FavsAndHistoryFullView fahfv;
	private MedlineSearchContainer msc;
	private SectionsIndexView sectionsView;

	/** For a MedlineCategory, medlineClick is the search submit handler and deckItem the form-loaded handler. */
	public IndexPanel(Category category, UBActivity activity, Handler indexItem, Handler journalItem,
			Handler favRecClick, Handler medlineClick, Handler unfavorite, Handler deckItem,
			ViewAllClickType vact, RelativeLayout recordBlack, Handler updateActionBar) {
		super(activity);
		this.activity = activity;
		indexItemHandler = indexItem;
		journalItemHandler = journalItem;
		favRecClickHandler = favRecClick;
		medlineClickHandler = medlineClick;
		unfavoriteHandler = unfavorite;
		deckItemHandler = deckItem;
		updateActionBarHandler = updateActionBar;
		setBackgroundColor(Color.WHITE);
		setContent(category, vact, null);
		setRecordBlack(recordBlack);
	}

	/** Shows newCategory's view, or the sections list for a SectionsIndexCategory; true if the content changed. */
	public boolean setContent(Category newCategory, ViewAllClickType newVact, Handler updateRecordSection) {
		if (updateRecordSection != null)
			this.updateRecordSection = updateRecordSection;
		if (newCategory == null)
			return false;
		if (newCategory instanceof SectionsIndexCategory) {
			sectionsView = new SectionsIndexView(activity, activity, ((SectionsIndexCategory) newCategory).getAdapter(),
					this.updateRecordSection, category instanceof ContentCategory ? (ContentCategory) category : null,
					new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							updateSection((String) msg.obj);
							setOpen(false, false);
							return false;
						}
					}));
			show(sectionsView);
			return true;
		}
		if (category != null && category.getClass() == newCategory.getClass()
				&& category.getName().equals(newCategory.getName()) && (newVact == null || newVact == vact))
			return false;

		category = newCategory;
		vact = newVact;
		sectionsView = null;
		indexView = null;
		interactionsView = null;
		graspDecksView = null;
		fahfv = null;
		msc = null;
		if (category instanceof MedlineCategory) {
			content = msc = new MedlineSearchContainer(activity, (MedlineCategory) category, medlineClickHandler,
					deckItemHandler, null, updateActionBarHandler);
		} else if (vact != null || category instanceof FavoritesCategory || category instanceof HistoryCategory
				|| category instanceof NotesCategory) {
			content = buildFavsAndHistory();
		} else if (category instanceof JournalCategory) {
			content = new JournalsView(activity, (JournalCategory) category, journalItemHandler, null, null);
		} else if (category instanceof GraspCategory) {
			content = graspDecksView = new GraspDecksView(activity, (GraspCategory) category, deckItemHandler, null);
		} else if (category instanceof DrugInteractionsCategory) {
			content = interactionsView = new InteractionsView(activity, (DrugInteractionsCategory) category,
					indexItemHandler, null, null);
		} else {
			content = indexView = new IndexView(activity, (ContentCategory) category, indexItemHandler, favRecClickHandler,
					medlineClickHandler, null, unfavoriteHandler, null, updateActionBarHandler);
		}
		show(content);
		return true;
	}

	private View buildFavsAndHistory() {
		RelativeLayout fahRL = new RelativeLayout(activity);
		HashMap<FavsAndHistoryView.CallbackType, Handler> handlers = new HashMap<FavsAndHistoryView.CallbackType, Handler>();
		handlers.put(FavsAndHistoryView.CallbackType.rec_click, favRecClickHandler);
		handlers.put(FavsAndHistoryView.CallbackType.medline_click, medlineClickHandler);
		fahfv = new FavsAndHistoryFullView(activity, fahRL, handlers);
		handlers.put(FavsAndHistoryView.CallbackType.fav_popup_dialog,
				FavoritesActivity.getFavPopupDialogHandler(activity, fahfv, unfavoriteHandler));
		handlers.put(FavsAndHistoryView.CallbackType.notes_popup_dialog,
				NotesActivity.getNotesPopupDialogHandler(activity, fahfv, null));
		handlers.put(FavsAndHistoryView.CallbackType.clear_favs,
				FavoritesActivity.getClearFavsDialogHandler(activity, fahfv, unfavoriteHandler));
		handlers.put(FavsAndHistoryView.CallbackType.clear_history,
				FavoritesActivity.getClearHistoryDialogHandler(activity, fahfv, null));
		fahfv.initialize(activity, vact != null ? vact
				: category instanceof HistoryCategory ? ViewAllClickType.history
				: category instanceof NotesCategory ? ViewAllClickType.notes : ViewAllClickType.favorites);
		return fahRL;
	}

	private void show(View v) {
		removeAllViews();
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(MeasureSpec.makeMeasureSpec(FavsAndHistoryView.getViewWidth(activity), MeasureSpec.EXACTLY),
				heightMeasureSpec);
	}

	public Category getCategory() {
		return category;
	}

	public IndexView getIndexView() {
		return indexView;
	}

	public EditText getJumpToET() {
		return indexView != null ? indexView.getCurJumpToEditText() : null;
	}

	public boolean canGoBack() {
		if (sectionsView != null)
			return false;
		return indexView != null ? indexView.canGoBack() : interactionsView != null && interactionsView.canGoBack();
	}

	/** Goes back one level in the hosted index; false if there was none. */
	public boolean goBack() {
		if (!canGoBack())
			return false;
		if (indexView != null)
			indexView.goBack();
		else
			interactionsView.goBack();
		return true;
	}

	public void updateSection(String page) {
		if (sectionsView != null)
			sectionsView.updateView(page.replaceAll("page", ""));
	}

	public void removeSectionsView() {
		if (sectionsView != null) {
			sectionsView = null;
			show(content);
		}
	}

	public void updateNotes() {
		if (fahfv != null)
			fahfv.refreshNotes();
		if (indexView != null)
			indexView.updateFavsAndHistory();
	}

	public void initFAHFV() {
		if (fahfv != null)
			fahfv.initialize(activity, null);
		if (indexView != null)
			indexView.updateFavsAndHistory();
	}

	public void updateDeck(int deckId) {
		if (graspDecksView != null)
			graspDecksView.updateDeck(deckId);
	}

	public void populateSearchView(SearchData sd) {
		if (msc != null)
			msc.populateSearchFormView(sd);
	}

	public void populateSearchViewEditText(String text) {
		if (msc != null)
			msc.populateSearchViewEditText(text);
	}

	public void showAbout() {
		if (msc != null)
			msc.showAbout();
	}

	public boolean exitEditMode() {
		return msc != null && msc.exitEditMode();
	}

	public void removeCheckedFavorites() {
		if (msc != null)
			msc.removeCheckedFavorites();
	}

	public void updateFavRecentStates(UBActivity activity) {
		if (msc != null)
			msc.updateFavRecentStates(activity);
	}

	/** In landscape the panel always shows; in portrait it slides in over the dimmed record. */
	public void setOpen(boolean open, boolean animate) {
		boolean wasShowing = getVisibility() == VISIBLE;
		this.open = open;
		applyOpen();
		if (animate && !wasShowing && getVisibility() == VISIBLE) {
			TranslateAnimation slideIn = new TranslateAnimation(-FavsAndHistoryView.getViewWidth(activity), 0, 0, 0);
			slideIn.setDuration(250);
			startAnimation(slideIn);
		}
	}

	public boolean isOpen() {
		return open || UBActivity.isLandscape(activity);
	}

	private void applyOpen() {
		boolean landscape = UBActivity.isLandscape(activity);
		setVisibility(open || landscape ? VISIBLE : GONE);
		if (recordBlack != null)
			recordBlack.setVisibility(open && !landscape ? VISIBLE : GONE);
	}

	public void setRecordBlack(RelativeLayout recordBlack) {
		this.recordBlack = recordBlack;
		if (recordBlack != null) {
			recordBlack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!UBActivity.isLandscape(activity))
						setOpen(false, true);
				}
			});
		}
		applyOpen();
	}

	public void configChanged(UBActivity activity) {
		this.activity = activity;
		applyOpen();
	}

	public void changedConfiguration(Configuration newConfig) {
		if (fahfv != null)
			fahfv.onConfigChanged(activity);
		applyOpen();
	}
}
