/*
 * Holds one fast-scrolling, light-grey list and fills it with a journal's article adapter; each
 * displayTOC call replaces the adapter on the same list.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.record.Journal;

public class JournalTOCView {
	private ListView lv;
	
	public JournalTOCView(Activity activity) {
		lv = (ListView)activity.getLayoutInflater().inflate(R.layout.lv, null);
		lv.setFastScrollEnabled(true);
		lv.setBackgroundColor(Color.rgb(237, 237, 237));
	}
	
	public ListView getListView() {	
		return lv;
	}

	public void displayTOC(LayoutInflater li, Handler onlineLinkHandler, Journal j) {
		lv.setAdapter(j.getArticleAdapter(li, onlineLinkHandler));
	}
}
