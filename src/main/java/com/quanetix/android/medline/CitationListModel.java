package com.quanetix.android.medline;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.model.ListModel;
import com.quanetix.android.utility.PalmHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of search results, fetched from the mapi service when built (on a worker thread).
 * The answer is {"searchString","count","spelling","error","citations":[{PMID,POS,AUTHORS,...}]}.
 */
public class CitationListModel extends ListModel {
	private UBActivity activity;
	private LayoutInflater li;
	private ArrayList<Citation> citations = new ArrayList<Citation>();
	private boolean[] favorited = new boolean[0];
	private String error = null;
	private String searchString;
	private String spelling = null;
	private int totalCount = 0;
	private int selected = -1;

	public CitationListModel(UBActivity activity, MedlineCategory mc, String customerKey, LayoutInflater li,
			SearchData sd, Handler setNewSearchDataHandler) {
		this.activity = activity;
		this.li = li;
		searchString = sd.getDisplayString();
		String body = PalmHelper.readUrl(null, sd.getURL(mc.getBaseUrl(), customerKey));
		if (body.length() == 0) {
			error = activity.getString(R.string.no_connection_short_msg);
		} else {
			try {
				JSONObject jo = new JSONObject(body);
				error = jo.optString("error");
				spelling = jo.optString("spelling");
				totalCount = jo.optInt("count");
				if (jo.optString("searchString").length() > 0)
					searchString = jo.getString("searchString");
				JSONArray arr = jo.optJSONArray("citations");
				for (int i = 0; arr != null && i < arr.length(); i++)
					citations.add(new Citation(arr.getJSONObject(i)));
			} catch (JSONException e) {
				error = "The search could not be completed.";
			}
		}
		sd.setSearchString(searchString);
		refreshFavorites();
	}

	private void refreshFavorites() {
		favorited = new boolean[citations.size()];
		for (int i = 0; i < favorited.length; i++)
			favorited[i] = citations.get(i).isFavorited(activity);
	}

	public String getError() {
		return error;
	}

	public String getSearchString() {
		return searchString;
	}

	public int getTotalSearchCount() {
		return totalCount;
	}

	public String getSpelling() {
		return spelling;
	}

	public void setSelection(int pos) {
		selected = pos;
		notifyDataSetChanged();
	}

	public void markFavoriteChangeForItem(int pos, boolean fav) {
		favorited[pos] = fav;
	}

	@Override
	public void notifyDataSetChanged() {
		refreshFavorites();
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return citations.size();
	}

	public Object getItem(int pos) {
		return citations.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		RelativeLayout rl = (RelativeLayout) (convertView != null ? convertView
				: li.inflate(R.layout.medline_citation_item_rl, parent, false));
		Citation c = citations.get(pos);
		((TextView) rl.findViewById(R.id.title_tv)).setText(c.getTitle());
		((TextView) rl.findViewById(R.id.authors_tv)).setText(c.getAuthors());
		((TextView) rl.findViewById(R.id.source_tv)).setText(c.getSource());
		rl.findViewById(R.id.favorite_iv).setVisibility(favorited[pos] ? View.VISIBLE : View.GONE);
		rl.setBackgroundColor(pos == selected ? 0xFFD6DDF5 : 0);
		return rl;
	}
}
