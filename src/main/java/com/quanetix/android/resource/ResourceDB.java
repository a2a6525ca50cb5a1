/*
 * Keeps one shared handle to a per-creator SQLite file of resource records and reads records out
 * of its single table. getResourceDB works out the data directory from the creator id. It rebuilds
 * the singleton when the file is gone or lives at another path, and the constructor creates the
 * directory and table on first use. Each lookup opens the database read-write, runs a query, turns
 * rows into ResourceRec objects through createResRec, and closes cursor and database before
 * returning. Blobs come from the row's own blob column or, when the row names a dbname, from a
 * ResEXRDB cached per name.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ResourceDB {
	
	/**
	 * The name is appended straight onto the data directory string, so that string must end with a
	 * separator for the file to land inside the directory.
	 */
	public static final String DB_NAME = "res.db";
	public static final String DB_TABLE_NAME = "resources";
		
	/**
	 * Shared across calls; getResourceDB replaces it when the file is missing or its path differs,
	 * and resetInstance clears it.
	 */
	private static ResourceDB instance = null;
	
	private File dbFile = null;
	
	/**
	 * The constant names double as the column names in CREATE TABLE and in every query, so
	 * renaming a constant renames a column and no longer matches existing files.
	 */
	public enum ColumnName { id, type, version, extra, blob, dbname, filepos, blobsize };
	
	/**
	 * One ResEXRDB per dbname value, kept for the life of this instance so later rows naming the
	 * same database reuse it.
	 */
	private HashMap<String, ResEXRDB> exrResDBCache = new HashMap<String, ResEXRDB>();	
	
	
	/**
	 * If mkdirs fails, dbFile stays null; getSQLDB then returns null and every lookup comes back
	 * empty. The table is created only when the file did not exist, so an existing file is
	 * expected to already hold it.
	 */
	private ResourceDB(String dataDir) {
		boolean succeeded = true;
		
		File path = new File(dataDir);		
		if (!path.exists()) { 
			succeeded = path.mkdirs();			
		}
		
		if (succeeded) {
			// populate the database file of the application
			dbFile = new File(dataDir + DB_NAME);
			if (!dbFile.exists()) {
				SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				// create a table in it
				sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + " " + DB_TABLE_NAME + " ("
								+ ColumnName.id.name() + " INTEGER, "
								+ ColumnName.type.name() + " STRING, "
								+ ColumnName.version.name() + " INTEGER, "
								+ ColumnName.extra.name() + " STRING, "
								+ ColumnName.blob.name() + " BLOB, "
								+ ColumnName.dbname.name() + " STRING, "
								+ ColumnName.filepos.name() + " INTEGER, "
								+ ColumnName.blobsize.name() + " INTEGER" + ")");
				sqlDB.close();
			}									
		}
	}
	
	/**
	 * Example: an instance built for creator A, then a call with creator B's context. The paths
	 * differ, so a new instance is built for B and A's ResEXRDB cache is dropped.
	 */
	public static ResourceDB getResourceDB(Context context) {		
		
		String creatorId = PropsLoader.getCreatorId(context);
		String dataDir = UBActivity.getDataDir(context.getString(R.string.base_data_dir), creatorId);				
		File dbFile = new File(dataDir + DB_NAME);
		
		// A file deleted since the last call forces a new instance, whose constructor recreates
		// the file and table.
		if (!dbFile.exists()) instance = null;
				
		if (instance != null) {
			File f = instance.getDBFile();	
			if (f == null || !f.getAbsolutePath().equals(dbFile.getAbsolutePath()))
				instance = null;
		}			
		if (instance == null) {						
			instance = new ResourceDB(dataDir);				
		}

		return instance;
	}
	
	/**
	 * The next getResourceDB call builds a fresh instance with an empty ResEXRDB cache.
	 */
	public static void resetInstance() {
		instance = null;
	}
	
	/**
	 * Returns null instead of throwing when dbFile is null or opening fails; callers test for null
	 * and skip their work. The caller owns the returned handle and must close it.
	 */
	private SQLiteDatabase getSQLDB() {

		SQLiteDatabase sqlDB = null;
		
		if (dbFile != null) {
			try {
				sqlDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);				
				 		
			} catch (SQLiteException se) {
				Log.e("ub", "ResourceDB.getSQLDB, " + se);
			}
		}
		return sqlDB;
	}
	
	/**
	 * Null conds and condArgs select every row. No ordering is requested, so row order is whatever
	 * SQLite returns.
	 */
	private Cursor query(SQLiteDatabase sqlDB, String[] columns, String conds, String[] condArgs) {
		Cursor cursor = null;
		try {
				cursor = sqlDB.query ( DB_TABLE_NAME,		// table name
										columns,            // columns
                                         conds,
                                         condArgs,
                                         null, null,
                                         null               // order by
					);						
		} catch (NullPointerException npe) {
			Log.e("ub", "DB query " + npe.toString());
		} catch (SQLiteException squle) {
		}
		return cursor;
	}	
	
	
	private ResourceRec createResRec(Context context, Cursor c) {
		return createResRec( context, c, true );
	}
	
	
	/**
	 * Columns are found by name; the integer id and version are turned into strings for
	 * ResourceRec. With getBlob false the blob is left unset, which the listing adapter uses to
	 * avoid loading data.
	 */
	private ResourceRec createResRec(Context context, Cursor c, boolean getBlob) {
		int id = c.getInt(c.getColumnIndex(ColumnName.id.name()));
		String type = c.getString(c.getColumnIndex(ColumnName.type.name()));
		int version = c.getInt(c.getColumnIndex(ColumnName.version.name()));
		String extra = c.getString(c.getColumnIndex(ColumnName.extra.name()));
		String dbname = c.getString(c.getColumnIndex(ColumnName.dbname.name()));
		int filePos = c.getInt(c.getColumnIndex(ColumnName.filepos.name()));
		int blobSize = c.getInt(c.getColumnIndex(ColumnName.blobsize.name()));
		ResourceRec rr = new ResourceRec("" + id, type, "" + version, extra, dbname, filePos, blobSize);
		if (getBlob) {
			String customerKey = PropsLoader.getProperties(context).getCustomerKey();
			// A non-null dbname means the blob is fetched through the ResEXRDB for that name using
			// the creator id; otherwise it comes from this row's blob column, and setBlob may
			// decrypt it.
			if (dbname != null) {
				ResEXRDB exrResDB;
				if (exrResDBCache.containsKey(dbname)) {
					exrResDB = exrResDBCache.get(dbname);
				} else {
					exrResDB = new ResEXRDB(dbname);
					exrResDBCache.put(dbname, exrResDB);
				}
				
				exrResDB.getBlob(context, rr, customerKey, PropsLoader.getCreatorId(context));			
			} else {
				rr.setBlob(context, c.getBlob(c.getColumnIndex(ColumnName.blob.name())), customerKey);
			}
		}
		return rr;
	}
	
	
	public File getDBFile() {
		return dbFile;
	}
	
	/**
	 * Appends to the caller's list without clearing it; the cursor's row count drives the loop.
	 */
	public void getResourcesByType(Context context, String type, ArrayList<ResourceRec> resources, boolean getBlob) {
		
		SQLiteDatabase sqlDB = getSQLDB();
		
		if (sqlDB != null) {
		
			Cursor c = query(sqlDB, new String[] { "*" }, ResourceDB.ColumnName.type.name() + "=?",
								new String[] { String.valueOf(type) });
			c.moveToFirst();
			int size = c.getCount();
			int i = 0;
			while (i < size) {
				ResourceRec rr = createResRec(context, c, getBlob);				
				resources.add(rr);
				c.moveToNext();
				i++;
			}
			
			c.close();
			sqlDB.close();
		}
	}
	
	/**
	 * A null extra drops the extra condition so only type is matched. Returns true when any row
	 * matched even if rrs is null, so callers can use it as an existence test; blobs are always
	 * loaded for added records.
	 */
	public boolean getResourcesByTypeExtra(Context context, String type, String extra, ArrayList<ResourceRec> rrs) {
	
		boolean found = false;
		
		SQLiteDatabase sqlDB = getSQLDB();
		
		if (sqlDB != null) {
		
			Cursor c = query(sqlDB, new String[] { "*" }, ResourceDB.ColumnName.type.name() + "=?"
														+ (extra == null ? "" : (" AND " + ColumnName.extra.name()
																			+ "=?")),
								extra == null ? new String[] { String.valueOf(type) }
											: new String[] { String.valueOf(type), extra });
			c.moveToFirst();
			int size = c.getCount();
			
			if (size > 0) found = true;
			
			if (rrs != null) {
				for (int i=0; i<size; i++) {
					ResourceRec rr = createResRec(context, c);				
					rrs.add(rr);
					c.moveToNext();
				}
			}
			
			c.close();
			sqlDB.close();
		}
		
		return found;
	}
	
	/**
	 * Same matching as getResourcesByTypeExtra but selects only the id column, so no blobs are
	 * loaded and no Context is needed.
	 */
	public boolean getResIdsByTypeExtra(String type, String extra, ArrayList<Integer> rrIds) {
		
		boolean found = false;
		
		SQLiteDatabase sqlDB = getSQLDB();
		
		if (sqlDB != null) {
		
			Cursor c = query(sqlDB, new String[] { ColumnName.id.name() }, ResourceDB.ColumnName.type.name() + "=?"
																	+ (extra == null ? "" : (" AND " + ColumnName.extra.name()
																						+ "=?")),
								extra == null ? new String[] { String.valueOf(type) }
											: new String[] { String.valueOf(type), extra });
			c.moveToFirst();
			int size = c.getCount();
			
			if (size > 0) found = true;
			
			if (rrIds != null) {
				for (int i=0; i<size; i++) {
					rrIds.add(c.getInt(c.getColumnIndex(ColumnName.id.name())));
					c.moveToNext();
				}
			}
			
			c.close();
			sqlDB.close();
		}
		
		return found;
	}
	
	/**
	 * Only the first matching row is turned into a record; with no ordering, which row that is
	 * depends on SQLite.
	 */
	public ResourceRec getResourceByType(Context context, String type) {
		ResourceRec rr = null;
		SQLiteDatabase sqlDB = getSQLDB();		
		if (sqlDB != null) {		
			Cursor c = query(sqlDB, new String[] { "*" }, ResourceDB.ColumnName.type.name() + "=?",
								new String[] { String.valueOf(type) });
			c.moveToFirst();
			if (c.getCount() > 0) {
				rr = createResRec(context, c);
			}			
			c.close();
			sqlDB.close();
		}
		return rr;
	}	
	
	
	
	/**
	 * A null extra returns null without opening the database; a null type matches any type.
	 */
	public ResourceRec getResourceByExtra(Context context, String extra, String type) {
		ResourceRec rr = null;
		
		if (extra != null) {
			SQLiteDatabase sqlDB = getSQLDB();	
		
			if (sqlDB != null) {
			
				Cursor c = query(sqlDB, new String[] { "*"}, ColumnName.extra.name() + "=?" 
																+ (type == null ? "" : (" AND " + ColumnName.type.name() + "=?")),
									type == null ? new String[] { extra } : new String[] { extra, type });
				c.moveToFirst();
				if (c.getCount() > 0) {
					rr = createResRec(context, c);				
				}
				c.close();
				sqlDB.close();
			}
		}
		return rr;	
	}
	
	/**
	 * The existence check builds the full record, loading its blob as well.
	 */
	public boolean hasResourceByExtraType(Context context, String extra, String type) {
		return (getResourceByExtra(context, extra, type) != null);
	}
	
	
	public ResourceRec getResourceByID(Context context, int id) {
		ResourceRec rr = null;
		SQLiteDatabase sqlDB = getSQLDB();		
		if (sqlDB != null) {		
			// id is an int, so putting it straight into the condition cannot alter the SQL.
			Cursor c = query(sqlDB, new String[] { "*" }, ColumnName.id.name() + "=" + id, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				rr = createResRec(context, c);					
			}
			c.close();
			sqlDB.close();
		}
		return rr;
	}
	
	/**
	 * All rows are read once, without blobs, so the adapter shows a snapshot that does not follow
	 * later database changes. Each item's text is "id|type|version|extra", for example
	 * "20001|TXT|3|intro".
	 */
	public BaseAdapter getResourcesListModel(Context context) {
		
		final Context fcontext = context;
		
		final Vector<ResourceRec> rrs = new Vector<ResourceRec>();
		SQLiteDatabase sqlDB = getSQLDB();
		
		if (sqlDB != null) {
			Cursor c = query(sqlDB, new String[] { "*" }, null, null); 
			c.moveToFirst();
			int numRRs = c.getCount();
			for (int i=0; i<numRRs; i++) {
				rrs.add(createResRec(context, c, false));
				c.moveToNext();
			}
			c.close();
			sqlDB.close();
		}

		return new BaseAdapter() {
			public long getItemId(int position) { return position; }
			public Object getItem(int position) {
				ResourceRec rr = rrs.get(position);				
				return rr.getIDasInt() + "|" +  rr.getType() + "|" + rr.getVer() + "|" + rr.getExtra();
			}
			public int getCount() { return rrs.size(); }
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new TextView is styled only when the list supplies no view to reuse; recycled
				// views keep their styling and just get new text.
				if (convertView == null) {
					convertView = new TextView(fcontext);
					((TextView) convertView).setTextColor(Color.BLACK);
					((TextView) convertView).setTextSize(14);
					convertView.setPadding(5, 5, 5, 5);
				} 
				((TextView) convertView).setText((String) this.getItem(position));
				return convertView;
			}
		};
	}
	
	/**
	 * Deletes rows with ids strictly between 20000 and 30000, the same range setBlob decrypts, and
	 * then rows whose type is TST. Does nothing if the database cannot be opened.
	 */
	public void removeEncryptedResources() {
		
		SQLiteDatabase sqlDB = getSQLDB();		
		if (sqlDB != null) {
			String idName = ColumnName.id.name();
			sqlDB.delete(DB_TABLE_NAME, idName + ">20000 AND "+ idName + "<30000", null);
			sqlDB.delete(DB_TABLE_NAME, ColumnName.type.name() + "=\"TST\"", null);
			sqlDB.close();
		}
		
	}
	
}
