package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.SyncUserPassView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import server.VendorServer;

/** The start and the content sync, against the vendor's server stand-in. */
@RunWith(Host.Runner.class)
public class SyncTest {
	@Rule
	public final User user = new User();
	private VendorServer server;
	private Host host;

	@Before
	public void start() {
		server = user.server;
		host = user.host;
	}

	@Test
	public void firstLaunchAsksToSignInAndSendsWhatWasTyped() throws Exception {
		server.addAccount("reader", "secret", "k3y");
		host.launch();
		assertTrue(host.runUntil(() -> user.shows("Log In"), 20000));
		assertTrue(host.top() instanceof SyncActivity);
		assertTrue(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof SyncUserPassView);

		user.signIn("reader", "wrong");
		assertTrue(host.screen(), host.runUntil(() -> user.shows(host.app.getString(R.string.incorrect_userpass)), 20000));
		assertEquals(1, server.requests("login/ub"));
		assertEquals(0, server.requests("cogniq/update/profile"));
	}

	@Test
	public void aKeyTheServerDoesNotKnowIsRefused() throws Exception {
		PropsLoader props = PropsLoader.getProperties(host.app);
		props.setCustomerKey(host.app, "revoked");
		props.save(host.app);
		host.launch();
		assertTrue(host.screen(), host.runUntil(() -> user.shows(host.app.getString(R.string.error_bad_key_msg)), 20000));
		assertEquals(0, server.requests("cogniq/update/resource"));
	}

	@Test
	public void signInDownloadsBothBooksToReadAndASecondSyncNothingAgain() throws Exception {
		user.signInAndSync();
		assertTrue(user.shows("Clinical Notes"));
		int blobs = server.requests("cogniq/update/resource", "rid"), dbs = server.requests("syncdb/profile", "id"),
				data = server.requests("cogniq/update/data/");
		assertTrue(blobs > 0 && dbs > 0 && data > 0);
		assertEquals(2, server.requests("apis", "cmd")); // favourites and notes
		assertEquals(1, server.requests("apis/gcmnotificationregistration"));
		assertTrue(user.read("Clinical Notes", "Topics", "Asthma").contains("reversible"));
		assertTrue(user.read("Drug Guide", "Drugs", "Amoxicillin").contains("500 mg every 8 hours"));

		user.update(); // pull to refresh, then Update on the offered update
		assertEquals(blobs, server.requests("cogniq/update/resource", "rid"));
		assertEquals(dbs, server.requests("syncdb/profile", "id"));
		assertEquals(data, server.requests("cogniq/update/data/"));
	}
}
