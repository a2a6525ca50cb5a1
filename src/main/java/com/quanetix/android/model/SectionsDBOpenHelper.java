package com.quanetix.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexSection;
import com.quanetix.android.index.SQLiteIndex;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * creates and maintains the sections db
 * a separate db that keeps a list of sections for individual indexes
 * each item is an index for one category
 * each index has multiple tabs, which also have sections
 * the db is populated one tab at a time
 */
public class SectionsDBOpenHelper extends SQLiteOpenHelper
{
	private static final String SECTIONS_DB_NAME = "sections.db";
	private static final int VERSION = 1;
	private static final String SECTIONS_DB_TABLE_NAME = "SECTIONS_TABLE";
	
	public SectionsDBOpenHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, SECTIONS_DB_NAME, factory, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try {
			// The key joins category code, tab and version, so a new category version gets its own
			// row instead of old sections.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + SECTIONS_DB_TABLE_NAME + 
					" (indexRIDVerTab STRING PRIMARY KEY, sectionData STRING)");
		} catch(Exception e) {
			Log.i("ub", e.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		return;
	}

    /**
     * fill a sections array list with all the sections for this particular index, based on category and tab
     * if the data exists in the databse already, just import from database
     * if the data doesnt exist, read from index and insert into database
     */
	public void setSections(Context context, ArrayList<IndexSection> indexSections, int catCode, int curIndexTab, int catVersion, Index index)
	{
		// Cleared first so the list holds only this index's sections.
		indexSections.clear();

		// SQLiteIndex sections are read directly and never cached in this table.
		if (index instanceof SQLiteIndex)
			index.getSectionData(indexSections);
		else {
			SQLiteDatabase sqlDB = this.getWritableDatabase();
			if (sqlDB != null) {
				int sectionCtr = 0;
				// Example: catCode 12, tab 0 and version 3 give "12-0-3".
				String indexRIDVerTab = catCode + "-" + curIndexTab + "-" + catVersion;
				Cursor c = sqlDB.query(SECTIONS_DB_TABLE_NAME,
						new String[] {"indexRIDVerTab", "sectionData"}, "indexRIDVerTab=\"" + indexRIDVerTab + "\"", null, null, null, null);
				
				if (c.getCount() > 0) {	// entry exists for this index, get data and stuff into indexSections
					c.moveToFirst();
					String sectionData = c.getString(1);
					c.close();
					// sectionData alternates name and position, separated by commas. Example:
					// "A,0,B,15" gives A at 0 and B at 15. Section names must not contain commas.
					StringTokenizer tokens = new StringTokenizer(sectionData, ",");
					while (tokens.hasMoreTokens()) {
						String name = tokens.nextToken();
						String position = tokens.nextToken();
						IndexSection s = new IndexSection(name, new Integer(position));
						indexSections.add(sectionCtr, s);
						++sectionCtr;
					}
				}
				else {	// no entry for this index exists
					c.close();
					// Fills indexSections from the index; the returned string is stored so the
					// next call reads it from the table.
					String sectionData = index.getSectionData(indexSections);
					ContentValues entryValues = new ContentValues();
					entryValues.put("indexRIDVerTab", indexRIDVerTab);
					entryValues.put("sectionData", sectionData);
					sqlDB.insert(SECTIONS_DB_TABLE_NAME, null, entryValues);
				}
				sqlDB.close();
			}
		}
	}
}
