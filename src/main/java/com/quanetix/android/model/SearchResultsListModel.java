/*
 * Shows IndexEntry search results as list rows with a category icon, navigation arrows, a
 * highlighted title and an optional parent name. setResults replaces the entries and stores the
 * search term, and getView uses both to build each row. The icon comes from a resource bundle
 * image when the entry names one, and otherwise from the category icon cache through CategoriesDB.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.ResourceBundle;

import java.util.ArrayList;

public class SearchResultsListModel extends ListModel
{
	private ArrayList<IndexEntry> results;
	private Activity activity;
	private CategoriesDB catsDB;
	/**
	 * A null value turns highlighting off, and setResults stores an empty term as null.
	 */
	private String searchText;
	
	public SearchResultsListModel(Activity activity)
	{
		results = new ArrayList<IndexEntry>();
		searchText = null;
		this.activity = activity;
		catsDB = CategoriesDB.getCategoriesDB(activity);
	}
	
	@Override
	public int getCount() { return results.size(); }

	@Override
	public Object getItem(int position)
	{
		// Positions past the end log an error and return null, but a negative position still
		// throws from ArrayList.get.
		if (position >= results.size()) {
			Log.e("ub", "SearchResultsListModel.getItem out of bounds, results.size: " + results.size() + " position: " + position);
			return null;
		}
		return results.get(position);
	}

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		IndexEntry ie = (IndexEntry)getItem(position);
		RelativeLayout layout = getRelativeLayout(activity, convertView, R.layout.search_result_list_item_rl);
		ImageView iva = (ImageView)layout.findViewById(R.id.record_list_item_iv_arrow);
		ImageView ivba = (ImageView)layout.findViewById(R.id.record_list_item_iv_back_arrow);
		ImageView rli = (ImageView)layout.findViewById(R.id.record_list_item_iv);
		// Rows are recycled, so each branch sets all three image visibilities. An id of -1 shows
		// only the back arrow and keeps the icon's space with INVISIBLE, a subindex shows the
		// forward arrow, and other entries show neither arrow.
		if (ie.getId() == -1) {
			ivba.setVisibility(View.VISIBLE);
			iva.setVisibility(View.GONE);
			rli.setVisibility(View.INVISIBLE);
		}
		else {
			if (ie.isSubindex()) {
				ivba.setVisibility(View.GONE);
				iva.setVisibility(View.VISIBLE);
				rli.setVisibility(View.VISIBLE);
			}
			else {
				ivba.setVisibility(View.GONE);
				iva.setVisibility(View.GONE);
				rli.setVisibility(View.VISIBLE);
			}
		}
		TextView ieTitleTV = (TextView)layout.findViewById(R.id.title_tv);
		TextView ieParentNameTV = (TextView)layout.findViewById(R.id.parent_name_tv);
		
		boolean gotBundleImage = false;
		if (ie.hasImageName()) {
			// The category code is passed as a string id to the bundle image lookup.
			String id = ie.getCatCode() + "";
			ContentImage img = ResourceBundle.getResourceBundle(activity,0).createImage(activity, "cat", id, ie.getImageName(), null);
			// Falls back to the category icon when the bundle gives no image or setImageView
			// reports failure.
			if ((img != null) && img.setImageView(rli))
				gotBundleImage = true;
			else
				gotBundleImage = false;
		}
		if (!gotBundleImage) {
			CatImageCache.getCatImageCache().getCatIcon(activity, catsDB.getCategory(ie.getCatCode()), rli, false);
		}
		
		String title = ie.getName();
		boolean spanSet = false;
		if (searchText != null) {
			// The match is found in lowercased copies but the span is set on the original title.
			// For example, "Heart Rate" with the term "rate" gives startLoc 6 and highlights 6 to
			// 10, which covers "Rate".
			int startLoc = title.toLowerCase().indexOf(searchText.toLowerCase());
			if (startLoc >= 0) {
				Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
				Spannable spanText = spannableFactory.newSpannable(title);
				spanText.setSpan(new BackgroundColorSpan(Color.YELLOW), startLoc, startLoc+searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ieTitleTV.setText(spanText, TextView.BufferType.SPANNABLE);
				spanSet = true;
			}
		}
		// Plain text is used when there is no term or no match, which also replaces any span left
		// on a recycled view.
		if (!spanSet)
			ieTitleTV.setText(title);
		
		String parentName = ie.getParentName();
		// Each case sets visibility explicitly, so a recycled row does not keep showing an earlier
		// row's parent name.
		if (parentName != null) {
			ieParentNameTV.setVisibility(View.VISIBLE);
			ieParentNameTV.setText(parentName);
		}
		else
			ieParentNameTV.setVisibility(View.GONE);
		
		return layout;	
    }
	
	public void setResults(ArrayList<IndexEntry> resultSet, String searchText)
	{
		results.clear();
		results.addAll(resultSet);
		// The entries are copied into this adapter's own list, so later changes to resultSet do
		// not alter the rows, and an empty term is normalized to null.
		this.searchText = ((searchText != null) && (searchText.length() == 0)) ? null : searchText;
	}
}
