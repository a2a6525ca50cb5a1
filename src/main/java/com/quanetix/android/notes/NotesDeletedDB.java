/*
 * Records deleted notes in its own table, in a database under the same file name as NotesDB,
 * storing each note's identifier with the time of deletion, and starts a sync after each record.
 * Opening the database comes from DeletedDB; this subclass supplies the names and the insert.
 */
package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.sync.DeletedDB;
import com.quanetix.android.sync.SyncNotes;

public class NotesDeletedDB extends DeletedDB {
	private static NotesDeletedDB instance;
	private static final String DBNAME = "notes.db";
	private static final String TABLE_NAME = "UNNOTE_TABLE";
	protected Context context;

	private NotesDeletedDB(Context context) {
		super(context);
		this.context = context;
	}
	
	public static NotesDeletedDB getNotesDeletedDB(Context context) {
		if (instance == null)
			instance = new NotesDeletedDB(context);
		
		return instance;
	}
	public String getDBName() {
		return DBNAME;
	}
	
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Stores note.getID(true) with the current time; nothing is written when the note or the
	 * database is null.
	 */
	public void addNote(Note note) {
		if (note != null)
		{
			String id = note.getID(true);
			
			SQLiteDatabase sqlDB = openOrCreateDB();
			
			if (sqlDB!=null) {	
				long currentTime = System.currentTimeMillis();
				
				ContentValues entryValues = new ContentValues();
				entryValues.put("id", id);
				entryValues.put("time", currentTime);
				
				 sqlDB.insert(getTableName(), null, entryValues);
				 sqlDB.close();
				
				 SyncNotes.getSyncNotes(context).sync(null, false);
			}
		}
	}
}
