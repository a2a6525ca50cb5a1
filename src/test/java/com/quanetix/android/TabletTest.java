package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Reading on a tablet, in IndexAndRecActivity: the index panel beside the topic. */
@RunWith(Host.Runner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest {
	@Rule
	public final User user = new User();

	@Test
	public void subIndexSectionsLinksBackForwardFavouritesAndHistoryWorkBesideTheIndex() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		user.tapTile("Clinical Notes");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexAndRecActivity && user.shows("Topics"), 20000));
		user.tap("Topics");
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Lungs"), 5000));
		user.tap("Lungs");
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Lung function") && !user.shows("Hypertension"), 5000));
		host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Hypertension"), 5000));
		host.run(500);

		user.tap("Asthma");
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("reversible") && user.shows("Treatment"), 5000));
		WebView page = (WebView) ((ViewGroup) host.top().findViewById(R.id.record_wv_fl)).getChildAt(0);
		shadowOf(page).getWebViewClient().onPageFinished(page, "ap:101-0");
		host.run(600);
		user.tap("Treatment");
		host.run(300);
		assertEquals("ap:101-0#page1", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ap:102");
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("130/80") && user.shows("Management"), 5000));
		shadowOf(host.top()).clickMenuItem(R.id.back_button);
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("reversible") && user.shows("Overview"), 5000));
		shadowOf(host.top()).clickMenuItem(R.id.forward_button);
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("130/80"), 5000));
		host.top().findViewById(R.id.favorite_b).performClick();
		host.run(300);
		assertEquals("Hypertension added to Favorites", ShadowToast.getTextOfLatestToast());
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
		((MainActivity) host.top()).onStart(); // as Android starts the home again when the reader above it finishes
		host.run(300);

		ArrayList<View> viewAll = new ArrayList<>();
		host.top().getWindow().getDecorView().findViewsWithText(viewAll, "View all", View.FIND_VIEWS_WITH_TEXT);
		viewAll.get(0).performClick();
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof IndexAndRecActivity && user.shows("Hypertension"), 5000));
		assertTrue(host.screen(), !user.shows("Asthma"));
		host.top().findViewById(R.id.history_header_ll).performClick();
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Asthma"), 5000));
		String history = host.screen();
		assertTrue(history, history.indexOf("Hypertension") < history.indexOf("Asthma"));
		user.tap("Asthma");
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("reversible"), 5000));
	}
}
