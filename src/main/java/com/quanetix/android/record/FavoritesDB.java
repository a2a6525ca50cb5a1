package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.sync.SyncFavorites;

/**
 * Stores its table in favorites.db, the same file FavoritesDeletedDB uses, in a separate table.
 */
public class FavoritesDB extends RecordDB {
	private static final String DBNAME = "favorites.db";
	private static final String TABLE_NAME = "FAVORITES_TABLE";

	public FavoritesDB(final Context context) {
		super(context);
	}

	public String getDBName() {
		return DBNAME;
	}

	public String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * adds a record to the DB, setting its time to now, then syncs
	 * 
	 * @param rec
	 *            - rec to be added
	 */
	public void addRecord(final Record rec) {
		// Stamps the current time, overwriting any time the record carried, before storing and
		// syncing.
		rec.setTime(System.currentTimeMillis());
		super.addRecord(rec);
		SyncFavorites.getSyncFavorites(context).sync(null);
	}
	
	/**
	 * removes specified record from the database and records the removal
	 * for sync
	 * @param rec
	 *            - rec to be removed
	 */
	public void removeRecord(final Record rec) {
		removeRecord(rec,true);
	}

	/**
	 * With sync true, the removal is also logged in the unfavorited table, and that log itself
	 * triggers a sync.
	 */
	private void removeRecord(final Record rec, boolean sync) {
		super.removeRecord(rec);
		if (sync) {
			//record name into the unfavorited table
			FavoritesDeletedDB dbd = FavoritesDeletedDB.getFavoritesDeletedDB(context);
			dbd.addRecord(rec);
		}
	}
	


}
