/*
 * Keeps a list of records in one SQLite table, with each subclass naming the table and the
 * database. Every public operation opens the database through openOrCreateDB, which also creates
 * the table on demand. It then runs one query or change and closes the handle, so no connection is
 * held between calls. Rows are keyed by the code, toc and page parsed from a record's URL with
 * RecordUrl. Reads turn each row back into a Record through getDBCursorEntry, newest time first.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;

import java.util.Vector;

public abstract class RecordDB
{
	protected Context context;
	public abstract String getTableName();
	public abstract String getDBName();

	public RecordDB(Context contextIn)
		{ context = contextIn; }

	/**
	 * Deletes every row, since a null where clause matches all of them; the database file and the
	 * table stay in place.
	 */
	public void removeAll()
	{
		SQLiteDatabase db = openOrCreateDB();
		db.delete(getTableName(), null, null);
		db.close();
	}

	/**
	 * Deletes every row whose code, toc and page equal those parsed from the record's URL, so any
	 * duplicate rows for one location go at once.
	 */
	public void removeRecord(Record entry)
	{
		SQLiteDatabase db = openOrCreateDB();
		RecordUrl ru = new RecordUrl(entry.getUrl());
		int id = ru.getCode();
		int toc = ru.getToc();
		String section = ru.getSection();
		db.delete(getTableName(), "code=" + id + " AND toc=" + toc + " AND page=?", new String[] { section });
		db.close();
	}
	/**
	 * The int section is quoted so it compares as text against the page column: section 3 matches
	 * a page stored as '3' but not one stored as '3.1'.
	 */
	public void removeRecord(int code, int toc, int section)
	{
		SQLiteDatabase db = openOrCreateDB();
		db.delete(getTableName(), "code=" + code + " AND toc=" + toc + " AND page='" + section + "'", null);
		db.close();
	}
	public void removeRecord(int code)
	{
		SQLiteDatabase db = openOrCreateDB();
		db.delete(getTableName(), "code=" + code, null);
		db.close();
	}

	/**
	 * Returns null when opening throws, and callers that check for null then do nothing. If table
	 * creation fails, the error is only logged and the open handle is still returned.
	 */
	private SQLiteDatabase openOrCreateDB()
	{
		SQLiteDatabase db = null;

		try
		{ db = context.openOrCreateDatabase(getDBName(), Context.MODE_PRIVATE, null); }
		catch (Exception e)
		{ ; }

		if (db != null)
		{
			try
			{
				// These column names must match the keys written in addRecord, the query
				// projections and the reads in getDBCursorEntry.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() +
				                   "(time LONG, code INTEGER, toc INTEGER, page STRING, " +
				                   "title TEXT NOT NULL, " +
				                   "headingName TEXT NOT NULL, " +
				                   "catName TEXT NOT NULL, " +
				                   "dictionaryMode TEXT NOT NULL);");
			}
			catch (Exception e)
			{
				Log.i("ub", e.toString());
			}
		}

		return db;
	}

	/**
	 * Add record to table list.
	 *
	 */
	public void addRecord(Record rec)
	{
		// Ignores records that are null or not successfully loaded; a record without a category is
		// stored with an empty category name.
		if (rec != null && rec.successfullyLoaded())
		{
			Category cat = rec.getCategory(context);
			String s = (cat == null ? "" : cat.getName());
			addRecord(rec, rec.getTitle(context), s);
		}
	}

	public void addRecord(Record rec, String title, String catname)
	{
	    // Check if record is null
		if (rec == null)
			return;

		// No existing row is looked up first, so adding the same record twice stores two rows with
		// the same key.
		SQLiteDatabase db = openOrCreateDB();
		if (db != null)
		{
			RecordUrl ru = new RecordUrl(rec.getUrl());
			int id = ru.getCode();
			int toc = ru.getToc();
			String section = ru.getSection();
			// Only an IndexRecord gets "true" or "false"; every other record stores an empty
			// string, which still satisfies the NOT NULL column.
			String dictMode = "";
			if (rec instanceof IndexRecord)
				dictMode = (((IndexRecord)rec).getDictionaryMode(context)) ? "true" : "false";

			ContentValues entryValues = new ContentValues();
			entryValues.put("time", rec.getTime());
			entryValues.put("code", id);
			entryValues.put("toc", toc);
			entryValues.put("page", section);
			entryValues.put("title", title);
			entryValues.put("headingName", "");
			entryValues.put("catName", catname);
			entryValues.put("dictionaryMode", dictMode);

            // Insert into database
            db.insert(getTableName(), null, entryValues);

			db.close();
		}
	}

	/**
	 * Updates the time field of a record that already exists
	 * in the database.
	 */
	public void updateRecordTime(Record rec, long newTime)
	{
		// Changes only the time of rows matching the record's code, toc and page; if none match,
		// nothing is written and nothing is reported.
		if (rec != null)
		{
			SQLiteDatabase db = openOrCreateDB();
			if (db != null)
			{
				RecordUrl ru = new RecordUrl(rec.getUrl());
				int id = ru.getCode();
				int toc = ru.getToc();
				String section = ru.getSection();

				ContentValues entryValues = new ContentValues();
				entryValues.put("time", newTime);
				db.update(getTableName(), entryValues,  "code=" + id + " and toc=" + toc +
				                                                " and page=?", new String[] { section });

				db.close();
			}
		}
	}

	/**
	 * Checks whether a stored record is the same as the given one.
	 */
        public boolean containsRecord(Context context, Record entryToSearchFor)
        {
        	// Walks the whole table newest first, rebuilding each row and asking the given record
        	// whether it isSameAs that row, and stops at the first match. Returns false if the
        	// database can't be opened, the record is null or the query throws.
        	boolean result = false;
        	SQLiteDatabase db = openOrCreateDB();
         	if (db != null && entryToSearchFor != null)
				try
				{
					Cursor c = db.query(getTableName(), new String[] { "time", "code", "toc", "page", "title", "headingName", "catName", "dictionaryMode" },
					                    null, null, null, null, "time DESC");
					while (c.moveToNext())
					{
						Record entry = getDBCursorEntry(context, c);
						if (entryToSearchFor.isSameAs(entry))
						{
							result = true;
							break;
						}
					}
					c.close();
					db.close();
				}
				catch (SQLException e)
					{ Log.e("ub", "Exception on query" + e.toString()); }
                return result;
        }
	
	/**
	 * Rows that getDBCursorEntry can't rebuild are skipped, so the result can hold fewer entries
	 * than size() reports.
	 */
	public Vector<Record> getAllRecords(Context context)
	{
		Vector<Record> entries = new Vector<Record>();
		SQLiteDatabase db = openOrCreateDB();
		if (db != null)
		{
			try
			{
				Cursor c = db.query(getTableName(), new String[] { "time", "code", "toc", "page", "title", "headingName", "catName", "dictionaryMode" },
				                    null, null, null, null, "time DESC");
				while (c.moveToNext())
				{
					Record rec = getDBCursorEntry(context, c);
					if (rec != null)
						entries.add(rec);
				}
                c.close();
			}
			catch (SQLException e)
			{
				Log.e("ub", "Exception on query" + e.toString());
			}
			db.close();
		}
		return entries;
	}

	/**
	 * The bound is inclusive, so a row whose time equals the given value is returned.
	 */
	public Vector<Record> getRecordsByDate(Context context, long time)
	{
		Vector<Record> entries = new Vector<Record>();
		SQLiteDatabase db = openOrCreateDB();
		if (db != null)
		{
			try
			{
				Cursor c = db.query(getTableName(), new String[] { "time", "code", "toc", "page", "title", "headingName", "catName", "dictionaryMode" },
				                    "time >= ?", new String[] { "" + time }, null, null, "time DESC");
				while (c.moveToNext())
				{
					Record rec = getDBCursorEntry(context, c);
					if (rec != null)
						entries.add(rec);
				}
                c.close();
			}
			catch (SQLException e)
			{
				Log.e("ub", "Exception on query" + e.toString());
			}
			db.close();
		}

		return entries;
	}
	
	/**
	 * Number of records in the database.
	 */
	public int size()
	{
		// Counts rows with one aggregate query aliased as size; returns 0 when the database can't
		// be opened or the query throws SQLiteException.
		int size = 0;

        try {

            SQLiteDatabase db = openOrCreateDB();
            if (db != null) {
            	String[] args = new String[0];
                Cursor c = db.rawQuery("SELECT count(*) as size from " + getTableName(), args);
                if (c.getCount() == 1) {
                    c.moveToFirst();
                    size = c.getInt(c.getColumnIndex("size"));
                }
                c.close();
                db.close();
            }
        }
        catch (SQLiteException e) { Log.i("ub", e.getMessage()); }

        return size;
    }
	
    /**
     * Builds a Record from the cursor's current row, or returns null when the stored category name
     * doesn't resolve in CategoriesDB.
     */
    private static Record getDBCursorEntry(Context context, Cursor c)
    {
          int id = c.getInt(c.getColumnIndex("code"));
          int toc = c.getInt(c.getColumnIndex("toc"));

          String page = null;
          try { page = c.getString(c.getColumnIndexOrThrow("page")); } catch (Exception e) { }
          String anchor = null;
          try { anchor = c.getString(c.getColumnIndexOrThrow("a")); } catch (Exception e) { }
          if (anchor != null)
              System.out.println("anchor: " + anchor);
          // If the page can't be read as a string, it is read again as an int; if that also fails
          // it stays "0".
          if (page == null)
          {
              page = "0";
              try { page = "" + c.getInt(c.getColumnIndexOrThrow("page")); } catch (Exception e) { }
          }

          String catName = c.getString(c.getColumnIndex("catName"));
          String title = c.getString(c.getColumnIndex("title"));
          long time = c.getLong(c.getColumnIndex("time"));

          ContentCategory cat = CategoriesDB.getCategoriesDB(context).getCategory(catName);
          if (cat == null)
              return null;

          // The record type is looked up from code and toc rather than stored, and the URL is
          // rebuilt from the three key columns.
          return Record.createRecord(Record.getRecordType(context, id, toc), new RecordUrl(id, toc, page), cat, title, time);
    }
}
