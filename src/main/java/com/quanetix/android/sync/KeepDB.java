/*
 * Queues keep commands as rows of a one-column SQLite table and later sends them all to the server
 * in one request. storeEntryInDB adds the command text of a KeepRec. send builds the request URL
 * from every queued row, then clears the table when the reply is empty or starts with "OK"; any
 * other reply leaves the rows for a later send. Both public methods open the database, creating
 * the table if needed, and close it when done.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.utility.PalmHelper;

public class KeepDB {
	private static final String DBNAME = "keep.db";
	private static final String TABLE_NAME = "KEEP_TABLE";
	
	private static final String CREATE_COLUMNS =
		 "(command TEXT NOT NULL);";

	/**
	 * entry must be a KeepRec, or the cast throws.
	 */
	public void storeEntryInDB(Context c, Object entry, boolean isMove) {
		SQLiteDatabase sqlDB;
		ContentValues entryValues = new ContentValues();
		entryValues.put("command", ((KeepRec) entry).getRec());

		sqlDB = openOrCreateDB(c);
		
		sqlDB.insert(TABLE_NAME, null, entryValues);
		
		sqlDB.close();
	}

	/**
	 * Returns null if the database cannot be opened; a failed table creation is only logged.
	 */
	private SQLiteDatabase openOrCreateDB(Context c) {
		SQLiteDatabase sqlDB = null;
		try{
			sqlDB = c.openOrCreateDatabase(DBNAME, 0, null);
		}catch(Exception e){
			
		}
		if(sqlDB != null){
			try{
				sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
										CREATE_COLUMNS);				
			}catch(Exception e){
				Log.i("ub",e.toString());
			}
		}
		return sqlDB;
	}
	
    /**
     * Returns null when sqlDB is null or the table is empty. Otherwise the URL carries partnerId,
     * the row count and customerKey, then every command followed by "|"; for example, rows a and b
     * end the URL with keep=a|b|.
     */
    private String makeSendURL(SQLiteDatabase sqlDB, String baseUrl, String partnerId, String customerKey) {
        String url = null;
        if(sqlDB == null) {
            url = null;
        } else {
            String[] colNames = {"command"};
            String orderBy = null;
            try {
                Cursor cursor = sqlDB.query(TABLE_NAME, colNames, null, null, null, null, orderBy);
                
                if(cursor.getCount() <= 0) {
                    cursor.close();
                    url = null;
                } else {
                    url = baseUrl + "cogniq";
                    url += "/";
                    
                    url += "update/keep";
                    
                    url += "?p=";
                    url += partnerId;
                    
                    url += "&count=";
                    url += cursor.getCount();
                    
                    url += "&id=";
                    url += customerKey;
                    
                    url += "&keep="; 
                
                    cursor.moveToFirst();
                    for(int i = 0; i < cursor.getCount(); i++) {
                        url += cursor.getString(0);
                        url += "|";
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            } catch(Exception e) {
                Log.i("ub",e.toString());
            }
        }
        return url;
    }
    
    public void send(ContextWrapper cw, String baseUrl, String customerKey, String partnerId) {
        SQLiteDatabase sqlDB = openOrCreateDB(cw);

        String keepURL = makeSendURL(sqlDB, baseUrl, partnerId, customerKey);
        
		if(keepURL != null) {
            Log.i("ub","keep URL = " + keepURL);
			String response = PalmHelper.readUrl(null, keepURL);
			if(response == null || response.compareToIgnoreCase("") == 0) {
			    sqlDB.delete(TABLE_NAME, null, null);
			} else if(response.startsWith("OK")) {
                sqlDB.delete(TABLE_NAME, null, null);
			}
		}
        sqlDB.close();
	}
	
}
