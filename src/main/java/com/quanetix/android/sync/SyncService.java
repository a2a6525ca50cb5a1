/*
 * Runs a bound background service that clients drive through a Messenger. A register message
 * carries either deck-update settings or a profile. The service copies those values into fields,
 * starts one worker thread and streams progress back through the shared SyncStatus. On the profile
 * path it prepares a CatsSyncDB first. The thread then syncs resources, SQLite databases, the cats
 * data, favorites and notes in that order, posts a done notification and signals a Handler on the
 * service's main thread, which clears threadStarted and detaches the client so a later register
 * can start a new run.
 */
package com.quanetix.android.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class SyncService extends Service {

  /**
   * Outcome codes reach the client as the ordinal in arg1 of the unregister message:
   * set_request_cancel is 0, fail_null_profile is 1 and fail_cant_create_file is 2.
   */
  public enum SyncResult {
    set_request_cancel,
    fail_null_profile,
    fail_cant_create_file;
  }

  /**
   * A fixed id, so each done notification replaces the previous one instead of stacking.
   */
  public static final int NOTIFICATION_ID = 12;
  
  /**
   * Codes 1, 2 and 8 arrive from clients; codes 2 to 7 are also sent back to the client by
   * SyncStatus, where 2 tells it the run has ended.
   */
  public static final int MSG_REGISTER_CLIENT = 1;
  public static final int MSG_UNREGISTER_CLIENT = 2;
  public static final int MSG_SET_SYNC_TEXT = 3;
  public static final int MSG_SET_NUM_PHASES = 4;
  public static final int MSG_ADVANCE_PHASE = 5;
  public static final int MSG_SET_PHASE = 6;
  public static final int MSG_SET_PROGRESS_IN_PHASE = 7;
  public static final int MSG_REQUEST_CANCEL = 8;
  public static final int MSG_FAIL = 9;
  
  public static final String BASE_URL_APPEND = "cogniq";
  public static final String BASE_URL_DB_APPEND = "syncdb";
  public static final String BASE_URL_USERPASS_LOGIN_APPEND = "login/ub?";

  /**
   * One status object shared by the message handler and the worker thread; it is created once per
   * service instance and is not reset between runs.
   */
  private SyncStatus syncStatus = new SyncStatus();
  /**
   * While true, a register message only swaps the client and replays status; no second worker is
   * started.
   */
  private boolean threadStarted = false;
  private String baseUrl = null;
  private String customerKey = null;
  private String baseDataDir = null;
  private String creatorId = null;
  private String partnerId = null;
  /**
   * Defaults to 1 and is overwritten from each profile bundle.
   */
  private int naoForStats = 1;
  private boolean isTabletMode = false;
  private CatsSyncDB catsSyncDB = null;

  @Override
  public void onCreate() {
  }

  @Override
  public IBinder onBind(Intent arg0) {
    Log.i("jjj", "onBind");
    // Every client message comes through this Messenger and is dispatched to IncomingHandler.
    return mMessenger.getBinder();
  }

  /**
   * Built with the service on the main thread, so IncomingHandler and the completion Handlers it
   * creates all run there.
   */
  final Messenger mMessenger = new Messenger(new IncomingHandler());
  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      Log.i("jjj", "msg.what: " + msg.what);
      switch (msg.what) {
        case MSG_REGISTER_CLIENT:
          Log.i("jjj", "MSG_REGISTER_CLIENT");
            // Registering replays the stored phase, text and progress to the new client, so a
            // client that binds mid-run sees the current state at once.
            syncStatus.setClient(msg.replyTo);
        
          Bundle b = msg.getData();
          Log.i("jjj", "threadStarted: " + threadStarted);
          // A bundle holding the deck-update key takes the deck path; otherwise a profile string
          // is required.
          if (threadStarted == false) {
            String updateDecks = b.getString(DeckUpdateServiceConnection.BundleValues.UPDATE_DECKS.name());
            if (updateDecks != null) {
              baseDataDir = b.getString(DeckUpdateServiceConnection.BundleValues.BASE_DATA_DIR.name());
              baseUrl = b.getString(DeckUpdateServiceConnection.BundleValues.BASE_URL.name());
              customerKey = b.getString(DeckUpdateServiceConnection.BundleValues.CUSTOMER_KEY.name());
              creatorId = b.getString(DeckUpdateServiceConnection.BundleValues.CREATOR_ID.name());
              partnerId = b.getString(DeckUpdateServiceConnection.BundleValues.PARTNER_ID.name());
              Log.i("jjj", "updating decks: " + baseUrl + ", " + customerKey);
              threadStarted = true;
              // The worker sends an empty message here when it finishes. The callback then runs on
              // the main thread, clearing threadStarted and detaching the client without stopping
              // the service. Returning false lets the Handler's own handleMessage run as well, and
              // the base version does nothing.
              Handler ph = new Handler(new Handler.Callback() {
                
                @Override
                public boolean handleMessage(Message msg) {
                  threadStarted = false;
                  syncStatus.removeClient();
                  return false;
                }
              });
              startDeckUpdateThread(ph);
            }
            else {
              String bundleProfileString = b.getString(SyncServiceConnection.BundleValues.PROFILE_STRING.name());
              if (bundleProfileString != null) {
                String bundleCustomerKey = b.getString(SyncServiceConnection.BundleValues.CUSTOMER_KEY.name());
                if (bundleCustomerKey != null) {
                  // Customer key and base URL keep their earlier values when the bundle omits
                  // them, while the other fields are overwritten even with null.
                  customerKey = bundleCustomerKey; 
                }
                baseDataDir = b.getString(SyncServiceConnection.BundleValues.BASE_DATA_DIR.name()); 
                creatorId = b.getString(SyncServiceConnection.BundleValues.CREATOR_ID.name()); 
                partnerId = b.getString(SyncServiceConnection.BundleValues.PARTNER_ID.name());
                naoForStats = b.getInt(SyncServiceConnection.BundleValues.NAO_FOR_STATS.name());
                isTabletMode = b.getBoolean(SyncServiceConnection.BundleValues.TABLET_MODE.name());
                catsSyncDB = new CatsSyncDB(SyncService.this, baseDataDir, creatorId, getPackageName());
                // On failure the service stops and the client receives fail_cant_create_file;
                // break skips starting the thread.
                if (catsSyncDB.getIsOK() == false) { // the cats sync file couldn't be created
                  Log.i("jjj", "catsSyncDB is not ok");
                  stopSelf();
                  threadStarted = false;
                  syncStatus.removeClient(SyncResult.fail_cant_create_file);
                  break;
                }
                Profile.setCatsAndJournals(bundleProfileString, catsSyncDB, baseDataDir, creatorId);
                // One phase per entry counted by getNumCatsForUpdating, plus two; for example, 3
                // gives 5 phases.
                syncStatus.setNumPhases(catsSyncDB.getNumCatsForUpdating() + 2);
                syncStatus.setText(getString(R.string.initializing));
                String bundleBaseUrl = b.getString(SyncServiceConnection.BundleValues.BASE_URL.name());
                if (bundleBaseUrl != null) {
                  baseUrl = bundleBaseUrl; 
                }
  
                threadStarted = true;
                // Unlike the deck path, this completion also calls stopSelf before detaching the
                // client.
                Handler ph = new Handler(new Handler.Callback() {  
                  @Override
                  public boolean handleMessage(Message msg) {
                    stopSelf();
                    threadStarted = false;
                    syncStatus.removeClient();
                    return false;
                  }
                });
                startSyncThread(ph);
              }
              else {
                // Also reached when the client attached no data at all, because the empty bundle
                // has no profile string.
                syncStatus.removeClient(SyncResult.fail_null_profile);
              }
            }
          }
          break;
        case MSG_UNREGISTER_CLIENT:
          // Sends the unregister code to the current client, carrying set_request_cancel if a
          // cancel was requested earlier; the client reference itself is kept.
          syncStatus.removeClient();
          break;
        case MSG_REQUEST_CANCEL:
          // Only raises a flag in the shared status; the worker reads it after notes to choose the
          // canceled exit text.
          syncStatus.setCancelRequested();
          Log.i("jjj", "SyncService: cancel requested");
          break;
        default:
          super.handleMessage(msg);
      }
    }
  }
  
  private void doneNotification(String doneMessage) {
    int icon = R.drawable.img_notification_done_syncing;        // icon from resources
    CharSequence tickerText = getString(R.string.app_name) + " " + getString(R.string.is_done_updating);  // ticker-text
    long when = System.currentTimeMillis();         // notification time
    CharSequence contentTitle = getString(R.string.app_name) + " " + getString(R.string.update);  // message title
    CharSequence contentText = doneMessage;      // message text

    Notification notification = new Notification(icon, tickerText, when);

    // the next two lines initialize the Notification, using the configurations above
    PendingIntent emptyIntent = PendingIntent.getActivity(this, 0, new Intent(this, SyncService.class), 0);
    notification.setLatestEventInfo(this, contentTitle, contentText, emptyIntent);

    Intent activityLaunchIntent = new Intent(SyncService.this, MainActivity.class);
    // The action tells MainActivity that it was opened from the sync notification.
    activityLaunchIntent.setAction(UBActivity.IntentExtraField.sync_notification.name());
    // FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0, so a tap
    // delivers this intent.
    notification.contentIntent = PendingIntent.getActivity(SyncService.this, 0, activityLaunchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
    mNotificationManager.notify(NOTIFICATION_ID, notification);
  }  
  
  private void startDeckUpdateThread(final Handler postThreadHandler) {
    final SyncService service = this;
    Runnable r = new Runnable() {
      @Override
      public void run() {
        SQLiteDB db = new SQLiteDB(baseUrl, baseDataDir, customerKey, creatorId, service);
        // The deck path passes no SyncStatus, and nothing in this thread writes progress to the
        // client.
        db.syncSQLiteDBs(null);
        if (postThreadHandler != null) {
          postThreadHandler.sendMessage(new Message());
        }
      }
    };
    (new Thread(r)).start();
  }
  
  // MAIN SYNC thread
  private void startSyncThread(final Handler postThreadHandler) {
    Runnable r = new Runnable() {
      
      @Override
      public void run() {
        Log.i("sync", "sync service thread started, custkey: " + customerKey);
        ContextWrapper context = SyncService.this;
        // Each later failure overwrites this default, so the last failing step decides the text.
        // If SQLite and cats both fail, the "(2)" text remains, and a cancel overrides everything.
        String serviceExitMsg = getString(R.string.content_up_to_date);
        
        KeepDB kd = new KeepDB();
        // Runs before any sync step, and its outcome is not checked.
        kd.send(context, baseUrl, customerKey, partnerId);
        
        ResSyncDB res = new ResSyncDB(SyncService.this, baseDataDir, baseUrl, customerKey, creatorId, partnerId, isTabletMode);
        // SQLite and cats sync run only if resources succeeded; favorites and notes below run in
        // every case.
        boolean isOk = res.syncResources(syncStatus);
        if (isOk == true) {
          SQLiteDB db = new SQLiteDB(baseUrl, baseDataDir, customerKey, creatorId, SyncService.this);
          boolean isOK = db.syncSQLiteDBs(syncStatus);
          if (isOK == false) {
            serviceExitMsg = context.getString(R.string.update_incomplete) + " (1)";
          }
          boolean catsOnlyIsOk = catsSyncDB.load(syncStatus, baseUrl, customerKey);
          if (catsOnlyIsOk == false) {
            serviceExitMsg = context.getString(R.string.update_incomplete) + " (2)";
          }
        }    
        else {
          serviceExitMsg = context.getString(R.string.components_incomplete);
        }

        SyncFavorites sf = SyncFavorites.getSyncFavorites(context);
        sf.syncUnthreaded(syncStatus, customerKey, baseUrl + SyncFavorites.DEFAULT_BASE_URL_APPEND);

        SyncNotes sn = SyncNotes.getSyncNotes(context);
        sn.syncUnthreaded(syncStatus, true, customerKey, baseUrl + SyncFavorites.DEFAULT_BASE_URL_APPEND);
        
        if (syncStatus.getCancelRequested() == true) {
          serviceExitMsg = context.getString(R.string.update_canceled);
        }
        
        // Collapses the display to a single phase at 100 of 100, so the client shows completion
        // alongside the exit text.
        syncStatus.setNumPhases(1);
        syncStatus.setProg(100, 100);
        syncStatus.setText(serviceExitMsg);
        // The notification is posted before the completion message, so it appears even if the
        // client has already gone.
        doneNotification(serviceExitMsg);
        if (postThreadHandler != null) {
          postThreadHandler.sendMessage(new Message());
        }
      }
    };
    (new Thread(r)).start();
  }
}
