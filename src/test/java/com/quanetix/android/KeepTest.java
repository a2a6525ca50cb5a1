package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** A topic's form (CME questions): kept with its thank-you message, and sent at the next sync. */
@RunWith(Host.Runner.class)
public class KeepTest {
	@Rule
	public final User user = new User();

	@Test
	public void aSubmittedFormIsThankedForAndSentAtTheNextSync() throws Exception {
		user.signInAndSync();
		RecordActivity topic = user.open("Clinical Notes", "Topics", "Asthma");
		assertEquals("CME Questions", shadowOf(topic).getOptionsMenu().findItem(UBActivity.MenuType.survey.ordinal()).getTitle());
		shadowOf(topic).clickMenuItem(UBActivity.MenuType.survey.ordinal());
		Dialog form = ShadowDialog.getLatestDialog();
		assertEquals("Clinical Notes", shadowOf(form).getTitle().toString());
		WebView wv = firstWebView(form.getWindow().getDecorView());
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Which drug relieves"));
		// the form's submit navigates to its action with the answers URL-encoded, as the page's browser would
		String message = "Thanks! Your answers go to your CME record at your next update.";
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "keep:CME?q1=salbutamol&message=" + URLEncoder.encode(message, "UTF-8"));
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.shows(message), 5000));
		assertEquals(0, user.server.requests("cogniq/update/keep"));

		topic.finish();
		user.host.run(300);
		user.host.top().finish();
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof MainActivity, 20000));
		user.update();
		assertEquals(1, user.server.requests("cogniq/update/keep"));
		assertTrue(user.server.query("cogniq/update/keep", "keep"), user.server.query("cogniq/update/keep", "keep").contains("<CME id=\"5111\"><q1>salbutamol</q1></CME>"));
	}

	private static WebView firstWebView(android.view.View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = firstWebView(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}
}
