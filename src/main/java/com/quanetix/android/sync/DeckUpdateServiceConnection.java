/*
 * Talks to a download service by binder messaging. Once bound, it sends a request carrying the
 * base URL, data directory, customer key and creator and partner ids, with the view's Messenger as
 * replyTo so the service answers the view directly. requestCancel sends a cancel message over the
 * same channel, and disconnection sends an unregister message.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DeckUpdateServiceConnection implements ServiceConnection{
	
	private Messenger messengerToService = null;
	private Messenger messengerToView = null;
	private String baseUrl = null;
	private String baseDataDir = null;
	private String customerKey = null;
	private String creatorId = null;
	private String partnerId = null;
	
	/**
	 * Keys of the request Bundle; UPDATE_DECKS carries its own name as its value, acting as a
	 * marker.
	 */
	public static enum BundleValues {
		UPDATE_DECKS, BASE_URL, BASE_DATA_DIR, CUSTOMER_KEY, CREATOR_ID, PARTNER_ID
	}
	
	public DeckUpdateServiceConnection(	Messenger messengerToView, 
			String baseUrl, String baseDataUrl, String customerKey, 
			String creatorId, String partnerId) {
		this.messengerToView = messengerToView;
		this.baseUrl = baseUrl;
		baseDataDir = baseDataUrl;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
		this.partnerId = partnerId;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The service Messenger exists only from this point on; requestCancel checks it for null,
		// so a cancel made before connection is skipped silently.
		messengerToService = new Messenger(service);
		try {
			Log.i("ub", "deck update osc");
			// request message
			Message msg = Message.obtain(null, 1);
			Bundle b = new Bundle();
			b.putString(BundleValues.UPDATE_DECKS.name(), 
					BundleValues.UPDATE_DECKS.name());
			b.putString(BundleValues.BASE_URL.name(), baseUrl);
			b.putString(BundleValues.BASE_DATA_DIR.name(), baseDataDir);
			b.putString(BundleValues.CUSTOMER_KEY.name(), customerKey);
			b.putString(BundleValues.CREATOR_ID.name(), creatorId);
			b.putString(BundleValues.PARTNER_ID.name(), partnerId);
			msg.setData(b);
			msg.replyTo = messengerToView;
			messengerToService.send(msg);
		} catch (RemoteException e) {
			Log.e("ub", "deck update osc: " + e);
		}		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		try {
            // unregister message
            Message msg = Message.obtain(null, 2);
            // Relies on the Messenger set in onServiceConnected; a RemoteException here is only
            // printed.
            messengerToService.send(msg);
        } catch (RemoteException e) {
            // There is nothing special we need to do if the service has crashed.
            e.printStackTrace();
        }
	}
	
	/**
	 * Tell the download service to stop.
	 */
	public void requestCancel() {
		if(messengerToService != null) {
			try {
				// cancel request message
				Message msg = Message.obtain(null, 8);
	            msg.replyTo = messengerToView;
	            messengerToService.send(msg);
			} catch (RemoteException re) {
				
			}
		}
	}
}
