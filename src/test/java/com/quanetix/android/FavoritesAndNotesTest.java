package com.quanetix.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.sync.SyncNotes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Favourites and notes made or removed on another device come into the app's lists. */
@RunWith(Host.Runner.class)
public class FavoritesAndNotesTest {
	@Rule
	public final User user = new User();

	// Another device of the same account syncs its change with the server, as the app's SyncFavorites/SyncNotes post it.
	private static void otherDevice(String cmd, String field, String value) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Host.BASE_URL + "apis").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("cmd=" + cmd + "&subcmd=sync&ck=k3y&clid=other&" + field + "=" + URLEncoder.encode(value, UTF_8)).getBytes(UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		c.getInputStream().readAllBytes();
	}

	private void openList(String row, String shown) throws Exception {
		while (!(user.host.top() instanceof MainActivity)) {
			user.host.top().finish();
			user.host.run(300);
		}
		if (row == null)
			return;
		user.tap(row);
		assertTrue(user.host.screen(), user.host.runUntil(() -> user.host.top() instanceof FavoritesActivity && user.shows(shown), 20000));
	}

	private String notes() {
		StringBuilder s = new StringBuilder();
		for (Note n : NotesDB.getInstance(user.host.app).getAllNotes(user.host.app))
			s.append(n.getID()).append('\n');
		return s.toString();
	}

	@Test
	public void favouritesAndNotesAddedOrRemovedOnAnotherDeviceAppearAndLeave() throws Exception {
		user.signInAndSync();
		String fav = "FTD-11-101-0-all|2026-12-01 10:00:00|Asthma";
		String note = "FTD^11^102^0^12^yellow^check the dose|2026-12-01 10:00:00";
		otherDevice("favapi", "fav", fav);
		otherDevice("notesapi", "note", note);
		openList("Favorites", "Asthma"); // the list syncs the favourites as it opens
		openList(null, null);
		user.update(); // the notes come with the full sync
		assertTrue(notes(), notes().contains("FTD^11^102^0^12^yellow^check the dose"));

		otherDevice("favapi", "unfav", fav);
		otherDevice("notesapi", "unnote", note);
		openList("Favorites", "Favorites");
		assertTrue(user.host.screen(), user.host.runUntil(() -> !user.shows("Asthma"), 20000));
		// The content is up to date now, so no full sync runs: the notes sync as the notes list does when it shows
		// (FavsAndHistoryView.showNotes; the list needs an NTS resource that the stand-in's content lacks)
		SyncNotes.getSyncNotes(user.host.app).sync(null, false);
		assertTrue(notes(), user.host.runUntil(() -> notes().isEmpty(), 20000));
	}
}
