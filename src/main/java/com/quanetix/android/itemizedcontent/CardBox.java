package com.quanetix.android.itemizedcontent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.model.GraspDecksModel;

import java.io.File;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

public class CardBox {

	private UBActivity activity;
	private GraspCategory cat;

	public CardBox(UBActivity blsActivity, GraspCategory category) {
		activity = blsActivity;
		cat = category;
	}

	private static final String dbName = "cardbox.db";
	private static final String dbTableName = "cardboxes";

	/**
	 * Removes every cardbox row of the deck, across all compartments. Errors are logged, not
	 * thrown.
	 */
	private static void resetCardbox(SQLiteDatabase db, int deckID) {

		try {
			db.delete(dbTableName, "deck_id=\"" + deckID + "\"", null);
		} catch (Exception e) {
			Log.e("ub", "CardBox.resetCardbox: " + e);
		}
	}

	public void resetCardbox(int deckID) {

		SQLiteDatabase db = getDB(activity);
		resetCardbox(db, deckID);
		db.close();
	}

	/**
	 * @param db
	 * @param deckID
	 * @return the progress through the deck as a percentage, formatted with
	 *         the given decimal format
	 */
	public String getProgress(SQLiteDatabase db, int deckID, String decimalFormat) {

		// Both values stay 0 when the deck is not found. The maximum then becomes 0 and the result
		// is 0.
		int[] deckData = getDeckInfo(deckID);
		int numCompartments = deckData[0];
		int deckSize = deckData[1];

		int maximumProgress = deckSize * (numCompartments - 1);
		int[] cardBoxData = getCurrentCompartmentSizes(db, deckID, numCompartments);
		int progress = 0;

		for (int i = 0; i < cardBoxData.length; i++) {

			progress += cardBoxData[i] * i;

		}

		// Create formatter
		DecimalFormat df = new DecimalFormat(decimalFormat);

		// Variable to store the formatted percentage
		double result = 0;

		// Variable to store the percentage
		double percentage = 0;

		// Special case for percentage to handle potential divide by zero
		if (maximumProgress == 0) {

			percentage = 0;

		} else {

			percentage = ((double) progress / (double) maximumProgress) * 100.0;
		}

		// Create the percentages for mastery
		try {

			// Round the percentage using the given format
			result = df.parse(df.format(percentage)).doubleValue();

		} catch (ParseException e) {

			e.printStackTrace();
		}

		// Concatenating a double always yields a decimal point, for example "45.0".
		return result + "";
	}

	/**
	 * Records the answer for the previous card, then picks the next card. It comes from the first
	 * compartment that has reached its target size. A full last compartment means the deck is
	 * done. Otherwise compartment 0 is topped up from the deck.
	 */
	public FlashCard presentCard(Deck deck, int flashCardID, boolean correctAnswer) {

		int deckID = deck.getID();
		int numCompartments = deck.getNumCompartments();
		int deckSize = deck.getNumFlashCards();

		Log.i("ub", "flashCardId: " + flashCardID);

		SQLiteDatabase db = getDB(activity);
		try {
			int[] shouldBeDistributionCount = calculateCompartmentSizes(deckSize, numCompartments);

			int[] currentDistributionCount = getCurrentCompartmentSizes(db, deckID, numCompartments);

			int[][] cardboxData = getCardBoxInfo(db, deckID, numCompartments);

			if (flashCardID > 0) { // not the intro card

				moveFlashCard(db, deckID, flashCardID, cardboxData, correctAnswer);

				// The move changed counts and positions, so both are read again before choosing.
				currentDistributionCount = getCurrentCompartmentSizes(db, deckID, numCompartments);
				cardboxData = getCardBoxInfo(db, deckID, numCompartments);
			}

			int c = getFullCompartment(shouldBeDistributionCount, currentDistributionCount);

			if (c > -1) {

				if (c == numCompartments - 1) {
					return FlashCard.getLastCard();
				}

				// Index 0 is the lowest position, so cards leave a compartment in the order they
				// entered it.
				return getCardAtPosition(db, deckID, c, cardboxData[c][0]);
			}

			// else, deck is not full enough from other boxes.
			// so fill the first box and display a card.

			fillCompartmentFromDeck(db, deckID, 0, cardboxData[0][1], currentDistributionCount[0], shouldBeDistributionCount[0]);

			currentDistributionCount = getCurrentCompartmentSizes(db, deckID, numCompartments);
			cardboxData = getCardBoxInfo(db, deckID, numCompartments);
			c = getFullCompartment(shouldBeDistributionCount, currentDistributionCount);

			if (c > -1) {
				return getCardAtPosition(db, deckID, c, cardboxData[c][0]);
			}

			// Fall back to the first non-empty compartment.

			c = 0;
			// Used when nothing reaches its target even after refilling. Compartment 0 is used if
			// every compartment is empty.
			for (int j = 0; j < currentDistributionCount.length; j++) {
				if (currentDistributionCount[j] > 0) {
					c = j;
					break;
				}
			}

			int position = cardboxData[c][0];

			return getCardAtPosition(db, deckID, c, position);
		} finally {
			db.close();
		}
	}

	/**
	 * Appends unplaced deck cards to compartment c after the given last position, until
	 * currentCount reaches shouldBeCount. Nothing is inserted when the count is already met.
	 */
	private void fillCompartmentFromDeck(SQLiteDatabase cardbox, int deckID, int c, int position, int currentCount, int shouldBeCount) {

		int cardsNeeded = shouldBeCount - currentCount;

		position++;

		SQLiteDatabase deckDB = Deck.getDB(activity, cat.getName());
		if (deckDB == null) {
			return;
		}

		try {
			Cursor c1 = FlashCard.queryFlashCards(deckDB, deckID);
			c1.moveToFirst();

			for (int i = 0; i < cardsNeeded; i++) {

				FlashCard fc;

				fc = new FlashCard(c1);

				// The match is on flashcard_id alone, in any compartment.
				Cursor cardboxCursor = cardbox.query(dbTableName, new String[] { "flashcard_id" }, "flashcard_id=\"" + fc.getId() + "\"", null, "compartment", null, null);
				cardboxCursor.moveToFirst();

				if (cardboxCursor.getCount() == 0) {

					ContentValues entryValues = new ContentValues();

					entryValues.put("deck_id", deckID);
					entryValues.put("flashcard_id", fc.getId());
					entryValues.put("compartment", c);
					entryValues.put("position", position);

					cardbox.insert(dbTableName, null, entryValues);

					position++;
				} else {
					// card is already in the cardbox; doesn't count
					i--;
				}

				cardboxCursor.close();

				c1.moveToNext();
			}

			c1.close();

		} catch (Exception e) {
			Log.e("ub", "CardBox.fillCompartmentFromDeck: " + e);
		} finally {
			deckDB.close();
		}
	}

	/**
	 * Returns [num_compartments, card count]. Both stay 0 when the deck has no flashcards, is
	 * missing, or its database cannot be opened.
	 */
	public int[] getDeckInfo(int deckID) {

		SQLiteDatabase db = Deck.getDB(activity, cat.getName());
		int[] ret = new int[2];

		// SELECT decks.num_compartments, count(flashcards.id)
		// FROM decks, flashcards
		// WHERE decks.id=2 AND flashcards.deck_id=decks.id
		// group by flashcards.deck_id;

		if (db != null) {
			try {
				Cursor c = db
						.query("decks, flashcards", new String[] {
								"decks.num_compartments", "count(flashcards.id)" }, "decks.id=\""
								+ deckID + "\" AND " + "flashcards.deck_id=decks.id", null,
								"flashcards.deck_id", null, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					ret[0] = c.getInt(0);
					ret[1] = c.getInt(1);
				}
				c.close();
			} catch (Exception e) {
				Log.e("ub", "CardBox.getDeckInfo: " + e);
			} finally {
				db.close();
			}
		}
		return ret;
	}

	private int[] getCurrentCompartmentSizes(SQLiteDatabase db, int deckID, int numCompartments) {

		// GROUP BY box
		int[] ret = new int[numCompartments];
		for (int i = 0; i < numCompartments; i++) {
			ret[i] = 0;
		}

		try {
			Cursor c = db.query(dbTableName, new String[] { "count(flashcard_id)", "compartment" },
					"deck_id=\"" + deckID + "\"", null, "compartment", null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; i++) {

				// Same indexing rule as getCardBoxInfo: compartment numbers must be below
				// numCompartments.
				int index = c.getInt(1);

				ret[index] = c.getInt(0);
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			Log.e("ub", "CardBox.getCurrentCompartmentSizes: " + e);
		}

		return ret;
	}

	/**
	 * @param db
	 * @param deckID
	 * @param numCompartments
	 * @return for each compartment a pair: [start, end] of the position. the
	 *         position of the first flashcard in the compartment is
	 *         cardBoxInfo[i][0], the position of the last flashcard in the
	 *         compartment is cardBoxInfo[i][1].
	 */
	public int[][] getCardBoxInfo(SQLiteDatabase db, int deckID, int numCompartments) {

		int[] dims = new int[2];
		dims[0] = numCompartments;
		dims[1] = 2;

		int[][] ret = (int[][]) Array.newInstance(int.class, dims);

		for (int i = 0; i < numCompartments; i++) {
			ret[i][0] = 0;
			ret[i][1] = 0;
		}

		try {
			Cursor c = db.query(dbTableName, new String[] { "compartment",
					"min(position)", "max(position)" }, "deck_id=\"" + deckID + "\"", null,
					"compartment", null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; i++) {

				int index = c.getInt(0);

				// A stored compartment at or beyond numCompartments throws here. The exception is
				// logged and the rest of the rows are left unread. cleanCardboxes clamps such rows
				// to the last compartment.
				ret[index][0] = c.getInt(1);
				ret[index][1] = c.getInt(2);
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			Log.e("ub", "CardBox.getCardBoxInfo: " + e);
		}

		return ret;
	}

	public int[] getCardBoxStats(Context context, int deckID, int numCompartments) {
		SQLiteDatabase db = getDB(activity);

		int[] cardBoxData = new int[numCompartments];
		for (int i = 0; i < numCompartments; i++) {
			cardBoxData[i] = 0;
		}

		try {
			Cursor c = db.query(dbTableName, new String[] { "compartment", "count(compartment)" },
					"deck_id=\"" + deckID + "\"", null, "compartment", null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; i++) {

				int index = c.getInt(0);

				cardBoxData[index] = c.getInt(1);
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			Log.e("ub", "CardBox.getCardBoxInfo: " + e);
		} finally {
			db.close();
		}
		return cardBoxData;
	}

	/**
	 * Returns the lowest compartment whose current count has reached its target, or -1 if none
	 * has. haveN must be at least as long as shouldBeN. A zero target counts as reached at once.
	 */
	public int getFullCompartment(int[] shouldBeN, int[] haveN) {
		for (int i = 0; i < shouldBeN.length; i++) {

			int s = shouldBeN[i];
			int h = haveN[i];

			if (h >= s) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param db
	 * @param deckID
	 * @param compartment
	 * @param position
	 * @return the full flashcard at the given position of the compartment, or
	 *         null if there is none
	 */
	private FlashCard getCardAtPosition(SQLiteDatabase db, int deckID, int compartment,
			int position) {

		FlashCard fc = null;
		// Needs an exact position match. A gap in positions gives null.
		try {
			Cursor c = db.query(dbTableName, new String[] { "flashcard_id" }, "deck_id=\"" + deckID
					+ "\" AND compartment=\"" + compartment + "\" AND position" + "=\"" + position
					+ "\"", null, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {

				int flashCardId = c.getInt(0);

				SQLiteDatabase deckDB = Deck.getDB(activity, cat.getName());
				if (deckDB == null) {
					return null;
				}

				fc = FlashCard.getFullFlashCard(deckDB, flashCardId);

				deckDB.close();
			}
			c.close();
		} catch (Exception e) {
			Log.e("ub", "getCardAtPosition: " + e + " " + deckID + " " + compartment + " " + position);
		}

		return fc;
	}

	/**
	 * Appends the card to the end of its new compartment, one past that compartment's current
	 * highest position. cardboxData must hold the positions from before the move.
	 */
	private void moveFlashCard(SQLiteDatabase cardbox, int deckID, int flashCardID,
			int[][] cardboxData, boolean correctAnswer) {

		try {
			Cursor c = cardbox.query(dbTableName, new String[] { "compartment" },
					"deck_id=\"" + deckID + "\" AND flashcard_id" + "=\"" + flashCardID + "\"",
					null, "compartment", null, null);
			int numRows = c.getCount();
			c.moveToFirst();

			if (numRows > 0) {

				// both compartment and position are changed at the same time.
				int currentCompartment = c.getInt(0);
				int theCompartment;
				int thePosition;

				// A correct answer moves the card to the end of the next
				// compartment (or the end of the last one); a wrong answer
				// moves it to the end of the first compartment.
				if (correctAnswer) {
					// A correct answer in the last compartment keeps the card there but sends it
					// to the back of the queue.
					if (currentCompartment == cardboxData.length - 1) {
						theCompartment = currentCompartment;
						thePosition = cardboxData[cardboxData.length - 1][1] + 1;
					} else {
						theCompartment = Math.min(currentCompartment + 1, cardboxData.length - 1);
						thePosition = cardboxData[theCompartment][1] + 1;
					}
				} else {
					theCompartment = 0;
					thePosition = cardboxData[theCompartment][1] + 1;
				}

				ContentValues entryValues = new ContentValues();
				entryValues.put("compartment", theCompartment);
				entryValues.put("position", thePosition);

				cardbox.update(dbTableName, entryValues, "deck_id=\"" + deckID
						+ "\" AND flashcard_id" + "=\"" + flashCardID + "\"", null);
			}
			c.close();
		} catch (Exception e) {
			Log.e("ub", "CardBox.moveFlashCard: " + e);
		}

	}

	/**
	 * Target size per compartment, ordered so the last compartment holds the whole deck and each
	 * earlier one half the next, never below 1. For 20 cards and 4 compartments the halving gives
	 * 20, 10, 5, 2 (integer division, so 5 becomes 2), stored reversed as [2, 5, 10, 20]. With
	 * fewer cards than compartments, every compartment's target is the deck size.
	 */
	public int[] calculateCompartmentSizes(int numFlashCards, int numCompartments) {
		int mx = numFlashCards;
		int[] cs = new int[numCompartments];

		if (numFlashCards < numCompartments) {
			for (int i = 0; i < numCompartments; i++) {
				cs[i] = numFlashCards;
			}
		} else {
			ArrayList<String> cmnts = new ArrayList<String>();
			int cd = mx;
			for (int nc = numCompartments; nc > 0; nc--) {
				cmnts.add(cd + "");
				cd = Math.max(Math.round(cd / 2), 1);
			}

			int count = 0;
			for (int i = numCompartments - 1; i >= 0; i--) {
				cs[i] = Integer.parseInt(cmnts.get(count));
				count++;
			}

			return cs;

		}
		return cs;
	}

	/**
	 * Opens or creates the cardbox file and makes sure both tables exist. Callers must close the
	 * returned database.
	 */
	public static SQLiteDatabase getDB(Context context) {

		File external = new File(UBActivity.getDataDir(context) + dbName);

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(external, null);
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS  " + dbTableName + " (deck_id INTEGER, flashcard_id INTEGER, compartment INTEGER, position INTEGER);");
		} catch (SQLException s) {
		}
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS sort_order (sortorder INTEGER);");
			ContentValues entryValues = new ContentValues();
			entryValues.put("sortorder", 0);
			// Runs on every open, adding a row to sort_order each time.
			db.insert("sort_order", null, entryValues);
		} catch (SQLException es) {
		}
		return db;

	}

	/**
	 * Clean up the cardboxes to remove references to decks that have been
	 * deleted
	 */
	public static void cleanCardboxes(UBActivity ubActivity, GraspCategory category) {

		// Returns early when no cardbox file exists, so cleaning never creates one.
		File external = new File(UBActivity.getDataDir(ubActivity) + dbName);
		if (!external.exists()) {
			return;
		}

		// Fetch the deck list
		SQLiteDatabase flashcardsDB = Deck.getDB(ubActivity, category.getName());
		if (flashcardsDB == null)
			return;
		HashMap<Integer, Integer> deckIDs;
		try {
			deckIDs = Deck.getAllDeckIDsFromDB(flashcardsDB);
		} catch (SQLException sqe) {
			flashcardsDB.close();
			return;
		}

		// Get the list of deckIDs from the cardbox
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(external, null);
		try {

			Cursor c = db.query(dbTableName, new String[] { "deck_id" }, null, null, "deck_id",
					null, null);
			if (c != null) {// the references exist

				int numRows = c.getCount();
				c.moveToFirst();
				for (int i = 0; i < numRows; i++) {

					int cbDeckID = c.getInt(0);

					// Ensure that the deck still exists
					Integer deckID = deckIDs.get(new Integer(cbDeckID));

					// Wipe out the cards from the cardbox if the deck is
					// no longer valid
					if (deckID == null) {
						resetCardbox(db, cbDeckID);
					} else {// Get the deck

						// The deck num compartments should be identical
						// to the associated flashcards in this cardbox
						Deck deck;
						int deckNumCompartments;
						deck = Deck.getDeckFromDB(ubActivity, category, deckID);
						deckNumCompartments = deck.getNumCompartments();

						// Across all cards in this deck, if one has been
						// assigned to a non-existent compartment, move that
						// card to the last extant compartment
						ContentValues entryValues = new ContentValues();
						// Keeps stored compartment numbers within the deck's current compartment
						// count. The readers index arrays by compartment.
						entryValues.put("compartment", (deckNumCompartments - 1));
						db.update(dbTableName, entryValues, "deck_id=" + deckID + " AND compartment>"
								+ (deckNumCompartments - 1), null);

						// Obtain the flashcards in the deck
						HashMap<Integer, FlashCard> cbCards;
						cbCards = FlashCard.getAllFlashCardsFromDB(flashcardsDB, deckID);

						// Obtain the flashcard ids in the cardbox
						Cursor cards = db.query(dbTableName, new String[] { "flashcard_id" },
								"deck_id=\"" + deckID + "\"", null, null, null, null);
						int numCards = cards.getCount();
						cards.moveToFirst();
						// Read the cards list to see if it contains a flashcard
						// that isn't in the deck
						for (int j = 0; j < numCards; j++) {
							int cbCardID = cards.getInt(0);
							FlashCard orphan = cbCards.get(cbCardID);
							// if deck doesn't contain the card, then delete it
							// from the cardbox
							if (orphan == null) {
								// Removes cardbox rows whose card is no longer in the deck.
								db.delete(dbTableName, "deck_id=\"" + deckID
										+ "\"AND flashcard_id=\"" + cbCardID + "\"", null);
							}
							cards.moveToNext();
						}
						cards.close();

					}

					c.moveToNext();
				}
				c.close();
			}// if c != null

		} catch (SQLException sqe) {// the cardboxes table or column does not
			// exist
			Log.e("ub", sqe.toString());
		} finally {
			db.close();
			flashcardsDB.close();
		}

	}

	public static GraspDecksModel.SortOrderType getCurSortOrder(Context ctx) {

		File external = new File(UBActivity.getDataDir(ctx) + dbName);

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(external, null);
		try {
			Cursor c = db.query("sort_order", new String[] { "sortorder" }, null, null, null, null, null);
			c.moveToFirst();

			int index = c.getInt(0);

			// Stored as an ordinal, so reordering SortOrderType changes the meaning of saved
			// values.
			GraspDecksModel.SortOrderType sot = GraspDecksModel.SortOrderType.values()[index];

			c.close();
			return sot;
		} catch (SQLException sqe) {
			// Used when the table cannot be queried.
			return GraspDecksModel.SortOrderType.deck_title;
		} finally {
			db.close();
		}
	}

	public static void storeCurSortOrder(Context ctx, GraspDecksModel.SortOrderType curSortOrder) {
		File external = new File(UBActivity.getDataDir(ctx) + dbName);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(external, null);

		try {
			ContentValues entryValues = new ContentValues();
			entryValues.put("sortorder", curSortOrder.ordinal());

			// No where clause, so every sort_order row gets the new ordinal. The first row read by
			// getCurSortOrder therefore matches.
			db.update("sort_order", entryValues, null, null);
		} catch (SQLException sqe) {

		} finally {
			db.close();
		}
	}
}
