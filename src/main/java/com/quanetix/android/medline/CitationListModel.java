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
 * While the count is larger than the rows, a last "load more" row fetches the next page (mapi's start=).
 */
public class CitationListModel extends ListModel {
	private UBActivity activity;
	private String url;
	private boolean loading = false;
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
		url = sd.getURL(mc.getBaseUrl(), customerKey);
		ArrayList<Citation> page = fetch(0);
		if (page != null)
			citations.addAll(page);
		sd.setSearchString(searchString);
		refreshFavorites();
	}

	// The page of citations from start on, with a load-more node at its end if the count goes beyond it; null on error.
	private ArrayList<Citation> fetch(int start) {
		String body = PalmHelper.readUrl(null, url + (start > 0 ? "&start=" + start : ""));
		if (body.length() == 0) {
			error = activity.getString(R.string.no_connection_short_msg);
			return null;
		}
		ArrayList<Citation> page = new ArrayList<Citation>();
		try {
			JSONObject jo = new JSONObject(body);
			error = jo.optString("error");
			spelling = jo.optString("spelling");
			totalCount = jo.optInt("count");
			if (jo.optString("searchString").length() > 0)
				searchString = jo.getString("searchString");
			JSONArray arr = jo.optJSONArray("citations");
			for (int i = 0; arr != null && i < arr.length(); i++)
				page.add(new Citation(arr.getJSONObject(i)));
		} catch (JSONException e) {
			error = "The search could not be completed.";
			return null;
		}
		if (page.size() > 0 && start + page.size() < totalCount)
			page.add(new Citation());
		return page;
	}

	// Replaces the load-more node with the next page, fetched on a worker thread.
	private void loadMore() {
		if (loading)
			return;
		loading = true;
		final int start = citations.size() - 1;
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<Citation> page = fetch(start);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						loading = false;
						if (page != null) {
							citations.remove(start);
							citations.addAll(page);
						}
						notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private void refreshFavorites() {
		favorited = new boolean[citations.size()];
		for (int i = 0; i < favorited.length; i++)
			favorited[i] = !citations.get(i).isLoadMoreNode() && citations.get(i).isFavorited(activity);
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
		Citation c = citations.get(pos);
		return c.isLoadMoreNode() ? null : c;
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		RelativeLayout rl = (RelativeLayout) (convertView != null ? convertView
				: li.inflate(R.layout.medline_citation_item_rl, parent, false));
		Citation c = citations.get(pos);
		boolean more = c.isLoadMoreNode();
		((TextView) rl.findViewById(R.id.title_tv)).setText(more ? activity.getString(R.string.medl_load_more) : c.getTitle());
		((TextView) rl.findViewById(R.id.authors_tv)).setText(more ? "" : c.getAuthors());
		((TextView) rl.findViewById(R.id.source_tv)).setText(more ? "" : c.getSource());
		rl.findViewById(R.id.favorite_iv).setVisibility(favorited[pos] ? View.VISIBLE : View.GONE);
		rl.setBackgroundColor(pos == selected ? 0xFFD6DDF5 : 0);
		rl.setOnClickListener(!more ? null : new View.OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
		rl.setClickable(more);
		return rl;
	}
}
