/*
 * Stores history Records in the HISTORY_TABLE table of history.db, inheriting all behavior from
 * RecordDB.
 */
package com.quanetix.android.record;

import android.content.Context;

public class HistoryDB extends RecordDB {
    private static final String DBNAME = "history.db";
    private static final String TABLE_NAME = "HISTORY_TABLE";

    public HistoryDB(Context context) {
        super(context);
    }

    public String getDBName() {
        return DBNAME;
    }

    public String getTableName() {
        return TABLE_NAME;
    }
}
