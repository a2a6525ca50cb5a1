package com.quanetix.android.sync;

import android.content.Context;

public class LastNotesSyncTime extends LastSyncTime {
	private static final String DBNAME = "notes.db";
	private static final String TABLE_NAME = "LAST_SYNC_TABLE";

	private static LastNotesSyncTime instance;

	private LastNotesSyncTime(Context context) {
		super(context);
	}

	public static LastNotesSyncTime getLastNotesSyncTime(Context context) {
		if (instance == null)
			instance = new LastNotesSyncTime(context.getApplicationContext());
		return instance;
	}

	protected String getDBName() {
		return DBNAME;
	}

	protected String getTableName() {
		return TABLE_NAME;
	}
}
