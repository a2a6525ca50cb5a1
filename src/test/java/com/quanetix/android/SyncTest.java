package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.SyncUserPassView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.VendorServer;

/** The start and the content sync, against the vendor's server stand-in. */
@RunWith(Host.Runner.class)
public class SyncTest {
	private VendorServer server;
	private Host host;

	@Before
	public void start() throws Exception {
		server = Host.server();
		host = new Host();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private void signIn(String user, String pass) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.username_et)).setText(user);
		((EditText) d.findViewById(R.id.password_et)).setText(pass);
		d.findViewById(R.id.sign_in_b).performClick();
	}

	/** Waits for the sync screen's OK, taps it as the user does, and waits for the category list. */
	private void finishSync() throws Exception {
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof SyncActivity
				&& "OK".equals(((Button) host.top().findViewById(R.id.sync_cancel_b)).getText().toString()), 90000));
		host.top().findViewById(R.id.sync_cancel_b).performClick();
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof MainActivity && shows("Drug Guide"), 20000));
	}

	private boolean shows(String text) {
		return host.screen().contains(text);
	}

	@Test
	public void firstLaunchAsksToSignInAndSendsWhatWasTyped() throws Exception {
		server.addAccount("reader", "secret", "k3y");
		host.launch();
		assertTrue(host.runUntil(() -> shows("Log In"), 20000));
		assertTrue(host.top() instanceof SyncActivity);
		assertTrue(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof SyncUserPassView);

		signIn("reader", "wrong");
		assertTrue(host.screen(), host.runUntil(() -> shows(host.app.getString(R.string.incorrect_userpass)), 20000));
		assertEquals(1, server.requests("login/ub"));
		assertEquals(0, server.requests("cogniq/update/profile"));
	}

	@Test
	public void aKeyTheServerDoesNotKnowIsRefused() throws Exception {
		PropsLoader props = PropsLoader.getProperties(host.app);
		props.setCustomerKey(host.app, "revoked");
		props.save(host.app);
		host.launch();
		assertTrue(host.screen(), host.runUntil(() -> shows(host.app.getString(R.string.error_bad_key_msg)), 20000));
		assertEquals(0, server.requests("cogniq/update/resource"));
	}

	@Test
	public void signInDownloadsBothBooksAndASecondSyncNothingAgain() throws Exception {
		server.addAccount("reader", "secret", "k3y");
		host.launch();
		assertTrue(host.runUntil(() -> shows("Log In"), 20000));
		signIn("reader", "secret");
		finishSync();
		assertTrue(shows("Clinical Notes"));
		int blobs = server.requests("cogniq/update/resource", "rid"), dbs = server.requests("syncdb/profile", "id"),
				data = server.requests("cogniq/update/data/");
		assertTrue(blobs > 0 && dbs > 0 && data > 0);
		assertEquals(2, server.requests("apis", "cmd")); // favourites and notes

		((MainActivity) host.top()).onRefresh();
		assertTrue(host.runUntil(() -> shows(host.app.getString(R.string.update_available)), 20000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof SyncActivity, 20000));
		finishSync();
		assertEquals(blobs, server.requests("cogniq/update/resource", "rid"));
		assertEquals(dbs, server.requests("syncdb/profile", "id"));
		assertEquals(data, server.requests("cogniq/update/data/"));
	}
}
