/*
 * Keeps the time of the last successful sync as a row in a one-column SQLite table whose database
 * and table names subclasses supply. setLastSync clears the table before inserting, so getLastSync
 * reads back that single value. It returns 0 when nothing is stored or the database cannot be
 * opened. Each method opens its own connection through openOrCreateDB, which also creates the
 * table on first use.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <This class uses the database to store the times for successful syncs.>
 */
public abstract class LastSyncTime {
    private final String TAG = "LastSyncTime";
    private Context context;

    public LastSyncTime(Context context) {
        this.context = context;
    }
 
    public void removeAll() {
        SQLiteDatabase sqlDB = openOrCreateDB();
        if (sqlDB == null) {
            return;
        }
        sqlDB.delete(getTableName(), null, null);
        sqlDB.close();
    }

    protected abstract String getDBName();
    protected abstract String getTableName();
    
    private static final String CREATE_COLUMNS = "(time LONG);";

    /**
     * Returns null when the database cannot be opened, which removeAll and setLastSync treat as a
     * no-op.
     */
    protected SQLiteDatabase openOrCreateDB() {
        SQLiteDatabase sqlDB = null;
        try {
            sqlDB = context.openOrCreateDatabase(getDBName(), Context.MODE_PRIVATE, null);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        if(sqlDB != null){
            try{
                sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + CREATE_COLUMNS);                
            }catch(Exception e){
                Log.i("ub",e.toString()); 
            }
        }
        return sqlDB;
    }
    
    /**
     * Clears the table before inserting, so the new time replaces any stored one instead of adding
     * a second row.
     */
    public void setLastSync(long time) {
        removeAll();
        SQLiteDatabase sqlDB = openOrCreateDB();
        if (sqlDB != null) {
            ContentValues entryValues = new ContentValues();
            entryValues.put("time", time);
            sqlDB.insert(getTableName(), null, entryValues);
            sqlDB.close();
        }
    }
    
    /**
     * Walks every row and keeps the last value read; with the single row setLastSync leaves, that
     * is the stored time.
     */
    public long getLastSync() {
        long result = 0;
        SQLiteDatabase sqlDB = openOrCreateDB();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(0);
        if(sqlDB == null){
            result = 0;
        }else{
            String[] selectionArgs = { date.toString() };
            String[] colNames = {"time"};
            String orderBy = "time" + " DESC";
            Cursor c = sqlDB.query(getTableName(), colNames, null, null, null, null, orderBy);
    
            while(c.moveToNext()){
                    result = c.getLong(c.getColumnIndex("time"));
            }
        
            c.close();
            sqlDB.close();
        }
        
        return result;
    }
    

}
