package com.quanetix.android;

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

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.VendorServer;

/**
 * What the app's user does, on a new Host against a new server stand-in, for one test (as its rule): signs in,
 * syncs, taps rows and opens topics.
 */
public class User extends ExternalResource {
	public Host host;
	public VendorServer server;

	@Override
	protected void before() throws Exception {
		server = Host.server();
		host = new Host();
	}

	@Override
	protected void after() {
		try {
			server.stop();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Types the user name and password into the sign-in dialog and taps Log In. */
	public void signIn(String user, String pass) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.username_et)).setText(user);
		((EditText) d.findViewById(R.id.password_et)).setText(pass);
		d.findViewById(R.id.sign_in_b).performClick();
	}

	/** Waits for the sync screen's OK, taps it as the user does, and waits for the category list. */
	public void finishSync() throws Exception {
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof SyncActivity
				&& "OK".equals(((Button) host.top().findViewById(R.id.sync_cancel_b)).getText().toString()), 90000));
		host.top().findViewById(R.id.sync_cancel_b).performClick();
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof MainActivity && shows("Drug Guide"), 20000));
	}

	/** The server gets an account; the app starts, signs in with it and syncs, and shows its category list. */
	public void signInAndSync() throws Exception {
		server.addAccount("reader", "secret", "k3y");
		host.launch();
		assertTrue(host.runUntil(() -> shows("Log In"), 20000));
		signIn("reader", "secret");
		finishSync();
	}

	/** Taps the list row that shows text, as the user does. */
	public void tap(String text) {
		ArrayList<View> found = new ArrayList<>();
		host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View row = found.get(0);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		touch((View) row.getParent(), row.getX() + row.getWidth() / 2f, row.getY() + row.getHeight() / 2f);
	}

	/** Taps the tile of the tablet home that shows text. */
	public void tapTile(String text) {
		ArrayList<View> found = new ArrayList<>();
		host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View tile = found.get(0);
		while (((View) tile.getParent()).getId() != R.id.main_ll)
			tile = (View) tile.getParent();
		touch(tile, 5, 5);
	}

	public static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** From the category list, opens a topic through its book's index tab and waits for its page. */
	public RecordActivity open(String book, String tab, String topic) throws Exception {
		tap(book);
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexActivity && shows(tab), 20000));
		tap(tab);
		assertTrue(host.screen(), host.runUntil(() -> shows(topic), 20000));
		tap(topic);
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof RecordActivity, 20000));
		host.run(500);
		return (RecordActivity) host.top();
	}

	/** The HTML that the topic's page shows. */
	public String page() {
		WebView page = (WebView) ((ViewGroup) host.top().findViewById(R.id.record_wv_fl)).getChildAt(0);
		return shadowOf(page).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	/** Opens a topic through its book's index tab and tells what its page holds; then goes back to the list. */
	public String read(String book, String tab, String topic) throws Exception {
		open(book, tab, topic);
		String html = page();
		host.top().finish();
		host.run(300);
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 20000));
		return html;
	}

	public boolean shows(String text) {
		return host.screen().contains(text);
	}

	/** On the web page that the top activity shows, follows the link beside each item, as its web view would. */
	public void follow(String... items) throws Exception {
		String page = shadowOf((WebView) host.top().findViewById(R.id.wv)).getLastLoadedUrl(), html = get(page);
		for (String item : items) {
			Matcher m = Pattern.compile(Pattern.quote(item) + " <a href=\"([^\"]+)\"").matcher(html);
			assertTrue(html, m.find());
			html = get(new URL(new URL(page), m.group(1).replace("&amp;", "&")).toString());
		}
	}

	private static String get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** From the category list, pulls to refresh, taps Update on the offered update and waits for the sync to finish. */
	public void update() throws Exception {
		((MainActivity) host.top()).onRefresh();
		assertTrue(host.runUntil(() -> shows(host.app.getString(R.string.update_available)), 20000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof SyncActivity, 20000));
		finishSync();
	}
}
