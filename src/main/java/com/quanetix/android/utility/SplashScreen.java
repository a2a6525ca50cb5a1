/*
 * Reads an optional splash resource of type "SPL" and shows a splash screen in one of two ways.
 * setContent makes the splash the activity's whole content, and addContent lays it over content
 * that is already there and hides it after a delay. The constructor parses the resource once into
 * the when, duration and url fields, and both display methods read those fields. When no resource
 * exists, setContent falls back to a bundled layout, and the 3000 ms default duration stays.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.Arrays;
import java.util.List;

public class SplashScreen {
	public enum When { FG, LN };
	private static final String TAG = "SPL";
	private int duration = 3000;
	private When when = When.LN;
	private String url = "";
	private boolean isCustom = false;
	private UBActivity activity;
	private RelativeLayout splashRL;
	private WebView splashWV;
	
	// The SPL resource extra has the form "<when>-<duration>-<url>"
	public SplashScreen(UBActivity activity) {
		this.activity = activity;
		
		// TAG doubles as the resource type looked up; with no such record every field keeps its
		// default.
		ResourceRec splRec = ResourceDB.getResourceDB(activity).getResourceByType(activity, TAG);
		if (splRec != null) {
			// The limit of 3 keeps any further dashes inside the URL part, so
			// "LN-5000-page-one.html" gives when LN, duration 5000 and url "page-one.html".
			List<String> SPLValues = Arrays.asList( splRec.getExtra().split("-", 3) );
			isCustom = true;
			url = SPLValues.get(2);
			// The first part must match an enum constant name exactly, or valueOf throws.
			when = When.valueOf(SPLValues.get(0));
			try {
				// A non-numeric duration is only logged, and the 3000 ms default stays.
				duration = Integer.parseInt( SPLValues.get(1) );
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
	}
	
	public void setContent() {
		// Check for a custom SPL, and if present display it; otherwise show the default
		if (getIsCustom()) {
			WebView wv = new WebView(activity);
			TargetSpecific.v10_applyWebViewCache(wv, activity);
			// Passing true also clears cached disk files, so each launch fetches the custom splash
			// again.
			wv.clearCache(true);
			wv.loadUrl(getUrl());
			activity.setContentView(wv);
		} else {
			activity.setContentView(R.layout.splash_screen_rl);
		}
	}
	
	public void addContent() {
		activity.getActionBar().hide();
		splashRL = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);	
		splashWV = (WebView) splashRL.findViewById(R.id.wv);	
		TargetSpecific.v10_applyWebViewCache(splashWV, activity);
		splashWV.loadUrl(getUrl());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		activity.addContentView(splashRL, params);
		//make a handler for going away
		Handler handler = new Handler();
		// The Handler posts to the Looper of the thread that called addContent; after duration ms
		// it hides the overlay and shows the action bar that was hidden above.
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				splashRL.setVisibility(View.GONE);
				activity.getActionBar().show();
			}
		}, getDuration());
		
	}
	 
	public int getDuration(){
		return duration;
	}
	
	public When getWhen(){
		return when;
	}
	
	public String getUrl(){
		return url;
	}
	
	public boolean getIsCustom(){
		return isCustom;
	}
	
	public void setActivity(UBActivity activity) {
		this.activity = activity;
	}
	
}
