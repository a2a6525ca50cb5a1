package com.quanetix.android.sync;

import android.content.Context;

public class LastFavoritesSyncTime extends LastSyncTime {
	private static final String DBNAME = "favorites.db";
	private static final String TABLE_NAME = "LAST_SYNC_TABLE";

	private static LastFavoritesSyncTime instance;

	private LastFavoritesSyncTime(Context context) {
		super(context);
	}

	public static LastFavoritesSyncTime getLastFavoritesSyncTime(Context context) {
		if (instance == null)
			instance = new LastFavoritesSyncTime(context.getApplicationContext());
		return instance;
	}

	protected String getDBName() {
		return DBNAME;
	}

	protected String getTableName() {
		return TABLE_NAME;
	}
}
