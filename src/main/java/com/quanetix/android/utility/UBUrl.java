/*
 * Decides whether a URL belongs in the app's own browser and launches URLs in an external viewer.
 * useInternalBrowser matches the URL's host against host fragments stored in resources of type
 * IWL, then falls back to a fixed substring; webLaunch sends an ACTION_VIEW intent, using a fixed
 * fallback page when parsing hits a null.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class UBUrl {

	/**
	 * Yields an empty host for malformed input instead of throwing.
	 */
	private static String getDomainName(String url) {
		String domain = "";
		try {
			URL u = new URL(url);
			domain = u.getHost();
		} catch (MalformedURLException e) {
		}
		return domain;
		
	}
	
	/**
	 * Matching is by substring, not equality: host shop.abc.com matches a stored extra of abc.com;
	 * the host is parsed again on each iteration.
	 */
	public static boolean useInternalBrowser(Context context, String urlToLaunch) {
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		if (resDB != null) {
			ArrayList<Integer> rIDsM = new ArrayList<Integer>();
			resDB.getResIdsByTypeExtra("IWL", null, rIDsM);
			for (int i = 0; i < rIDsM.size(); i++) {
				int resID = rIDsM.get(i);
				ResourceRec resRec = resDB.getResourceByID(context, resID);
				String rrExtra = resRec.getExtra();
				if (getDomainName(urlToLaunch).contains(rrExtra)) {
					return true;
				}
			}
		}
		return getDomainName(urlToLaunch).contains("vendorsite");
	}
	
	/**
	 * startActivity sits in finally so a launch is tried whether the URL parsed or the fallback
	 * was used; a missing handler is logged with the class name of each stack frame and not
	 * rethrown.
	 */
	public static void webLaunch(String urlStr, Activity activity){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try { 
			intent.setData(Uri.parse(urlStr)); 
		} catch (NullPointerException npe) { 
			Log.e("ub", "webLaunch error: " + npe.toString());
			intent.setData(Uri.parse("http://www.vendorsite.example/404")); 
		} finally {
	    	try {
	    		activity.startActivity(intent);
	    	} catch (ActivityNotFoundException ane) {
	    		Log.e("ub", "webLaunch error: " + ane.toString());
			StackTraceElement[] st = ane.getStackTrace();
	    		for (StackTraceElement ste : st) 
					Log.e("ub", ste.getClassName());
	    	}
		}
	}	
	
}
