package com.quanetix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.Host;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.User;
import com.quanetix.android.index.IndexEntry;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Search across the books, from the category list's search button. */
@RunWith(Host.Runner.class)
public class SearchTest {
	@Rule
	public final User user = new User();

	@Test
	public void searchListsBothBooksHighlightedFiltersAndOpensTopicsAndSubLists() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		shadowOf(host.top()).clickMenuItem(R.id.action_search);
		assertTrue(host.runUntil(() -> host.top() instanceof SearchActivity, 20000));

		type("hy");
		assertEquals("[Hypertension]", titles().toString()); // the Palm book
		Spanned title = (Spanned) row("Hypertension").getText();
		BackgroundColorSpan mark = title.getSpans(0, title.length(), BackgroundColorSpan.class)[0];
		assertEquals(0, title.getSpanStart(mark));
		assertEquals(2, title.getSpanEnd(mark));
		type("antib");
		assertEquals("[Antibiotics]", titles().toString()); // the SQL book, with its parent
		assertTrue(user.shows("Classes"));
		type("zzz");
		assertTrue(host.screen(), user.shows("No results for \"zzz\""));

		type("a");
		assertTrue(titles().containsAll(java.util.List.of("Asthma", "Amoxicillin", "Antibiotics")));
		host.top().findViewById(R.id.search_filter_b).performClick();
		host.run(300);
		assertTrue(host.screen(), user.shows("All") && user.shows("Drug Guide"));
		user.tap("Clinical Notes");
		host.run(300);
		host.top().findViewById(R.id.search_filter_done_b).performClick();
		waitForResults();
		assertEquals("[Asthma]", titles().toString());
		host.top().findViewById(R.id.search_filter_b).performClick();
		host.run(300);
		user.tap("All");
		host.top().findViewById(R.id.search_filter_done_b).performClick();
		waitForResults();

		type("antib");
		user.tap("Antibiotics"); // a sub-index slides to its own list
		host.run(500);
		assertTrue(host.screen(), user.shows("Amoxicillin"));
		user.tap("Amoxicillin");
		assertTrue(host.runUntil(() -> host.top() instanceof RecordActivity && user.page().contains("500 mg every 8 hours"), 20000));
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof SearchActivity, 20000));
		type("hyp");
		user.tap("Hypertension");
		assertTrue(host.runUntil(() -> host.top() instanceof RecordActivity && user.page().contains("130/80"), 20000));
	}

	private void type(String text) throws Exception {
		((EditText) user.host.top().findViewById(R.id.search_et)).setText(text);
		waitForResults();
	}

	private void waitForResults() throws Exception {
		Activity a = user.host.top();
		assertTrue(user.host.runUntil(() -> a.findViewById(R.id.search_prog_bar_rl).getVisibility() == View.GONE, 20000));
		user.host.run(200);
	}

	private ArrayList<String> titles() {
		ArrayList<String> titles = new ArrayList<>();
		ListView lv = user.host.top().findViewById(R.id.search_lv);
		if (lv.getVisibility() == View.VISIBLE)
			for (int i = 0; i < lv.getCount(); i++)
				titles.add(((IndexEntry) lv.getItemAtPosition(i)).getName());
		return titles;
	}

	private TextView row(String title) {
		ListView lv = user.host.top().findViewById(R.id.search_lv);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.title_tv);
			if (t.getText().toString().equals(title))
				return t;
		}
		throw new AssertionError(title);
	}
}
