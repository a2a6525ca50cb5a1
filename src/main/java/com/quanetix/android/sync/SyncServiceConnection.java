/*
 * Acts as the client side of the SyncService Messenger link. Once bound, it sends one register
 * message with the profile fields, data directory and base URL, and sets replyTo to the view's
 * Messenger so status updates go straight to the view. After that it only forwards a cancel
 * request or, on disconnect, an unregister message. The BundleValues constant names serve as the
 * Bundle keys that the service reads.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SyncServiceConnection implements ServiceConnection {

  /**
   * Keys are the constant names; SYNC_DISPLAY_TEXT is the key SyncStatus uses for the status text.
   */
  public enum BundleValues {
    NULL,
    CUSTOMER_KEY,
    CREATOR_ID,
    PARTNER_ID,
    NAO_FOR_STATS,
    TABLET_MODE,
    PROFILE_STRING,
    BASE_DATA_DIR,
    BASE_URL,
    SYNC_DISPLAY_TEXT;
  }

  private Messenger messengerToService = null;
  private Messenger messengerToView = null;
  private Profile profile = null;
  private String baseDataDir = null;
  private String baseUrl = null;
  
  
  public SyncServiceConnection(Messenger messengerToView, Profile profile, String baseDataDir, String baseUrl) {
    this.messengerToView = messengerToView;
    this.profile = profile;
    this.baseDataDir = baseDataDir;
    this.baseUrl = baseUrl;
  }
  
  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
      messengerToService = new Messenger(service);
      try {
        Message msg = Message.obtain(null, SyncService.MSG_REGISTER_CLIENT);
        Bundle b = new Bundle();
        // Without a profile no data is attached, so the service finds no profile string and
        // answers with fail_null_profile.
        if (profile != null) {
          b.putString(BundleValues.CUSTOMER_KEY.name(), profile.getCustomerKey());
          b.putString(BundleValues.CREATOR_ID.name(), profile.getCreatorId());
          b.putString(BundleValues.PARTNER_ID.name(), profile.getPartnerId());
          b.putInt(BundleValues.NAO_FOR_STATS.name(), profile.getNaoForStats());
          b.putBoolean(BundleValues.TABLET_MODE.name(), profile.getTabletMode());
          b.putString(BundleValues.PROFILE_STRING.name(), profile.getProfileString());
          b.putString(BundleValues.BASE_DATA_DIR.name(), baseDataDir);
          b.putString(BundleValues.BASE_URL.name(), baseUrl);
          msg.setData(b);
        }
        // The service stores this Messenger as the status client, so progress messages reach the
        // view, not this object.
        msg.replyTo = messengerToView;
        messengerToService.send(msg);
      } catch (RemoteException e) {
      }
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
      //unregister your message reply here.
    try {
        Message msg = Message.obtain(null, SyncService.MSG_UNREGISTER_CLIENT);
        messengerToService.send(msg);
    } catch (RemoteException e) {
        e.printStackTrace();
    }
  }
  
  public void requestCancel() {
    // Does nothing until the service has connected.
    if (messengerToService != null) { 
      try {
        Message msg = Message.obtain(null, SyncService.MSG_REQUEST_CANCEL);
        msg.replyTo = messengerToView;
        messengerToService.send(msg);
      } catch (RemoteException e) {
      }
    }
  }
}
