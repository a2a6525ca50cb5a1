package com.quanetix.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.quanetix.android.GCMIntentService;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

/**
 * All the GCM specific stuff resides in this class.
 */

public class GCM {
	
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/*
	 * broadcastReceiver that tells our app when a GCM message
	 * has been received.
	 */
	static final String EXTRA_MESSAGE = "extramessage";
	private static final String DISPLAY_MESSAGE_ACTION = "com.quanetix.android.DISPLAY_MESSAGE";
	private static final BroadcastReceiver handleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);
			Log.i("jjj", "receiver received message: " + newMessage);
		}
	};


	/*
	 * These are used for the gcm registration servlet call
	 */
	private static AsyncTask<Void, Void, Void> registerTask;
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();
	
	
	
	/*
	 * Handler that received gcm messages are sent through.
	 */
	private static Handler messageHandler = null;
	
	
	
	

//- - - - - - - - - - - - - - - - - - - - - -
	
	public static void register(Context appContext) {
		
		//***************************************************
		// we're checking the device has gcm and that we have
		// gcm correctly declared in the manifest
		//***************************************************
		try{
		    GCMRegistrar.checkDevice(appContext);
		    GCMRegistrar.checkManifest(appContext);
		} catch(UnsupportedOperationException e){
			Log.e("jjj", e.toString());
		    return;		
		}
		
		
		/*--------------------------------------------------
		 * Register broadcast receiver for incoming gcm messages.
		 *--------------------------------------------------*/
		appContext.registerReceiver(handleMessageReceiver, new IntentFilter(DISPLAY_MESSAGE_ACTION));
		
		
		
		
		/*--------------------------------------------------
		 * Get GCM registration id (might not be registered).
		 * 
		 * If empty we are NOT registered with google, so we
		 * register using the GCMRegistrar methods.
		 *--------------------------------------------------*/		
		final String regId = GCMRegistrar.getRegistrationId(appContext);		
		
		
		
		
		/*--------------------------------------------------
		*  See if we need to register.
		*--------------------------------------------------*/				
		if (regId.equals("")) {
            // Registers application with GCM.
	        GCMRegistrar.register(appContext, SENDER_ID);
	        
        } else if (GCMRegistrar.isRegisteredOnServer(appContext)) {
			Log.i("jjj", "device already gcm registered");
		} else {
			// Register with our server, but not on the UI thread.
			registerTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					boolean registered = registerWithServer(appContext, regId);
					// On failure, unregister from GCM.
					if (!registered) {
						GCMRegistrar.unregister(appContext);
					}
					return null;
				}				
				@Override
				protected void onPostExecute(Void result) {
					registerTask = null;
				}
			};
			registerTask.execute(null, null, null);
		}
	}

	
	
//- - - - - - - - - - - - - - - - - - - - - -
// SERVER STUFF
	
	protected static final boolean USE_DEBUG_URL = false;
	protected static final String GCM_DEBUG_BASE_URL = "http://192.168.1.138:8899/";
	protected static final String GCM_SERVLET_NAME = "gcmnotificationregistration";

	
	/**
	 * params for this registration artifact
	 * can be used for unregistration too.
	 */
	private static Map<String,String> getParamsForServer(Context context, PropsLoader props, String regId, String subcmd) {
		Map<String,String> params = new HashMap<String, String>();
        params.put("subcmd", subcmd);
        params.put("ck", props.getCustomerKey());
        params.put("appID", context.getPackageName());
        params.put("devID", UBActivity.getDeviceID(context));
        params.put("registrationID", regId);
        return params;
	}
	
	/**
	 * Register this account/device pair within the server.
	 *
	 * @return whether the registration succeeded or not.
	 */
	public static boolean registerWithServer(Context context, final String regId) {
        Log.i("jjj", "registering device (regId = " + regId + ")");
        PropsLoader props = PropsLoader.getProperties(context);
        String serverUrl =  USE_DEBUG_URL ? 
        		GCM_DEBUG_BASE_URL + GCM_SERVLET_NAME 
        		:
        		props.getBaseUrl(context) + "apis/" + GCM_SERVLET_NAME;
        Map<String,String> params = getParamsForServer(context, props, regId, "register");
        
        // The server might be down, so retry a few times.

		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d("jjj", "Attempt #" + i + " to register");
			try {
				post(serverUrl, params);
				GCMRegistrar.setRegisteredOnServer(context, true);
				Log.d("jjj", "server registered");
				return true;
			} catch (IOException e) {
				// retry on any error
				Log.e("jjj", "Failed to register on attempt " + i, e);
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d("jjj", "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// interrupted - exit.
					Log.d("jjj", "Thread interrupted: abort remaining retries!");
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		
		Log.e("jjj", "Failed to register, MAX_ATTEMPTS: " + MAX_ATTEMPTS);
		return false;
	}

	

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(Context appContext) {
		
		GCMRegistrar.checkDevice(appContext);
		GCMRegistrar.checkManifest(appContext);
		appContext.registerReceiver(handleMessageReceiver, new IntentFilter(DISPLAY_MESSAGE_ACTION));				
		final String regId = GCMRegistrar.getRegistrationId(appContext);		
		if (!regId.equals("")) {
			unregisterWithServer(appContext, regId);
		}		
	}
	
	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregisterWithServer(Context context, final String regId) {
        Log.i("jjj", "unregistering device (regId = " + regId + ")");
        PropsLoader props = PropsLoader.getProperties(context);
        String serverUrl =  USE_DEBUG_URL ? 
        		GCM_DEBUG_BASE_URL + GCM_SERVLET_NAME 
        		:
        		props.getBaseUrl(context) + "apis/" + GCM_SERVLET_NAME;
        
        Map<String,String> params = getParamsForServer(context, props, regId, "unregister");
		try {
			post(serverUrl, params);
			GCMRegistrar.setRegisteredOnServer(context, false);
			Log.i("jjj", "device unregistered");
		} catch (IOException e) {
			Log.e("jjj", "unregister failure: " + e.getMessage());
		}
	}


	/*
	 * Specify a handler we can send off messages to when a message
	 * came in from GCM.
	 */
  	public static void registerMessageHandler(Handler h){
  		messageHandler = h;
  	}	
  	public static void unregisterMessageHandler(){
  		messageHandler = null;
  	}
  	
  	
  	/*
	 * Send a message when a gcm message arrives if there is
	 * a registered handler to receive it - otherwise the
	 * message is just ignored.
	 */
  	public static void sendMessageThroughRegisteredHandler(GCMIntentService.NotificationAction na) {
  		if(messageHandler != null)
  			messageHandler.sendEmptyMessage(na.ordinal());
  	}
  	
  	
  	/**
	 * Issue a POST request to the server.
	 *
	 * @param endpoint POST address.
	 * @param params request parameters.
	 *
	 * @throws IOException propagated from POST.
	 */
	private static void post(String endpoint, Map<String, String> params) throws IOException 
	{      
	     URL url;      
	     try {              
	          url = new URL(endpoint);      
	          } catch (MalformedURLException e) {              
	          	  throw new IllegalArgumentException("invalid url: " + endpoint);
	          }
	     
	     StringBuilder bodyBuilder = new StringBuilder();
	     Iterator<Entry<String, String>> iterator = params.entrySet().iterator();

	     // constructs the POST body using the parameters      
	     while (iterator.hasNext()) { 
	          Entry<String, String> param = iterator.next();
	          bodyBuilder.append(param.getKey()).append('=').append(param.getValue());          
	          if (iterator.hasNext()) {              
	        	  bodyBuilder.append('&');
	          }     
	     }

	     String body = bodyBuilder.toString();
	     Log.i("jjj", "Posting to " + url);
	     byte[] bytes = body.getBytes();      
	     HttpURLConnection conn = null;
	     
	     try {
	          conn = (HttpURLConnection) url.openConnection();
	          conn.setDoOutput(true);
	          conn.setUseCaches(false);
	          conn.setFixedLengthStreamingMode(bytes.length);
	          conn.setRequestMethod("POST");
	          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	          // post the request
	          OutputStream out = conn.getOutputStream();
	          out.write(bytes);
	          out.close();

	          // handle the response
	          int status = conn.getResponseCode();  
	          
	          if (status != 200) {            
	        	  throw new IOException("Post failed with error code " + status);
	         }
	     } finally 
	     {
	          if (conn != null) 
	          {              
	        	  conn.disconnect();         
	          }     
	     }
	}

}
