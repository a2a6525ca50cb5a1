/*
 * Deck wraps one row of the "decks" table stored in a per-category SQLite file, which getDB opens
 * read-only from the app data directory. The static loaders open that file, build a Deck from each
 * cursor row, attach a progress figure that CardBox computes from its own database, and close
 * every connection before returning. Flash cards are read from the category file lazily on the
 * first getFlashCards call. Each database access opens and closes its own connection, so a Deck
 * keeps its Context and category in order to load more later.
 */
package com.quanetix.android.itemizedcontent;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class Deck {
	private int id;
	private String name;
	private String description;
	private int numCompartments;
	private String date;
	private String deckCreator;
	private boolean createdByMe;
	public static final String deckTableName = "decks";
	private HashMap<Integer, FlashCard> flashCards;
	float tempProgress = 0;
	private Context context;
	private GraspCategory cat;

	/**
	 * The cursor must already sit on a row, since the constructor never moves it; the five
	 * required columns throw if absent, while deck_creator and created fall back to null and false
	 * on any exception, so a table without those columns still loads.
	 */
	public Deck (Context context, Cursor c, GraspCategory cat) throws SQLException{
		id = c.getInt(c.getColumnIndexOrThrow("id"));
		name = c.getString(c.getColumnIndexOrThrow("name"));
		description = c.getString(c.getColumnIndexOrThrow("description"));
		numCompartments = c.getInt(c.getColumnIndexOrThrow("num_compartments"));
		date = c.getString(c.getColumnIndexOrThrow("date"));
		try {
			deckCreator = c.getString(c.getColumnIndexOrThrow("deck_creator"));
		} catch (Exception e) {
			deckCreator = null;
		}
		try {
			// Only the value 1 counts as created; 0, 2 or any other integer gives false.
			createdByMe = (c.getInt(c.getColumnIndexOrThrow("created")) == 1) ? true : false;
		} catch (Exception e) {
			createdByMe = false;
		}
		
		this.context = context;
		this.cat = cat;
	}
	
	public int getID() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getNumCompartments() {
		return numCompartments;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getCreator() {
		if (deckCreator == null) return "Unknown creator";
		else return deckCreator;
	}
	
	public boolean getCreatedByMe() {
		return createdByMe;
	}
	
	/**
	 * Progress lives only in memory: the loaders set it from CardBox and it is never written back
	 * to the deck table.
	 */
	public void setProgress(float prog) {
		tempProgress = prog;
	}
	public float getProgress() {
		return tempProgress;
	}
	
	public HashMap<Integer, FlashCard> getFlashCards() {
		// loads flash cards lazily; not guaranteed to be in order
		if (flashCards == null) loadFlashCards();

		// If the category file cannot be opened, loadFlashCards leaves the cache null, so null is
		// returned here and the next call tries the load again.
		return flashCards;
	}
	public void setFlashCards(HashMap<Integer, FlashCard> flashCards) {
		this.flashCards = flashCards;
	}

	public int getNumFlashCards() {
		return getFlashCards().size();
	}
	/**
	 * Queries the database on every call and neither reads nor fills the flashCards cache; an
	 * unopenable file gives an empty vector.
	 */
	public Vector<Integer> getFlashCardIds() {
		SQLiteDatabase db = Deck.getDB(context, cat.getName());
		Vector<Integer> ids;
		if (db == null) {
			ids = new Vector<Integer>();
		} else {
			ids = FlashCard.getAllFlashCardIDsFromDB(db, id);
			db.close();
		}
		return ids;
	}
	
	public void loadFlashCards() {
		SQLiteDatabase db = Deck.getDB(context, cat.getName());
		if (db != null) {
			flashCards = FlashCard.getAllFlashCardsFromDB(db, id);
			db.close();
		}
	}
	
	public static SQLiteDatabase getDB(Context context, String dbName) {
		// The data directory string is joined directly to the name, so a category named Verbs
		// opens <dataDir>Verbs.db; a failed open is logged and yields null, and callers must test
		// for null and close what they get.
		File f = new File(UBActivity.getDataDir(context) + dbName + ".db");
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			Log.e("ub", "Deck.getDB: " + e);
		}
		return db;
	}
	
	/**
	 * Appends to the caller's map and list: deckIds records cursor row order, which the HashMap
	 * does not keep. If the file or query fails, both are left unchanged.
	 */
	public static void getAllDecksFromDB(UBActivity activity, GraspCategory cat, HashMap<Integer, Deck> decks, Vector<Integer> deckIds) throws SQLException {
		Cursor c = null;
		SQLiteDatabase graspDB = getDB(activity, cat.getName());
		if (graspDB != null) {
			try {
			c = graspDB.query("decks", new String[] {"*"}, null, null, null, null, null);
			} catch (SQLiteException e) {
				Log.e("ub", "getAllDecksFromDB(): " + e.toString());
			}
			if (c != null) {
				CardBox cb = new CardBox(activity, cat);
		        int numRows = c.getCount();
		        c.moveToFirst();
		        SQLiteDatabase cardboxDB = CardBox.getDB(activity);
		        for (int i = 0; i < numRows; ++i) {
		        	Deck d = new Deck(activity, c, cat);
	        		// The progress string is formatted with the pattern "###.#" and parsed back,
	        		// e.g. "42.5" becomes 42.5f.
	        		String prog = cb.getProgress(cardboxDB, d.getID(), "###.#"); 
		        	d.setProgress(Float.parseFloat(prog));
		            int dId = d.getID();
					decks.put(dId, d);
		            deckIds.add(dId);
		            c.moveToNext();
		        }
		        c.close();
		        cardboxDB.close();
			}
			graspDB.close();
		}
	}
	/**
	 * The map serves as a set: each id is both key and value, so duplicate ids collapse to one
	 * entry. The caller owns db and must close it.
	 */
	public static HashMap<Integer, Integer> getAllDeckIDsFromDB(SQLiteDatabase db) throws SQLException {
		Cursor c = null;
		HashMap<Integer, Integer> deckIDs = new HashMap<Integer, Integer>();	// used as a set
		try {
			c = db.query("decks", new String[] {"id"}, null, null, null, null, null);
		} catch (SQLiteException e) {
			Log.e("ub", "getAllDeckIDsFromDB(): " + e.toString());
		}
		if (c != null) {
        	int numRows = c.getCount();
        	c.moveToFirst();
        	for (int i = 0; i < numRows; ++i) {
        		Integer id = c.getInt(c.getColumnIndexOrThrow("id"));
        		deckIDs.put(id, id);
        		c.moveToNext();
        	}
        	c.close();
		} 
        
        return deckIDs;
	}
	
	/**
	 * Returns null when the file cannot be opened, no row has the id, or the query throws; the
	 * finally block closes both databases even on the return from inside the try.
	 */
	public static Deck getDeckFromDB(UBActivity activity, GraspCategory cat, int deckID) {
		Deck d;
		SQLiteDatabase graspDB = getDB(activity, cat.getName());
		if (graspDB == null) {
			d = null;
		} else {
			SQLiteDatabase cardboxDB = CardBox.getDB(activity);
			try {
				Cursor c = graspDB.query("decks", new String[] {"*"}, "id="+deckID, null, null, null, null);
				if((c != null) && (c.getCount() > 0)) {
					c.moveToFirst();
					d = new Deck(activity, c, cat);
					CardBox cb = new CardBox(activity, cat);
					String prog = cb.getProgress(cardboxDB, d.getID(), "###.#");
					d.setProgress(Float.parseFloat(prog));
					return d;
				}
			} catch (SQLException e) {
				Log.e("ub", "Exception on query" + e.toString());
			} finally {			
				cardboxDB.close();								
				graspDB.close();
			}
			d = null;
		}
		return d;
	}

	@Override
	public String toString() {
		// For id 3, name "Verbs" and progress 42.5 this gives "3|Verbs|42.5%".
		return id+"|"+name+"|"+(tempProgress)+"%";
	}


}
