/*
 * Receives registration callbacks and push messages from the GCM library. Registration ids are
 * passed on to the GCM helper, and each message goes through doMessage, which reads the "msg" and
 * "action" extras. SYNC_FAVS runs a favorites sync and forwards the action to any registered
 * handler such as FavoritesActivity's, and ACCOUNT_INFO_CHANGED, which a "msg" prefix can also
 * trigger, updates account info. Any non-empty message text then becomes a notification that opens
 * NotifActivity. testMessage feeds the same path without a real push.
 */
package com.quanetix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.sync.SyncFavorites;

import java.security.InvalidParameterException;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Actions arrive as their names and are parsed with valueOf, so names must match the action
	 * extra exactly; receivers compare msg.what with ordinal(), so reordering changes those
	 * values.
	 */
	public enum NotificationAction {NONE, SYNC, SYNC_FAVS, ACCOUNT_INFO_CHANGED};
	/**
	 * The constant names are the extra keys read from the push intent.
	 */
	private enum BundleKey {msg, action};

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		GCM.registerWithServer(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCM.unregisterWithServer(context, registrationId);
		} else {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
			doMessage(context, intent);
	}
	
	private static void doMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		String message = null;
		NotificationAction action = NotificationAction.NONE;

		if(intent != null) {
			Bundle b = intent.getExtras();
			if(b != null) {
				if(b.containsKey(BundleKey.msg.name())) {
					Log.i(TAG, "got msg");
					message = b.getString(BundleKey.msg.name());
				}
				if(b.containsKey(BundleKey.action.name())) {
					Log.i(TAG, "got action");
					try {
						// An unknown action name is logged and the action stays NONE.
						action = NotificationAction.valueOf(b.getString(BundleKey.action.name()));
					} catch(IllegalArgumentException e) {
						Log.e(TAG, e.getMessage());
					}
				}
				String aic = NotificationAction.ACCOUNT_INFO_CHANGED.name();
				// The prefix overrides any action extra: "ACCOUNT_INFO_CHANGEDPlan updated"
				// becomes the text "Plan updated" with ACCOUNT_INFO_CHANGED. A message that is
				// exactly the prefix ends up empty, so no notification is shown.
				if(message != null && message.startsWith(aic)) {
					message = message.substring(aic.length());
					action = NotificationAction.ACCOUNT_INFO_CHANGED;
				}
			}
		}
		
		Log.i(TAG, "msg: " + message + ", action: " + action.name());	
		if(action == NotificationAction.SYNC_FAVS) {
			SyncFavorites sf = SyncFavorites.getSyncFavorites(context);
			sf.sync(null);
			GCM.sendMessageThroughRegisteredHandler(NotificationAction.SYNC_FAVS);				
		}
		else if(action == NotificationAction.ACCOUNT_INFO_CHANGED) {
			UBActivity.updateAccountInfo(context);
		}
	
		// Actions run even when there is no text; only the notification depends on a non-empty
		// message.
		if(message != null && message.length() > 0) {
			generateNotification(context, message, action);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Creates a notification to inform the user that server has sent a
	 * message.
	 */
	private static void generateNotification(Context context, String message, NotificationAction action) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent activityLaunchIntent = new Intent(context, NotifActivity.class);
		activityLaunchIntent.setAction(action == null ? "null" : action.name());
		// Replaces the content intent set by setLatestEventInfo, so a tap opens NotifActivity with
		// the action name, or "null", as the intent action; FLAG_CANCEL_CURRENT drops the earlier
		// pending intent so the newest action is delivered.
		notification.contentIntent = PendingIntent.getActivity(context, 0, activityLaunchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// A fixed id means each new notification replaces the one still shown.
		notificationManager.notify(12, notification);
	}
	
	/**
	 * Builds an intent with the same extras a push would carry and runs doMessage directly; action
	 * must be non-null because its name is read.
	 */
	public static void testMessage(Context context, String message, NotificationAction action) {
		Intent i = new Intent();
		i.putExtra(BundleKey.msg.name(), message);
		i.putExtra(BundleKey.action.name(), action.name());
		GCMIntentService.doMessage(context, i);
	}
	
	private static final String TAG = "jjj";
}
