/*
 * Singleton store of removed favorites, kept as rows of (id, time) in a separate table within the
 * same database file as the favorites. Each addRecord stamps the item with the current time, asks
 * SyncFavorites for an id, inserts the row, closes the database and then starts a sync.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.sync.DeletedDB;
import com.quanetix.android.sync.SyncFavorites;

public class FavoritesDeletedDB extends DeletedDB
{
	/**
	 * Same file as FavoritesDB, so removals sit next to the favorites table.
	 */
	private static final String DBNAME = "favorites.db";
	private static final String TABLE_NAME = "UNFAVORITED_TABLE";

	/**
	 * Built with whatever context is first passed in; later calls reuse that context.
	 */
	private static FavoritesDeletedDB instance;
	
	protected Context context;
	
	private FavoritesDeletedDB(Context context)
	{
		super(context);
		this.context = context;
	}
	
	public static FavoritesDeletedDB getFavoritesDeletedDB(Context context)
	{
		if (instance == null)
			instance = new FavoritesDeletedDB(context);
		return instance;
	}

	public String getDBName() 
	{
		return DBNAME;
	}

	public String getTableName()
	{
		return TABLE_NAME;
	}
	
	public void addRecord(Record rec)
	{
		if (rec == null)
			return;

		// Sets the time on the caller's record before building the id, so the stored time matches
		// the record's own timestamp.
		rec.setTime(System.currentTimeMillis());
		String id = SyncFavorites.getSyncFavorites(context).createTumbler(rec);
		SQLiteDatabase sqlDB = openOrCreateDB();
		// If the database cannot be opened, no row is written and no sync is started.
		if (sqlDB == null)
			return;
		
		ContentValues entryValues = new ContentValues();
		entryValues.put("id", id);
		entryValues.put("time", Long.valueOf(rec.getTime()));
		
		sqlDB.insert(getTableName(), null, entryValues);
		sqlDB.close();
		
		SyncFavorites.getSyncFavorites(context).sync(null);
	}
	
	/**
	 * Same steps as the Record overload, with the savable's save date used as the timestamp.
	 */
	public void addRecord(MedlineDBSavable savable)
	{
		if (savable == null)
			return;

		savable.setSaveDate(System.currentTimeMillis());
		String id = SyncFavorites.getSyncFavorites(context).createTumbler(savable);
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB == null)
			return;

		ContentValues entryValues = new ContentValues();
		entryValues.put("id", id);
		entryValues.put("time", Long.valueOf(savable.getSaveDate()));
		
		sqlDB.insert(getTableName(), null, entryValues);
		sqlDB.close();
		
		SyncFavorites.getSyncFavorites(context).sync(null);
	}
	
}
