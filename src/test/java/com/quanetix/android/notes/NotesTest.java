package com.quanetix.android.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.quanetix.android.Host;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.User;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Notes on a topic's text. The WebView runs no script here: the tests stand where the page's script calls back into
 * the app, with the selection's alert to the page's WebChromeClient and a highlight's note:// link to its WebViewClient.
 */
@RunWith(Host.Runner.class)
public class NotesTest {
	@Rule
	public final User user = new User();

	@Test
	public void aNoteOnSelectedTextIsSavedListedEditedAndDeleted() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		RecordActivity topic = user.open("Clinical Notes", "Topics", "Asthma");
		WebView page = page(topic);
		assertFalse(topic.findViewById(R.id.notes_b).isEnabled());
		note(page, "reversible", "check peak flow", R.id.bt_notes_green);
		assertEquals("javascript: androidHighlight(1, 'reversible', 10, 'green')", shadowOf(page).getLastLoadedUrl());
		assertTrue(topic.findViewById(R.id.notes_b).isEnabled());

		topic.findViewById(R.id.notes_b).performClick(); // the topic's notes
		assertTrue(host.runUntil(() -> host.top() instanceof NotesActivity && user.shows("check peak flow"), 20000));
		host.top().findViewById(R.id.bt_notes_edit).performClick();
		edit("peak flow twice a day", R.id.bt_notes_pink, R.id.bt_notes_save);
		assertTrue(host.screen(), user.shows("peak flow twice a day") && !user.shows("check peak flow"));
		host.top().findViewById(R.id.bt_notes_edit).performClick();
		edit(null, 0, R.id.bt_notes_delete);
		assertFalse(host.screen(), user.shows("peak flow twice a day"));
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() == topic, 20000));
		host.run(600);
		assertEquals("javascript: listNotes('[]')", shadowOf(page).getLastLoadedUrl()); // the page drew the topic's notes again

		note(page, "wheeze", "", R.id.bt_notes_pink); // a highlight's link opens its note
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "note://edit?noteid=2");
		edit(null, R.id.bt_notes_yellow, R.id.bt_notes_save);
		assertEquals("javascript: androidChangeColor(2, 'yellow')", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "note://edit?noteid=2");
		edit(null, 0, R.id.bt_notes_delete);
		assertEquals(0, new NotesDB(topic).getNotesListByCode(topic, 101).size());
		assertFalse(topic.findViewById(R.id.notes_b).isEnabled());
	}

	@Test
	public void theNotesTabListsAllNotesAndOpensTheirTopics() throws Exception {
		Host host = user.host;
		user.signInAndSync();
		note(page(user.open("Drug Guide", "Drugs", "Metformin")), "Avoid when eGFR", "kidneys", R.id.bt_notes_yellow);
		host.top().finish();
		host.run(300);
		host.top().finish();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 20000));
		user.tap("Notes");
		assertTrue(host.screen(), host.runUntil(() -> user.shows("Metformin") && user.shows("Avoid when eGFR") && user.shows("kidneys"), 20000));
		user.tap("kidneys");
		assertTrue(host.runUntil(() -> host.top() instanceof RecordActivity && user.page().contains("eGFR"), 20000));
	}

	@Test
	public void notesDBAddsUpdatesAndRemovesANoteAndKeepsTheRemovalForTheSync() {
		Activity a = user.host.launch();
		NotesDB db = new NotesDB(a);
		Note n = new Note();
		n.setCatcode(11);
		n.setCode(101);
		n.setStartLocation("reversible");
		n.setLength(10);
		n.setNote("first");
		n.setTitle("Asthma");
		int id = db.addNote(n);
		assertEquals("first", db.getNoteById(a, id).getNote());
		n = db.getNoteById(a, id);
		n.setNote("second");
		n.setColor(Note.Color.pink);
		db.updateNote(n);
		assertEquals("second", db.getNoteById(a, id).getNote());
		assertEquals(Note.Color.pink, db.getNotesListByCode(a, 101).get(0).getColor());

		db.removeNote(n);
		assertEquals(0, db.getNotesListByCode(a, 101).size());
		ArrayList<String> removed = NotesDeletedDB.getNotesDeletedDB(a).getRecordsAfterDate(0);
		assertEquals(1, removed.size());
		assertTrue(removed.get(0), removed.get(0).startsWith("FTD^11^101^reversible^10^pink^second|"));
	}

	private static WebView page(Activity topic) {
		return (WebView) ((ViewGroup) topic.findViewById(R.id.record_wv_fl)).getChildAt(0);
	}

	/** Selects text in the page, taps Note, writes the note, picks its colour and saves it. */
	private void note(WebView page, String selected, String text, int color) throws Exception {
		ActionMode mode = page.startActionMode(new ActionMode.Callback() { // the selection's, as Android 6+ starts it
			public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
			public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
			public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
			public void onDestroyActionMode(ActionMode m) { }
		}, ActionMode.TYPE_FLOATING);
		mode.getMenu().performIdentifierAction(R.id.action_note, 0);
		assertEquals("javascript: alert(JSON.stringify(getHTMLOfSelection(50)))", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebChromeClient().onJsAlert(page, "", "{\"text\":\"" + selected + "\",\"length\":" + selected.length() + "}",
				new JsResult(r -> {}));
		edit(text, color, R.id.bt_notes_save);
	}

	/** In the note's dialog: writes text (unless null), taps the colour (unless 0), then the button. */
	private void edit(String text, int color, int button) throws Exception {
		user.host.run(300);
		Dialog d = ShadowDialog.getLatestDialog();
		if (text != null)
			((EditText) d.findViewById(R.id.et_notes)).setText(text);
		if (color != 0)
			d.findViewById(color).performClick();
		d.findViewById(button).performClick();
		user.host.run(500);
	}
}
