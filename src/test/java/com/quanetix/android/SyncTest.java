package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.SyncUserPassView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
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

	/** Taps the list row that shows text, as the user does. */
	private void tap(String text) {
		ArrayList<View> found = new ArrayList<>();
		host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View row = found.get(0);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		touch((View) row.getParent(), row.getX() + row.getWidth() / 2f, row.getY() + row.getHeight() / 2f);
	}

	private static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void signInAndSync() throws Exception {
		server.addAccount("reader", "secret", "k3y");
		host.launch();
		assertTrue(host.runUntil(() -> shows("Log In"), 20000));
		signIn("reader", "secret");
		finishSync();
	}

	/** Opens a topic through its book's index tab and tells what its page holds; then goes back to the list. */
	private String read(String book, String tab, String topic) throws Exception {
		tap(book);
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexActivity && shows(tab), 20000));
		tap(tab);
		assertTrue(host.screen(), host.runUntil(() -> shows(topic), 20000));
		tap(topic);
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof RecordActivity, 20000));
		host.run(500);
		WebView page = (WebView) ((ViewGroup) host.top().findViewById(R.id.record_wv_fl)).getChildAt(0);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		host.top().finish();
		host.run(300);
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 20000));
		return html;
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
	public void signInDownloadsBothBooksToReadAndASecondSyncNothingAgain() throws Exception {
		signInAndSync();
		assertTrue(shows("Clinical Notes"));
		int blobs = server.requests("cogniq/update/resource", "rid"), dbs = server.requests("syncdb/profile", "id"),
				data = server.requests("cogniq/update/data/");
		assertTrue(blobs > 0 && dbs > 0 && data > 0);
		assertEquals(2, server.requests("apis", "cmd")); // favourites and notes
		assertEquals(1, server.requests("apis/gcmnotificationregistration"));
		assertTrue(read("Clinical Notes", "Topics", "Asthma").contains("reversible"));
		assertTrue(read("Drug Guide", "Drugs", "Amoxicillin").contains("500 mg every 8 hours"));

		((MainActivity) host.top()).onRefresh();
		assertTrue(host.runUntil(() -> shows(host.app.getString(R.string.update_available)), 20000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof SyncActivity, 20000));
		finishSync();
		assertEquals(blobs, server.requests("cogniq/update/resource", "rid"));
		assertEquals(dbs, server.requests("syncdb/profile", "id"));
		assertEquals(data, server.requests("cogniq/update/data/"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletTheIndexPanelOpensATopicBesideTheIndex() throws Exception {
		signInAndSync();
		ArrayList<View> found = new ArrayList<>();
		host.top().getWindow().getDecorView().findViewsWithText(found, "Clinical Notes", View.FIND_VIEWS_WITH_TEXT);
		View tile = found.get(0);
		while (((View) tile.getParent()).getId() != R.id.main_ll)
			tile = (View) tile.getParent();
		touch(tile, 5, 5);
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexAndRecActivity && shows("Topics"), 20000));
		tap("Topics");
		assertTrue(host.screen(), host.runUntil(() -> shows("Asthma"), 20000));
		tap("Asthma");
		WebView page = (WebView) ((ViewGroup) host.top().findViewById(R.id.record_wv_fl)).getChildAt(0);
		assertTrue(host.runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null
				&& shadowOf(page).getLastLoadDataWithBaseURL().data.contains("reversible"), 20000));
	}
}
