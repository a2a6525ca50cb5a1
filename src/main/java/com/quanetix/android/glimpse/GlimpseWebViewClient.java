/*
 * Routes taps on links inside a WebView, turning each URL into a Message for the navigation
 * Handler passed to the constructor. RecordViewClient.hitTest gets the first chance at the link.
 * If it declines, image links get their parsed parts put in the extras, and other links become a
 * Record chosen by the type of the record set through setCurrentRecord. A message is sent for
 * every URL, handled or not.
 */
package com.quanetix.android.glimpse;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.UBActivity;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.JournalArticle;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecordView;

public class GlimpseWebViewClient extends WebViewClient {


	private UBActivity activity;
	private Record curRec = null;
	private Handler navHandler = new Handler();


	public GlimpseWebViewClient(UBActivity activity, Handler navHandler) {
		super();
		
		this.activity = activity;
		this.navHandler = navHandler;
		
	}


	public void setCurrentRecord(Record curRec) {
		this.curRec = curRec;
	}
	
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		Log.i("ub","url: " + url);
		// String.replace drops every occurrence of the prefix, not only a leading one.
		String target = url.replace("batman:", "");  // remove the "batman:" prefix

		Message msg = new Message();
		Bundle extras = new Bundle();
		boolean handled = false;
		
		// A result of 1 means hitTest dealt with the link, and 0 means it did not, so the checks
		// below run; any other value leaves handled false.
		int hitTestResult = RecordViewClient.hitTest(activity, view, target, extras, true, true);
		if(hitTestResult == 1){
			handled = true;
		}
		else if(hitTestResult == 0){
			// see if it is an embedded image
			if(target.startsWith("img:") || target.startsWith("cat:") || BundleImage.isProperImageUrl(target)){
				String[] imageLinkInfo = BundleImage.processImageUrl(target);
				// The image parts are passed on only when the URL split into exactly three pieces,
				// but the tap counts as handled either way.
				if(imageLinkInfo != null && imageLinkInfo.length == 3)
					extras.putStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name(), imageLinkInfo);
				handled = true;
			} else {
				// Treat it as a link within the current record
				if(curRec == null ){
					Record newRec = Record.createRecord(view.getContext(), target, null, null);
					if(newRec != null){
						msg.obj = newRec;
						extras.putBoolean(RecordView.BundleKey.GLIMPSE_LINK.name(), true);
						handled = true;
					}
				} else if(curRec instanceof IndexRecord) {
					IndexRecord linkRec = new IndexRecord(new RecordUrl(target), null);
					msg.obj = linkRec;
					extras.putBoolean(RecordView.BundleKey.GLIMPSE_LINK.name(), true);
					handled = true;



				} else if(curRec instanceof Journal) {
					Journal journal = (Journal)curRec;

					RecordUrl recUrl = new RecordUrl(target);
					// The table of contents part of the link picks the article; if getArticle
					// returns null, msg.obj is null but the link is still reported handled.
					JournalArticle article = journal.getArticle(recUrl.getToc());
					msg.obj = article;
					extras.putBoolean(RecordView.BundleKey.GLIMPSE_LINK.name(), true);
					handled = true;
				}
			}
		}
		
		if(extras != null)
			msg.setData(extras);
	    navHandler.sendMessage(msg);

		return handled;
	
	}
	
}
