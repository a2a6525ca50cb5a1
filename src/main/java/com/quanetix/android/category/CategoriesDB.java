/*
 * Keeps a per-creator SQLite table of categories, each row holding a name, version, code, meta id
 * and type integer, behind one shared instance. The constructor creates the table when the file is
 * absent, then loads every row into two in-memory maps: name to category, and code to name. The
 * getCategory lookups check these maps first and query the table on a miss. Each query method
 * opens the database file, reads through a cursor and closes it before returning, so no connection
 * stays open between calls. Row objects are built by Category.createCategory from the stored type
 * integer.
 */
package com.quanetix.android.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CategoriesDB {
	/**
	 * Shared across callers. getCategoriesDB replaces it when the database file is gone, and
	 * resetInstance clears it.
	 */
	private static CategoriesDB instance = null;
	private File dbFile = null;
	public static final String DB_NAME = "cats.db";
	public static final String DB_TABLE_NAME = "cats";
	/**
	 * Filled only in the constructor. Later methods here read it but never refresh it.
	 */
	private HashMap<String, ContentCategory> cats = new HashMap<String, ContentCategory>();
	private SparseArray<String> catCodeToNameMap = new SparseArray<String>();
	
	public static enum ColumnName {
		name,
		version,
		catcode,
		metaid,
		cattype
	}
	
	/**
	 * dataDir is joined to DB_NAME without a separator, so it must already end with one. If mkdirs
	 * fails, dbFile stays null, getSQLDB returns null, and every query method returns its empty or
	 * default result.
	 */
	private CategoriesDB(String dataDir) {
		boolean succeeded = true;
		File path = new File(dataDir);
		if (!path.exists())
			succeeded = path.mkdirs();
		if (succeeded) {
			dbFile = new File(dataDir + DB_NAME);
			// The table is created only for a new file; an existing file is expected to contain it
			// already.
			if (!dbFile.exists()) {
				SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				String create_sql = "CREATE TABLE IF NOT EXISTS  " + DB_TABLE_NAME + " (" + 
						ColumnName.name.name() + " STRING, " + 
						ColumnName.version.name() + " INTEGER, " +
						ColumnName.catcode.name() + " INTEGER, " +
						ColumnName.metaid.name() + " INTEGER, " +
						ColumnName.cattype.name() + " INTEGER" +
						");";
				sqlDB.execSQL(create_sql);
				sqlDB.close();
			}
			// load all categories in database into cats hash map
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				// query returns null on SQLite errors. moveToFirst then throws
				// NullPointerException, which the catch below logs, and the maps stay empty.
				Cursor c = query(sqlDB, new String[]{"*"}, null);
				try {
					c.moveToFirst();
					int count = c.getCount();
					for (int i = 0; i < count; i++) {
						ContentCategory catInDB = getCategory(c);
						String catName = catInDB.getName();
						// If two rows share a name, the later row replaces the earlier one in the
						// name map.
						cats.put(catName, catInDB);
						catCodeToNameMap.put(catInDB.getCatCode(), catName);
						c.moveToNext();
					}
					c.close();
				} catch (NullPointerException npe) {
					Log.e("ub","CategoriesDB<init>: " + npe);
				}
				sqlDB.close();
			}
		}
	}
	
	/**
	 * Builds the data directory from the creator id. When the file is missing the cached instance
	 * is dropped, so the constructor recreates the table.
	 */
	public static CategoriesDB getCategoriesDB(Context context) {
		String creatorId = PropsLoader.getCreatorId(context);
		String dataDir = UBActivity.getDataDir(context.getString(R.string.base_data_dir), creatorId);
		
		File dbFile = new File(dataDir + DB_NAME);
		if (!dbFile.exists())
			instance = null;
		
		if (instance != null) {
			File f = instance.getDBFile();
			if (f == null || !f.getAbsolutePath().equals(dbFile)) {
				instance = null;
			}
		}
		
		if (instance == null) {
			instance = new CategoriesDB(dataDir);
		}
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}
	
	private File getDBFile() {
		return dbFile;
	}
	
	/**
	 * Opens a new read-write connection on each call; the caller must close it.
	 */
	private SQLiteDatabase getSQLDB() {
		if (dbFile != null)
			return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		else
			return null;
	}
	
	/**
	 * Returns null on SQLiteException or NullPointerException, so callers check for null before
	 * using the cursor.
	 */
	private Cursor query(SQLiteDatabase sqlDB, String columns[], String where) {
		
		try {
			return sqlDB.query(DB_TABLE_NAME, columns, where, null, null, null, null);
		} catch (NullPointerException npe) {
			Log.e("ub","DB query " + npe.toString());
		} catch (SQLiteException se) {
			Log.i("ub","DB query " + se.toString());
		}
		
		return null;
	}
	
	/**
	 * First looks up the category name, escaped with sqlEscapeString. Otherwise it scans every row
	 * and asks each category whether it contains recordId; the first match in cursor order wins. A
	 * recordId of zero or below skips the scan, and null is returned when neither step finds a
	 * category.
	 */
	public ContentCategory find(Context ctx, int recordId, String catname) {
		
		// first see if category name has been given and find category that way.
		if (catname != null && catname.length() > 0) {
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				Cursor c = query(sqlDB, new String[]{"*"}, ColumnName.name.name() + "=" + DatabaseUtils.sqlEscapeString(catname));
				if (c != null) {
					c.moveToFirst();
					if (c.getCount() > 0) {
						ContentCategory cat = getCategory(c);
						c.close();
						sqlDB.close();
						return cat;
					}
					c.close();
				}
				sqlDB.close();
			}
		}
		
		// category not found by name, so iterate over all categories to see
		// if record is found in any category
		if (recordId > 0) {
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				Cursor c = query(sqlDB, new String[]{"*"}, null);
				if (c != null) {
					c.moveToFirst();
					int count = c.getCount();
					for (int i = 0; i < count; i++) {
						ContentCategory cat = getCategory(c);
						if (cat.contains(ctx, recordId)) {
							c.close();
							sqlDB.close();
							return cat;
						}
						c.moveToNext();
					}
					c.close();
				}
				sqlDB.close();
			}
		}
		return null;
	}
	
	/**
	 * The category comes only from the in-memory map, so an unknown name returns an empty list.
	 * SQL-style categories are read in one query on their own "ct" table; other categories are
	 * asked one id at a time. foundIRs holds the ids already turned into records.
	 */
	public ArrayList<IndexRecord> findIndexRecords(Context ctx, String catName, SparseIntArray ids) {
		ArrayList<IndexRecord> irs = new ArrayList<IndexRecord>();
		SparseIntArray foundIRs = new SparseIntArray();
		int idsSize = ids.size();
		// get the category to fill the IndexRecord with
		ContentCategory cat = cats.get(catName);
		if (cat != null) {
			
			if (cat.getIsSQLStyle(ctx)) { // SQL style database
				// Example: id values 12 and 40 build "name='12' OR name='40' OR ", and the
				// trailing 4-character " OR " is cut off below.
				String where = "";
				for (int i = 0; i < idsSize; i++) {
					int id = ids.valueAt(i);
					if (foundIRs.get(id,-1) == -1) {
						where += "name='" + id + "' OR ";
					}
				}
				
				if (where.length() > 0) {
					where = where.substring(0, where.length() - 4);
					SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(ctx), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					try {
						Cursor c = sqlDB.query("ct", new String[]{"*"}, where, null, null, null, null);
						if (c.getCount() > 0) {
							c.moveToFirst();
							int n = c.getCount();
							for (int i = 0; i < n; i++) {
								String id = c.getString(c.getColumnIndexOrThrow("name"));
								String title = c.getString(c.getColumnIndexOrThrow("title"));
								// Assumes the "name" column holds a decimal integer; otherwise
								// parseInt throws NumberFormatException.
								int idInt = Integer.parseInt(id);
								foundIRs.put(idInt, idInt);
								irs.add(new IndexRecord(new RecordUrl(id),cat,title,0));
								c.moveToNext();
							}
							c.close();
						}
					} catch (SQLiteException sqldbe) {
						Log.e("ub","CategoriesDB.findIndexRecords(): " + sqldbe);
					} finally {
						sqlDB.close();
					}
				}
			} else {
				for (int i = 0; i < idsSize; i++) {
					int id = ids.valueAt(i);
					if (foundIRs.get(id,-1) == -1) {
						String irTitle = cat.getTitleFromRecordId(ctx,id);
						if (irTitle != null) {
							foundIRs.put(id, id);
							irs.add(new IndexRecord(new RecordUrl(id),cat,irTitle,0));
						}
					}
				}
			}
		}
		
		return irs;
	}
	
	/**
	 * Returns how many categories passed the filter. items may be null to count without
	 * collecting. With filtering on, categories that have a resource of extra type "HID" are
	 * skipped.
	 */
	public int collectListModelItems(Context ctx, ArrayList<Category> items, boolean filterOutHiddenCats) {
		int numItems = 0;
		
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, new String[]{"*"},null);
			try {
				c.moveToFirst();
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					String catName = c.getString(c.getColumnIndexOrThrow(ColumnName.name.name()));
					boolean addToItems = true;
					if (filterOutHiddenCats) {
						addToItems = !ResourceDB.getResourceDB(ctx).hasResourceByExtraType(ctx, catName, "HID");
					}
					if (addToItems) {
						if (items != null)
							items.add(getCategory(c));
						numItems++;
					}
					c.moveToNext();
				}
			} catch (NullPointerException npe) {
				Log.e("ub","collectListModelItems: " + npe);
			}
			c.close();
			sqlDB.close();
		}
		
		return numItems;
	}
	
	public void collectCategorySearchItems(Context ctx, HashMap<String, CategorySearchItem> csiList, String creatorId) {
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			// Reads only the name and code columns. Only searchable items are stored, keyed by
			// name, so a repeated name keeps the last row.
			Cursor c = query(sqlDB, new String[]{ColumnName.name.name(),ColumnName.catcode.name()},null);
			try {
				c.moveToFirst();
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					String catName = c.getString(c.getColumnIndexOrThrow(ColumnName.name.name()));
					int catCode = c.getInt(c.getColumnIndexOrThrow(ColumnName.catcode.name()));
					CategorySearchItem csi = new CategorySearchItem(ctx, catName, catCode, creatorId);
					if (csi.isSeachable()) {
						csiList.put(catName, csi);
					}
					c.moveToNext();
				}
				c.close();
			} catch (NullPointerException npe) {
				Log.e("ub","collectCategorySearchItems: " + npe);
			}
			sqlDB.close();
		}
	}
	
	/**
	 * Passes false, so hidden categories contribute too; only ContentCategory instances with a
	 * non-null "abt" property add a string.
	 */
	public void collectAbts(Context ctx, ArrayList<String> abtStrs) {
		ArrayList<Category> cats = new ArrayList<Category>();
		collectListModelItems(ctx, cats, false);
		for (Category cat : cats) {
			if (cat instanceof ContentCategory) {
				String abtStr = ((ContentCategory)cat).getProperty(ctx, "abt");
				if (abtStr != null)
					abtStrs.add(abtStr);
			}
		}
	}
	
	/**
	 * Returns null when no row has this code, and the first row's name when several do.
	 */
	public String getCatName(int catCode) {
		String catName = null;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, new String[]{ColumnName.name.name()}, 
					ColumnName.catcode.name() + "=" + catCode);
			if (c != null) {
				c.moveToFirst();
				if (c.getCount() > 0 )
					catName = c.getString(c.getColumnIndexOrThrow(ColumnName.name.name()));
				c.close();
			}
			sqlDB.close();
		}
		return catName;
	}
	
	/**
	 * Uses the cache only for positive codes. On a miss, the code passed down to the row builder
	 * overrides the stored column value.
	 */
	public ContentCategory getCategory(int catCode) {
		ContentCategory cat = null;
		if (catCode > 0 && catCodeToNameMap.indexOfKey(catCode) >= 0) {
			cat = cats.get(catCodeToNameMap.get(catCode));
		} else {
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				Cursor c = query(sqlDB, new String[]{"*"}, 
						ColumnName.catcode.name() + "=" + catCode);
				if (c != null) {
					c.moveToFirst();
					if (c.getCount() > 0 )
						cat = getCategory(c,catCode,null);
					c.close();
				}
				sqlDB.close();
			}
		}
		return cat;
	}

	/**
	 * A null name misses the cache and is queried as the text "null", because of String.valueOf.
	 */
	public ContentCategory getCategory(String catName) {
		ContentCategory cat = null;
		
		if (catName != null && cats.containsKey(catName)) {
			cat = cats.get(catName);
		} else {
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				Cursor c = query(sqlDB, new String[]{"*"}, 
						ColumnName.name.name() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(catName)));
				if (c != null) {
					c.moveToFirst();
					if (c.getCount() > 0 )
						cat = getCategory(c,0,catName);
					c.close();
				}
				sqlDB.close();
			}
		}
		return cat;
	}
	
	/**
	 * Walks the map's values in HashMap order, which is unrelated to table order and can change as
	 * the map changes. An index outside 0..size-1 returns null.
	 */
	public ContentCategory getCategoryByIndex(int i) {
		if (i < 0 || i >= cats.size())
			return null;
		
		int ctr = 0;
		Iterator<ContentCategory> iter = cats.values().iterator();
		ContentCategory cat = null;
		while (iter.hasNext()) {
			cat = iter.next();
			if (ctr == i) {
				return cat;
			}
			ctr++;
		}
		
		return cat;
	}
	
	private ContentCategory getCategory(Cursor c) {
		return getCategory(c,0,null);
	}
	
	/**
	 * A positive cCode and a non-null cName replace the stored code and name. The cast throws
	 * ClassCastException if createCategory returns a type that is not a ContentCategory.
	 */
	private ContentCategory getCategory(Cursor c, int cCode, String cName) {
		String catName = null;
		if (cName != null)
			catName = cName;
		else 
			catName = c.getString(c.getColumnIndexOrThrow(ColumnName.name.name()));
		int version = c.getInt(c.getColumnIndexOrThrow(ColumnName.version.name()));
		int metaId = c.getInt(c.getColumnIndexOrThrow(ColumnName.metaid.name()));
		int code = cCode > 0 ? cCode : c.getInt(c.getColumnIndexOrThrow(ColumnName.catcode.name()));
		int catTypeInt = c.getInt(c.getColumnIndexOrThrow(ColumnName.cattype.name()));
		return (ContentCategory)Category.createCategory(catName,version,code,metaId,catTypeInt);
	}

	/**
	 * Returns 0 when no row matches.
	 */
	public int getCatCode(String catName) {
		int catCode = 0;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			Cursor c = query(sqlDB, new String[]{ColumnName.catcode.name()}, 
					ColumnName.name.name() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(catName)));
			if (c != null) {
				c.moveToFirst();
				if (c.getCount() > 0 )
					catCode = c.getInt(c.getColumnIndexOrThrow(ColumnName.catcode.name()));
				c.close();
			}
			sqlDB.close();
		}
		return catCode;
	}
	
	/**
	 * Sets the stored version to -1 for every row with this category's name. It returns before
	 * writing when the first matching row is already -1. A null connection or cursor ends as a
	 * logged NullPointerException, and finally closes the connection.
	 */
	public void nullOutVersion(ContentCategory cat) {
		SQLiteDatabase sqlDB = null;
		try {
			sqlDB = getSQLDB();
			String whereClause = ColumnName.name.name() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(cat.getName()));
			Cursor c = query(sqlDB, new String[]{ColumnName.version.name()},whereClause); 
			c.moveToFirst();
			if (c.getCount() > 0) {
				int version = c.getInt(c.getColumnIndexOrThrow(ColumnName.version.name()));
				if (version == -1) {
					return;
				}
			}
			
			ContentValues values = new ContentValues();
			values.put(ColumnName.version.name(), -1);
			sqlDB.update(DB_TABLE_NAME, values, whereClause, null);
		} catch (NullPointerException npe) {
			Log.i("ub","nullOutVersion " + npe.toString());
		} catch (SQLiteException se) {
			Log.i("ub","nullOutVersion " + se.toString());
		} finally {
			if (sqlDB != null)
				sqlDB.close();
		}
	}
	
	/**
	 * Returns "" when the code is not in the cache or no record matches. The SQL-style lookup
	 * binds the record code as a string parameter against "name".
	 */
	public String getTitleByRecordCode(Context ctx, int catCode, int recordCode) {
		String title = "";
		ContentCategory cat = cats.get(catCodeToNameMap.get(catCode));
		if (cat != null) {
			if (cat.getIsSQLStyle(ctx)) {
				SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(ctx), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				try {
					Cursor c = sqlDB.query("ct", new String[]{"title"}, "name=?", new String[]{""+recordCode}, null, null, null);
					if (c.getCount() > 0) {
						c.moveToFirst();
						title = c.getString(c.getColumnIndexOrThrow("title"));
						c.moveToNext();
						c.close();
					}
				} catch (SQLiteException sqldbe) {
					Log.e("ub","CategoriesDB.findIndexRecords(): " + sqldbe);
				} finally {
					sqlDB.close();
				}
			} else {
				title = cat.getTitleFromRecordId(ctx, recordCode);
			}
		}
		return title;
	}
}
