/*
 * Wraps a WebView in an inflated layout with a progress overlay, and turns in-page navigation into
 * in-app purchases. The constructor loads the URL, builds a map of four Handlers keyed by
 * RecordViewClient.CallbackType, and installs a RecordViewClient subclass that shows the overlay
 * when a page starts and hides it when the page finishes. Of the handlers in the map, only the
 * navigation one acts: a buy action in its message opens Google Play through Billing, and store
 * errors end in a dialog that finishes the activity. Callers place getView() on screen and use
 * canGoBack/goBack for back navigation.
 */
package com.quanetix.android.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.record.RecordViewClient;

import java.util.HashMap;

public class CatalogWebView {
	private WebView wv;
	private RelativeLayout rl;

	public CatalogWebView(final UBActivity activity, String url) {
		// Inflated with a null parent, so nothing is shown until the caller adds getView() to a
		// container.
		rl = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.catalog_rl, null);
		final RelativeLayout pbrl = (RelativeLayout)rl.findViewById(R.id.progress_wheel_rl); 
		pbrl.setVisibility(View.VISIBLE);
		wv = (WebView)rl.findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		// url must be non-null because equalsIgnoreCase is called on it; an empty string skips
		// loading, and the overlay then stays visible until some page starts and finishes.
		if(!url.equalsIgnoreCase("")) {
			wv.loadUrl(url);
		}
		
		HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
		
		Handler.Callback stlch = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}
		};
		Handler stlh = new Handler(stlch);
		
		Handler.Callback newRecHandler = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}};
		Handler.Callback newSectionHandler = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}};
			
		Handler.Callback navigationHandlerCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				// The bundle key is the enum constant's name() string; a navigation message
				// without this parcelable does nothing.
				InAppAction iaa = b.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
				if(iaa != null) {
					Log.i("jjj", "iaa prod id: " + iaa.getProductId());
					Handler.Callback nihc = new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							String errorMessage = null;
							// arg1 carries the store launch result: codes 1, 2 and 3 each give the
							// shared failure text, a space, and the matching reason (arg1 = 2
							// gives store_launch_fail + " " + store_launch_fail_reason_2); any
							// other code leaves errorMessage null and no dialog appears.
							int resultCode = msg.arg1;
							if(resultCode == 1) {
								errorMessage = activity.getString(R.string.store_launch_fail) + " "
										+ activity.getString(R.string.store_launch_fail_reason_1);
							}
							else if(resultCode == 2) {
								errorMessage = activity.getString(R.string.store_launch_fail) + " "
										+ activity.getString(R.string.store_launch_fail_reason_2);
							}
							else if(resultCode == 3) {
								errorMessage = activity.getString(R.string.store_launch_fail) + " "
										+ activity.getString(R.string.store_launch_fail_reason_3);
							}
							if(errorMessage != null) {
								Handler.Callback handlerCallback = new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										// Runs when the dialog messages this handler, closing the
										// activity after an error.
										activity.finish();
										return false;
									}
								};
								Handler handler = new Handler(handlerCallback);
								UBActivity.showMessageDialog(activity, errorMessage, handler);
							}
							return false;
						}};
					Handler navIapHandler = new Handler(nihc);
					// The result code read above reaches navIapHandler from this call.
					Billing.launchGooglePlay(activity, iaa, navIapHandler);	
				}
				return false;
			}};
		Handler.Callback loadingFinishedHandler = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}};
		Handler newRecHandler_h = new Handler(newRecHandler);
		Handler newSectionHandler_h = new Handler(newSectionHandler);
		Handler navigationHandler = new Handler(navigationHandlerCallback);
		Handler loadingFinishedHandler_h = new Handler(loadingFinishedHandler);
		handlers.put(RecordViewClient.CallbackType.new_rec, newRecHandler_h);
		handlers.put(RecordViewClient.CallbackType.new_section, newSectionHandler_h);
		handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);
		handlers.put(RecordViewClient.CallbackType.loading_finished, loadingFinishedHandler_h);
		
		@SuppressWarnings("rawtypes")
		class CatalogWebViewClient extends RecordViewClient {
			public CatalogWebViewClient(UBActivity activity, HashMap<RecordViewClient.CallbackType, Handler> handlers) {
				super(activity, handlers);
			}
			@Override
			public void onPageFinished(WebView wv, String url) {pbrl.setVisibility(View.GONE);}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {pbrl.setVisibility(View.VISIBLE);}
		}
		wv.setWebViewClient(new CatalogWebViewClient(activity, handlers));
	}
	/**
	 * Back navigation goes through the WebView's own history.
	 */
	public boolean canGoBack() {return wv.canGoBack();}
	public void goBack() {wv.goBack();}
	public RelativeLayout getView() {return rl;}
}
