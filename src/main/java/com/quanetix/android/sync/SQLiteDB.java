/*
 * Downloads the SQLite database files the server lists and records their versions in a local
 * control database, versions.db. syncSQLiteDBs runs three steps, each only if the previous
 * returned true. The first parses the server list into liteRecs, keyed by the extra name. The
 * second compares liteRecs with the control records, dropping entries that are up to date and
 * deleting stale files. The third downloads each remaining entry to "<extra>.db" and records its
 * version. liteRecs is the state carried between steps, so the later steps depend on
 * getInfoFromWeb running first. Every file name taken from the server is checked with isInDir
 * before use.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class SQLiteDB
{
	/**
	 * Filled by getInfoFromWeb and reduced by readSQLiteFromDevice; whatever remains is downloaded
	 * by loadSQLiteOntoDevice.
	 */
	private Hashtable<String, SQLiteRec> liteRecs = new Hashtable<String, SQLiteRec>(); // extra string is key

	public static final String CONTROL_DB_NAME = "versions.db";

	private String baseUrl;

	private String customerKey;

	private String baseDataDir;

	private Context context;

	private String creatorId;

	/*******************************************************************************
	 * SQLiteDB
	 ******************************************************************************/
	public SQLiteDB(String baseUrl, String baseDataDir, String customerKey, String creatorId, Context context)
	{
		this.baseUrl = baseUrl;
		this.baseDataDir = baseDataDir;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
		this.context = context;
	}

	/*******************************************************************************
	 * syncSQLiteDBs
	 ******************************************************************************/
	public boolean syncSQLiteDBs(SyncStatus syncStatus)
	{
		boolean result = false;
		BadgePropsLoader.getProperties(context);
		BadgePropsLoader.resetInstance();	
		
		// A pending cancel returns false before any network request.
		if (syncStatus != null && syncStatus.getCancelRequested())
		{
			result = false;
		}
		else
		{
			if (getInfoFromWeb(syncStatus) && 
					readSQLiteFromDevice(syncStatus) && 
					loadSQLiteOntoDevice(syncStatus))
			{
				result = true;
			}
		}
		return result;
	}

	/*******************************************************************************
	 * getInfoFromWeb
	 ******************************************************************************/
	private boolean getInfoFromWeb(SyncStatus syncStatus)
	{
		String liteUrl = getSQLiteUrl(baseUrl, customerKey);
		Log.i("sync", "db url: " + liteUrl);
		String ok = null;
		StringTokenizer pt = null;

		// A null status is passed, so this request reports no progress.
		String response = PalmHelper.readUrl(null, liteUrl);
		if (response != null)
		{
			response = response.trim();
			pt = new StringTokenizer(response, "\n");

			// Look for "OK" at beginning of vector.
			if (pt.hasMoreTokens())
			{
				ok = pt.nextToken();
			}
		}
		if (ok != null && ok.compareToIgnoreCase("OK") == 0)
		{
			// Skip later OKs
			if (pt.hasMoreTokens())
			{
				pt.nextToken();
			}
			while (pt.hasMoreTokens())
			{
				if (syncStatus != null && syncStatus.getCancelRequested())
				{
					return false;
				}
				try
				{
					String line = pt.nextToken();
					if (line.length() >= 3)
					{
						StringTokenizer lt = new StringTokenizer(line, "|");
						String id = lt.nextToken();
						String version = lt.nextToken();
						String type = lt.nextToken();
						String extra = lt.nextToken();
						String date = lt.nextToken();
						int size = Integer.valueOf(lt.nextToken());
						String dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
						// Rejects names such as "../x" whose file would resolve outside the data
						// directory.
						if (!isInDir(dataDir, new File(dataDir + extra + ".db")))
						{
							Log.e("sync", "SQliteDB: getInfoFromWeb: invalid db name: " + extra);
							continue;
						}
						liteRecs.put(extra, new SQLiteRec(id, version, type, extra, date, size));
					}
				}

				catch (NoSuchElementException nsee)
				{
					Log.e("sync", "SQliteDB: getInfoFromWeb: " + nsee);
				}
			}
		}
		else
		{
			Log.i("sync", "getting sqlitedb web data: " + (response==null?"null" : response.substring(0, Math.min(30, response.length()))));
			return false;
		}
		return true;
	}

	/*******************************************************************************
	 * readSQLiteFromDevice
	 ******************************************************************************/
	private boolean readSQLiteFromDevice(SyncStatus syncStatus)
	{
		String path = UBActivity.getDataDir(baseDataDir, creatorId);
		SQLiteDatabaseFile control = new SQLiteDatabaseFile(path, CONTROL_DB_NAME);
		ArrayList<SQLiteRec> currentList = control.getRecords();
		for (int i = 0; i < currentList.size(); i++)
		{
			if (syncStatus != null && syncStatus.getCancelRequested())
			{
				return false;
			}
			SQLiteRec current = currentList.get(i);
			String nameKey = current.getExtra();
			SQLiteRec compare = liteRecs.get(nameKey);
			File f = new File(path + File.separatorChar + nameKey + ".db");
			boolean inDir = isInDir(path, f);
			if (compare != null)
			{
				if (current.isTheSameVersion(compare) && f.exists())
				{
					// already have the same data
					liteRecs.remove(current.getExtra());
				}
				else
				{ // update
					// not a match
					control.removeVersionInfo(current);
					if (inDir && f.exists())
					{
						f.delete();
					}
					
					BadgePropsLoader.getProperties(context).setBadgeStatus(
							nameKey, BadgePropsLoader.Status.UPDATED, context);
				}
			}
			else
			{
				// delete the file that's no longer used
				control.removeVersionInfo(current);
				if (inDir && f.exists())
				{
					f.delete();
				}
			}
		}
		return true;
	}

	/*******************************************************************************
	 * loadSQLiteOntoDevice
	 ******************************************************************************/
	private boolean loadSQLiteOntoDevice(SyncStatus syncStatus)
	{
		String path = UBActivity.getDataDir(baseDataDir, creatorId);
		SQLiteDatabaseFile control = new SQLiteDatabaseFile(path, CONTROL_DB_NAME);

		Set<String> c = liteRecs.keySet();
		int dbCtr = 0;
		int numDBs = c.size();
		Iterator<String> iter = c.iterator();

		if (syncStatus != null)
		{
			syncStatus.advancePhase();
			syncStatus.setProg(0, 100);
		}
		String dbURL = baseUrl + "syncdb/profile?key=" + customerKey;
		while (iter.hasNext())
		{
			if (syncStatus != null && syncStatus.getCancelRequested())
			{
				return false;
			}
			dbCtr++;
			String syncMessage = "Updating database " + dbCtr + " of " + numDBs;
			String nameKey = iter.next();
			SQLiteRec current = liteRecs.get(nameKey);
			// Spaces are encoded as %20 afterwards, since type, id and version come straight from
			// the server list.
			String urlstring = dbURL + "&type=" + current.getType() + "&id=" + current.getID() + "&ver=" + current.getVersion();
			Log.i("sync", "db url " + dbCtr + ": " + urlstring);

			FileOutputStream fos = null;
			urlstring = urlstring.replaceAll(" ", "%20");
			boolean success = false;
			try
			{
				String filePath = path + nameKey + ".db";
				if (!isInDir(path, new File(filePath)))
				{
					Log.i("sync", "loading sqlitedbs, invalid db name: " + nameKey);
					return false;
				}
				// If opening fails, the directory and file are created and the open is retried
				// once; a second failure falls to the outer catch.
				try
				{
					fos = new FileOutputStream(filePath);
				}
				catch (IOException ioe)
				{
					File f = new File(path);
					f.mkdirs();
					f = new File(filePath);
					f.createNewFile();
					fos = new FileOutputStream(filePath);
				}

				if (PalmHelper.readBinaryUrlToFile(fos, urlstring, syncStatus, syncMessage, true, false))
				{
					Log.i("sync", "wrote db file: " + filePath + " from url: " + urlstring);
					success = true;
					fos.flush();
					fos.close();
				}
				else
				{
					fos.flush();
					fos.close();
					Log.i("sync", "loading sqlitedbs, probably reading url: " + urlstring);
					return false;
				}
			}
			catch (Exception e)
			{
				Log.i("sync", "loading sqlitedbs: " + e);
				try
				{
					if (fos != null)
					{
						fos.close();
					}
				}
				catch (Exception e2)
				{
				}
				return false;
			}

			if (success)
			{
				Log.i("TTT", "adding " + nameKey);
				
				BadgePropsLoader.getProperties(context).setBadgeStatus(
						nameKey, BadgePropsLoader.Status.NEW, context);
				
				control.addVersionInfo(current);
			}
			else
			{
				Log.i("jjj", "no success adding " + current.getDBName());
			}
			if (syncStatus != null)
			{
				// Progress is items done over total, for example 2 of 5.
				syncStatus.setProg(dbCtr, numDBs);
			}
		}
		return true;
	}

	/**
	 * Both paths are made canonical, and a trailing separator is added to the base, so "/d/app"
	 * does not match "/d/app2/x". A null or empty dir means the current directory, and an
	 * IOException counts as outside.
	 */
	private static boolean isInDir(String dir, File target)
	{
		try
		{
			String basePath = new File(dir == null || dir.length() == 0 ? "." : dir).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath += File.separator;
			}
			return target.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException ioe)
		{
			return false;
		}
	}

	/*******************************************************************************
	 * getSQLiteUrl
	 ******************************************************************************/
	public static String getSQLiteUrl(String baseUrl, String customerKey)
	{
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("syncdb");
		url.append("/profile?key=");
		url.append(customerKey);
		url.append("&type=nall");

		return (url.toString());
	}

	/*******************************************************************************
	 * getRecByCatcode
	 ******************************************************************************/
	public static SQLiteRec getRecByCatcode(int catcode, String baseDataDir, String creatorId)
	{
		SQLiteRec rec = null;
		String path = UBActivity.getDataDir(baseDataDir, creatorId);
		File dbFile = new File(path + File.separatorChar + CONTROL_DB_NAME);
		if (dbFile.exists())
		{
			SQLiteDatabase sqlDB = null;

			try
			{
				try
				{
					sqlDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				}
				catch (SQLiteException se)
				{
				}
				if (sqlDB == null)
				{
					rec = null;
				}
				else
				{
					String[] args =
					{ "" + catcode };
					Cursor c = sqlDB.rawQuery("SELECT * FROM versions where type='cat' and extra=?", args);
					c.moveToFirst();
					if (c.getCount() == 1)
					{
						rec = new SQLiteRec(c);
					}
					c.close();
					sqlDB.close();
				}
			}
			catch (SQLException se)
			{
				Log.i("ub", se.getMessage());
			}
		}
		return rec;
	}

}
