/*
 * Configures a supplied WebView to show an info page, wiring a RecordViewClient with handlers
 * chosen by callback type. new_rec opens the tapped record in IndexAndRecActivity, navigation
 * opens web links externally and image links in ImageActivity, and loading_finished hides the
 * progress layout when one is given. A load error hides the WebView and shows the no-data text.
 * getLanguage maps the country-code string resource to a language tag.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.ImageActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.TargetSpecific;
import com.quanetix.android.utility.UBUrl;

import java.util.HashMap;

public class AppInfoView {

    /**
     * The object keeps no state; all work happens here, and what lasts is the client and handlers
     * left on wv.
     */
    public AppInfoView(final UBActivity activity, WebView wv, TextView noDataTV, final RelativeLayout progRL, String urlString) {
        
        wv.setBackgroundColor(Color.argb(0, 0, 0, 0));
        TargetSpecific.v10_applyWebViewCache(wv, activity);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setVerticalScrollBarEnabled(false);
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
        
        
        // IndexRecords are flagged as transmission records before being passed on, and the
        // activity is started for a result with request code 0.
        handlers.put(RecordViewClient.CallbackType.new_rec, 
            	new Handler(new Handler.Callback() {
            		public boolean handleMessage(Message msg) {
            			Record r = (Record)msg.obj;
            			if (r != null) {
            	    		if (r instanceof IndexRecord) {
                    			((IndexRecord)r).setIsTransmissionsRec(true);
                    		}
                			Intent intent = new Intent();
                	    	intent.setClass(activity, IndexAndRecActivity.class);
                			intent.putExtra(UBActivity.IntentExtraField.record.name(),r);
                			activity.startActivityForResult(intent, 0);
            			}
            			return false;
            		}
            	}
            )
        );
        
    	handlers.put(RecordViewClient.CallbackType.navigation, new Handler(
    		new Handler.Callback() {
    			public boolean handleMessage(Message msg) {
    	        	Bundle bundle = msg.getData();
    	        	String webUrl = bundle.getString(RecordView.BundleKey.WEB_LINK.name());
    	        	String internalWebUrl = bundle.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
    				// A plain web link takes precedence over an internal one, and either way it is
    				// opened externally through webLaunch.
    				if (webUrl != null || internalWebUrl != null) {
        				webUrl = (webUrl != null) ? webUrl : internalWebUrl;
        				UBUrl.webLaunch(webUrl, activity);
        			}
    	        	// Image links are checked independently of web links, so a bundle carrying
    	        	// both starts two activities.
    	        	String[] imgLinkInfo = bundle.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
        			if (imgLinkInfo != null) {
        	    		Intent intent = new Intent();
        	    		intent.setClass(activity, ImageActivity.class);
        				intent.putExtra(UBActivity.IntentExtraField.image_link_info.name(),imgLinkInfo);
        		    	activity.startActivity(intent);
        			}

    				return false;
	            }
    		}
    	));

    	// progRL is optional; without it no loading_finished handler is registered.
    	if(progRL != null){
			handlers.put(RecordViewClient.CallbackType.loading_finished, new Handler(
	    		new Handler.Callback() {
	    			public boolean handleMessage(Message msg) {
	    				progRL.setVisibility(View.GONE);
		            	return false;
		            }
				}
			));
    	}

    	
    	Log.i("jjj", "AppInfoView: " + urlString);

    	// Visibility is reset before loading so an earlier error state is cleared.
    	wv.setVisibility(View.VISIBLE);
    	noDataTV.setVisibility(View.GONE);
    	wv.loadUrl(urlString); 

    	// Final copies so the local client class can reach the views.
    	final WebView wv2 = wv;
    	final TextView noDataTV2 = noDataTV;
    	
    	class AppInfoViewClient extends RecordViewClient {

    		public AppInfoViewClient(UBActivity activity,
    				HashMap<CallbackType, Handler> handlers) {
				super(activity, handlers);
			}
        	
    		/**
    		 * Any load error swaps the page for the no-data text; other callbacks stay with
    		 * RecordViewClient.
    		 */
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    		wv2.setVisibility(View.GONE);
	    		noDataTV2.setVisibility(View.VISIBLE);
	    	}
        	
        };
        
    	wv.setWebViewClient(
    		new AppInfoViewClient(activity, handlers)
    	); 
    }
    
    /**
     * Example: uk gives en-GB and zh gives zh-Hans; fr and any other code are returned unchanged.
     */
    public static String getLanguage(Context context) {
    	String countryCode = context.getString(R.string.country_code);
    	if (countryCode.equals("uk")) {
        	countryCode = "en-GB";
    	} else if (countryCode.equals("fr")) {
        	countryCode = "fr";
    	} else if (countryCode.equals("zh")) {
    		countryCode = "zh-Hans";
    	}
    	return countryCode;
    }

    
}
