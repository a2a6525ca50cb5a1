package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.record.Record;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The tablet home: its tiles, the favourites and history mini view, the messages panel. */
@RunWith(Host.Runner.class)
@Config(qualifiers = "xlarge-land")
public class TabletHomeTest {
	@Rule
	public final User user = new User();

	private Activity opened(Activity home) throws Exception {
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof IndexAndRecActivity, 20000));
		Activity a = user.host.top();
		a.finish();
		assertTrue(user.host.runUntil(() -> user.host.top() == home, 20000));
		return a;
	}

	@Test
	public void tilesOpenBooksTheMiniViewListsHistoryTheMessagesPanelLoadsItsPageAndTheDrawerOpensADialog() throws Exception {
		user.signInAndSync();
		Host host = user.host;
		user.tapTile("Clinical Notes");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexAndRecActivity && user.shows("Topics"), 20000));
		user.tap("Topics");
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Asthma"), 20000));
		user.tap("Asthma");
		assertTrue(host.runUntil(() -> user.page().contains("reversible"), 20000));
		host.launch(); // the home again, which lists what was read
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof MainActivity && user.shows("Drug Guide"), 20000));
		Activity home = host.top();
		home.findViewById(R.id.history_header_ll).performClick();
		host.run(300);
		user.tap("Asthma");
		Record r = opened(home).getIntent().getParcelableExtra(UBActivity.IntentExtraField.record.name());
		assertEquals(101, r.id);
		ArrayList<View> viewAll = new ArrayList<>();
		home.getWindow().getDecorView().findViewsWithText(viewAll, home.getString(R.string.view_all), View.FIND_VIEWS_WITH_TEXT);
		viewAll.get(0).performClick();
		assertTrue(opened(home).getIntent().getParcelableExtra(UBActivity.IntentExtraField.category.name()) instanceof HistoryCategory);

		WebView messages = home.findViewById(R.id.app_info_wv);
		String url = shadowOf(messages).getLastLoadedUrl();
		assertEquals("https://www.vendor.example/messages/transmissions?id=k3y&cid=Ubjh&pl=antab&lg=en", url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Messages</h1>"));
		}
		WebViewClient client = shadowOf(messages).getWebViewClient();
		client.shouldOverrideUrlLoading(messages, "l:201");
		r = opened(home).getIntent().getParcelableExtra(UBActivity.IntentExtraField.record.name());
		assertEquals(201, r.id);
		ShellTest.started(home);
		client.shouldOverrideUrlLoading(messages, "http://www.example.org/news");
		host.run(300);
		Intent browser = ShellTest.started(home);
		assertEquals(Intent.ACTION_VIEW + " http://www.example.org/news", browser.getAction() + " " + browser.getDataString());
		View noData = home.findViewById(R.id.app_info_no_data_tv);
		assertFalse(noData.isShown());
		client.onReceivedError(messages, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
		assertTrue(noData.isShown() && !messages.isShown());
		assertTrue(host.screen(), user.shows(home.getString(R.string.app_info_no_data)));

		ListView drawer = home.findViewById(R.id.left_drawer); // on a tablet the drawer's pages open in a dialog
		drawer.performItemClick(null, 6, 6);
		assertEquals(NavDrawerItem.DrawerType.ABOUT_US, ((NavDrawerItem) drawer.getAdapter().getItem(6)).getDrawerType());
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		assertEquals(Host.BASE_URL + "apis/about_unbound?appIdStr=Ubjh_antab_&pl=antab&akey=k3y",
				shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl());
		int keysums = user.server.requests("apis/keysum");
		page.dismiss();
		assertTrue(host.runUntil(() -> user.server.requests("apis/keysum") > keysums, 20000));
	}
}
