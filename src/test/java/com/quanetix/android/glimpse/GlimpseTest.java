package com.quanetix.android.glimpse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanetix.android.Host;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Glimpse: text copied in a topic is looked up in the books that the QLU resources name. */
@RunWith(Host.Runner.class)
public class GlimpseTest {
	@Rule
	public final User user = new User();

	@Test
	public void copiedTextShowsTheTopicFoundThroughItsStemAndOpensIt() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		RecordActivity topic = user.open("Clinical Notes", "Topics", "Asthma");
		Dialog glimpse = copy(topic, "zebras.");
		assertEquals("zebras. / No Glimpse results for \"zebras.\".", shown(glimpse));
		assertEquals(View.GONE, glimpse.findViewById(R.id.view_record_b).getVisibility());
		glimpse = copy(topic, "hypertensive"); // no title starts so; its stem "hypertens" finds one in the Palm book
		assertTrue(shown(glimpse), shown(glimpse).startsWith("Hypertension / ") && shown(glimpse).contains("130/80"));
		glimpse = copy(topic, "Metformins,"); // not in the first book; the SQL book's stem look-up finds it
		assertTrue(shown(glimpse), shown(glimpse).startsWith("Metformin / ") && shown(glimpse).contains("eGFR"));
		glimpse.findViewById(R.id.view_record_b).performClick();
		assertTrue(host.runUntil(() -> user.page().contains("eGFR") && user.shows("Drug Guide"), 20000));
	}

	private Dialog copy(RecordActivity topic, String text) throws Exception {
		ClipboardManager cm = (ClipboardManager) topic.getSystemService(Context.CLIPBOARD_SERVICE);
		Dialog before = ShadowDialog.getLatestDialog();
		cm.setPrimaryClip(ClipData.newPlainText("", text));
		user.host.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.glimpse_loading_ll) != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.glimpse_loading_ll).getVisibility() == View.GONE, 20000);
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(Dialog d) {
		WebView wv = d.findViewById(R.id.glimpse_wv);
		return ((TextView) d.findViewById(R.id.record_list_item_tv)).getText() + " / " + shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}
}
