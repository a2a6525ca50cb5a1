package com.quanetix.android.medline;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;

/**
 * Shows one citation: the capi page of its PMID, with favourite, full-text and share buttons.
 * Opening it saves the citation to Recent.
 */
public class CitationView implements ResultViewWrapper {
	private LinearLayout ll;
	private UBActivity activity;
	private Citation c;

	public CitationView(final UBActivity activity, final MedlineResultsFlipper mrf, final MedlineCategory mc, final Citation c) {
		this.activity = activity;
		this.c = c;
		ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.medline_citation_ll, null);
		ll.findViewById(activity.getTabMode() ? R.id.up_ll : R.id.back_b).setVisibility(View.GONE);

		String url = mc.getBaseUrl() + Citation.CIT_API_NAME + "/" + c.getPMID() + "?ck=" + PropsLoader.getProperties(activity).getCustomerKey()
				+ "&ln=" + activity.getString(R.string.country_code) + "&pl=" + UBActivity.getPlatform(activity.getTabMode());
		MedlineWebView mwv = new MedlineWebView(activity, mc, url, mrf.getOverrideUrlHandler(), R.layout.web_rl, null);
		((RelativeLayout) ll.findViewById(R.id.citation_rl)).addView(mwv.getView(),
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		MedlineDB.getDB(activity).saveSavable(c, false);
		updateFavoritesState();

		ll.findViewById(R.id.favorite_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MedlineDB db = MedlineDB.getDB(activity);
				if (c.isFavorited(activity))
					db.deleteSavable(MedlineDB.SavableType.citation, c.getKeyString(), true);
				else
					db.saveSavable(c, true);
				mrf.notifyFavoritesListModelChanged();
			}
		});

		String link = null;
		try {
			link = c.getFirstFullText().getLink();
		} catch (Exception e) {
		}
		final String fullTextUrl = link;
		View fullTextB = ll.findViewById(R.id.full_text_b);
		fullTextB.setVisibility(fullTextUrl == null ? View.GONE : View.VISIBLE);
		fullTextB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UBUrl.webLaunch(fullTextUrl, activity);
			}
		});

		ll.findViewById(R.id.share_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dialog d = new Dialog(activity);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				SocialListView slv = new SocialListView(activity, activity, c.getPMID(), mc);
				slv.setDialog(d);
				d.setContentView(slv);
				d.show();
			}
		});
	}

	public ViewGroup getView() {
		return ll;
	}

	public void updateFavoritesState() {
		ll.findViewById(R.id.favorite_b).setBackgroundResource(c.isFavorited(activity)
				? R.drawable.btn_states_medl_favorite_on : R.drawable.btn_states_medl_favorite_off);
	}
}
