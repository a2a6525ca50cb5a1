package com.quanetix.android.medline;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView;

import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * MedlineWebView class is used for embedding medline web view in the existing application
 *
 */
public class MedlineWebView {

    /**
     * Root of the inflated layout, handed to callers by getView.
     */
    protected RelativeLayout rl;
    /**
     * Embedded browser found inside rl under R.id.wv; back navigation delegates to its history.
     */
    protected WebView wv;
    
    /**
     * Creates an instance of the class
     * @param activity Activity that contains this instance
     * @param mc Medline category that supplies the base URL
     * @param baseURL Initial URL string that is loaded
     * @param overrideUrlHandler Handler that is called to handle click for the URLs that should not be federated
     * @param resID Layout resource inflated as the root view
     * @param mwvc Container view that holds this one together with Grapherence web view and control buttons.
     * 			If this view is created with the container view still Grapherence web view has to be passed 
     * 			in as an baseURL and therefore it is filtered out from parameters to load in the web view.
     * 			If this parameter is null, Grapherence web view will load anyway
     */
    @SuppressLint("SetJavaScriptEnabled")
    public MedlineWebView(final UBActivity activity, final MedlineCategory mc, String baseURL, final Handler overrideUrlHandler, int resID,
    		final MedlineWebViewContainer mwvc) {
    	// Inflated with no parent, so the caller must attach the returned layout to a view tree
    	// itself.
    	rl = (RelativeLayout) activity.getLayoutInflater().inflate(resID, null);
    	
    	// Progress overlay is visible from construction, hidden in onPageFinished and shown again
    	// in onPageStarted.
    	final RelativeLayout pbrl = (RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);
    	pbrl.setVisibility(View.VISIBLE);
    	
    	String urlStr = baseURL;
        wv = (WebView) rl.findViewById(R.id.wv);
        wv.getSettings().setJavaScriptEnabled(true);

        // On API level 10 or lower the URL gets an extra "nosvg=t" parameter, joined with an
        // ampersand so it extends an existing query string.
        int deviceApi = Build.VERSION.SDK_INT;
        if (deviceApi <= 10)
        	urlStr += "&nosvg=t";
        
		Log.i("jjj", "medline wv url: " + urlStr);

		if ( (mwvc == null) || !mwvc.getIsGrapherenceUrl(urlStr)) {
	        wv.loadUrl(urlStr);			
		}
		
	        // The WebView stays hidden until the first onPageFinished makes it visible.
	        wv.setVisibility(View.GONE);

        // Local client class that captures pbrl, mwvc, activity, mc and overrideUrlHandler from
        // the constructor.
        class InAppWVC extends WebViewClient {
    		@Override
    		public void onPageFinished(WebView wv, String url) {
    			
    			pbrl.setVisibility(View.GONE);
    			wv.setVisibility(View.VISIBLE);
    			// A GrapherenceWebView reports the GRAPH_TITLE sentinel, so the container shows
    			// its banner in place of the page title.
    			if (mwvc != null)
    				mwvc.addTopPanelTitle(
    						MedlineWebView.this instanceof GrapherenceWebView ? MedlineWebViewContainer.GRAPH_TITLE : wv.getTitle());
    		}
    		
    		@Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {			
    			pbrl.setVisibility(View.VISIBLE);
    		}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean rv;
                
                // hitTest fills this bundle with the mail or phone value when it recognizes one.
                Bundle b = new Bundle();
                // 1: the URL was recognized as a mailto/phone link
                if (RecordViewClient.hitTest(activity, view, url, b, false, false) == 1) { 
                	// Mail is checked before phone, so a bundle holding both launches only the
                	// email client.
                	String mailto = b.getString(RecordView.BundleKey.MAILTO.name());
                	if (mailto != null) {
                		UBActivity.emailLaunch(mailto, activity);
                		return true;
                	}

                	String tel = b.getString(RecordView.BundleKey.PHONE.name());
                	if (tel != null) {
                		UBActivity.phoneLaunch(tel, activity);
                		return true;
                	}
                }

                // When a handler is present, every URL not launched as mail or phone is consumed
                // here (rv becomes true), so the WebView itself never navigates.
                if (overrideUrlHandler != null) {
                	if (url.matches("searchdb://medline.*")) { 
    		        	String pmid = getPMID(url);
    		        	if (pmid != null) {
    		        		final String finalUrl = url;
    		        		// The title fetch is asynchronous; this callback Handler is bound to
    		        		// the calling thread's Looper and runs when the title message arrives.
    		        		MedlineWebView.getCitationTitleFromJSONGivenPMID(activity, mc, pmid, new Handler(new Handler.Callback() {
    		                    public boolean handleMessage(Message m) {
    		                    	String title = (String) m.obj;
    		                    	Message msg = new Message();
    		                    	msg.obj = new String(finalUrl + 
    		                    			((title == null) || (title.length() == 0) ? "" : "&" + Citation.FieldName.TITLE.name() + "=" + m.obj));
    		                    	overrideUrlHandler.sendMessage(msg);
    		                        // Returning false lets the Handler fall through to its own
    		                        // handleMessage, which does nothing here.
    		                        return false;
    		                    }
    		        		}));
    		        	} else {
    	                	// A medline URL with no id parameter is forwarded unchanged.
    	                	Message msg = new Message();
    	                	msg.obj = url;
    	                	overrideUrlHandler.sendMessage(msg);    		        		
    		        	}
    	        	} else {
    	            	Message msg = new Message();
    	            	msg.obj = url;
    	            	overrideUrlHandler.sendMessage(msg);
    	        	}
    	            
    	            rv = true;
                }
                else {
                    // With no override handler, the default WebViewClient decision applies.
                    rv = super.shouldOverrideUrlLoading(view, url);
                }
                
                return rv;
            }
        }
        
        wv.setWebViewClient(new InAppWVC());
        wv.requestFocus(View.FOCUS_DOWN);
        // Focus is requested again on touch down and up whenever the view has lost it; returning
        // false leaves the event to the WebView's normal handling.
        wv.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });		
    }
    
    /**
     * Method to return prepared layout with web view inside
     * @return RelativeLayout instance with web view inside
     */
    public RelativeLayout getView() {
    	return rl;
    }
    
    public boolean canGoBack() {
    	return wv.canGoBack();
    }
    
    public void goBack() {
    	wv.goBack();
    }
    
    protected static String getPMID(String valuesDBUrl) {
		
        String result = null;
		
        Uri uri = Uri.parse(valuesDBUrl);
        String query = uri.getQuery();
		
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            final String paramStr = st.nextToken();
            final StringTokenizer paramST = new StringTokenizer(paramStr, "=");
            if (paramST.countTokens() == 2) {
                if (paramST.nextToken().equals("id")) {
                    result = paramST.nextToken();
                    break;
                }
            }
		}
		
        return result;
    }

    /**
     * Same parsing as getPMID, but for the "t" parameter, and it returns an empty string rather
     * than null when the parameter is absent.
     */
    protected static String getType(String valuesDBUrl) {
		
        String result = "";
		
        Uri uri = Uri.parse(valuesDBUrl);
        String query = uri.getQuery();
		
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            final String paramStr = st.nextToken();
            final StringTokenizer paramST = new StringTokenizer(paramStr, "=");
            if (paramST.countTokens() == 2) {
                if (paramST.nextToken().equals("t")) {
                    result = paramST.nextToken();
                    break;
                }
            }
		}
		
        return result;
    }

    /**
     * Path segment added to the category's base URL to form the citation lookup request.
     */
    protected static final String CITATION_INFO_API_NAME = "tapi";
    
    /**
     * Builds baseUrl + "tapi/" + PMID + "?ck=<customer key>&ln=<country code>" and fetches it on a
     * background thread through PalmHelper. The JSON reply is then turned into a title string for
     * postHandler. The result comes only through postHandler; the method itself returns right
     * away.
     */
    public static void getCitationTitleFromJSONGivenPMID(UBActivity activity, MedlineCategory mc, String PMID, final Handler postHandler) {
    	PropsLoader props = PropsLoader.getProperties(activity);
    	String custKey = props.getCustomerKey();
    	String language = activity.getString(R.string.country_code);
    	String url = mc.getBaseUrl() + MedlineWebView.CITATION_INFO_API_NAME + "/" + PMID + "?ck=" + custKey + "&ln=" + language;
    	
    	// PostThreadHandler is created with the default constructor, so it is bound to the Looper
    	// of the thread that calls getCitationTitleFromJSONGivenPMID.
    	class PostThreadHandler extends Handler {
            public void handleMessage(Message m) {
                String s = (String)m.obj;
                // A null or empty response body yields an empty title instead of an error.
                if ( (s != null) && (s.length() > 0)) {
                	Message msg = new Message();
		            try {
		            	JSONObject jo = new JSONObject(s);
		            	// getString throws if the TITLE key is missing or cannot be read as a
		            	// string; the catch below then sends an empty title, so each delivered
		            	// response produces exactly one message to postHandler.
		            	String value = jo.getString("TITLE");
		            	msg.obj = value;
	                	postHandler.sendMessage(msg);
		            }
		            catch (JSONException e) {
		            	msg.obj = "";
		            	postHandler.sendMessage(msg);
		            }
                } else {
                	Message msg = new Message();
                	msg.obj = "";
                	postHandler.sendMessage(msg);
                }
            }
    	}

    	Handler postThreadHandler = new PostThreadHandler(); 
		PalmHelper.getWebDataInThread(activity, url, postThreadHandler);
    }
}
