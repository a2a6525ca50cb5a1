/*
 * Builds a web page panel from the web_rl layout. The page loads with JavaScript on while a
 * progress wheel shows, mail and phone links go to the activity's launchers, and getView returns
 * the panel for a dialog or other container.
 */
package com.quanetix.android.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;

public class InAppWebView {
	private RelativeLayout rl;

	public InAppWebView(final UBActivity activity,String url){
		rl=(RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);

		final RelativeLayout pbrl=(RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);
		pbrl.setVisibility(View.VISIBLE);

		WebView wv=(WebView) rl.findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(url);
		// The WebView stays hidden until the first page finishes; later page starts show the wheel
		// again over a visible page.
		wv.setVisibility(View.GONE);
		
		class InAppWVC extends WebViewClient{
			@Override
			public void onPageFinished(WebView wv, String url) {
				pbrl.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				pbrl.setVisibility(View.VISIBLE);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				Bundle b=new Bundle();
				// When hitTest returns 1 and fills a mail or phone key, that launcher is used, and
				// returning true stops the WebView from loading the link.
				if(RecordViewClient.hitTest(activity, view, url, b,false,false)==1){
					String mailto=b.getString(RecordView.BundleKey.MAILTO.name());
					if(mailto!=null){
						UBActivity.emailLaunch(mailto,activity);
						return true;
					}
					String tel=b.getString(RecordView.BundleKey.PHONE.name());
					if(tel!=null){
						UBActivity.phoneLaunch(tel,activity);
						return true;
					}
				}
				
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
		wv.setWebViewClient(new InAppWVC());
		wv.requestFocus(View.FOCUS_DOWN);
		wv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taking focus on down or up lets the page receive input; returning false leaves
				// the touch to the WebView.
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if(!v.hasFocus()){
						v.requestFocus();
					}
				}
				return false;
			}
		});
	}

	public RelativeLayout getView(){
		return rl;
	}

	public WebView getWebView(){
		// Looked up on each call rather than stored.
		return (WebView) rl.findViewById(R.id.wv);
	}
}
