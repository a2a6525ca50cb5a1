package com.quanetix.android.sync;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpConnectivity {

	/**
	 * Puts inputstream of http post into byte array.  Assumes contents
	 * will fit... use ca. 2k*1024 to be safe.
	 * 
	 * @param buffer
	 * @param url
	 * @param params
	 * @return the buffer contents as a string
	 */	
	public static String httpPost(byte[] buffer,
			String url,
			ArrayList<BasicNameValuePair> params) throws UnknownHostException {
		 DefaultHttpClient httpclient;
		 HttpPost httppost;
		 String ret = "";
		try {
			httpclient = new DefaultHttpClient();
		    httppost = new HttpPost(url);
		    UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params);
		    httppost.setEntity(ent); 
		    
		    HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();

		    InputStream is = entity.getContent();
		    // fill the buffer with the whole file or until the end
		    int len = is.read(buffer, 0, buffer.length);
		    Log.i("jjj", "httpPost, read len: " + len);
		    int pos = 0;
		    while(len > 0) {
		    	pos += len;
		    	len = is.read(buffer, pos, buffer.length - pos);
		    }
		    is.close();
			// Decodes the whole buffer with the platform default charset, not just the pos bytes
			// read, so bytes past the data end up in the string.
			ret = new String(buffer);
		} catch (UnsupportedEncodingException uee) {
			Log.e("ubsync", "httpPost UnsupportedEncodingException: " + uee);
		} catch (UnknownHostException uhe) {
			// Only an unknown host reaches the caller. Other IO and encoding errors return an
			// empty string.
			throw uhe;
		} catch (IOException ioe) {
			Log.e("ubsync", "httpPost IOException: " + ioe);
		}
		return ret;
	}
	
}
