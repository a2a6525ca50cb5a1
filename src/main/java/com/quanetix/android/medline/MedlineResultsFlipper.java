package com.quanetix.android.medline;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.IndexPanel;

import java.text.ParseException;
import java.util.Stack;

/**
 * This class manages detail citation flipping access through a back stack.
 */
public class MedlineResultsFlipper extends RelativeLayout {
	/**
	 * The two stacks run parallel to the flipper's children: entry i of each belongs to child i.
	 * curFlipperPage is the index of the child on display, so it stays between 0 and the child
	 * count minus 1.
	 */
	private ViewFlipper viewFlipper = null;
	private int curFlipperPage = 0;
	private Stack<String> viewIdStack = new Stack<String>();
	private Stack<ResultViewWrapper> viewWrapperStack = new Stack<ResultViewWrapper>();

	private UBActivity activity;
	private MedlineCategory mc;
	private IndexPanel indexPanel;


	// Click event handler for url overrides.
	private Handler overrideUrlHandler =
		new Handler(new Handler.Callback() {

			// Routes a link by its scheme. Citation links and searchdb links push a new page onto
			// this flipper. All other links open outside it.
			public boolean handleMessage(Message msg) {
				String url = (String) msg.obj;
				Log.i("ub", "medline link: " + url);
				if (url != null) {
					if (Citation.isCitationUrl(url)) {
						try {
							Citation c = new Citation(url);
							CitationView cv = new CitationView(activity, MedlineResultsFlipper.this, mc, c);
							pushView(cv, c.getViewKey(), false);
						}
						catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// Link to search results page.
					else if (url.startsWith("searchdb://")) {
						// The query part of the link is the serialized search. If it fails to
						// parse, sd stays null and no page is pushed.
						Uri uri = Uri.parse(url);
						String query = uri.getQuery();
						SearchData sd = null;
						try { sd = new SearchData(query); } catch (ParseException e) {}
						if (sd != null) {
							LinearLayout ll =
								(LinearLayout) activity.getLayoutInflater().inflate(activity.getTabMode() ? R.layout.medline_results_ll_tab : R.layout.medline_results_ll, null);
							MedlineResultsView mrv = new MedlineResultsView(activity, MedlineResultsFlipper.this, ll, mc, sd);
							pushView(mrv, sd.getViewKey(), false);
						}
					}
					// Medline web url.
					else if (url.startsWith("viewdb://grapherence")) {
						// Open graph image.
						showWebDialog(url, activity, mc, overrideUrlHandler);
					}
					// Open Publisher Url
					else if (url.startsWith("web://opurl")) {
						// Open Publisher Url.
						url = url.replace("web://opurl?", "");
						UBUrl.webLaunch(url, activity);
					}
					// Open other website url.
					else {
						// Open url in a new view.
						UBUrl.webLaunch(url, activity);
					}
				}

				// Returning false also lets the Handler run its own handleMessage, which does
				// nothing for a plain Handler.
				return false;
			}
		});

	/**
	 * Constructor for creating an empty medline view.
	 *
	 * @param context The context.
	 */
	public MedlineResultsFlipper(Context context) {
		// Leaves activity, category and index panel unset.
		super(context);
	}


	/**
	 * Constructor for showing the initial search view.
	 *
	 * @param activity The activity.
	 * @param mc The medline category.
	 * @param searchData Initial search data.
	 */
	public MedlineResultsFlipper(UBActivity activity, MedlineCategory mc, SearchData searchData, IndexPanel indexPanel) {
		super(activity);

		this.activity = activity;
		this.mc = mc;
		this.indexPanel = indexPanel;

		// Empty state.
		if (searchData == null) {
			// The empty state is added straight to this layout, with no flipper and nothing on the
			// stacks. The first pushView replaces it through removeAllViews.
			LinearLayout ll =
				(LinearLayout) activity.getLayoutInflater().inflate(activity.getTabMode() ? R.layout.medline_results_ll_tab : R.layout.medline_results_ll, null);
			addView(new MedlineResultsView(activity, this, ll, mc, null).getView());
		}
		// Display a new search.
		else {
			updateSearchResults(searchData);
		}
	}


	/**
	 * Helper function that adds the on-click listener to an "Up" button,
	 * which is a toolbar button at the top-left of phones.
	 *
	 * @param upLL the up button layout
	 */
	private void setUpButtonOnClickListener(LinearLayout upLL) {
		if (upLL != null) {
			upLL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// On the first page, Up closes the activity instead of flipping.
					if (canGoBack() == true) {
						showPreviousSlide();

						// The action bar is shown again only after returning to the first page.
						if (MedlineResultsFlipper.this.curFlipperPage == 0) {
							// Restore action bar.
							MedlineResultsFlipper.this.activity.getActionBar().show();
						}
					}
					else {
						activity.finish();
					}
				}
			});
		}
	}


	/**
	 * Initializes a new search results display.
	 *
	 * @param searchData The search data.
	 */
	public void updateSearchResults(SearchData searchData) {
		LinearLayout ll =
			(LinearLayout) activity.getLayoutInflater().inflate(activity.getTabMode() ? R.layout.medline_results_ll_tab : R.layout.medline_results_ll, null);
		MedlineResultsView mrv = new MedlineResultsView(activity, this, ll, mc, searchData);
		pushView(mrv, searchData.getViewKey(), false);
	}



	/**
	 * Sets a new result view.
	 *
	 * @param rvw The view wrapper object.
	 * @param viewKey If a key that is already in the stack is added to the
	 * stack, then the view up to that id is popped off the stack.
	 * @param slide Indicates whether to show a slide effect.
	 */
	public void pushView(ResultViewWrapper rvw, String viewKey, boolean slide) {
		// The first child of a new flipper is displayed without any animation. newlyAddedVF skips
		// the flip for that one child.
		boolean newlyAddedVF = false;
		if (this.viewFlipper == null) {
			this.viewFlipper = new ViewFlipper(this.activity);
			this.removeAllViews();
			this.addView(this.viewFlipper);
			newlyAddedVF = true;
		}

		// Clear the stack past the current point.
		while (this.viewFlipper.getChildCount() > (this.curFlipperPage + 1)) {
			this.viewIdStack.pop();
			this.viewWrapperStack.pop();
			this.viewFlipper.removeViewAt(this.viewFlipper.getChildCount() - 1);
		}

		// If the view already exists in the stack squash back
		// down to that view.
		if ((viewKey != null) && (this.viewFlipper.getChildCount() > 0) &&
				(this.viewIdStack.contains(viewKey) == true)) {
			// Remove views past the found view.
			while ((this.viewIdStack.size() > 0) &&
					(viewKey.equals(this.viewIdStack.peek()) == false)) {
				this.viewIdStack.pop();
				this.viewWrapperStack.pop();
				this.viewFlipper.removeViewAt(this.viewFlipper.getChildCount() - 1);
				this.curFlipperPage--;
			}
		}
		// Add a new view.
		else {
			this.viewIdStack.push(viewKey);
			this.viewWrapperStack.push(rvw);
			ViewGroup vg = rvw.getView();
			viewFlipper.addView(vg);
			// The flip happens after addView, because showNext* does nothing unless a child exists
			// past the current page.
			if (newlyAddedVF == false) {
				if (slide == true) {
					showNextSlide();
				}
				else {
					showNextFade();
				}
			}

			// Set the on click listener on the back button (white).
			setBackButtonOnClickListener((Button) vg.findViewById(R.id.back_b));

			// Set the on click listener on the teal up button (phone only).
			setUpButtonOnClickListener((LinearLayout) vg.findViewById(R.id.up_ll));
		}
	}


	/**
	 * Get the handler used by this class for display of
	 * graphs and links.
	 *
	 * @return The handler.
	 */
	public Handler getOverrideUrlHandler() {
		return this.overrideUrlHandler;
	}


	/**
	 * Handles opening the web view similar
	 * to how the phone does it but in a
	 * pop-up web frame.
	 *
	 * @param url The graph url.
	 * @param activity The activity.
	 * @param mc The medline category.
	 */
	public static void showWebDialog(String url, UBActivity activity, MedlineCategory mc,
			final Handler overrideUrlHandler) {
		// Phones open a separate WebActivity with request code 1. Tablets show a full-screen
		// dialog instead.
		if (activity.getTabMode() == false) {
			Intent i = new Intent();
			i.setClass(activity, WebActivity.class);
			i.putExtra(UBActivity.IntentExtraField.url.name(), url);
			i.putExtra(UBActivity.IntentExtraField.category.name(), mc);
			activity.startActivityForResult(i, 1);
		}
		else {
			final Dialog d = new Dialog(activity, R.style.large_dialog_style);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);

			MedlineWebViewContainer mwvc =
				new MedlineWebViewContainer(activity, mc,
					new Handler(new Handler.Callback() {
						// Links tapped in the dialog are sent to the parent flipper's handler as a
						// fresh Message. The dialog closes on every message, even when the url is
						// null.
						public boolean handleMessage(Message msg) {
							// Open the link in the parent.
							String url = (String) msg.obj;
							Log.i("ub", "gr link " + url);
							if (url != null) {
								Message m2 = new Message();
								m2.obj = url;
								overrideUrlHandler.sendMessage(m2);
							}

							d.dismiss();

							return false;
						}
					}));

			mwvc.setDoneButtonListener(new View.OnClickListener() {
				public void onClick(View v) {
					d.dismiss();
				}
			});
			mwvc.pushWebView(activity, url);
			d.setContentView(mwvc);
			// The window is forced to full size after setContentView, before show.
			WindowManager.LayoutParams lp = d.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			d.getWindow().setAttributes(lp);
			d.show();
		}
	}


	/**
	 * Moves to the next slide.
	 */
	public void showNextSlide() {
		// Does nothing when already on the last child.
		if (this.curFlipperPage < (this.viewFlipper.getChildCount() - 1)) {
			this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slideleftin));
			this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slideleftout));
			this.curFlipperPage++;
			this.viewFlipper.showNext();
		}
	}

	/**
	 * Moves to the previous slide.
	 */
	public void showPreviousSlide() {
		// Does nothing on the first page, so curFlipperPage never goes below 0.
		if (this.curFlipperPage > 0) {
			this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.sliderightin));
			this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.sliderightout));
			this.curFlipperPage--;
			this.viewFlipper.showPrevious();
		}
	}


	/**
	 * Moves to the next view with a fade.
	 */
	public void showNextFade() {
		if (this.curFlipperPage < (this.viewFlipper.getChildCount() - 1)) {
			this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.fade_in));
			this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.fade_out));
			this.curFlipperPage++;
			this.viewFlipper.showNext();
		}
	}


	/**
	 * Moves to the previous view with a fade.
	 */
	public void showPreviousFade() {
		if (this.curFlipperPage > 0) {
			this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.fade_in));
			this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.fade_out));
			this.curFlipperPage--;
			this.viewFlipper.showPrevious();
		}
	}


	/**
	 * Returns true if one can go back past the current view.
	 *
	 * @return True if can go back.
	 */
	public boolean canGoBack() {
		// Page 0 is the bottom of the history, so false means there is nothing to go back to.
		return this.curFlipperPage > 0;
	}


	/**
	 * This method is called to update the favorite state of all of
	 * the views in the history stack.
	 */
	public void notifyFavoritesListModelChanged() {
		// Every page in the history is refreshed, not only the visible one. This way a page
		// reached by going back shows the current favorite stars.
		if (this.indexPanel != null) {
			this.indexPanel.updateFavRecentStates(this.activity);
		}

		for (ResultViewWrapper rvw :  this.viewWrapperStack) {
			rvw.updateFavoritesState();
		}
	}


	/**
	 * A helper function to set the on click listener on the back button.
	 *
	 * @param backButton the back button
	 */
	private void setBackButtonOnClickListener(Button backButton) {
		// A click listener is attached only when the button is enabled.
		if (backButton != null) {
			if (canGoBack() == true) {
				backButton.setEnabled(true);
				backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showPreviousSlide();
					}
				});
			}
			else {
				backButton.setEnabled(false);
			}
		}
	}
}
