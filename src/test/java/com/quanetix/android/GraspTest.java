package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Flash cards (Grasp): the deck list, its sorts, a deck's study, info and reset, and the decks' store. */
@RunWith(Host.Runner.class)
public class GraspTest {
	@Rule
	public final User user = new User();

	private String card(int id) {
		WebView w = (WebView) user.host.top().findViewById(id);
		return shadowOf(w).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	private void press(int id) throws Exception {
		user.host.top().findViewById(id).performClick();
		user.host.run(1000);
	}

	/** Turns the card over: the answer's page, once loaded (its web view client called back), turns to the front. */
	private void flip() throws Exception {
		press(R.id.grasp_rotate_b);
		WebView answer = (WebView) user.host.top().findViewById(R.id.flash_card_answer_web_view);
		shadowOf(answer).getWebViewClient().onPageFinished(answer, "ap:answer");
		user.host.run(1500);
	}

	/** The decks in the order the list shows them. */
	private String order(String... titles) {
		String screen = user.host.screen();
		StringBuilder o = new StringBuilder();
		for (int i = 0; i < screen.length(); i++)
			for (String t : titles)
				if (screen.startsWith("  " + t + "\n", i))
					o.append(o.length() > 0 ? "," : "").append(t);
		return o.toString();
	}

	private void openDecks() throws Exception {
		user.signInAndSync();
		user.tap("Flash Cards");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof IndexActivity && user.shows("Penicillins"), 20000));
	}

	@Test
	public void aDeckIsStudiedToTheEndThenSortedByProgressAndReset() throws Exception {
		openDecks();
		assertEquals("Anticoagulants,Penicillins,Wheezing", order("Anticoagulants", "Penicillins", "Wheezing"));
		assertTrue(user.shows("Dr. Hopkins\n  0.0%") && user.shows("Wheezing\n  Me\n"));
		press(R.id.sort_by_creator_b);
		assertEquals("Wheezing,Anticoagulants,Penicillins", order("Anticoagulants", "Penicillins", "Wheezing"));

		user.tap("Penicillins");
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof GraspStudyActivity && user.shows("(0.0%)"), 20000));
		assertTrue(card(R.id.flash_card_question_web_view).contains("Which class of antibiotic is amoxicillin?"));
		flip();
		assertTrue(user.host.screen(), user.host.top().findViewById(R.id.flash_card_answer_layout).isShown()
				&& !user.host.top().findViewById(R.id.flash_card_question_layout).isShown() && card(R.id.flash_card_answer_web_view).contains("A penicillin"));
		press(R.id.grasp_got_it_wrong_b); // back to the first compartment, which holds one card: the same again
		assertTrue(user.shows("(0.0%)") && card(R.id.flash_card_question_web_view).contains("amoxicillin?"));
		press(R.id.grasp_got_it_right_b);
		assertTrue(user.shows("(50.0%)") && card(R.id.flash_card_question_web_view).contains("beta-lactamase?"));
		assertEquals(View.GONE, user.host.top().findViewById(R.id.grasp_done_studying_ll).getVisibility());
		press(R.id.grasp_got_it_right_b);
		assertTrue(user.host.screen(), user.shows("(100.0%)") && user.host.top().findViewById(R.id.grasp_done_studying_ll).isShown());

		press(R.id.deck_info_b);
		assertTrue(user.host.screen(), user.shows("Penicillins\n  Dr. Hopkins\n  2 cards\n  Penicillins and what they treat.\n  100.0% complete"));
		assertTrue(user.shows("0/1") && user.shows("2/2"));
		ShadowDialog.getLatestDialog().dismiss();
		user.host.top().finish();
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof IndexActivity && user.shows("100.0%"), 20000));
		press(R.id.sort_by_percent_complete_b);
		assertEquals("Penicillins,Wheezing,Anticoagulants", order("Anticoagulants", "Penicillins", "Wheezing"));

		user.tap("Penicillins");
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof GraspStudyActivity && user.shows("(100.0%)"), 20000));
		press(R.id.deck_info_b);
		Dialog info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.reset_b).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		user.host.run(1000);
		assertTrue(user.host.screen(), user.shows("0.0% complete") && user.shows("0/1") && user.shows("0/2"));
		info.dismiss();
		assertTrue(user.host.screen(), user.shows("(0.0%)") && card(R.id.flash_card_question_web_view).contains("amoxicillin?"));
	}

	@Test
	public void aCardWhoseAnswerLinksATopicShowsTheTopic() throws Exception {
		openDecks();
		user.tap("Wheezing");
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof GraspStudyActivity && user.shows("(0.0%)"), 20000));
		assertTrue(card(R.id.flash_card_question_web_view).contains("Where is asthma explained?"));
		flip();
		assertTrue(user.host.screen(), card(R.id.flash_card_answer_web_view).contains("reversible") && user.shows("Asthma"));
	}

	@Test
	public void theDeckStoreAddsAndRemovesDecks() throws Exception {
		openDecks();
		int dbs = user.server.requests("syncdb/profile", "id");
		user.host.top().findViewById(R.id.add_remove_b).performClick();
		assertTrue(user.host.runUntil(() -> user.host.top() instanceof WebActivity, 20000));
		user.follow("Cardiology", "Anticoagulants");
		user.host.top().onBackPressed();
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof IndexActivity && user.shows("Cardiology"), 30000));
		assertEquals("Cardiology,Penicillins,Wheezing", order("Anticoagulants", "Cardiology", "Penicillins", "Wheezing"));
		assertEquals(dbs + 1, user.server.requests("syncdb/profile", "id")); // the deck set's DB alone, fetched again
	}
}
