package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The sync screen's other paths: its phases, Cancel, leaving it while it runs, no subscription, a redirect. */
@RunWith(Host.Runner.class)
public class SyncScreenTest {
	@Rule
	public final User user = new User();

	private void signIn() throws Exception {
		user.server.addAccount("reader", "secret", "k3y");
		user.host.launch();
		assertTrue(user.host.runUntil(() -> user.shows("Log In"), 20000));
		user.signIn("reader", "secret");
	}

	private String phase() {
		return ((TextView) user.host.top().findViewById(R.id.sync_phase_text_view)).getText().toString();
	}

	private boolean syncing() {
		return "true".equals(PropsLoader.getProperties(user.host.app).getProperty(PropsLoader.Property.syncing, "false"));
	}

	@Test
	public void aSyncShowsItsPhasesAndLeavingItShowsTheOngoingNotification() throws Exception {
		signIn();
		Set<String> phases = new LinkedHashSet<>();
		List<Integer> progress = new ArrayList<>();
		Activity sync = user.host.top();
		ProgressBar bar = sync.findViewById(R.id.sync_prog_bar);
		assertTrue(user.host.runUntil(() -> {
			phases.add(phase().replaceAll("\\d+", "N"));
			progress.add(bar.getProgress());
			return syncing() && !phase().isEmpty();
		}, 60000));
		new Instrumentation().callActivityOnPause(sync); // the user leaves the screen
		NotificationManager nm = (NotificationManager) user.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(12);
		assertEquals(user.host.app.getString(R.string.updating_your_subscriptions), shadowOf(n).getContentText());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(UBActivity.IntentExtraField.sync_notification.name(), tap.getAction());
		// The user taps it: Android starts MainActivity above the app's task, which finishes and leaves the sync screen
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap);
		shadowOf(main.get()).setIsTaskRoot(false);
		assertTrue(main.setup().get().isFinishing());
		new Instrumentation().callActivityOnResume(sync);
		assertNull(shadowOf(nm).getNotification(12));
		user.host.runUntil(() -> {
			phases.add(phase().replaceAll("\\d+", "N"));
			progress.add(bar.getProgress());
			return !syncing();
		}, 60000);
		user.finishSync();
		String all = String.join("\n", phases);
		assertTrue(all, phases.size() >= 3); // e.g. initializing, updating components, Updating database N of N, favourites, notes
		assertTrue(all, all.contains(user.host.app.getString(R.string.content_up_to_date)));
		assertTrue(progress.toString(), progress.contains(0) && progress.contains(100) && progress.stream().anyMatch(p -> p > 0 && p < 100));
	}

	@Test
	public void cancelStopsTheSyncAndSaysSo() throws Exception {
		signIn();
		assertTrue(user.host.runUntil(() -> syncing() && !phase().isEmpty(), 60000)); // as soon as the service reports
		user.host.top().findViewById(R.id.sync_cancel_b).performClick();
		String canceled = user.host.app.getString(R.string.update_canceled);
		assertTrue(user.host.screen(), user.host.runUntil(() -> phase().contains(canceled) && !syncing(), 30000));
		int data = user.server.requests("cogniq/update/data/");
		user.host.run(1000);
		assertEquals(data, user.server.requests("cogniq/update/data/"));
		assertEquals("OK", ((Button) user.host.top().findViewById(R.id.sync_cancel_b)).getText().toString());
	}

	@Test
	public void aKeyWithoutSubscriptionsIsToldSoAndARedirectShowsItsPage() throws Exception {
		PropsLoader props = PropsLoader.getProperties(user.host.app);
		props.setCustomerKey(user.host.app, "k3y");
		props.save(user.host.app);
		user.server.addCustomerKey("k3y");
		user.server.endSubscription("k3y");
		user.host.launch();
		String none = user.host.app.getString(R.string.no_subscriptions_msg);
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows(none), 30000));
		user.host.top().finish();
		user.host.run(300);

		int resources = user.server.requests("cogniq/update/resource");
		user.server.redirect("k3y", "/renew");
		user.host.launch();
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof SyncActivity
				&& user.host.top().findViewById(R.id.view_in_browser_b).getVisibility() == View.VISIBLE, 30000));
		WebView page = user.host.top().findViewById(R.id.sync_wv);
		assertEquals(Host.BASE_URL + "cogniq/renew", shadowOf(page).getLastLoadedUrl());
		user.host.top().findViewById(R.id.view_in_browser_b).performClick();
		Intent browser = shadowOf(user.host.top()).getNextStartedActivity();
		assertEquals(Host.BASE_URL + "cogniq/renew", browser.getDataString());
		assertFalse(user.host.runUntil(() -> user.server.requests("cogniq/update/resource") > resources, 2000));
	}
}
