package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Push messages, as the push service delivers them, shown as a notification that NotifActivity acts on. */
@RunWith(Host.Runner.class)
public class PushTest {
	@Rule
	public final User user = new User();

	private Notification push(String msg, String action) throws Exception {
		NotificationManager nm = (NotificationManager) user.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(user.host.app.getPackageName())
				.putExtra("msg", msg).putExtra("action", action);
		user.host.app.sendBroadcast(receive);
		assertTrue(user.host.runUntil(() -> shadowOf(nm).getNotification(12) != null, 10000));
		Notification n = shadowOf(nm).getNotification(12);
		assertEquals(msg.replace("ACCOUNT_INFO_CHANGED", ""), shadowOf(n).getContentText());
		return n;
	}

	@Test
	public void aSyncMessageTappedOpensTheSyncAndTheOtherActionsSyncFavouritesOrAccountInfo() throws Exception {
		user.signInAndSync();
		int favSyncs = user.server.requests("apis", "cmd");
		push("Your favourites changed", "SYNC_FAVS");
		assertTrue(user.host.runUntil(() -> user.server.requests("apis", "cmd") == favSyncs + 1, 10000));

		push("A new edition is out", "UPGRADE"); // an action this build does not know: the message still shows
		push("ACCOUNT_INFO_CHANGED Your account changed", "NONE");
		assertTrue(user.host.runUntil(() -> user.server.requests("apis/accountinfo") == 1, 10000));

		Notification n = push("New content is ready", "SYNC");
		assertEquals(NotifActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		n.contentIntent.send(); // the user taps it
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof SyncActivity, 20000));
		user.finishSync();
	}
}
