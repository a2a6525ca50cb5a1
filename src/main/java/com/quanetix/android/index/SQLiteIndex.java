/*
 * Serves one level of a category tree stored in the SQLite table catind, where each row names its
 * parent row through parent_id and has a 1-based sort_index among its siblings. Each instance
 * lists the children of one row (myrowid); getTabs builds the top-level instances from rows with
 * parent_id -1, and getSubIndex goes down one level, creating a child linked back through parent.
 * Every method that queries opens the database read-only and closes it in finally. SQLite errors
 * are only logged, so callers get -1, null, zero or partial results.
 */
package com.quanetix.android.index;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.glimpse.Stemmer;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

public class SQLiteIndex implements Index {

	/**
	 * Window size for getItem: one cache miss loads up to this many consecutive children starting
	 * at the requested position.
	 */
	private static final int CACHE_SIZE = 20;
	private String dbName;

	private boolean isalpha = true;
	private int catcode;
	/**
	 * Used as the parent_id filter in every child query; stays -1 when the two-argument
	 * constructor is used, which matches rows stored with parent_id -1.
	 */
	private int myrowid = -1;
	/**
	 * Set by getSubIndex to the page of the entry most recently opened.
	 */
	private int current = 0;
	/**
	 * -1 means not counted yet; getSize replaces it only after a successful count query.
	 */
	private int size = -1;
	/**
	 * Keyed by zero-based position (sort_index - 1); holds one window at a time because getItem
	 * clears it on every miss.
	 */
	private SparseArray<IndexEntry> cache = new SparseArray<IndexEntry>();
	private String imgName = null;

	private SQLiteIndex parent;

	private String name;

	public SQLiteIndex(String dbName, int catcodein) {
		this.dbName = dbName;
		this.catcode = catcodein;
		this.parent = null;
	}

	/**
	 * rowid becomes the parent_id that this index's queries filter on.
	 */
	public SQLiteIndex(String dbName, int rowid, int catcodein, String namein,
			boolean isalphain, String imagein, SQLiteIndex parentin) {
		isalpha = isalphain;
		this.dbName = dbName;
		myrowid = rowid;
		name = namein;
		catcode = catcodein;
		parent = parentin;
		imgName = imagein;
	}

	public void clearCache() {
		cache.clear();
	}

	/**
	 * Returns the zero-based position of a child whose text starts with entry, or -1 when none
	 * matches or SQLite fails; a matching row with sort_index 5 gives 4.
	 */
	@Override
	public int findEntry(String entry) {
		int result = -1;
		SQLiteDatabase sqlDB = null;
		try {
			sqlDB = SQLiteDatabase.openDatabase(dbName, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
							+ SQLiteDatabase.OPEN_READONLY);
			if (sqlDB != null) {
				String queryStr = "SELECT * from catind where parent_id =? and text like ? limit 1";
				String[] args = { myrowid + "", entry + "%" };
				Cursor c = sqlDB.rawQuery(queryStr, args);
				if (c.getCount() == 1) {
					c.moveToFirst();
					result = c.getInt(c.getColumnIndex("sort_index")) - 1;
				}
				c.close();
			}
		} catch (SQLiteException e) {
			Log.i("ub", e.getMessage());
		} finally {
			if (sqlDB != null) {
				sqlDB.close();
			}
		}
		return result;
	}

	/**
	 * Drops trailing characters that are not letters or digits, so "aspirin, " becomes "aspirin"
	 * and "?!" becomes empty and returns null.
	 */
	@Override
	public IndexEntry glimpse(String entry) {
		if (entry == null) {
			return null;
		}
		while (entry.length() > 0
				&& !Character.isLetterOrDigit(entry.charAt(entry.length() - 1))) {
			entry = entry.substring(0, entry.length() - 1);
		}
		if (entry.length() == 0) {
			return null;
		}

		Log.i("ub", dbName + " glimpsing for entry: " + entry);
		int iPos = findEntry(entry);
		if (iPos == -1) {
			// On a miss, the stemmed form of the trimmed text is tried as the prefix instead.
			Stemmer stemmer = new Stemmer(entry);
			iPos = findEntry(stemmer.toString());
		}
		// getItem may still return null if the position cannot be loaded.
		return (iPos != -1) ? getItem(iPos) : null;
	}

	/**
	 * Returns -1 when oneShotSearch finds an exact-text leaf (code != 0), leaving that
	 * single-entry list in resultSetArr; otherwise returns the number of entries added across
	 * three appended lists.
	 */
	@Override
	public int findEntries(ArrayList<ArrayList<IndexEntry>> resultSetArr,
			String entry, final int max, boolean oneShotSearch) {
		if (entry.length() == 0)
			return 0;

		SQLiteDatabase sqlDB;
		if (oneShotSearch) {
			sqlDB = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(dbName, null,
						SQLiteDatabase.NO_LOCALIZED_COLLATORS
								+ SQLiteDatabase.OPEN_READONLY);
				if (sqlDB != null) {
					ArrayList<IndexEntry> resultSet = new ArrayList<IndexEntry>();
					resultSetArr.add(resultSet);
					String query = "SELECT * from catind where code != 0 and text=? LIMIT 1";
					int found = addEntriesToList(resultSet, null, sqlDB,
							query, new String[] { entry }, 0, max);

					// A miss removes the empty list so only the three lists below remain; an
					// SQLite error in this phase also falls through to them.
					if (found > 0) {
						return -1;
					}
					resultSetArr.remove(resultSet);
				} else {
					return 0;
				}
			} catch (SQLiteException e) {
				Log.i("ub", e.getLocalizedMessage());
			} finally {
				if (sqlDB != null) {
					sqlDB.close();
				}
			}
		}

		// The same set goes to addEntriesToList in all three passes.
		HashSet<String> alreadyAddedIndexEntries = new HashSet<String>();
		int found = 0;
		sqlDB = null;
		Log.i("ub", this.dbName);
		try {
			sqlDB = SQLiteDatabase.openDatabase(dbName, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
							+ SQLiteDatabase.OPEN_READONLY);
			if (sqlDB != null) {
				// Lists in order: text starting with entry, a word inside text starting with
				// entry, and entry anywhere; for "cort", "cortisone", "hydro cortisone" and
				// "hydrocortisone" would land in lists 0, 1 and 2 if the earlier patterns have not
				// already taken them.
				resultSetArr.add(new ArrayList<IndexEntry>());
				resultSetArr.add(new ArrayList<IndexEntry>());
				resultSetArr.add(new ArrayList<IndexEntry>());

				// The self-join adds the parent row's text as parent_name, so a row whose
				// parent_id matches no rowid, such as parent_id -1, is not returned.
				String query = "SELECT a.*,b.text AS parent_name FROM catind a,catind b WHERE a.text LIKE ?"
						+ " AND a.parent_id=b.rowid LIMIT "
						+ max;

				found = addEntriesToList(resultSetArr.get(0),
						alreadyAddedIndexEntries, sqlDB, query,
						new String[] { entry + "%" }, found, max);
				// found carries over between passes, so max caps the total across all three lists.
				if (found < max) {
					// words after a space
					found = addEntriesToList(resultSetArr.get(1),
							alreadyAddedIndexEntries, sqlDB, query,
							new String[] { "% " + entry + "%" }, found, max);
					if (found < max) {
						found = addEntriesToList(resultSetArr.get(2),
								alreadyAddedIndexEntries, sqlDB, query,
								new String[] { "%" + entry + "%" }, found,
								max);
					}
				}
			}
		} catch (SQLiteException e) {
			Log.i("ub", e.getLocalizedMessage());
		} finally {
			if (sqlDB != null) {
				sqlDB.close();
			}
		}
		return found;
	}

	/**
	 * Counts from foundSoFar and stops at max, counting only entries that
	 * CategorySearchItem.addToResultSet reports as added. A row with code 0 becomes a category
	 * entry (id = rowid, page = zero-based sort_index); any other code becomes a leaf with id =
	 * code and the page column.
	 */
	private int addEntriesToList(ArrayList<IndexEntry> resultSet,
			HashSet<String> resultHashSet, SQLiteDatabase sqlDB, String query,
			String[] args, int foundSoFar, int max) {
		int found = foundSoFar;
		Cursor c = sqlDB.rawQuery(query, args);
		while (c.moveToNext() && found < max) {
			int rowid = c.getInt(c.getColumnIndex("rowid"));
			int code = c.getInt(c.getColumnIndex("code"));
			int page = c.getInt(c.getColumnIndex("page"));
			boolean isalphaorder = (c.getInt(c.getColumnIndex("order_alpha")) == 1) ? true
					: false;
			int sort_index = c.getInt(c.getColumnIndex("sort_index")) - 1;
			String text = c.getString(c.getColumnIndex("text"));
			String imgName = "";
			// image, parent_name and a are optional: getColumnIndexOrThrow throws
			// IllegalArgumentException when a column is absent, and the defaults are kept.
			try {
				imgName = c.getString(c.getColumnIndexOrThrow("image"));
			} catch (IllegalArgumentException e) {
			}
			String parentName = null;
			try {
				parentName = c.getString(c.getColumnIndexOrThrow("parent_name"));
			} catch (IllegalArgumentException e) {
			}
			String anchor = null;
			try {
				// An empty anchor is stored as null.
				anchor = c.getString(c.getColumnIndexOrThrow("a")).equals("") ? null
						: c.getString(c.getColumnIndexOrThrow("a"));
			} catch (IllegalArgumentException e) {
			}
			IndexEntry ie = new IndexEntry(text, (code == 0) ? rowid : code,
					(code == 0) ? sort_index : page, catcode, code == 0,
					isalphaorder, imgName, parentName, anchor);
			if (CategorySearchItem.addToResultSet(resultSet, ie, resultHashSet)) {
				found++;
			}
		}
		c.close();
		return found;
	}

	@Override
	public int getCurrent() {
		return current;
	}

	/**
	 * On a miss the whole cache is cleared and refilled from children with sort_index at or above
	 * the requested one; for number 42 it queries sort_index >= 43 and stores rows under their own
	 * positions, 42 and up. Returns null if the requested position still is not loaded.
	 */
	@Override
	public IndexEntry getItem(int number) {
		IndexEntry ie = cache.get(number);
		if (ie == null) {
			cache.clear();
			SQLiteDatabase sqlDB = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(dbName, null,
						SQLiteDatabase.NO_LOCALIZED_COLLATORS
								+ SQLiteDatabase.OPEN_READONLY);
				if (sqlDB != null) {
					String queryStr = "SELECT * from catind where parent_id = ? and sort_index >= ? limit "
							+ CACHE_SIZE;
					// number + 1 converts the zero-based position back to the stored 1-based
					// sort_index.
					String[] args = { myrowid + "", (number + 1) + "" };
					Cursor c = sqlDB.rawQuery(queryStr, args);
					while (c.moveToNext()) {
						int rowid = c.getInt(c.getColumnIndex("rowid"));
						int code = c.getInt(c.getColumnIndex("code"));
						int page = c.getInt(c.getColumnIndex("page"));
						int sort_index = c.getInt(c
								.getColumnIndex("sort_index")) - 1;
						boolean isalphaorder = (c.getInt(c
								.getColumnIndex("order_alpha")) == 1) ? true
								: false;
						String text = c.getString(c.getColumnIndex("text"));
						String imgName = "";
						try {
							imgName = c.getString(c
									.getColumnIndexOrThrow("image"));
						} catch (IllegalArgumentException e) {
						}
						String anchor = null;
						try {
							anchor = c.getString(c.getColumnIndexOrThrow("a"))
									.equals("") ? null : c.getString(c
									.getColumnIndexOrThrow("a"));
						} catch (IllegalArgumentException e) {
						}
						ie = new IndexEntry(text, (code == 0) ? rowid : code,
								(code == 0) ? sort_index : page, catcode,
								code == 0, isalphaorder, imgName, null, anchor);
						cache.put(sort_index, ie);
					}
					c.close();
				}
			} catch (SQLiteException e) {
				Log.i("ub", e.getMessage());
			} finally {
				if (sqlDB != null) {
					sqlDB.close();
				}
			}
		}
		return cache.get(number);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Index getParent() {
		return parent;
	}

	/**
	 * Counts this node's children once; if the query fails, size stays -1 and is returned, and the
	 * next call queries again.
	 */
	@Override
	public int getSize() {
		if (size == -1) {
			SQLiteDatabase sqlDB = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(dbName, null,
						SQLiteDatabase.NO_LOCALIZED_COLLATORS
								+ SQLiteDatabase.OPEN_READONLY);
				if (sqlDB != null) {
					String queryStr = "SELECT count(*) as size from catind where parent_id = ?";
					String[] args = { myrowid + "" };
					Cursor c = sqlDB.rawQuery(queryStr, args);
					if (c.getCount() == 1) {
						c.moveToFirst();
						size = c.getInt(c.getColumnIndex("size"));
					}
					c.close();
				}
			} catch (SQLiteException e) {
				Log.i("ub", e.getMessage());
			} finally {
				if (sqlDB != null) {
					sqlDB.close();
				}
			}
		}
		return size;
	}

	@Override
	public Index getSubIndex(IndexEntry entry, int position) {
		// Saves the opened entry's page; the child index uses the entry's id as its rowid and this
		// index as its parent.
		current = entry.getPage();
		SQLiteIndex sqli = new SQLiteIndex(dbName, entry.getId(), catcode,
				entry.getName(), entry.isAlpha(), entry.getImageName(), this);
		return sqli;
	}

	@Override
	public boolean hasParent() {
		return parent != null;
	}

	@Override
	public boolean isInteraction() {
		return false;
	}

	@Override
	public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> drugs) {
		return null;
	}

	/**
	 * Static and needs no instance. For each row with parent_id -1, it appends an SQLiteIndex to
	 * indexes and an IndexNode to maintabs, so the same row sits at matching positions in both. It
	 * returns how many rows it added.
	 */
	public static int getTabs(String dbname, int catcode,
			Vector<IndexNode> maintabs, Vector<Index> indexes) {
		int numberOfTabs = 0;
		SQLiteDatabase sqlDB = null;
		try {
			sqlDB = SQLiteDatabase.openDatabase(dbname, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
							+ SQLiteDatabase.OPEN_READONLY);
			if (sqlDB != null) {
				String queryStr = "SELECT * from catind where parent_id=-1";
				String[] args = {};
				Cursor c = sqlDB.rawQuery(queryStr, args);
				while (c.moveToNext()) {
					int rowid = c.getInt(c.getColumnIndex("rowid"));
					String text = c.getString(c.getColumnIndex("text"));
					int code = c.getInt(c.getColumnIndex("code"));
					boolean isalphaorder = (c.getInt(c
							.getColumnIndex("order_alpha")) == 1) ? true
							: false;
					String image = null;
					try {
						image = c.getString(c.getColumnIndexOrThrow("image"));
					} catch (IllegalArgumentException e) {
					}

					SQLiteIndex sqli = new SQLiteIndex(dbname, rowid, catcode,
							text, isalphaorder, image, null);
					indexes.add(sqli);
					numberOfTabs++;
					// A code of zero or below gives a text-only node.
					maintabs.add((code <= 0) ? new IndexNode(text)
							: new IndexNode(text, code));
				}
				c.close();
			}
		} catch (SQLiteException e) {
			Log.i("ub", e.getMessage());
		} finally {
			if (sqlDB != null) {
				sqlDB.close();
			}
		}
		return numberOfTabs;
	}

	@Override
	public int getCurPosition() {
		return 0;
	}

	@Override
	public void setCurPosition(int curPosIn) {
		Log.i("ub", "WHY AM I HERE?");
	}

	/**
	 * Inserts this node's sections at positions 0, 1, 2 ahead of anything already in
	 * indexSections, and returns them as "label,position," pairs with a trailing comma; labels "A"
	 * at sort_index 1 and "B" at 11 give "A,0,B,10,".
	 */
	@Override
	public String getSectionData(ArrayList<IndexSection> indexSections) {
		SQLiteDatabase sqlDB = null;
		String sectionData = "";
		try {
			sqlDB = SQLiteDatabase.openDatabase(dbName, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
							+ SQLiteDatabase.OPEN_READONLY);
			int sectionCtr = 0;
			String queryStr = "SELECT sort_index, label FROM sections WHERE parent_id="
					+ myrowid;
			String[] args = {};
			Cursor c = sqlDB.rawQuery(queryStr, args);
			while (c.moveToNext()) {
				int loc = c.getInt(c.getColumnIndex("sort_index")) - 1;
				IndexSection s = new IndexSection(c.getString(c
						.getColumnIndex("label")), loc);
				indexSections.add(sectionCtr++, s);
				sectionData += s.name + "," + loc + ",";
			}
			c.close();
		} catch (SQLiteException e) {
			Log.i("ub", e.getMessage());
		} finally {
			if (sqlDB != null) {
				sqlDB.close();
			}
		}
		return sectionData;
	}

	@Override
	public String getImageName() {
		return imgName;
	}

	@Override
	public int getCatCode() {
		return catcode;
	}

	@Override
	public boolean isAlphabetical() {
		return isalpha;
	}
}
