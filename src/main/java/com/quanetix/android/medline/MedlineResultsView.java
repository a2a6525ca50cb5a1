package com.quanetix.android.medline;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PropsLoader;

import java.text.NumberFormat;

/**
 * This class is used to display a list of citation search results.
 */
public class MedlineResultsView implements ResultViewWrapper {

	/**
	 * mlm and sd are written on the search thread and read on the handler thread. mlm is null
	 * exactly when sd is null.
	 */
	private UBActivity activity;
	private MedlineResultsFlipper mvf;
	private LinearLayout ll = null;
	private RelativeLayout pw = null;
	private CitationListModel mlm = null;
	private SearchData sd = null;
	private String customerKey;
	private LayoutInflater li;
	private MedlineCategory mc;

	/**
	 * Runs on the thread that built this view, once the background search has finished. A null mlm
	 * is the no-search state.
	 */
	private Handler postUpdateHandler =
		new Handler(new Handler.Callback() {

			public boolean handleMessage(Message msg) {
				// Toggle off the progress wheel.
				MedlineResultsView.this.pw.setVisibility(View.GONE);

				// Update the favorite button.
				Button favoriteB = (Button) MedlineResultsView.this.ll.findViewById(R.id.favorite_b);

				// No search results available.
				if (MedlineResultsView.this.mlm == null) {
					// With no search there is nothing to go back to or save, so both buttons are
					// hidden.
					Button backB = (Button) MedlineResultsView.this.ll.findViewById(R.id.back_b);
					if (backB != null) {
						backB.setVisibility(View.GONE);
					}
					favoriteB.setVisibility(View.GONE);
				}
				// There are search results available.
				else {
					favoriteB.setVisibility(View.VISIBLE);

					updateFavoritesState();
				}

				TextView tv = (TextView) MedlineResultsView.this.ll.findViewById(R.id.results_tv);

				// Phone.
				if (activity.getTabMode() == false) {
					// Set the search string text.
					TextView resultsForTV = (TextView) MedlineResultsView.this.ll.findViewById(R.id.results_for_tv);
					// A non-empty error message takes the place of the search string in the
					// header.
					String error = (MedlineResultsView.this.mlm == null ? null : MedlineResultsView.this.mlm.getError());
					String searchString =
						(error != null && error.length() > 0 ? error :
							(MedlineResultsView.this.mlm == null ? null :
								MedlineResultsView.this.mlm.getSearchString()));
					TextView tvResults = (TextView) MedlineResultsView.this.ll.findViewById(R.id.search_string_results_text_view);
					if (searchString != null) {
						tvResults.setText(searchString);
					}

					// Make the results for text invisible if there is an error message.
					if (error != null && error.length() > 0) {
						resultsForTV.setVisibility(View.GONE);
					}
				}

				if (tv != null) {
					// There are no search results.
					if (MedlineResultsView.this.mlm == null) {
						tv.setVisibility(View.GONE);
					}
					// There are search results.
					else {
						// The count is formatted with the default locale's grouping. For example,
						// 12345 shows as "(12,345) " in a US locale. A count of 0 hides the label.
						int totalCount = MedlineResultsView.this.mlm.getTotalSearchCount();
						if (totalCount > 0) {
							tv.setVisibility(View.VISIBLE);

							NumberFormat nf = NumberFormat.getInstance();
							String numberStr = "(" + nf.format(totalCount) + ")";

							// This block adds the number of search
							// results to the display.
							tv.setText("" + numberStr + " ");
						}
						else {
							tv.setVisibility(View.GONE);
						}
					}
				}

				// Get the search string ll.
				LinearLayout searchStringLL = (LinearLayout) MedlineResultsView.this.ll.findViewById(R.id.search_string_ll);

				// There are no search results.
				if (MedlineResultsView.this.mlm == null &&
						searchStringLL != null) {
					searchStringLL.setVisibility(View.GONE);
				}
				// There are search results.
				else if (searchStringLL != null) {
					// mlm is non-null here, because the null case was caught by the branch above.
					String error = MedlineResultsView.this.mlm.getError();
					TextView resultsForTV = (TextView) MedlineResultsView.this.ll.findViewById(R.id.results_for_tv);
					resultsForTV.setVisibility((error == null || error.length() == 0 ? View.VISIBLE : View.GONE));
					TextView searchStringTV = (TextView) MedlineResultsView.this.ll.findViewById(R.id.search_string_text_view);
					String searchString = (error != null && error.length() > 0 ? error : MedlineResultsView.this.mlm.getSearchString());
					if (searchString != null && searchString.length() > 0) {
						searchStringLL.setVisibility(View.VISIBLE);
						searchStringTV.setText(searchString);
					}
					else {
						searchStringLL.setVisibility(View.GONE);
					}
				}

				// Phone or tablet.
				if (activity.getTabMode() == true || activity.getTabMode() == false) {
					// There is a spelling suggestion.
					LinearLayout spellingLL = (LinearLayout) MedlineResultsView.this.ll.findViewById(R.id.spelling_layout);
					final String spelling =
						(MedlineResultsView.this.mlm == null ? null : MedlineResultsView.this.mlm.getSpelling());
					if (spelling != null && spelling.length() > 0) {
						spellingLL.setVisibility(View.VISIBLE);
						TextView spellingTV = (TextView) MedlineResultsView.this.ll.findViewById(R.id.spelling_suggestion_tv);

						// Set the spelling suggestion.
						spellingTV.setText(spelling);

						// Add a click-listener to jump to spelling.
						final String spellingText = spelling;
						// Accepting the suggestion changes the main text of this view's own
						// SearchData and reruns the search in place. No page is pushed.
						spellingTV.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								// Set the new main text without type.
								MedlineResultsView.this.sd.setMainSearchText(
									MedlineSearchContainer.getMainTextParamName(
									MedlineResultsView.this.sd.getFormPage()),
									spellingText);
								updateSearchData(MedlineResultsView.this.sd);
							}
						});
					}
					else {
						spellingLL.setVisibility(View.GONE);
					}
				}

				// Update the results listview.
				ListView lv = (ListView) MedlineResultsView.this.ll.findViewById(R.id.list_view);
				lv.setDividerHeight(0);

				// There are no search results.
				if (MedlineResultsView.this.mlm == null) {
					lv.setVisibility(View.GONE);
				}
				else {
					lv.setVisibility(View.VISIBLE);
					lv.setAdapter(MedlineResultsView.this.mlm);

					// Set the on-click listener when a result is selected.
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						// A tap/click on a medline item.
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Obtain the item that was clicked.
							Citation cit =
								(Citation) MedlineResultsView.this.mlm.getItem(position);
							if (cit != null) {
								// The detail citation view.
								CitationView cv = new CitationView(activity, MedlineResultsView.this.mvf, MedlineResultsView.this.mc, cit);
								// Citations opened from the list slide in. Citation links from the
								// override handler fade in instead.
								MedlineResultsView.this.mvf.pushView(cv, cit.getViewKey(), true);
								MedlineResultsView.this.mlm.setSelection(position);
							}
						}
					});


					// Set the long-click listener when a result/citation is selected.
					lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							// Obtain the item that was long-clicked (pressed).
							Citation cit =
								(Citation) MedlineResultsView.this.mlm.getItem(position);
							if (cit != null) {
								// Toggle the favorite state of the citation.
								MedlineDB mdb = MedlineDB.getDB(activity);
								// favorited holds the state after the toggle, which is then passed
								// to the list model.
								boolean favorited = true;
								if (cit.isFavorited(activity) == true) {
									favorited = false;
									mdb.deleteSavable(MedlineDB.SavableType.citation, cit.getKeyString(), true);
									Toast.makeText(activity, "Citation removed.", Toast.LENGTH_SHORT).show();
								}
								else {
									mdb.saveSavable(cit, true);

									// Title length.
									String title = cit.getTitle();
									// Titles longer than 50 characters are cut to 50 and get
									// "...". For example, an 80-character title shows 50
									// characters followed by "...".
									String abbrTitle = title.substring(0, Math.min(50, title.length()));
									if (abbrTitle.length() < title.length()) {
										abbrTitle += "...";
									}
									Toast.makeText(activity, "\"" + abbrTitle + "\" added to favorites.", Toast.LENGTH_SHORT).show();
								}

								// Update the favorite image in the view.
								MedlineResultsView.this.mlm.markFavoriteChangeForItem(position, favorited);

								// Update list view interface.
								MedlineResultsView.this.mlm.notifyDataSetChanged();

								// Update the favorite image in the view.
								MedlineResultsView.this.mvf.notifyFavoritesListModelChanged();
							}

							// Returning true consumes the long press, so the item click does not
							// fire as well.
							return true;
						}
					});
				}

				// Update the favorite image in the view.
				MedlineResultsView.this.mvf.notifyFavoritesListModelChanged();

				return false;
			}
		});


	/**
	 * Constructor.
	 *
	 * @param activity The activity.
	 * @param mvf The medline view flipper.
	 * @param ll The results view.
	 * @param mc The medline category.
	 * @param searchData The initial search data, if any, for the view.
	 */
	public MedlineResultsView(final UBActivity activity, MedlineResultsFlipper mvf, LinearLayout ll, MedlineCategory mc,
			SearchData searchData) {
		this.mvf = mvf;
		this.activity = activity;
		this.li = activity.getLayoutInflater();
		this.ll = ll;
		this.pw = (RelativeLayout) ll.findViewById(R.id.progress_wheel_rl);
		this.customerKey = PropsLoader.getProperties(activity).getCustomerKey();
		this.mc = mc;

		// Update the data and search results.
		updateSearchData(searchData);

		// Set the favorite button.
		Button favoriteB = (Button) ll.findViewById(R.id.favorite_b);

		favoriteB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (MedlineResultsView.this.sd != null) {
					MedlineDB db = MedlineDB.getDB(activity);
					String keyString = MedlineResultsView.this.sd.getKeyString();

					// The toggle follows the database state, not the current star image.
					if (db.hasSavable(MedlineResultsView.this.sd.getKeyString(), true) == true) {
						db.deleteSavable(MedlineDB.SavableType.citation, keyString, true);
						Toast.makeText(activity, "Search removed from favorites.", Toast.LENGTH_LONG).show();

						// Disable the star.
						v.setBackgroundResource(R.drawable.btn_states_medl_favorite_off);
					}
					else {
						db.saveSavable(MedlineResultsView.this.sd, true);
						Toast.makeText(activity, "Search saved to favorites.", Toast.LENGTH_LONG).show();

						// Enable the star.
						v.setBackgroundResource(R.drawable.btn_states_medl_favorite_on);
					}

					// Update the favorite image in the view.
					mvf.notifyFavoritesListModelChanged();
				}
			}
		});
	}


	/**
	 * Returns the view.
	 *
	 * @return The view.
	 */
	public LinearLayout getView() {
		return this.ll;
	}


	/**
	 * Updates the favorite state of this view's search
	 * and its citation list.
	 */
	public void updateFavoritesState() {
		MedlineDB db = MedlineDB.getDB(this.activity);

		Button favoriteB = (Button) this.ll.findViewById(R.id.favorite_b);
		// sd is non-null here. The post-update path calls this only when mlm exists. The
		// empty-state view, built with null data, is never put on the flipper's stacks.
		if (db.hasSavable(this.sd.getKeyString(), true) == true) {
			// Enable the star.
			favoriteB.setBackgroundResource(R.drawable.btn_states_medl_favorite_on);
		}
		else {
			favoriteB.setBackgroundResource(R.drawable.btn_states_medl_favorite_off);
		}

		// Update image of medline favorite state.
		if (this.mlm != null) {
			this.mlm.notifyDataSetChanged();
		}
	}


	/**
	 * Method to update the search data and perform a new search.
	 *
	 * @param searchData The new search data.
	 */
	private void updateSearchData(final SearchData searchData) {
		// The lock covers only the setup on the calling thread. The search thread's writes to sd
		// and mlm happen outside it.
		synchronized (this) {
			this.pw.setVisibility(View.VISIBLE);

			// Handler that starts a new search with the received search data.
			Handler setNewSearchDataHandler = new Handler(new Handler.Callback() {

				public boolean handleMessage(Message msg) {
					SearchData sd = (SearchData) msg.obj;
					updateSearchData(sd);

					return false;
				}
			});


			new Thread(new Runnable() {
				// Sort and get data.
				public void run() {
					// Both fields are replaced before the UI message is sent. The handler
					// therefore always sees the pair from the same search.
					MedlineResultsView.this.sd = searchData;
					MedlineResultsView.this.mlm = (MedlineResultsView.this.sd == null ? null :
						new CitationListModel(activity, MedlineResultsView.this.mc, customerKey,
							MedlineResultsView.this.li, MedlineResultsView.this.sd, setNewSearchDataHandler));

					// Save the title with the search data to
					// properly provide the favorites list title.
					if (MedlineResultsView.this.sd != null) {
						MedlineDB.getDB(activity).saveSavable(MedlineResultsView.this.sd, false);
					}

					// Show the articles.
					MedlineResultsView.this.postUpdateHandler.sendEmptyMessage(0);
				}
			}).start();
		}
	}
}
