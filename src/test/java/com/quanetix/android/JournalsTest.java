package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Journals: the list, an issue's table of contents with a citation, and adding or removing journals. */
@RunWith(Host.Runner.class)
public class JournalsTest {
	@Rule
	public final User user = new User();

	@Test
	public void aJournalShowsItsArticlesAndACitationAndTheJournalPageLeadsToASync() throws Exception {
		user.signInAndSync();
		user.tap("Journals");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof IndexActivity && user.shows("Journal of Airway Medicine"), 20000));
		assertTrue(user.shows("Heart Rhythm Reports"));
		user.tap("Journal of Airway Medicine");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof RecordActivity && user.shows("Night cough in children"), 20000));
		assertTrue(user.shows("Inhaled steroids in mild asthma\n  Night cough in children"));
		user.tap("Night cough in children");
		user.host.run(500);
		ArrayList<View> found = new ArrayList<>();
		user.host.top().getWindow().getDecorView().findViewsWithText(found, "Night cough in children", View.FIND_VIEWS_WITH_TEXT);
		View row = found.get(0);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ListView toc = (ListView) row.getParent();
		assertEquals(View.VISIBLE, row.findViewById(R.id.body_rl).getVisibility());
		String citation = shadowOf((WebView) row.findViewById(R.id.toc_entry_wv)).getLastLoadDataWithBaseURL().data;
		assertTrue(citation, citation.contains("Brown A. Night cough in children. J Airway Med 2026;12:110-4."));
		assertEquals(View.GONE, toc.getChildAt(0).findViewById(R.id.body_rl).getVisibility());

		user.host.top().finish();
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof IndexActivity, 20000));
		assertTrue(shadowOf(user.host.top()).clickMenuItem(R.id.action_add_remove_journal));
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof WebActivity, 20000));
		assertEquals("http://www.vendor.example/apis/journals?id=k3y", shadowOf((WebView) user.host.top().findViewById(R.id.wv)).getLastLoadedUrl());
		user.follow("Heart Rhythm Reports");
		user.host.top().onBackPressed();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof SyncActivity, 20000));
		user.finishSync();
		user.tap("Journals");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof IndexActivity && user.shows("Journal of Airway Medicine"), 20000));
		assertFalse(user.host.screen(), user.shows("Heart Rhythm Reports"));
	}
}
