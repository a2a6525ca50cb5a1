/*
 * Static helpers that build the contents of record-view popups. They choose from a Bundle which
 * popup is wanted, inflate the recently viewed and sections lists, and show HTML in a WebView
 * dialog. Callers supply the click listeners and handlers, so these methods only build and wire
 * views.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.RecordViewClient;

import java.util.ArrayList;

public class RecPopupViews {
	/**
	 * none is returned when a Bundle asks for none of the other popups.
	 */
	public enum PopupViewType {
		sections,
		crosslinks,
		recently_viewed,
		audio_media_player,
		video_media_player,
		none
	};
	
	/**
	 * Keys are tested in a fixed priority: boolean flags first, then media URLs. A bundle with
	 * SECTIONS_NAV true and an AUDIO_MEDIA_URL yields sections, and a null bundle or one with no
	 * matching key yields none.
	 */
	public static PopupViewType getPopupViewType(Bundle b) {
		if (b != null) {
			if (b.getBoolean(RecordView.BundleKey.SECTIONS_NAV.name())) {
				return PopupViewType.sections;
			} else if (b.getBoolean(RecordView.BundleKey.CROSSLINKS_NAV.name())) {
				return PopupViewType.crosslinks;
			} else if (b.getBoolean(RecordView.BundleKey.RECENTLY_VIEWED.name())) {
				return PopupViewType.recently_viewed;
			} else if (b.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()) != null) {
				return PopupViewType.audio_media_player;
			} else if (b.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()) != null) {
				return PopupViewType.video_media_player;
			}
		}
		return PopupViewType.none;
	}
	
	/**
	 * Returns null when rv reports the list has nothing to show, so callers must check for null
	 * before adding the layout.
	 */
	public static LinearLayout getRecentlyViewedLayout(final Activity activity, final RecordView rv, Handler lvClickHandler) {
		/**
		 * Set up the recently viewed list view
		 */
		LinearLayout recentlyViewedLL = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.recently_viewed_ll, null);
		ListView recentlyViewedLV = (ListView)recentlyViewedLL.findViewById(R.id.recently_viewed_lv);
		if (!rv.setUpRecentlyViewedList(recentlyViewedLV, lvClickHandler)) {
			// nothing to show in the list
			recentlyViewedLL = null;
		}
		
		return recentlyViewedLL;
	}
	
	public static LinearLayout getSectionsLayout(final Activity activity, final ArrayList<IndexRecordSection> sections, AdapterView.OnItemClickListener sectionsOICL) {
		/**
		 * Set up the sections list view
		 */
		LinearLayout sectionsLL = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.sections_ll, null);
		ListView sectionsLV = (ListView)sectionsLL.findViewById(R.id.sections_lv);
		// The adapter reads the caller's sections list directly, and getView ignores convertView,
		// inflating a new row each time.
		BaseAdapter sectionsAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return sections.size();
			}

			@Override
			public Object getItem(int position) {
				return sections.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				IndexRecordSection irs = (IndexRecordSection)getItem(position);
				String prefix = "";
				// Indents two spaces per nesting level; a level-2 section's title gets four
				// leading spaces.
				for (int i = 0; i < irs.level; i ++) {
					prefix += "  ";
				}
				LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.sections_list_item, null);
				TextView tv = (TextView)ll.findViewById(R.id.list_item_tv);
				tv.setText(prefix + irs.title);
				return ll;
			}
			
		};

		sectionsLV.setAdapter(sectionsAdapter);
		sectionsLV.setOnItemClickListener(sectionsOICL);
		
		return sectionsLL;
	}
	
	// Display an algorithm dialog
	public static void displayAlgorithmDialog(final String message, final RecordViewClient rvc, final View view) {
		// Removes every "ubjs:" occurrence and renders what remains as HTML in a zoomable WebView
		// shown inside an AlertDialog.
		String s = message.replace("ubjs:", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

		// The dialog is created empty; the WebView is attached with setView just before it is
		// shown.
		final AlertDialog alert = builder.create();

		WebView wv = new WebView(view.getContext());
		wv.getSettings().setBuiltInZoomControls(true);
						
		// Lets rvc close this dialog: when rvc dispatches close_dialog, the dialog is cancelled,
		// and returning true marks the message as handled.
		rvc.addHandler(RecordViewClient.CallbackType.close_dialog, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				alert.cancel();
				return true;
			}
		}));
		// rvc is also installed as the WebViewClient, so the page's navigation goes through it.
		wv.setWebViewClient(rvc);
		// With a null base URL, relative links in the HTML have no document base to resolve
		// against.
		wv.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
		
		alert.setView(wv);
		
		alert.show();
	}
}
