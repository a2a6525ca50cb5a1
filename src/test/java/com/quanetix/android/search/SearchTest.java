package com.quanetix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.Host;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.SearchWidgetProvider;
import com.quanetix.android.User;
import com.quanetix.android.index.IndexEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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

		type("hyper");
		assertEquals("[Hypertension]", titles().toString()); // the Palm book
		Spanned title = (Spanned) row("Hypertension").getText();
		BackgroundColorSpan mark = title.getSpans(0, title.length(), BackgroundColorSpan.class)[0];
		assertEquals(0, title.getSpanStart(mark));
		assertEquals(5, title.getSpanEnd(mark));
		type("antib");
		assertEquals("[Antibiotics]", titles().toString()); // the SQL book, with its parent
		assertTrue(user.shows("Classes"));
		type("zzz");
		assertTrue(host.screen(), user.shows("No results for \"zzz\""));

		type("an"); // title prefixes first, then (SQL) word starts, then any place in a title
		ArrayList<String> hits = titles();
		int last = 0;
		for (String hit : hits) {
			String t = hit.toLowerCase();
			int kind = t.startsWith("an") ? 0 : t.contains(" an") ? 1 : 2;
			assertTrue(hits.toString(), kind >= last);
			last = kind;
		}
		assertTrue(hits.toString(), hits.containsAll(List.of("Antibiotics", "Oral antidiabetics", "Biguanides")));
		type("a");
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
		Activity topic = host.top(); // a search from a topic hands its result back to that topic
		shadowOf(topic).clickMenuItem(R.id.action_search);
		assertTrue(host.runUntil(() -> host.top() instanceof SearchActivity, 20000));
		type("metf");
		user.tap("Metformin");
		assertTrue(host.runUntil(() -> host.top() == topic && user.page().contains("eGFR"), 20000));
	}

	@Test
	public void voiceFillsTheSearchAndTheHomeScreenWidgetOpensTheSpokenTopic() throws Exception {
		Host host = user.host;
		hasSpeechRecognizer();
		user.signInAndSync();
		shadowOf(host.top()).clickMenuItem(R.id.action_search);
		assertTrue(host.runUntil(() -> host.top() instanceof SearchActivity, 20000));
		host.top().findViewById(R.id.voice_search_ib).performClick();
		speak("hyper");
		waitForResults();
		assertEquals("hyper", ((EditText) host.top().findViewById(R.id.search_et)).getText().toString());
		assertEquals("[Hypertension]", titles().toString());
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 20000));

		AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widget = shadowOf(widgets).createWidget(SearchWidgetProvider.class, R.layout.search_widget_rl);
		shadowOf(widgets).getViewFor(widget).findViewById(R.id.voice_search_ib).performClick();
		host.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(host.runUntil(() -> host.top() instanceof SearchActivity, 20000));
		speak("Metformin"); // the one-shot search opens the exact title's topic, once
		assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof RecordActivity && user.page().contains("eGFR"), 20000));
		host.top().finish();
		host.run(1000);
		assertTrue(host.screen(), host.top() instanceof SearchActivity);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletTheSearchDialogRunsTypedAndSpokenSearches() throws Exception {
		Host host = user.host;
		hasSpeechRecognizer();
		user.signInAndSync();
		shadowOf(host.top()).clickMenuItem(R.id.action_search);
		host.run(300);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.search_et)).setText("asth");
		assertTrue(host.runUntil(() -> user.shows("Asthma"), 20000));
		d.findViewById(R.id.voice_search_ib).performClick();
		speak("Metformin");
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Metformin") && !user.shows("Asthma"), 20000));
		ListView lv = d.findViewById(R.id.search_lv);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertTrue(host.runUntil(() -> host.top() instanceof IndexAndRecActivity && user.page().contains("eGFR"), 20000));
	}

	private static void hasSpeechRecognizer() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
	}

	/** The speech recognizer that the top activity asked for hears words. */
	private void speak(String words) {
		shadowOf(user.host.top()).receiveResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words))));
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
