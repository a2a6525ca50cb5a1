/*
 * Counts, per category code, each call to incrementCount in a private database file, and later
 * reports the totals to a server. incrementCount reads the row for a code and writes it back one
 * higher, or inserts a row with count 1 when none exists. send builds a request URL from every
 * stored row with a positive code plus an app-open figure, fetches it, and empties the table when
 * the reply counts as success. Each public method opens and closes its own connection.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.PalmHelper;

public class Statistics {

    private static final String DBNAME = "stats.db";
    private static final String TABLE_NAME = "CATEGORY_REC_COUNT_TABLE";
    /**
     * Appended right after the table name to form the column list; catCode as INTEGER PRIMARY KEY
     * keeps one row per code.
     */
    private static final String COLUMNS = "(catCode INTEGER PRIMARY KEY, recCount INTEGER);";

    /**
     * Carries one code and its count between a cursor row and the write back in incrementCount.
     */
    private class CatRecCount {

        int catCode = 0;
        int recCount = 0;

        CatRecCount(int catCode, int recCount) {
            this.catCode = catCode;
            this.recCount = recCount;
        }

        void incrementCount() {
            recCount++;
        }
    }

    private static SQLiteDatabase openOrCreateDB(Context context) {
        SQLiteDatabase sqlDB = null;
        try {
            // A failure to open is swallowed and null is returned; the table is created only when
            // the open worked.
            sqlDB = context.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
        } catch (Exception e) {
        }

        if (sqlDB != null) {
            try {
                sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + COLUMNS);
            } catch (Exception e) {
                Log.i("ub", e.toString());
            }
        }

        return sqlDB;
    }

    private void storeEntryInDB(SQLiteDatabase sqlDB, CatRecCount crc, boolean update) {
        ContentValues entryValues = new ContentValues();
        if (crc != null) {
            // A code of 0 writes nothing.
            if (crc.catCode != 0) {
                if (update) {
                    entryValues.put("recCount", crc.recCount);
                    // Only the count changes on update, since the code is the row's key.
                    sqlDB.update(TABLE_NAME, entryValues, "catCode=" + crc.catCode, null);
                } else {
                    entryValues.put("catCode", crc.catCode);
                    entryValues.put("recCount", crc.recCount);
                    sqlDB.insert(TABLE_NAME, null, entryValues);
                }
            }
        }
    }

    public void incrementCount(Context context, String catName) {
        int catCode = CategoriesDB.getCategoriesDB(context).getCatCode(catName);
        incrementCount(context, catCode);
    }

    public void incrementCount(Context context, int catCode) {
        // determine if we already have data for this category in the db
        SQLiteDatabase sqlDB = openOrCreateDB(context);
        // At most one row matches, because catCode is the primary key. Example: row (12, 4)
        // becomes (12, 5); with no row, (12, 1) is inserted.
        Cursor c = sqlDB.query(TABLE_NAME, new String[]{"catCode", "recCount"}, "catCode=" + catCode, null, null, null, null);
        if (c.getCount() > 0) { // if so, get the catRecCount object and increment it
            c.moveToFirst();
            CatRecCount entry = new CatRecCount(c.getInt(0), c.getInt(1));
            c.close();
            entry.incrementCount();

            // then write it back to the table
            storeEntryInDB(sqlDB, entry, true);

        } else { // if not, add a new db entry for the category
            c.close();
            CatRecCount entry = new CatRecCount(catCode, 1);
            storeEntryInDB(sqlDB, entry, false);
        }
        sqlDB.close();
    }

    // returns the url to send the category record counts and the app open count to the server
    private static String makeSendURL(Context context, SQLiteDatabase sqlDB, String baseUrl, String customerKey, String creatorId, int numberOfAppOpens, boolean isTablet) {
        // Returns null when there is no database, or when no row has a positive code and the
        // app-open count is 0; send then makes no request.
        if (sqlDB == null) {
            return null;
        }

        String statURL;

        String catsAndRecCountString = "";
        Cursor c = sqlDB.query(TABLE_NAME, new String[]{"catCode", "recCount"}, null, null, null, null, null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                int catCode = c.getInt(c.getColumnIndex("catCode"));
                int recCount = c.getInt(c.getColumnIndex("recCount"));
                if (catCode > 0) {
                    // Each kept row adds "|code,count": rows (3, 7) and (12, 1) give "|3,7|12,1",
                    // while codes of 0 or below are left out.
                    catsAndRecCountString += "|";
                    catsAndRecCountString += catCode;
                    catsAndRecCountString += ",";
                    catsAndRecCountString += recCount;
                }
            } while (c.moveToNext());
        }
        c.close();
        if (catsAndRecCountString.length() == 0 && numberOfAppOpens == 0) {
            return null;
        }

        statURL = baseUrl;
        statURL += "cogniq";

        statURL += "/update/srs?id=";
        statURL += customerKey;
        statURL += "&pl=";
        statURL += UBActivity.getPlatform(isTablet);
        statURL += "&ver=5.2";
        statURL += "&pv=";
        statURL += UBActivity.getBuildString(context);
        statURL += "&pr=";
        statURL += creatorId;

        // With those rows and five opens, the tail reads srs=|3,7|12,1|10000,5; the values are
        // appended as they are.
        statURL += "&srs=" + catsAndRecCountString;

        // add information about number of app opens. category code for number of app opens is 10000:
        statURL += "|10000," + numberOfAppOpens;

        return statURL;
    }

    // request to both send stats and delete all category count records
    public void send(Context context, String baseUrl, String customerKey, String creatorId, int numberOfAppOpens, boolean isTablet) {
        // send them
        SQLiteDatabase sqlDB = openOrCreateDB(context);
        String statURL = Statistics.makeSendURL(context, sqlDB, baseUrl, customerKey, creatorId, numberOfAppOpens, isTablet);
        Log.i("jjj","stats URL: "+(statURL==null?"null":statURL));
        if (statURL != null) {
            String response = PalmHelper.readUrl(null, statURL);
            // A null or empty reply counts as success, just as one starting with OK does; any
            // other reply keeps the rows for a later send.
            if (response == null || response.compareToIgnoreCase("") == 0 || response.startsWith("OK")) {
                // then, delete them
                Log.i("jjj", "stats sent, deleting stats db rows "+statURL);
                sqlDB.delete(TABLE_NAME, null, null);
            }
        }
        sqlDB.close();
    }
}
