package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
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
}
