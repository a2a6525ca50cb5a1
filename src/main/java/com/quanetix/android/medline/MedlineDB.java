package com.quanetix.android.medline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.sync.SyncFavorites;

import java.io.File;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/** 
 *  This class wraps our medline.db SQLite database.  The DB has 3 tables: recent, favorites, and search_forms.
 *  The DB stores information about any type of saveable item ( see SavableType ) so this 
 *  class can be used for saved citations, saved searches and remembered search form parameters.
 *  The only required value for each record is the key_string which is a primary key.
 */
public class MedlineDB
{
	private static MedlineDB instance=null; // Singleton utility, keep a global instance
	private Context context; // Our app's context
	private File dbFile=null; // The sqlite database file
	private static final String DB_NAME = "medline.db"; // File name of the database
	private static final int MAX_RECENT = 100; // Maximum # of "recent" searches to store
	private FavoritesDeletedDB unFav;

    /* The different things this DB can store */
    public enum SavableType
	{
		search,
		citation,
		search_form
	};
	
	/* All these tables exist in the DB */
	private enum TableName
	{
		recent,
		favorites,
		search_forms
	};
	
	/* These are all the columns in each table */
	private enum FieldName
	{
		key_string,
		type,
		params,
		date,
		form_page
	};
	
	/** Creates an instance and our database.
	 * @param con Your context, kept by this instance.
	 * @param dtadir The data directory the database file lives in.
	 */
	private MedlineDB(Context con,String dtadir)
	{	
		context = con;
		boolean success=true;
		File d = new File(dtadir);
		// The directory is created only when missing. If creation fails, dbFile stays null, so
		// getSQLDB returns null and every public method does nothing.
		if (!d.exists()) success = d.mkdirs();
		if(success)
		{
		    // The path is built by plain concatenation, so dtadir must already end with a path
		    // separator.
		    dbFile = new File(dtadir+DB_NAME);
		    // Tables are created only for a new file. An existing file is taken to already hold
		    // all three tables.
		    if( !dbFile.exists() )
		    {
		        // this will be our table creation text parameter
		        String args = " ("+ FieldName.key_string.name()+" STRING PRIMARY KEY, " +
	    		   FieldName.type+" STRING, "+
	    		   FieldName.params+" STRING, "+
	    		   FieldName.date.name()+" STRING, "+
	    		   FieldName.form_page.name()+" INTEGER);";
	    		SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	    		
	    		// loop through our table names and create a table for each
	    		for( TableName tl : TableName.values() )
	    		{
				    // All three tables get the same five-column schema, with key_string as the
				    // primary key.
				    sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + tl.name() + " " + args);
		        }
			    sqlDB.close();
		    }
		    // unFav is set only when the directory exists. deleteSavable relies on it only after
		    // getSQLDB succeeds, and that needs the same condition.
		    unFav = FavoritesDeletedDB.getFavoritesDeletedDB(context);
		}
	}
	
	/** The Singleton get-method, use this to get the MedlineDB instance.
	 * The instance is recreated if the database file no longer exists.
	 * @param con Your Context, kept by a newly created instance.
	 * @return The medlineDB instance
	 */
	public static MedlineDB getDB(Context con)
	{
		String dtadir = UBActivity.getDataDir(con);
		File f = new File(dtadir+DB_NAME);
		// If the database file was removed, a new instance is built, and building it recreates the
		// tables.
		if(!f.exists()) instance=null;
		// A new instance keeps the Context of the caller that triggered it. Later callers'
		// contexts are ignored.
		if(instance==null) instance = new MedlineDB(con,dtadir);
		return instance;
	}
	
	/** Use this function to get a writable SQL database.
	 * @return the sql database, may be null so make sure and check!
	 */
	private SQLiteDatabase getSQLDB()
	{
		SQLiteDatabase sqlDB=null;
		if(dbFile!=null)
		{
			try
			{
				// A new connection is opened per operation. Each caller closes it in its finally
				// block.
				sqlDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			}
			catch(SQLiteException se)
			{
				Log.e("ub","MedlineDB.getSQLDB, "+se);
			}
		}
		return sqlDB;
	}
	
	/** Wrapper function for query() of the SQLDB so errors may be trapped.
	 * @param sqlDB
	 * @param tblname
	 * @param cols
	 * @param where
	 * @param whereArgs values bound to the ? placeholders in where, may be null
	 * @return the cursor, or null if the query failed
	 */
	private Cursor query(SQLiteDatabase sqlDB,String tblname,String[] cols,String where,String[] whereArgs)
	{
		Cursor cur=null;
		try
		{
			// Failures are logged and turned into a null cursor. Callers treat null as "no rows".
			cur = sqlDB.query(tblname,cols,where, whereArgs,null,null,null);
		}
		catch(NullPointerException npe)
		{
			Log.e("ub","MedlineDB query "+npe.toString());
		}
		catch(SQLiteException se)
		{
			Log.i("ub","MedlineDB query "+se.toString());
		}
		return cur;		
	}
	
	/** Save any MedlineDBSavable to the DB and sync afterwards.
	 * Nothing is saved if the database cannot be opened.
	 * @param sav The Sav item to save.
	 * @param favorite
	 */
	public void saveSavable(MedlineDBSavable sav,boolean favorite) {
	    saveSavable(sav,favorite,null,true);
	}

	public void saveSavable(MedlineDBSavable sav,boolean favorite,String date,boolean postsync)
	{
		// Make sure the key string isn't null or a zero length string...
		String key = sav.getKeyString();
		// A null or empty key returns silently: nothing is written and no sync runs.
		if(key==null||key.length()==0) return;
		SQLiteDatabase sqlDB = getSQLDB();
		Cursor cur = null;
		if( sqlDB!=null)
		{
			try
			{ 
				boolean shouldTruncate=false; // True if we're saving a recent item
				// Select the most appropriate TableName
				String tblname=null;
				switch(sav.getSavableType())
				{
					case search_form:
						tblname=TableName.search_forms.name();
						break;
					default :
						if(favorite) tblname=TableName.favorites.name();
						else tblname=TableName.recent.name();
						// Only the recent table is capped. Favorites and search_forms grow without
						// limit.
						shouldTruncate = !favorite;
						break;
				}
				
				// If we're saving a recent, get the date of each and remove the the oldest object
				// if there are MAX_RECENT or more items in there.
				if(shouldTruncate)
				{
					cur = query(sqlDB,tblname,new String[]{FieldName.date.name()},null,null);
					if(cur!=null)
					{
						cur.moveToFirst();
						int numRows = cur.getCount();
						// With 100 rows, the oldest is removed before the write. An insert then
						// brings the count back to 100. An update of an existing key leaves 99.
						if(numRows>=MAX_RECENT)
						{
							// Starting at Long.MAX_VALUE makes the first stored date become the
							// minimum.
							long oldestDate = Long.MAX_VALUE;
							for(int r=0;r<numRows;r++)
							{
								String s = cur.getString(0);
								long l = Long.parseLong(s);
								if(l<oldestDate) oldestDate=l;
								cur.moveToNext();
							}
							// Dates are stored as decimal strings of milliseconds. Every row whose
							// date equals the oldest value is removed, not just one.
							sqlDB.delete(tblname, FieldName.date.name()+"='"+oldestDate+"'", null);
						}
						cur.close();
					}
				}
				
				// Get all the values and save them 
				String type = sav.getSavableType().name();
				String params = sav.getParamsString();
				// The default date is the current time in milliseconds as a decimal string,
				// matching what the truncation and the loaders parse.
				if( date==null ) date = System.currentTimeMillis()+"";
				int formpage = sav.getFormPage();
				
				ContentValues values = new ContentValues();
				values.put(FieldName.key_string.name(), key);
				values.put(FieldName.type.name(), type);
				values.put(FieldName.params.name(), params);
				values.put(FieldName.date.name(), date);
				values.put(FieldName.form_page.name(), formpage); // int
				
				String where = FieldName.key_string.name()+"=?";
				String[] whereArgs = new String[]{key};
				
				boolean update=false;
				// Query to see if we already have it 
 				cur = query(sqlDB,tblname,new String[]{"*"},where,whereArgs);
				if(cur!=null)
				{
					cur.moveToFirst();
					update = cur.getCount()>0;
				}
				if(update) sqlDB.update(tblname, values, where, whereArgs);
				else {
					sqlDB.insert(tblname,null,values);
				}
				
				if (postsync) {
				    // Sync runs while this connection is still open. It is closed only in the
				    // finally block.
				    SyncFavorites.getSyncFavorites(context).sync(null);
				}
			}
			finally
			{
				if(cur!=null) cur.close();
				if(sqlDB!=null) sqlDB.close();
			}
		}
	}
	
	/** Pulls a savable out of the database, given the keystring and type
	 *  of savable you're looking for. 
	 * @param type The SavableType to look for.
	 * @param keystring The key_string
	 * @param favorite Is this stored in the favorite's table or recent search table?
	 * @return the savable, or null if it wasn't found or couldn't be read
	 */
	public MedlineDBSavable getSavable(SavableType type,String keystring,boolean favorite)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		Cursor cur=null;
		MedlineDBSavable savable=null;
		if( sqlDB!=null)
		{
			try
			{ 
				String tblname=null;
				switch(type)
				{
					case search_form:
						tblname=TableName.search_forms.name();
						break;
					default :
						if(favorite) tblname=TableName.favorites.name();
						else tblname=TableName.recent.name();
						break;
				}
				
				cur = query(sqlDB,tblname,new String[]{"*"},FieldName.key_string.name()+"=?",new String[]{keystring});
			
				if(cur!=null)
				{
					cur.moveToFirst();
			 		if( cur.getCount()>0 )
			 		{
			 			String params = cur.getString(cur.getColumnIndexOrThrow(FieldName.params.name()));
			 			String date = cur.getString(cur.getColumnIndexOrThrow(FieldName.date.name()));
			 			String form_page = cur.getString(cur.getColumnIndexOrThrow(FieldName.form_page.name()));
			 			
		 				// A non-numeric date throws NumberFormatException, which is caught below
		 				// and leaves the result null.
		 				long date_long = Long.parseLong(date);
		 				
			 			switch(type)
			 			{
			 				case citation:
						 		savable = new Citation(params,date_long);
			 					break;
			 				case search:
			 					// form_page is read as text and parsed. A null or non-numeric
			 					// value ends the lookup with a null result.
			 					savable = new SearchData(params,date_long,Integer.parseInt(form_page));
			 					((SearchData)savable).setSearchString(keystring);
			 					break;
			 				case search_form:
			 					// Only search_form rows carry their key into the constructor. The
			 					// other types rebuild from params.
			 					savable = new SearchFormData(keystring,params);
			 					break;
			 			}
			 		} 
			 	}
			}
			catch(NumberFormatException nfe) { nfe.printStackTrace(); }
			catch(java.text.ParseException ipe) { ipe.printStackTrace(); }
			catch(IllegalArgumentException iae) { iae.printStackTrace(); }
			finally
			{
				if(cur!=null) cur.close();
				if(sqlDB!=null) sqlDB.close();
			}
		}
		return savable;
	}
	
	/** Loads all the information for a saved type into a Vector of MedlineDBSavables, 
	 * which are stored in memory and contain all of the information that's been saved 
	 * for each item.
	 * @param savables The vector to add them to.
	 * @param favorite The table, true for favorites, false for recent searches.
	 */
	public void getSavables(Vector<MedlineDBSavable> savables, boolean favorite) {
	    getSavables(savables, favorite, null);
	}

    /** Loads all the information for a saved type into a Vector of MedlineDBSavables, 
     * which are stored in memory and contain all of the information that's been saved 
     * for each item.
     * @param savables The vector to add them to.
     * @param favorite The table, true for favorites, false for recent searches.
     * @param comparator The comparator to use, newest first by date if null. 
     */
    public void getSavables(Vector<MedlineDBSavable> savables, boolean favorite, Comparator<MedlineDBSavable> comparator)
    {
        SQLiteDatabase sqlDB = getSQLDB();
        Cursor cur=null;
        if( sqlDB!=null)
        {
            try
            { 
                String tblname;
                if(favorite) tblname=TableName.favorites.name();
                else tblname=TableName.recent.name();
                
                cur = query(sqlDB,tblname,new String[]{"*"},null,null);
                
                if(cur!=null)
                {
                    cur.moveToFirst();

                    int numRows = cur.getCount();
                    for(int n=0;n<numRows;n++)
                    {
                        String keystring = cur.getString(cur.getColumnIndexOrThrow(FieldName.key_string.name()));
                        // An unrecognised type string throws IllegalArgumentException. That stops
                        // the loop, keeps the items added so far, and skips the sort.
                        SavableType type = SavableType.valueOf(cur.getString(cur.getColumnIndexOrThrow(FieldName.type.name())));
                        String params = cur.getString(cur.getColumnIndexOrThrow(FieldName.params.name()));
                        String date = cur.getString(cur.getColumnIndexOrThrow(FieldName.date.name()));
                        String form_page = cur.getString(cur.getColumnIndexOrThrow(FieldName.form_page.name()));
                        MedlineDBSavable savable=null;
                        long date_long = Long.parseLong(date);
                        
                        // Only citation and search rows become objects. Any other type is skipped.
                        switch(type)
                        {
                            case citation:
                                savable = new Citation(params,date_long);
                                break;
                            case search:
                                savable = new SearchData(params,date_long,Integer.parseInt(form_page));
                                ((SearchData)savable).setSearchString(keystring);
                                break;
                        }
                        if(savable!=null) savables.add(savable);
                        
                        cur.moveToNext();
                    }
                
                    // The sort covers the whole vector, including items that were in it before
                    // this call.
                    Collections.sort(savables, comparator!=null?comparator:new Comparator<MedlineDBSavable>() {
                    @Override
                    public int compare(MedlineDBSavable arg0, MedlineDBSavable arg1) {
                        int i = 0;
                        try {
                            long a = arg0.getSaveDate();
                            long b = arg1.getSaveDate();
                            // A later save date sorts first, so the default order is newest to
                            // oldest.
                            i = (a < b) ? 1 : -1;
                        } catch (NumberFormatException nfe) { //do nothing
                        }
                        return i;
                    }} );

                }
            }
            catch(NumberFormatException nfe) { nfe.printStackTrace(); }
            catch(java.text.ParseException ipe) { ipe.printStackTrace(); }
            catch(IllegalArgumentException iae) { iae.printStackTrace(); }
            finally
            {
                if(cur!=null) cur.close();
                if(sqlDB!=null) sqlDB.close();
            }
        }
    }

	public void getSavablesByDate(Vector<MedlineDBSavable> savables,boolean favorite,long fromDate)
	{
		// Items saved before fromDate are removed. Items saved exactly at fromDate are kept.
		Date fromD = new Date(fromDate);
		getSavables(savables,favorite);
		for(int n=0;n<savables.size();n++)
		{
			MedlineDBSavable s = savables.get(n);
			Date d = new Date(s.getSaveDate());
			if(fromD.after(d))
			{
				// The index steps back so the element that shifts into slot n is still checked.
				savables.remove(n--);
			}
		}
	}
	
	public void deleteSavable(SavableType type,String keyString,boolean favorite) {
	    deleteSavable(type, keyString, favorite, true);
	}

	/** Deletes a savable from the database.
	 * @param type The type of Savable thats saved with the keyString.
	 * @param keyString The unique identifier of the Savable to be removed.
	 * @param favorite Is this item from our favorites list or just a recent search?
	 * @param postsync If true, the deleted item is recorded for syncing.
	 */
	public void deleteSavable(SavableType type,String keyString,boolean favorite,boolean postsync) {
		SQLiteDatabase sqlDB = getSQLDB();
		if(sqlDB!=null)
		{
			try
			{		
				String tblname=null;
				switch(type)
				{
					case search_form:
						tblname=TableName.search_forms.name();
						break;
					default :
						if(favorite) tblname=TableName.favorites.name();
						else tblname=TableName.recent.name();
						break;
				}
				
				// The item is read before the row is deleted so it can be passed to the
				// deleted-favorites record. The read opens and closes its own connection.
				MedlineDBSavable delSav = getSavable( type, keyString, favorite );
				sqlDB.delete(tblname, FieldName.key_string.name()+"=?", new String[]{keyString});
				
				if (postsync) {
				    unFav.addRecord(delSav);
				}
			}
			finally
			{
				if(sqlDB!=null) sqlDB.close();
			}
		}
	}
	
	/** Does our medline.db contain an entry for this keyString already?
	 * 
	 * @param keystring The keystring
	 * @param favorite true for the favorites table or false for recent search box.
	 * @return true if the DB contains an entry, false otherwise.
	 */
	public boolean hasSavable(String keystring,boolean favorite)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		Cursor cur=null;
		boolean has=false;
		if( sqlDB!=null)
		{
			try
			{ 
				String tblname=null;
				if(favorite) tblname=TableName.favorites.name();
				else tblname=TableName.recent.name();
				
				// Only the favorites or recent table is checked, never search_forms.
				cur = query(sqlDB,tblname,new String[]{"*"},FieldName.key_string.name()+"=?",new String[]{keystring});
			
				if(cur!=null)
				{
					cur.moveToFirst();
					has = cur.getCount()>0;
				}
			}
			finally
			{
				if(cur!=null) cur.close();
				if(sqlDB!=null) sqlDB.close();
			}
		}	
		return has;
	}
	
	/** How many savables in the recent/favorites table?
	 * @param favorite true if you mean to search the favorites table.
	 * @return the number of rows in that database table
	 */
	public int getNumSavables(boolean favorite)
	{
		int count=0;
		SQLiteDatabase sqlDB = getSQLDB();
		Cursor cur=null;
		if( sqlDB!=null)
		{
			try
			{ 
				String tblname = favorite? TableName.favorites.name() :  TableName.recent.name();
				cur = query(sqlDB,tblname,new String[]{"*"},null,null);
			
				if(cur!=null)
				{
					cur.moveToFirst();
					count = cur.getCount();
				}
			}
			finally
			{
				if(cur!=null) cur.close();
				if(sqlDB!=null) sqlDB.close();
			}	
		}
		return count;
	}
}
