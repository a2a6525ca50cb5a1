/*
 * Receives calls from page JavaScript and turns them into Handler messages. processFormData
 * fetches actionUrl with the form data as query and sends the reply to overrideUrlHandler, tagged
 * with handlerFlag in arg1; processHTML sends the braced part of the page there instead. The
 * dataProcessed flag is shared by both, so the first handled call blocks every later one. The
 * exception is processHTML's no-brace path, which sends actionUrl to webPageCallbackHandler and
 * clears the flag again.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class FunctionCallInterceptor {
	private Handler overrideUrlHandler;
	private Handler webPageCallbackHandler;
	private int handlerFlag;
	private boolean dataProcessed = false;
	private String actionUrl = null;
	public FunctionCallInterceptor(Handler overrideUHandler, int handlerFlag, Handler webPageCallbackHandler) {
		overrideUrlHandler = overrideUHandler;
		this.handlerFlag = handlerFlag;
		this.webPageCallbackHandler = webPageCallbackHandler;
	}
	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}
	@JavascriptInterface
	public void processFormData(String data) {
		Log.i("jjj", "processFormData, data: " + data);
		if (!dataProcessed) {
			dataProcessed = true;
			// readUrl blocks on the network and returns an empty string on failure, which is still
			// sent. actionUrl must be set before the page calls in.
			String json = PalmHelper.readUrl(null, actionUrl + "?" + data);  // this is providing the data
			Message msg = new Message();
			msg.obj = json;
			msg.arg1 = handlerFlag;
			// Sending through the Handler moves the result off the JavaScript bridge thread onto
			// the Handler's own thread.
			overrideUrlHandler.sendMessage(msg);
		}
	}
	@JavascriptInterface
	public void processHTML(String html) {
		Log.i("jjj", "processHTML, html: " + html);
		if (!dataProcessed) {
			dataProcessed = true;
			// strip out the script data
			String result = extractBracedContent(html);
			Message msg = new Message();
			if (result != null) {
				msg.obj = result;
				msg.arg1 = handlerFlag;
				overrideUrlHandler.sendMessage(msg);
			}
			else {
				msg.obj = actionUrl;
				webPageCallbackHandler.sendMessage(msg);
				dataProcessed = false;
			}
		}
	}
	public static String extractBracedContent(String html) {
		int 	bloc0 = 0, bloc1 = 0;

		bloc0 = html.indexOf('{');
		bloc1 = html.lastIndexOf('}');
		if ((bloc0 != -1) && (bloc1 != -1)) {
			// For "a{x}{y}b" this gives "{x}{y}", from the first opening brace to the last closing
			// brace inclusive.
			return html.substring(bloc0,bloc1 + 1);
		}
		else {
			return null;
		}
	}
}
