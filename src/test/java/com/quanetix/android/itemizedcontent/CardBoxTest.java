package com.quanetix.android.itemizedcontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Leitner card box: compartment sizes, where answers move a card, the card shown next, and the progress. */
@RunWith(RobolectricTestRunner.class)
public class CardBoxTest {
	private UBActivity activity = Robolectric.buildActivity(UBActivity.class).get();
	private GraspCategory cat = new GraspCategory("Cards");
	private CardBox box = new CardBox(activity, cat);
	private Deck deck;

	/** Deck 7: three compartments, cards 71..74. */
	@Before
	public void synced() {
		new File(UBActivity.getDataDir(activity)).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(UBActivity.getDataDir(activity) + "Cards.db"), null);
		db.execSQL("CREATE TABLE decks(id INTEGER, name TEXT, description TEXT, num_compartments INTEGER, date TEXT)");
		db.execSQL("CREATE TABLE flashcards(id INTEGER, deck_id INTEGER, title TEXT, question INTEGER, answer INTEGER)");
		db.execSQL("CREATE TABLE flashcards_data(id INTEGER, flashcard_id INTEGER, type TEXT, data BLOB)");
		db.execSQL("INSERT INTO decks VALUES(7, 'Cards', '', 3, '2026-12-11')");
		for (int c = 71; c <= 74; c++) {
			db.execSQL("INSERT INTO flashcards VALUES(" + c + ", 7, 'q', " + 2 * c + ", " + (2 * c + 1) + ")");
			db.execSQL("INSERT INTO flashcards_data VALUES(" + 2 * c + ", " + c + ", 'text/plain', 'Q" + c + "')");
		}
		db.close();
		deck = Deck.getDeckFromDB(activity, cat, 7);
	}

	private String progress() {
		SQLiteDatabase db = CardBox.getDB(activity);
		try {
			return box.getProgress(db, 7, "###.#");
		} finally {
			db.close();
		}
	}

	@Test
	public void compartmentsHalveDownwardsUnlessTheDeckIsSmallerThanTheBox() {
		assertArrayEquals(new int[] {1, 2, 4}, box.calculateCompartmentSizes(4, 3));
		assertArrayEquals(new int[] {1, 2, 5, 10}, box.calculateCompartmentSizes(10, 4));
		assertArrayEquals(new int[] {2, 2, 2}, box.calculateCompartmentSizes(2, 3));
	}

	@Test
	public void rightMovesACardOnWrongBackToTheFirstAndAllInTheLastEndTheStudy() {
		FlashCard c = box.presentCard(deck, 0, false);
		assertEquals(71, c.getId());
		assertEquals("0.0", progress());
		c = box.presentCard(deck, c.getId(), true); // 71 to the second; the first takes 72
		assertEquals(72, c.getId());
		assertEquals("12.5", progress());
		c = box.presentCard(deck, c.getId(), true); // the second is full (2): its first card comes back
		assertEquals(71, c.getId());
		assertEquals("25.0", progress());
		c = box.presentCard(deck, c.getId(), true);
		assertEquals(73, c.getId());
		assertArrayEquals(new int[] {1, 1, 1}, box.getCardBoxStats(activity, 7, 3));
		c = box.presentCard(deck, c.getId(), false); // back to the first, which is full again with it
		assertEquals(73, c.getId());
		assertEquals("37.5", progress());

		int steps = 0;
		while (!c.isLastCard() && steps++ < 30)
			c = box.presentCard(deck, c.getId(), true);
		assertTrue(c.isLastCard());
		assertArrayEquals(new int[] {0, 0, 4}, box.getCardBoxStats(activity, 7, 3));
		assertEquals("100.0", progress());

		box.resetCardbox(7);
		assertArrayEquals(new int[] {0, 0, 0}, box.getCardBoxStats(activity, 7, 3));
		assertEquals("0.0", progress());
	}
}
