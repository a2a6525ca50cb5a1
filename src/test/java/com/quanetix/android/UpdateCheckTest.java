package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.quanetix.android.utility.PropsLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Checking for updates: the keysum decides between the sync and "up to date"; the statistics go with the check. */
@RunWith(Host.Runner.class)
public class UpdateCheckTest {
	@Rule
	public final User user = new User();

	private void tapTitleIcon() {
		user.host.top().getActionBar().getCustomView().findViewById(R.id.title_icon).performClick();
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletTheTitleIconSyncsANewKeysumThenSaysUpToDateAndSendsTheStatistics() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		user.tapTile("Clinical Notes");
		assertTrue(host.runUntil(() -> host.top() instanceof IndexAndRecActivity && user.shows("Topics"), 20000));
		user.tap("Topics");
		assertTrue(host.runUntil(() -> user.shows("Asthma"), 20000));
		user.tap("Asthma");
		assertTrue(host.runUntil(() -> user.page().contains("reversible"), 20000));
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 20000));

		tapTitleIcon(); // the keysum stored by the first sync is not the server's: the sync opens
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof SyncActivity, 20000));
		assertEquals(1, user.server.requests("apis/keysum"));
		assertTrue(user.server.query("cogniq/update/srs", "srs").startsWith("|11,1|"));
		user.finishSync();

		tapTitleIcon();
		String upToDate = host.app.getString(R.string.content_up_to_date);
		assertTrue(host.runUntil(() -> upToDate.equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(host.top() instanceof MainActivity);
		assertEquals(2, user.server.requests("apis/keysum"));
	}
	private void relaunch(String lastSync) throws Exception {
		PropsLoader props = PropsLoader.getProperties(user.host.app);
		props.setProperty(PropsLoader.Property.lastsync, lastSync);
		props.save(user.host.app);
		user.host.top().finish();
		user.host.run(300);
		user.host.launch();
		user.host.run(1000);
	}

	@Test
	public void afterThirtyDaysTheStartAsksToSyncOnlyWhenTheProfileDiffers() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		String prompt = host.app.getString(R.string.new_update_avail_message);
		String monthAgo = Long.toString(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		int profiles = user.server.requests("cogniq/update/profile");
		relaunch(Long.toString(System.currentTimeMillis() - 1000));
		assertFalse(user.shows(prompt));
		assertEquals(profiles, user.server.requests("cogniq/update/profile"));
		relaunch(monthAgo); // the same profile: no prompt
		assertFalse(user.shows(prompt));
		assertEquals(profiles + 1, user.server.requests("cogniq/update/profile"));

		user.server.endSubscription("k3y");
		relaunch(monthAgo);
		assertTrue(host.screen(), user.shows(prompt));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Not now
		host.run(300);
		assertFalse(user.shows(prompt));
		assertTrue(host.top() instanceof MainActivity);
		relaunch(monthAgo);
		int resources = user.server.requests("cogniq/update/resource");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Update
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof SyncActivity && user.server.requests("cogniq/update/resource") > resources, 20000));
	}
}
