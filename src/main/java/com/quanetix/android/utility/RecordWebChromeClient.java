package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecPopupViews;

import org.json.JSONObject;

/**
 * Provides a hook for calling "alert" from JavaScript.
 */
public class RecordWebChromeClient extends WebChromeClient 
{
	private final String TAG = "RecordWebChromeClient";
	private Handler updateSectionsIndexHandler;
	RecordViewClient rvc;

	public RecordWebChromeClient(RecordViewClient rvc, Handler updateSectionsIndexHandler) 
	{
		super();
		this.rvc = rvc;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler; 
	}

	/**
	 * Alerts are used as a message channel. Messages with "ubjs:" open a dialog, and messages with
	 * "sectionindex" are read as JSON and their value is posted to the handler. Every path
	 * confirms and returns true, so no native alert is ever shown, even on a parse error.
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
	{
		String section;
		try 
		{
			//parse out whatever we are looking to discover
			if (message.contains("ubjs:"))
			{
				RecPopupViews.displayAlgorithmDialog(message, rvc, view);
			}
			else if (message.contains("sectionindex"))
			{
				JSONObject jSon  = new JSONObject(message);
				//get the value of sectionindex
				section = jSon.getString("sectionindex");
				
				//message to send to the handler so that it can update the section index
				Message m = new Message();
				m.obj = section;
				m.setTarget(updateSectionsIndexHandler);
				m.sendToTarget();
				result.confirm();
				return true;
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		//prevents message from bubbling up
		result.confirm();
		return true;
	}

}
