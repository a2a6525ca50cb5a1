/*
 * Stores notes in a SQLite table inside a data directory chosen by creator id, and keeps local
 * changes in step with a sync service. Each public method opens the database through
 * openOrCreateDB, which also creates the table, then runs one insert, update, delete or query and
 * closes the database before returning. Rows are found either by their autoincrement id or by the
 * identity fields type, catcode, code, startLocation and length. addNote, updateNote and
 * removeNote start a sync, removeNote doing so through the deleted-notes table; updateServerNote,
 * removeServerNote, updateNoteTitle and adds marked as coming from sync do not. Every read turns
 * rows into Note objects through getDBCursorEntry.
 */
package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.RecordDB;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;

public class NotesDB extends RecordDB {
	private static final String TAG = "NotesDB";
	private Context context;
	/**
	 * Shared instance, created on first use by getInstance; the public constructor can still build
	 * separate instances, as the list adapter's delete button does.
	 */
	private static NotesDB instance = null;
	
	private static final String DBNAME = "notes.db";
	private static final String TABLE_NAME = "NOTES_TABLE";
	/**
	 * Each constant's name() is used as the SQL column name, so renaming a constant makes queries
	 * name a column that existing tables do not have.
	 */
	public enum Columns {
		id,
		type,
		catcode,
		code,
		startLocation,
		length,
		color,
		time,
		note,
		title
	};

	public NotesDB(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Returns the one shared instance, built with the first context passed; contexts passed on
	 * later calls are ignored.
	 */
	public static NotesDB getInstance(Context context) {
		if (instance == null) {
			instance = new NotesDB(context);
		}
		return instance;
	}

	@Override
	public String getDBName() {
		return DBNAME;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * Opens the database file and makes sure the table exists, returning null if building the path
	 * or opening throws. A failure in CREATE TABLE is only logged, and the open database is still
	 * returned. Callers must close what they get.
	 */
	private SQLiteDatabase openOrCreateDB() {
		SQLiteDatabase sqlDB = null;
		String sqlDBPath = null;
		try 
		{
			String baseDataDir = context.getString(R.string.base_data_dir);
			String crId = PropsLoader.getCreatorId(context);
			// The file sits in the data directory that UBActivity derives from the base directory
			// resource and the creator id.
			sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) + DBNAME;
			
			sqlDB = context.openOrCreateDatabase(sqlDBPath, 16,  null); 
		} catch (Exception e) {	
		}
		
		if(sqlDB!=null) {	
			 try {
				 // IF NOT EXISTS lets this run on every open without error once the table exists,
				 // but it never alters an existing table. note, color and title are NOT NULL, so
				 // an insert with any of them null fails.
				 String createString = "CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
						 + Columns.id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT,"
						 + Columns.type.name() + " TEXT,"
						 + Columns.catcode.name() + " INTEGER, "
						 + Columns.code.name() + " INTEGER, "
						 + Columns.startLocation.name() + " TEXT, "
						 + Columns.length.name() + " INTEGER, "
						 + Columns.note.name() + " TEXT NOT NULL, "
						 + Columns.color.name() + " TEXT NOT NULL, "
						 + Columns.time.name() + " LONG, "
						 + Columns.title.name() + " TEXT NOT NULL);"
				;

				 sqlDB.execSQL(createString);
	        } catch (Exception e) {
	        	Log.i("ub", e.toString());
	        }
		}
		return sqlDB;
	}

	public int addNote(Note note) {
		return addNote(note, false);
	}

	/**
	 * Inserts the note and returns its row id, or -1 when the note or the database is null. The id
	 * is not taken from insert's result; it is looked up again by the five identity fields, so if
	 * several rows share them the id getIDByValues finds last is the one returned and stored on
	 * the note.
	 */
	public int addNote(Note note, boolean fromSync) {
		int id = -1;
		
		if (note != null)
		{
			SQLiteDatabase sqlDB = openOrCreateDB();

			if (sqlDB != null)
			{
				ContentValues entryValues = new ContentValues();
				// Notes that arrive from sync keep their own timestamp, while local ones get the
				// current time.
				entryValues.put(Columns.time.name(), fromSync ? note.getTime() : System.currentTimeMillis());
				entryValues.put(Columns.type.name(), note.getType().name());
				entryValues.put(Columns.catcode.name(), note.getCatcode());
				entryValues.put(Columns.code.name(), note.getCode());
				entryValues.put(Columns.startLocation.name(), note.getStartLocation());
				entryValues.put(Columns.length.name(), note.getLength());
				entryValues.put(Columns.color.name(), note.getColor().name());
				entryValues.put(Columns.note.name(), note.getNote());
				entryValues.put(Columns.title.name(), note.getTitle());
	
				sqlDB.insert(getTableName(), null, entryValues);
				
				// Closed before getIDByValues, which opens its own connection.
				sqlDB.close();
	
				id = getIDByValues(context, note.getType().name(), "" + note.getCatcode(), "" + note.getCode(),
						note.getStartLocation(), "" + note.getLength());
				note.setDBId(id);
				
				// Only local additions start a sync; inserts that come from sync do not.
				if (!fromSync)
					SyncNotes.getSyncNotes(context).sync(null, false);
			}
		}
		
		return id;
	}
	
	/**
	 * Writes only the text, colour and time of the row with the note's database id, with time set
	 * to now, then starts a sync. Type, title and location fields are not written.
	 */
	public void updateNote(Note note)
	{
		if (note != null)
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
			
			ContentValues entryValues = new ContentValues();
			entryValues.put(Columns.note.name(), note.getNote());
			entryValues.put(Columns.color.name(), note.getColor().name());
			entryValues.put(Columns.time.name(), System.currentTimeMillis());
			
			sqlDB.update(getTableName(), entryValues, Columns.id.name() + "=" + note.getDBID(), null);
			
			sqlDB.close();
			
			SyncNotes.getSyncNotes(context).sync(null, false);
		}
	}

	/**
	 * Applies a server copy of a note. The row is found by the five identity fields instead of the
	 * local id, the server's timestamp is kept, and no sync starts. SQL errors are logged, and the
	 * database is closed in either case.
	 */
	public void updateServerNote(Note note)
	{
		if (note != null)
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
			ContentValues entryValues = new ContentValues();
			entryValues.put(Columns.note.name(), note.getNote());
			entryValues.put(Columns.color.name(), note.getColor().name());
			entryValues.put(Columns.time.name(), note.getTime());
			
			String query = Columns.type.name() + "=? AND " + Columns.catcode.name() + "=? AND " + Columns.code.name() + "=? AND " 
							+ Columns.startLocation.name() + "=? AND " + Columns.length.name() + "=?";
			// Numbers are passed as strings; SQLite applies the INTEGER column's affinity in the
			// comparison, so "5" matches a stored 5.
			String[] args = {note.getType().name(), note.getCatcode() + "", note.getCode() + "",
								note.getStartLocation(), note.getLength() + ""};
			try {
				sqlDB.update(getTableName(), entryValues, query, args);
			}
			catch (android.database.SQLException sqe) {
				Log.e("NotesDB", sqe.getMessage());
			}
			finally {
				sqlDB.close();
			}
		}
	}


	/**
	 * Deletes by database id, then records the note in the deleted-notes table, whose addNote
	 * starts a sync.
	 */
	public void removeNote(Note note) {
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		sqlDB.delete(getTableName(), Columns.id.name() + "= ?", new String[] {note.getDBID() + ""});
		
		sqlDB.close();

		NotesDeletedDB.getNotesDeletedDB(context).addNote(note);
	}

	/**
	 * Deletes rows that match startLocation, catcode, code and length, ignoring type, so rows of
	 * any type with those values go. It records no deletion and starts no sync.
	 */
	public void removeServerNote(Note note) {
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		sqlDB.delete(getTableName(), Columns.startLocation.name() + "=? AND " + Columns.catcode.name() + "=? AND " 
						+ Columns.code.name() + "=? AND " + Columns.length.name() + "=?",
						new String[] {note.getStartLocation(), note.getCatcode() + "", note.getCode() + "", note.getLength() + ""});
		
		sqlDB.close();
	}
	
	/**
	 * Returns notes whose time is at or after the given milliseconds, newest first; the result is
	 * empty if the database cannot open or the query throws.
	 */
	public Vector<Note> getNotesByDate(Context context, long time)
	{
		Vector<Note> entries = new Vector<Note>();
		
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		if (sqlDB != null)
		{
			try 
			{
				Cursor c = sqlDB.query(getTableName(),
						new String[] { Columns.id.name(), Columns.type.name(),
								Columns.catcode.name(), Columns.code.name(),
								Columns.startLocation.name(), Columns.length.name(),
								Columns.color.name(), Columns.time.name(), Columns.note.name(), Columns.title.name() 
						},
						Columns.time.name() + " >= ?",
						new String[] { time + "" }, null, null, Columns.time.name() + " DESC");
				while (c.moveToNext())
				{
					Note note = getDBCursorEntry(context, c);
					if (note != null)
						entries.add(note);
				}
				
				c.close();
			} 
			catch (SQLException e) 
			{
				Log.e("ub","Exception on query" + e.toString());
			}
		
			sqlDB.close();
		}


		return entries;
	}
	
	/**
	 * Returns every note with the given code as a JSON array of Note.toJSON objects; the array is
	 * empty when nothing matches or the query fails.
	 */
	public JSONArray getNotesByCode(Context context, int code) {
		SQLiteDatabase sqlDB = openOrCreateDB();
		Note note;
		JSONArray ja = new JSONArray();
		
		
		if (sqlDB != null)
		{
			try 
			{
				Cursor c = sqlDB.query(getTableName(), new String[] {Columns.id.name(), Columns.type.name(), 
															Columns.catcode.name(),Columns.code.name(), 
															Columns.startLocation.name(), Columns.length.name(),
															Columns.color.name(), Columns.note.name(), 
															Columns.time.name(), Columns.title.name()},
													Columns.code.name() +  " = ?", new String[] {code+""}, null, null, null);
				while (c.moveToNext()) {
					note = getDBCursorEntry(context, c);
					if (note != null)
						ja.put(note.toJSON());
				}
				
				c.close();
			} catch (SQLException e) {
				Log.e("ub","Exception on query" + e.toString());
			}finally{
				sqlDB.close();
			}
		}
		
		return ja;
	}
	
		/**
		 * Runs the same query as getNotesByCode but returns Note objects instead of JSON.
		 */
		public ArrayList<Note> getNotesListByCode(Context context, int code) {
			SQLiteDatabase sqlDB = openOrCreateDB();
			Note note;
			ArrayList<Note> noteList = new ArrayList<Note>();

			
			if (sqlDB != null) {
				try 
				{
					Cursor c = sqlDB.query(getTableName(), new String[] {Columns.id.name(), Columns.type.name(), 
																Columns.catcode.name(),Columns.code.name(), 
																Columns.startLocation.name(), Columns.length.name(),
																Columns.color.name(), Columns.note.name(), 
																Columns.time.name(), Columns.title.name()},
														Columns.code.name() +  " = ?", new String[] {code+""}, null, null, null);
					while (c.moveToNext()) {
						note = getDBCursorEntry(context, c);
						if (note != null)
							noteList.add(note);
					}
					
					c.close();
				} catch (SQLException e) {
					Log.e("ub","Exception on query" + e.toString());
				}
				sqlDB.close();
			}
			
			return noteList;
		}
	
	/**
	 * Returns the note with this id, or null if there is none; the loop keeps the last row, and
	 * the primary key allows only one.
	 */
	public Note getNoteById(Context context, int id) {
		SQLiteDatabase sqlDB = openOrCreateDB();
		Note note=null;
		
		if (sqlDB != null)
		{
			try 
			{
				Cursor c = sqlDB.query(getTableName(), new String[] {Columns.id.name(), Columns.type.name(), 
															Columns.catcode.name(),Columns.code.name(), 
															Columns.startLocation.name(), Columns.length.name(),
															Columns.color.name(), Columns.note.name(), 
															Columns.time.name(), Columns.title.name()},
													 "id = ?", new String[] {id+""}, null, null, null);
				while (c.moveToNext()) {
					note = getDBCursorEntry(context, c);
				}
				
				c.close();
			} catch (SQLException e) {
				Log.e("ub","Exception on query" + e.toString());
			}
			sqlDB.close();
		}
		
		return note;
	}

	/**
	 * Looks up an id by the five identity fields, all given as strings. Returns -1 when nothing
	 * matches, and the id of the last matching row when several do.
	 */
	public int getIDByValues(Context context, String type, String catcode, String code,
			String startLocation, String length) {
		SQLiteDatabase sqlDB = openOrCreateDB();
		int id = -1;
		
		if (sqlDB != null)
		{
			try 
			{
				Cursor c = sqlDB.query(getTableName(), new String[] {Columns.id.name()},
															Columns.type.name() +  " = ? AND " + Columns.catcode.name() + " = ? AND "
															+ Columns.code.name() + " = ? AND " + Columns.startLocation.name()
															+ " = ? AND " + Columns.length.name() + " = ?",
															new String[] {type, catcode, code, startLocation, length},
															null, null, null);
				while (c.moveToNext()) {
					id = c.getInt(c.getColumnIndex(Columns.id.name()));
				}
				
				c.close();
			} catch (SQLException e) {
				Log.e("ub","Exception on query" + e.toString());
			}
			sqlDB.close();
		}
		
		return id;
	}
	

	/**
	 * Creates a note from the current row of a SQLite Cursor
	 * @param context
	 * @param c
	 * @return
	 */
	private static Note getDBCursorEntry(Context context, Cursor c)
	{
		int id = c.getInt(c.getColumnIndex(Columns.id.name()));
		String type = c.getString(c.getColumnIndex(Columns.type.name()));
		// A type string that is not a Note.Type name falls back to FTD instead of throwing, so one
		// bad row does not end the whole read.
		Note.Type realType = Note.Type.FTD;
		try {
			realType = Note.Type.valueOf(type);
		} catch (Exception e){
			Log.e("NOTES", "Invalid string to Enum Type: + " + e.getMessage());
		}
		int catcode = c.getInt(c.getColumnIndex(Columns.catcode.name()));
		int code = c.getInt(c.getColumnIndex(Columns.code.name()));
		int length = c.getInt(c.getColumnIndex(Columns.length.name()));
		String startLocation = c.getString(c.getColumnIndex(Columns.startLocation.name()));
		String color = c.getString(c.getColumnIndex(Columns.color.name()));
		// A stored colour that is null or not a Note.Color name is caught and set to yellow.
		Note.Color realColor = Note.Color.green;
		try {
			realColor = Note.Color.valueOf(color);
		} catch (Exception e){
			realColor = Note.Color.yellow;
			Log.e("NOTES", "Invalid string to Enum Color: + " + e.getMessage());
		}
		long time = c.getLong(c.getColumnIndex(Columns.time.name()));
		String note = c.getString(c.getColumnIndex(Columns.note.name()));
		String title = c.getString(c.getColumnIndex(Columns.title.name()));

		return new Note(id, realType, catcode, code, length, startLocation, realColor,
				time, note, title);
	}

	/**
	 * True when at least one row matches all five identity fields; any SQL error counts as not
	 * found.
	 */
	public boolean containsNote(Note note) {
		SQLiteDatabase sqlDB = openOrCreateDB();
		boolean containsNote = false;
		try {
			Cursor c = sqlDB.query(getTableName(),

						new String[] { "*" },
						Columns.type.name() + " = ? AND " + Columns.catcode.name() + " = ? AND " + Columns.code.name()
						+ " = ? AND " + Columns.startLocation.name() + " = ?" + " AND " + Columns.length.name() + " = ?",
						new String[] { note.getType().name(), "" + note.getCatcode(), "" + note.getCode(),
								note.getStartLocation(), "" + note.getLength() }, null, null, null);

			while (c.moveToNext()) {
				containsNote = true;
			}

			c.close();
		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		} finally {
			sqlDB.close();
		}
		return containsNote;
	}
	
	/**
	 * Returns every note newest first, leaving out notes whose catcode has no category. A note
	 * with an empty title takes the title of its category record, and that title is saved, so
	 * later loads read it from the table.
	 */
	public ArrayList<Note> getAllNotes(Context context) {
		ArrayList<Note> entries = new ArrayList<Note>();

		SQLiteDatabase sqlDB = openOrCreateDB();
		CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
		if (sqlDB != null) {
			try {
				Cursor c = sqlDB.query(getTableName(), new String[] { "*" }, 
						null, null, null, null,
						Columns.time + " DESC");

				while (c.moveToNext()) {
					Note note = getDBCursorEntry(context, c);
					if (note != null)
					{
						//Fill in and store the title if the note doesn't have one
						if (note.getTitle().equalsIgnoreCase(""))
						{
							String title = cdb.getTitleByRecordCode(context, note.getCatcode(), note.getCode());
							note.setTitle(title);
							updateNoteTitle(note);
						}
						
						if (CategoriesDB.getCategoriesDB(this.context).getCategory(note.getCatcode()) != null) {
							entries.add(note);
						}
					}
				}

				c.close();
			} catch (SQLException e) {
				Log.e("ub", "Exception on query" + e.toString());
			}

			sqlDB.close();
		}

		return entries;
	}
	
	/**
	 * Counts rows with COUNT(*) aliased as size; returns 0 if the database cannot open or an
	 * SQLiteException is thrown.
	 */
	@Override
	public int size()
	{
		int size = 0;
		try
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
		
			if (sqlDB != null) {
				String[] args = {};
				Cursor c = sqlDB.rawQuery("SELECT COUNT(*) AS size FROM " + getTableName(), args);
				if (c.moveToFirst())
					size = c.getInt(c.getColumnIndex("size"));
				
				c.close();
				sqlDB.close();
			}
		}
		catch (SQLiteException sqe) {
			Log.i("ub", sqe.getMessage());
		}
		
		return size;
	}
	
	/**
	 * Writes only the title of the row with the note's database id; unlike updateNote it leaves
	 * time unchanged and starts no sync.
	 */
	public void updateNoteTitle(Note note) {
		if (note != null) {
			SQLiteDatabase sqlDB = openOrCreateDB();

			ContentValues entryValues = new ContentValues();
			entryValues.put(Columns.title.name(), note.getTitle());

			sqlDB.update(getTableName(), entryValues,
					Columns.id.name() + "=" + note.getDBID(), null);

			sqlDB.close();
		}
	}

}
