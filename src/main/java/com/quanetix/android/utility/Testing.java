/*
 * Reads per-package test flags from an SQLite database kept on external storage, with rows keyed
 * by the app's package name. getTesting keeps one shared instance and drops it whenever the
 * database file is absent, so the next call builds a fresh one. The constructor records the
 * package name only if the file could be opened. Each getter opens the database, queries one
 * column for the row whose pn matches that name, reads the first row, and closes cursor and
 * database before returning, falling back to false or null when anything is missing.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Testing {
	
	/**
	 * Directory under the external storage root that holds DB_NAME; getTesting joins the three
	 * parts into the database path.
	 */
	public static final String BASE_DIR = "ubtesting";
	public static final String DB_NAME = "paramzz.db";
	public static final String DB_TABLE_NAME = "params_table";	
	
	public static enum TAGS {
		TTT
	}
	
	/**
	 * Each constant's name() is used directly as the SQL column name, so the constants must match
	 * the columns of DB_TABLE_NAME exactly.
	 */
	public static enum DBColumn {
		pn,
		use_fake_buy_button,
		bought_from_google,
		activated_key
	}
	
    /**
     * Shared instance, replaced by getTesting whenever the database file is missing at call time.
     */
    private static Testing instance = null;
    
    private File dbFile = null;
    /**
     * Stays null when the database could not be opened at construction; string concatenation then
     * turns it into the text null inside the where clause.
     */
    private String packageNameKey = null;
    
    private Testing(Context context, String dbPath) {
    	dbFile = new File(dbPath);
    	// The database is opened only to check that it opens, then closed straight away; the
    	// package name is stored only when that check succeeded.
    	SQLiteDatabase sqlDB = getSQLDB();
    	if (sqlDB != null) {
    		try {
    			packageNameKey = context.getPackageName();
    		} finally {
    			sqlDB.close();
    		}
    	}
    }
    
    /**
     * Example: if the file was deleted since the last call, the instance is reset and rebuilt;
     * while the file stays absent the new instance has no package key and every getter returns its
     * default because getSQLDB returns null.
     */
    public static Testing getTesting(Context context) {
    	String dbPath = Environment.getExternalStorageDirectory() + "/" + BASE_DIR + "/" + DB_NAME;
    	File dbFile = new File(dbPath);
    	if (!dbFile.exists()) {
        	instance = null;
    	}
        if (instance == null) {
            instance = new Testing(context, dbPath);
        }
        return instance;
    }
    
    
    /**
     * Returns null when the file is missing; flag 0 is OPEN_READWRITE, and an existing file that
     * cannot be opened makes openDatabase throw SQLiteException, which is not caught here.
     */
    private SQLiteDatabase getSQLDB() {
		return dbFile == null || !dbFile.exists() ? 
				null : SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
    }
    
    /**
     * Turns a NullPointerException or SQLiteException (such as a missing table or column) into a
     * null return, logging the first at error level and the second at info, so every caller must
     * null-check the cursor.
     */
    private Cursor query(SQLiteDatabase sqlDB, String[] cols, String where) {
		try {
	        return sqlDB.query(DB_TABLE_NAME, cols, where, null, null, null, null);
		} catch (NullPointerException npe) {
			Log.e("ub", "DB query " + npe.toString());
		} catch (SQLiteException se) {
			Log.i("ub", "DB query " + se.toString());
		}
		return null;    	
    }
    
    /**
     * True only when the stored text equals "true" exactly; any other text, no matching row, or no
     * database gives false, and only the first of several matching rows is read.
     */
    public boolean getUseFakeBuyButton() {
		boolean useFakeBuy = false;
		SQLiteDatabase sqlDB = getSQLDB();
		Cursor c = null; 
		if (sqlDB != null) {
			try{
				c = query(sqlDB, new String[] {DBColumn.use_fake_buy_button.name()}, DBColumn.pn.name() + "='" + packageNameKey + "'");
				if (c != null) {
					// The result of moveToFirst is not checked; the count test below is what
					// guards an empty result.
					c.moveToFirst();
					int count = c.getCount();
					if (count > 0) {
						useFakeBuy = c.getString(c.getColumnIndexOrThrow(DBColumn.use_fake_buy_button.name()))
								.equals(String.valueOf(true));
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
				// Runs on every path, closing the cursor before the database that owns it.
				sqlDB.close();
			}
		}  	    	
		return useFakeBuy;    	
    }
    
    /**
     * Same open, query, read-first-row and close sequence as getUseFakeBuyButton, applied to the
     * bought_from_google column.
     */
    public boolean getBoughtFromGoogle() {
		boolean bought = false;
		SQLiteDatabase sqlDB = getSQLDB();
		Cursor c = null; 
		if (sqlDB != null) {
			try{
				c = query(sqlDB, new String[] {DBColumn.bought_from_google.name()}, DBColumn.pn.name() + "='" + packageNameKey + "'");
				if (c != null) {
					c.moveToFirst();
					int count = c.getCount();
					if (count > 0) {
						bought = c.getString(c.getColumnIndexOrThrow(DBColumn.bought_from_google.name()))
								.equals(String.valueOf(true));
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
				sqlDB.close();
			}
		}  	    	
		return bought;    	
    }
    
    /**
     * Returns the raw text of the first matching row, or null when there is no database, no cursor
     * or no row.
     */
    public String getActivatedKey() {
		String key = null;
		SQLiteDatabase sqlDB = getSQLDB();
		Cursor c = null; 
		if (sqlDB != null) {
			try{
				c = query(sqlDB, new String[] {DBColumn.activated_key.name()}, DBColumn.pn.name() + "='" + packageNameKey + "'");
				if (c != null) {
					c.moveToFirst();
					int count = c.getCount();
					if (count > 0) {
						key = c.getString(c.getColumnIndexOrThrow(DBColumn.activated_key.name()));
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
				sqlDB.close();
			}
		}  	    	
		return key;    	
    }
    
    /**
     * The path is relative, so it resolves against the process's current directory; an existing
     * file is truncated and overwritten, bytes use the platform default charset, and IOExceptions
     * are printed and swallowed.
     */
    public void writeDataToFile(String fileName, String data)
    {

    	File newFile = new File("sdcard/" + fileName);
    	FileOutputStream fOut = null; 

    	try {
    	    newFile.createNewFile();
    	    fOut = new FileOutputStream(newFile);
    	    fOut.write(data.getBytes());
    	} catch (IOException e) {
    	    e.printStackTrace();
    	} finally {
    		// Closing in finally releases the stream even when the write failed.
    		if (fOut != null) {
    	            try {
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
    		}
    	}
    
    }

}
