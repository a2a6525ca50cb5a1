package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Favourites, history, going back between topics and finding on a page, on a phone. */
@RunWith(Host.Runner.class)
public class HistoryTest {
	@Rule
	public final User user = new User();

	@Test
	public void theStarKeepsATopicInFavouritesHistoryListsTopicsNewestFirstAndBackReturns() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		RecordActivity topic = user.open("Clinical Notes", "Topics", "Asthma");
		topic.findViewById(R.id.favorite_b).performClick();
		host.run(300);
		assertEquals("Asthma added to Favorites", ShadowToast.getTextOfLatestToast());
		WebView page = (WebView) ((ViewGroup) topic.findViewById(R.id.record_wv_fl)).getChildAt(0);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ap:102");
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("130/80"), 5000));
		back(topic);
		assertTrue(host.screen(), host.runUntil(() -> user.page().contains("reversible") && user.shows("Asthma"), 5000));
		assertFalse(topic.isFinishing());
		MenuItem find = shadowOf(topic).getOptionsMenu().findItem(UBActivity.MenuType.find_on_page.ordinal());
		assertEquals(topic.getString(R.string.find), find.getTitle().toString());
		shadowOf(topic).clickMenuItem(find.getItemId()); // Robolectric's WebView shows no find bar: only the path runs
		back(topic);
		assertTrue("back from the first topic shown leaves it", topic.isFinishing());
		host.run(300);
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));

		user.tap("History");
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Clear History"), 5000));
		String history = host.screen();
		assertTrue(history, history.indexOf("Hypertension") < history.indexOf("Asthma") && history.indexOf("Hypertension") > 0);
		click("Clear History");
		host.run(300);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.screen(), host.runUntil(() -> user.shows("No History") && !user.shows("Asthma"), 5000));
		host.top().finish();

		favourites("Asthma");
		user.tap("Asthma");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof RecordActivity && user.page().contains("reversible"), 5000));
		host.top().findViewById(R.id.favorite_b).performClick();
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof FavoritesActivity, 5000));
		host.top().finish();
		favourites("No Favorites");
		assertFalse(host.screen(), user.shows("Asthma"));
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));

		user.open("Drug Guide", "Drugs", "Amoxicillin").findViewById(R.id.favorite_b).performClick();
		host.top().finish();
		host.run(300);
		host.top().finish();
		favourites("Amoxicillin");
		user.tap("Amoxicillin");
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof RecordActivity && user.page().contains("500 mg every 8 hours"), 5000));
	}

	private void favourites(String shown) throws Exception {
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof MainActivity, 5000));
		user.tap("Favorites");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof FavoritesActivity && user.shows(shown), 5000));
	}

	private static void back(RecordActivity topic) {
		topic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		topic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private void click(String text) {
		ArrayList<View> found = new ArrayList<>();
		user.host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}
}
