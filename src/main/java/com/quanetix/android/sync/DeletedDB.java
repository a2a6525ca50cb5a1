/*
 * Keeps (time, id) rows in one SQLite table, whose table and database file names each subclass
 * supplies. Every public method opens the database through openOrCreateDB, which creates the table
 * when absent, runs its query or delete and closes it again, so no connection is held between
 * calls. When the open fails, the deletes do nothing, getRecordsAfterDate returns an empty list
 * and size returns 0.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Database handler for timestamped record ids.
 */
public abstract class DeletedDB {
	private Context context;
	
	protected abstract String getTableName();
	protected abstract String getDBName();
	
	public DeletedDB(Context context) {
		this.context = context;
	}
	
	public void removeAll() {
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB == null) return;
		sqlDB.delete(getTableName(), null, null);
		sqlDB.close();
	}
	
	public void removeRecord(String id) {
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB == null) return;
		// Deletes every row with that id, so duplicate entries all go.
		sqlDB.delete(
				getTableName(), 
				"id=?", new String[] { id });
		sqlDB.close();
	}
	
	protected SQLiteDatabase openOrCreateDB() {
		// Open database file for writing
		SQLiteDatabase sqlDB = null;
		try {
			// MODE_PRIVATE keeps the file private to the app; a failed open is printed and null
			// returned, which every caller checks.
			sqlDB = context.openOrCreateDatabase(
					getDBName(), Context.MODE_PRIVATE, null);
		 } catch (Exception e) {
		    e.printStackTrace();
		 }
		if (sqlDB != null) {
			try {
				// Create the table if it doesn't exist
				sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " 
						+ getTableName()
						+ "(time LONG, id STRING);");
			} catch (Exception sqe) {
				Log.i("ub", sqe.toString());
			}
		}
		return sqlDB;
	}
	
	public ArrayList<String> getRecordsAfterDate(long time) {
		ArrayList<String> entries = new ArrayList<String>();
		SQLiteDatabase db = openOrCreateDB();
		if(db != null) {
			try {
				// The time bound is inclusive and rows come back newest first; on SQLException the
				// ids collected before the failure are returned.
				Cursor c = db.query(
						getTableName(), // table
						new String[] {"id"}, // columns
						"time >= ?", 
						new String[] { time + "" },
						null, // group by
						null, // having
						"time DESC"); //order by
				while(c.moveToNext()){
					String it = 
								c.getString(c.getColumnIndex("id"));
					entries.add(it);
				}
				c.close();
			} catch (SQLException sqle) {
				Log.e("ub", "Exception on query" + sqle.toString());
			}
			db.close();
		}
		return entries;
	}
	
	public int size() {
		int size = 0;
		try {	
			SQLiteDatabase sqlDB = openOrCreateDB();
			if (sqlDB != null) {
				String query = "SELECT count(*) as size from " + getTableName();
	         	String[] args = new String[] {};
	         	Cursor c = sqlDB.rawQuery(query, args);
	         	// Stays 0 unless count(*) yields exactly one row.
	         	if(c.getCount() == 1) {
	         		c.moveToFirst();
	         		int s = c.getInt(c.getColumnIndex("size"));
	         		size = s;
	         	}
	         	c.close();
	         	sqlDB.close();
			}
		} catch (SQLiteException sqle) {
			Log.i("ub", sqle.getMessage());
		} 
		return size;
	}

}
