/*
 * Keeps an in-memory list of the rows of a versions table in one SQLite file, and adds or removes
 * single rows in that file. The constructor joins path and name and loads the list at once through
 * buildArrayList, which turns each cursor row into a SQLiteRec by column position. Every read or
 * write opens the file through init, which also creates the table when it is absent, and closes it
 * before returning. Inserts and deletes touch only the file, so the list shows the file as it was
 * when last loaded.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class SQLiteDatabaseFile {

	private ArrayList<SQLiteRec> records;
	private String filename = "";
	
	public SQLiteDatabaseFile(String path, String filenamein) {
		// Plain concatenation, so path must end with a separator: "/data/" and "v.db" give
		// "/data/v.db".
		filename = path + filenamein;
		records = new ArrayList<SQLiteRec>();
		buildArrayList();
	}
	
	/**
	 * Reads columns by position, so the cursor must give id, version, type, extra, date and size
	 * in that order, as the query in buildArrayList does. The id is read as text first and, when
	 * that throws or gives null, as an integer turned into text; a failure in any later read is
	 * logged and null is returned.
	 */
	public static SQLiteRec getDBCursorEntry(Cursor c) {
		String id = null;
		try {
			id = c.getString(0); // 0=id
		} catch (Exception e) {}
		
		SQLiteRec rec;
		try {
			if (id == null) {
				id = c.getInt(0)+""; // 0=id
			}
			rec = new SQLiteRec(
				id, // 0=id
				c.getString(1), // 1=version
				c.getString(2), // 2=type
				c.getString(3), // 3=extra
				c.getString(4), // 4=date
				c.getInt(5)		// 5=size
				);
		} catch (Exception e) {
			Log.e("ub", "getDBCursorEntry: "+e);
			rec = null;
		}
		return rec;
	}
	
	/**
	 * Appends one entry per row to records without clearing it first; a failed open or query
	 * leaves records as it was.
	 */
	public void buildArrayList() {
		SQLiteDatabase sqlDB = init();
		if (sqlDB!=null) {
			Cursor c = null;
			try {
				c = sqlDB.query("versions", new String[] {"id", "version", "type", "extra", "date", "size" }, null, null, null, null, null);
			} catch (Exception e) {
				Log.e("ub", "getDBCursor error: "+e.toString());
				sqlDB.close();
				return;
			}
			
			if (c != null) {
				while (c.moveToNext()) {
					records.add(getDBCursorEntry(c));
				}
				c.close();
			}
			sqlDB.close();
		}
	}
	
// Basic Writing Capabilities
	
	private SQLiteDatabase init() {
		File file = new File(filename);
		SQLiteDatabase sqlDB = null;
		try {
			sqlDB = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE|SQLiteDatabase.CREATE_IF_NECESSARY);
			sqlDB.execSQL(
				"CREATE TABLE IF NOT EXISTS versions ( " +
				" id varchar(100) , " +
				"version varchar(100), " +
				"type varchar(100), " +
				"extra varchar(255), " +
				"date timestamp, " +
				"size int, " +
				"PRIMARY KEY (id, type)" + // cant have the same id and type
				");"
			);
		} catch (Exception e) {
			Log.e("ub", "init: "+e.toString());
		}
		return sqlDB;
	}
	
	public void addVersionInfo(String id, String version, String type, String extra, String date, String size) {
		SQLiteDatabase sqlDB = init();
		
		ContentValues entryValues = new ContentValues();
		entryValues.put("id", id);
		entryValues.put("version", version);
		entryValues.put("type", type);
		entryValues.put("extra", extra);
		entryValues.put("date", date);
		Integer i = new Integer(size);
		entryValues.put("size", i.intValue());
		
		// Android's insert logs and returns -1 instead of throwing when a row with the same id and
		// type already exists, so a duplicate is dropped.
		sqlDB.insert("versions", null, entryValues);
		
		sqlDB.close();
	}
	
	public void addVersionInfo(SQLiteRec rec) {
		SQLiteDatabase sqlDB = init();
		
		ContentValues entryValues = new ContentValues();
		entryValues.put("id", rec.getID());
		entryValues.put("version", rec.getVersion());
		entryValues.put("type", rec.getType());
		entryValues.put("extra", rec.getExtra());
		entryValues.put("date", rec.getDate());
		Integer i = new Integer(rec.getSize());
		entryValues.put("size", i.intValue());
		
		sqlDB.insert("versions", null, entryValues);
		
		sqlDB.close();
	}
	
	public void removeVersionInfo(SQLiteRec rec) {
		SQLiteDatabase sqlDB = init();
		if (sqlDB!=null) {
			try {
				// Id and type together form the primary key, so at most one row is removed.
				sqlDB.delete("versions", "id=? and type=?", new String[] {String.valueOf(rec.getID()), String.valueOf(rec.getType())});
			} catch (SQLiteException e) {
				Log.e("ub", "problem: "+e);
			}
			sqlDB.close();
		}
	}

// Getters
	
	public int getCount() {
		// Counts the list as last loaded, not the rows now in the file.
		return records.size();
	}
	
	public ArrayList<SQLiteRec> getRecords() {
		return records;
	}
}
