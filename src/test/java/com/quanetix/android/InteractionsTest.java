package com.quanetix.android;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Drug interactions: the drugs picked, the interactions found by significance, and a monograph. */
@RunWith(Host.Runner.class)
public class InteractionsTest {
	@Rule
	public final User user = new User();

	private void pick(String drug) throws Exception {
		user.tap(drug);
		user.host.run(300);
	}

	@Test
	public void pickedDrugsListTheirInteractionsBySignificanceAndOneOpensItsMonograph() throws Exception {
		user.signInAndSync();
		user.tap("Drug Interactions");
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof IndexActivity && user.shows("Warfarin"), 20000));
		pick("Amoxicillin");
		pick("Metformin");
		assertTrue(user.host.screen(), user.shows("No interactions"));
		pick("Methotrexate");
		assertTrue(user.host.screen(), user.shows("1 interaction\n"));
		pick("Aspirin");
		pick("Warfarin");
		assertTrue(user.host.screen(), user.shows("2 interactions\n"));

		user.host.top().findViewById(R.id.interaction_show_button).performClick();
		user.host.run(500);
		// the most significant (1) first; each pair is named in the order the look-up met it
		Matcher m = Pattern.compile("2 interactions found\n  (Warfarin \\+ Aspirin|Aspirin \\+ Warfarin)\n  (Amoxicillin \\+ Methotrexate|Methotrexate \\+ Amoxicillin)\n"
				+ "  Selected Drugs\n(  \\w+\n){5}").matcher(user.host.screen());
		assertTrue(user.host.screen(), m.find());
		user.tap(m.group(1));
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof RecordActivity, 20000));
		user.host.run(500);
		assertTrue(user.page(), user.page().contains("bleeding is increased"));
	}
}
