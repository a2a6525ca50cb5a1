package com.quanetix.android.medline;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.view.ThumbLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GrapherenceWebView extends MedlineWebView {
	public static final String API_NAME = "pmidgv";
	private GrapherenceToolbarWrapper gtw = null;
	private boolean useThumbLayout;
	
	public GrapherenceWebView(final UBActivity activity, MedlineCategory mc, String url, final Handler overrideUrlHandler, 
			int resId, final MedlineWebViewContainer mwvc) {
		// The URL handler is built before super runs, so it can only use constructor parameters,
		// not fields of this object.
		super(activity, mc, url, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String url = (String)msg.obj;
				if (url != null) {
					Log.i("ub", "HANDLE THIS::" + url);
					if (url.startsWith("viewdb://grapherence")) {
						mwvc.pushWebView(activity, url);
					} else {
						Message m = new Message();
						m.obj = url;
						overrideUrlHandler.sendMessage(m);
					}
				}
				return false;
			}				
		}), resId, mwvc);
		
		// In tab mode the action bar stays visible.
		if (!activity.getTabMode()) activity.getActionBar().hide();
		
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setUseWideViewPort(true);
		
		// Passing false hides the on-screen zoom buttons while pinch zoom stays on; success
		// decides where the toolbar goes.
		useThumbLayout = GrapherenceWebView.canSetDisplayZoomControls(activity, wv, false);

		// Title taps in the toolbar go to the same overrideUrlHandler as other URLs.
		gtw = new GrapherenceToolbarWrapper(activity, wv, mc, getPMID(url), getType(url), overrideUrlHandler);
		
		if (useThumbLayout) {
			ThumbLayout grapherenceTL = (ThumbLayout)rl.findViewById(R.id.grapherence_thumb_layout);
			grapherenceTL.setContentView(gtw.processView());
			grapherenceTL.setThumbImage(R.drawable.img_toolbar_pull);
		} else {
			RelativeLayout toolbarContainerRL = (RelativeLayout)rl.findViewById(R.id.grapherence_toolbar_container_rl);
			// The container may be absent from the layout, in which case no toolbar is shown.
			if (toolbarContainerRL != null) {				
				toolbarContainerRL.removeAllViews();
				toolbarContainerRL.addView(gtw.processView());
			}			
		}		
	}

	// update grapherence toolbar view
	public void updateToolbar() {
		// Rebuilds the toolbar, which fetches the data again, only for the thumb layout; the fixed
		// container is left unchanged.
		if (useThumbLayout) {
			ThumbLayout grapherenceTL = (ThumbLayout)rl.findViewById(R.id.grapherence_thumb_layout);
			grapherenceTL.setContentView(gtw.processView());
		}
	}
	
    /**
     * Returns true only outside tab mode and only when WebSettings.setDisplayZoomControls was
     * found and invoked; in tab mode, or on any reflection error, it returns false without
     * changing the settings.
     */
    private static boolean canSetDisplayZoomControls(UBActivity activity, WebView wv, boolean display) {
    	boolean result = true;
    	if (!activity.getTabMode()) {
		    try {
		      Class<?> webSettingsClass = Class.forName("android.webkit.WebSettings");
		      Method setDisplayZoomControlsMethod = webSettingsClass.getMethod("setDisplayZoomControls", boolean.class);
		      if (setDisplayZoomControlsMethod != null) {
		    	  setDisplayZoomControlsMethod.invoke(wv.getSettings(), display);
		      	  return result;
		      }      
		    } catch (ClassNotFoundException e) {
		    } catch (SecurityException e) {
		    } catch (NoSuchMethodException e) {
		    } catch (IllegalArgumentException e) {
		    } catch (IllegalAccessException e) {
		    } catch (InvocationTargetException e) {}			
    	}
	    result = false;
	    
	    return result;
    }
}
