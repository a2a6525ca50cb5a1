/*
 * Builds a sign-in web page inside an inflated layout that holds a WebView, a back button, a
 * title, a done button and a progress overlay. For the activate, sign-in and create-account API
 * URLs, it first fetches the page off-thread. If a braced payload is found, it sends that payload
 * with handlerFlag to overrideUrlHandler instead of showing the page; otherwise, and for all other
 * URLs, init loads the URL. On account pages, the client keeps the WebView hidden and runs
 * JavaScript that passes the form data and HTML to the FunctionCallInterceptor registered as
 * "DATAOUT". The interceptor can ask init to load another URL through its callback handler.
 */
package com.quanetix.android.utility;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecordView;

public class SignInWebView
{
	private WebView webView;
	private RelativeLayout rl;
	private TextView webTitleTV;
	private Button back;
	private Button doneB;

	public SignInWebView(final UBActivity ubActivity, String url, Handler overrideUrlHandler, final int handlerFlag,
						 boolean showNav)
	{
		rl = (RelativeLayout) ubActivity.getLayoutInflater().inflate(R.layout.web_with_nav_rl, null);
		// The progress overlay stays visible until the first onPageFinished hides it.
		pbrl = (RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);
		pbrl.setVisibility(View.VISIBLE);

		webView = (WebView) rl.findViewById(R.id.wv);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
	    // The WebView stays hidden until onPageFinished decides whether this page should be shown.
	    webView.setVisibility(View.GONE);
		Button forward = (Button) rl.findViewById(R.id.forward_b);
		forward.setVisibility(View.GONE);
		back = (Button) rl.findViewById(R.id.back_b);
		webTitleTV = (TextView) rl.findViewById(R.id.web_title_tv);
		doneB = (Button) rl.findViewById(R.id.done_b);

		back = (Button) rl.findViewById(R.id.back_b);
		// Starts disabled; updateTopPanel enables it once the WebView has history.
		back.setEnabled(false);
		back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
				webView.goBack();
            	//need to check if this button should be enabled or not...
            	updateTopPanel();
            }
        });

		if (!showNav)
		{
        	back.setVisibility(View.GONE);
        	forward.setVisibility(View.GONE);
		}

		this.overrideUrlHandler = overrideUrlHandler;
		// Each message from the interceptor carries a URL in obj, which is loaded through init.
		fci = new FunctionCallInterceptor(overrideUrlHandler, handlerFlag, new Handler(new Handler.Callback(){
            @Override
            public boolean handleMessage(Message msg) {
                init(ubActivity, (String)msg.obj);
                return false;
            }
        }));
		// The name "DATAOUT" must match the window.DATAOUT calls in the JavaScript run from
		// onPageFinished.
		webView.addJavascriptInterface( fci, "DATAOUT" );
		//get web data if url calls one of the specified API's below, otherwise load up the page.
		if (url.contains("apis/activate-account") || url.contains("apis/account-signin-api") ||
				url.contains("apis/account-create-api"))
		{
			Log.i("jjj", "SignInWebView gettingWebData, url: " + url);
			final String finalUrl = url;
			PalmHelper.getWebDataInThread(ubActivity, url, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					String ret = FunctionCallInterceptor.extractBracedContent((String)msg.obj);
					// A null extraction means there is no payload to forward, so the page is
					// loaded and shown normally instead.
					if (ret != null)
					{
						Message msg2 = new Message();
						msg2.obj = ret;
						// arg1 carries handlerFlag so the receiving handler can tell which kind of
						// request produced the payload.
						msg2.arg1 = handlerFlag;
						overrideUrlHandler.sendMessage(msg2);
					}
					else
					{
						init(ubActivity, finalUrl);
					}
					return false;
				}
			}));
		}
		else
		{
			Log.i("jjj", "SignInWebView calling init, url: " + url);
			init(ubActivity, url);
		}
	}

	private Handler overrideUrlHandler = null;
	private FunctionCallInterceptor fci = null;
	private String prevUrl = null;
	private RelativeLayout pbrl;

	public void setDoneButtonListener(android.view.View.OnClickListener ocl)
	{
		doneB.setOnClickListener(ocl);
	}
	public RelativeLayout getView()
	{
		return rl;
	}

	/**
	 * Every call installs a fresh WebViewClient and touch listener, replacing any set by earlier
	 * calls.
	 */
	private void init(final UBActivity ubActivity, String url)
	{
		webView.loadUrl(url);

		class InAppWVC extends WebViewClient
	    {
			@Override
		    public void onPageFinished(WebView wv, String url)
		    {
				Log.i("jjj", "SignInWebView onPageFinished, url: " + url);
				pbrl.setVisibility(View.GONE);
				updateTopPanel();

				//landed on one of the account urls, submit any form data
				if (url.endsWith("jop") ||
                    url.contains("login-api") ||
                    url.contains("apis/account-update") ||
                    url.contains("apis/account-signin-api") ||
                    url.contains("apis/account-create-api"))
				{
					// prevUrl makes each account URL take two passes. On the first finish of URL
					// A, prevUrl becomes A, the form data is extracted and the view stays hidden.
					// When A finishes again, prevUrl is cleared and the view is shown.
					if (url.equals(prevUrl))
					{
						//second pass for the same url
						prevUrl = null;
						wv.setVisibility(View.VISIBLE);
					}
					else
					{
						prevUrl = url;
						// The action URL is set before the scripts run, so the interceptor's
						// callbacks know which page they came from.
						fci.setActionUrl(url);
						//grab any fields from update page
						wv.loadUrl( "javascript:window.DATAOUT.processFormData(decodeURIComponent($(\"form\").serialize()));" );
						wv.loadUrl( "javascript:window.DATAOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);" );
						wv.setVisibility(View.GONE);
					}
				}
				else
				{
					wv.setVisibility(View.VISIBLE);
				}
       }
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favIcon)
		{
			pbrl.setVisibility(View.VISIBLE);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Bundle b = new Bundle();
			// Hit type 1 with a mailto or phone entry in the bundle is handed to the email or
			// phone launcher, and the load is consumed. Everything else loads normally.
			int hitType = RecordViewClient.hitTest(ubActivity, view, url, b, false, false);

			if (hitType == 1)
			{
				String mailToUrl = b.getString(RecordView.BundleKey.MAILTO.name());
				if (mailToUrl != null)
				{
					UBActivity.emailLaunch(mailToUrl, ubActivity);
					return true;
				}
				String phoneUrl = b.getString(RecordView.BundleKey.PHONE.name());
				if (phoneUrl != null)
				{
					UBActivity.phoneLaunch(phoneUrl, ubActivity);
					return true;
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

    webView.setWebViewClient(new InAppWVC());
    webView.requestFocus(View.FOCUS_DOWN);
    // Requesting focus on touch down and up gives page inputs keyboard focus. Returning false lets
    // the WebView still handle the event.
    webView.setOnTouchListener(new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
           switch (event.getAction())
           {
	           case MotionEvent.ACTION_DOWN:
	           case MotionEvent.ACTION_UP:
	                if (!v.hasFocus())
	                    v.requestFocus();
	                break;
           }
           return false;
        }
     });

	}

	private void updateTopPanel()
	{
		//need to check if this button should be enabled or not...
    	back.setEnabled(webView.canGoBack());
		String title = webView.getTitle();
		String url = webView.getUrl();

		//handle no title
		if (url != null && (title == null || title.length() == 0) && url.contains(".svg"))
		{
			webTitleTV.setText(webView.getContext().getString(R.string.grapherence));
		}
		else
		{
			webTitleTV.setText(title);
		}
	}

	public boolean canGoBack()
    {
        return webView.canGoBack();
    }
	public void goBack()
	{
		webView.goBack();
	}
	public void hideButtons()
	{
		// The null checks guard against calls made before the buttons exist.
		if (back != null)
			back.setVisibility(View.GONE);
		if (doneB != null)
			doneB.setVisibility(View.GONE);
	}
}
