/*
 * Keeps a local SQLite table of downloaded resources in step with the list the server publishes.
 * The constructor makes sure the per-creator data directory and res.db with its resources table
 * exist. syncResources then runs three steps in order: fetch the server's IDs and versions into a
 * map, prune that map and the local table against each other, then download whatever is still in
 * the map and write it into the table. The map keyed by resource ID is the only state passed
 * between steps. EXR-type resources refer to a separate database file handled through ResEXRDB.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResEXRDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class ResSyncDB
{

	private String baseUrl;

	private String customerKey;
	
	private ContextWrapper cw;

	/**
	 * Holds one ResEXRDB per dbname, so repeated blob reads from the same EXR file in createResRec
	 * reuse one reader instead of building a new one each time.
	 */
	private HashMap<String, ResEXRDB> exrResDBCache = new HashMap<String, ResEXRDB>();

	private String baseDataDir;

	private String creatorId;

	private String partnerId;

	private boolean isTabletMode;

	/**
	 * Set only when the data directory exists or could be created; every later open of the table
	 * goes through this path.
	 */
	private File dbFile = null;

	public ResSyncDB(ContextWrapper cw, String baseDataDir, String baseUrl, String customerKey, String creatorId, String partnerId, boolean isTabletMode)
	{
		this.cw = cw;
		this.baseUrl = baseUrl;
		this.customerKey = customerKey;
		this.baseDataDir = baseDataDir;
		this.creatorId = creatorId;
		this.partnerId = partnerId;
		this.isTabletMode = isTabletMode;

		// db and table may or may not exist
		boolean succeeded = true;
		String dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
		File Path = new File(dataDir);
		if (!Path.exists())
		{
			succeeded = Path.mkdirs();
		}

		if (succeeded)
		{
			// getDataDir's result is joined to "res.db" with no separator added, so that result
			// must already end with one.
			dbFile = new File(dataDir + "res.db");
			// The table is created only when the file is absent; an existing res.db is taken to
			// hold it already. A non-null dbname marks a row whose blob lives in an EXR file
			// rather than in the blob column (see createResRec).
			if (!dbFile.exists())
			{
				SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				sqlDB.execSQL(
						"CREATE TABLE IF NOT EXISTS  resources (" + 
								ResourceDB.ColumnName.id.name() + " INTEGER, " + 
								ResourceDB.ColumnName.type.name() + " STRING, " + 
								ResourceDB.ColumnName.version.name() + " INTEGER, " + 
								ResourceDB.ColumnName.extra.name() + " STRING, " + 
								ResourceDB.ColumnName.blob.name() + " BLOB, " + 
								ResourceDB.ColumnName.dbname.name()+ " STRING, " + 
								ResourceDB.ColumnName.filepos.name()+ " INTEGER, " + 
								ResourceDB.ColumnName.blobsize.name()+ " INTEGER)");
				sqlDB.close();
			}
		}
	}

	public boolean syncResources(SyncStatus syncStatus)
	{
		HashMap<Integer, ResourceRec> resRecsToSync = new HashMap<Integer, ResourceRec>(); // key: resource ID, value: resource record
		
		String appName = cw.getString(R.string.app_name);
		
		// The && chain short-circuits, so a failed web fetch leaves the local table untouched.
		// readResourcesFromDevice always returns true, so the result depends on the fetch and on
		// whether the download loop was cancelled.
		return (getRIDsFromWeb(syncStatus, resRecsToSync) && 
				readResourcesFromDevice(resRecsToSync) && 
				loadResourcesOntoDevice(cw, syncStatus, resRecsToSync, appName));
	}

	/**
	 * A null or empty resID leaves out rid, which gives the list URL used by getRIDsFromWeb; an ID
	 * gives the single-resource download URL. The su value is the user name and the encoded device
	 * ID joined by %7C, the encoded pipe.
	 */
	private String getResourceUrl(String resID)
	{
		String syncuser = UBActivity.getUserName();
		String deviceId = UBActivity.getDeviceID(cw);
		try
		{
			deviceId = URLEncoder.encode(deviceId, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}

		StringBuffer url = new StringBuffer(baseUrl);
		url.append("cogniq");
		url.append("/update/resource?x=SD6&id=");
		url.append(customerKey);
		url.append("&p=" + partnerId);
		url.append("&pl=" + UBActivity.getPlatform(isTabletMode) + "&ver=6.4");
		url.append("&pv=" + UBActivity.getBuildString(cw));
		if (resID != null && resID.length() > 0)
		{
			url.append("&rid=" + resID);
		}
		url.append("&su="+syncuser);
		url.append("%7C" + deviceId);

		return (url.toString());
	}

	private SQLiteDatabase getSQLDB()
	{
		return (SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE));
	}

	/**
	 * Returns null instead of throwing when the query raises NullPointerException or
	 * SQLiteException.
	 */
	private Cursor query(SQLiteDatabase sqlDB, String[] cols, String where)
	{
		try
		{
			return(sqlDB.query("resources", cols, where, null, null, null, null));
		}
		catch (NullPointerException npe)
		{
			Log.e("ub", "DB query " + npe.toString());
		}
		catch (SQLiteException se)
		{
		}
		return (null);
	}

	/**
	 * Reads the row at the cursor's current position, so the caller must position it first. id and
	 * version are turned into strings because ResourceRec holds them that way. With getBlob false
	 * only metadata is read.
	 */
	private ResourceRec createResRec(Cursor c, boolean getBlob, String customerKey)
	{
		int id = c.getInt(c.getColumnIndex(ResourceDB.ColumnName.id.name()));
		String type = c.getString(c.getColumnIndex(ResourceDB.ColumnName.type.name()));
		int version = c.getInt(c.getColumnIndex(ResourceDB.ColumnName.version.name()));
		String extra = c.getString(c.getColumnIndex(ResourceDB.ColumnName.extra.name()));
		String dbname = c.getString(c.getColumnIndex(ResourceDB.ColumnName.dbname.name()));
		int filePos = c.getInt(c.getColumnIndex(ResourceDB.ColumnName.filepos.name()));
		int blobSize = c.getInt(c.getColumnIndex(ResourceDB.ColumnName.blobsize.name()));
		
		ResourceRec rr = new ResourceRec("" + id, type, "" + version, extra, dbname, filePos, blobSize);
		if (getBlob)
		{
			if (dbname != null)
			{ // EXR
				ResEXRDB exrResDB;
				if (exrResDBCache.containsKey(dbname))
				{
					exrResDB = exrResDBCache.get(dbname);
				}
				else
				{
					exrResDB = new ResEXRDB(dbname);
					exrResDBCache.put(dbname, exrResDB);
				}
				exrResDB.getBlob(cw, rr, customerKey, creatorId);
			}
			else
			{ // DB
				rr.setBlob(cw, c.getBlob(c.getColumnIndex(ResourceDB.ColumnName.blob.name())), customerKey);
			}
		}
		return (rr);
	}

	/**
	 * Expects a first line of "OK", skips the second, then reads one "rid|type|version|extra" line
	 * per resource. For example, "12|IMG|3|x" maps 12 to ResourceRec("12","IMG","3","x",null,0,0).
	 * Lines under 3 characters are skipped. StringTokenizer collapses empty fields, so "12||3|x"
	 * yields three tokens, throws NoSuchElementException, and is logged and skipped. A non-numeric
	 * rid is logged and skipped. A repeated rid replaces the earlier entry. Returns false only
	 * when there is no response or the first line is not OK.
	 */
	private boolean getRIDsFromWeb(SyncStatus syncStatus, HashMap<Integer, ResourceRec> resRecsToSync)
	{
		// getResourceUrl leaves the user name unencoded, so any literal pipe in it is encoded
		// here.
		String url = getResourceUrl(null).replace("|", "%7C");
		Log.i("sync", "res url: " + baseUrl);
		String responce = PalmHelper.readUrl(syncStatus, url);
		if (responce == null)
		{
			return false;
		}
		responce = responce.trim();
		StringTokenizer pt = new StringTokenizer(responce, "\n");

		// Look for "OK" at beginning of vector.
		boolean ok = pt.hasMoreTokens() && pt.nextToken().compareToIgnoreCase("OK") == 0;
		if (!ok)
		{
			return false;
		}
		// Skip later OKs
		if (pt.hasMoreTokens())
		{
			pt.nextToken();
		}
		while (pt.hasMoreTokens())
		{
			try
			{
				String line = pt.nextToken();
				if (line.length() >= 3)
				{
					StringTokenizer lt = new StringTokenizer(line, "|");
					String rid = lt.nextToken();
					String type = lt.nextToken();
					String version = lt.nextToken();
					String extra = lt.nextToken();
					try
					{
						resRecsToSync.put(Integer.parseInt(rid),
									new ResourceRec(rid, type, version, extra, null, 0, 0));
					}
					catch (NumberFormatException nfe)
					{
						Log.e("ubsync", "ResourceDB.getRIDsFromWeb, rid: " + rid + ", nfe: " + nfe);
					}
				}
			}
			catch (NoSuchElementException nsee)
			{
				Log.e("sync", "getRIDsFromWeb: " + nsee);
			}
		}
		return (true);
	}

	/**
	 * Afterwards the map holds only the resources that still need downloading. Only rows with a
	 * null dbname are walked; rows with a dbname are entries loaded from inside an EXR file and
	 * are handled through their parent.
	 */
	private boolean readResourcesFromDevice(HashMap<Integer, ResourceRec> resRecsToSync)
	{
		try
		{
			SQLiteDatabase sqlDB = getSQLDB();
			Cursor c;
			
			// first do orphan resources
			c = query(sqlDB, new String[]{"*"},  ResourceDB.ColumnName.dbname.name()+" is null");
			c.moveToFirst();
			
			int count = c.getCount();
			Vector<ResourceRec> resesToDelete = new Vector<ResourceRec>();
			Vector<ResourceRec> exrRRs = new Vector<ResourceRec>();
			
			for (int i = 0; i < count; i++)
			{
				ResourceRec resInDB = createResRec(c, false, customerKey);
				int id = resInDB.getIDasInt();

				// check to see if this version is out to date
				ResourceRec resInProfile = resRecsToSync.get(id);
				// Still listed by the server. A non-EXR row with a matching version leaves the map
				// and is not downloaded. A non-EXR row with a different version stays in the map,
				// and writeResourceRecToDB later overwrites it by id.
				if (resInProfile != null)
				{ // yes, it's available
					if (resInDB.getType().equals("EXR"))
					{
						ResEXRDB resEXRDB = new ResEXRDB(resInDB.getExtra());
						// An EXR row is dropped, and its file deleted, when the file check fails
						// or the version differs. Otherwise the row waits for the second pass at
						// the next loop.
						if (!resEXRDB.checkDBFileOK(baseDataDir, creatorId) ||
							!resInDB.getVer().equals(resInProfile.getVer()))
						{ // file missing or file version != db version
							resesToDelete.add(resInDB);
							resEXRDB.deleteDBFile(baseDataDir, creatorId);
						}
						else
						{
							exrRRs.add(resInDB);
						}
					}
					else if (resInDB.getVer().equals(resInProfile.getVer()))
					{
						resRecsToSync.remove(id);
					}
				}
				else
				{ // it's no longer available
					// No longer listed by the server, so the row is scheduled for deletion. For
					// EXR, its file is removed too.
					resesToDelete.add(resInDB);
					
					if (resInDB.getType().equals("EXR"))
					{
						ResEXRDB resEXRDB = new ResEXRDB(resInDB.getExtra());
						resEXRDB.deleteDBFile(baseDataDir, creatorId);
					}					
				}
				c.moveToNext();
			}
			c.close();
			
			// An EXR that passed the file and version checks skips the download only if the table
			// already holds entries whose dbname equals its extra. With none, the EXR is deleted
			// and stays in the map, so it is downloaded again.
			for (ResourceRec exrRR : exrRRs)
			{
				c = query(sqlDB, new String[]{"*"},  ResourceDB.ColumnName.dbname.name()+"=" + DatabaseUtils.sqlEscapeString(exrRR.getExtra()));
				c.moveToFirst();
				
				if (c.getCount() > 0)
				{
					resRecsToSync.remove(exrRR.getIDasInt());
				}
				else
				{
					resesToDelete.add(exrRR);
					ResEXRDB resEXRDB = new ResEXRDB(exrRR.getExtra());
					resEXRDB.deleteDBFile(baseDataDir, creatorId);
				}
				c.close();
			}
			
			// For an EXR this first deletes every row loaded from its file (dbname equal to
			// extra), then the EXR's own row by id.
			for (ResourceRec resInDB : resesToDelete)
			{
				if (resInDB.getType().equals("EXR"))
				{
					sqlDB.execSQL("DELETE FROM resources WHERE " + 
							ResourceDB.ColumnName.dbname.name() + "=" + DatabaseUtils.sqlEscapeString(resInDB.getExtra()));
				}
				
				sqlDB.execSQL("DELETE FROM resources WHERE " + ResourceDB.ColumnName.id.name() + "=" + resInDB.getIDasInt());
			}
			sqlDB.close();
		}
		catch (SQLiteException se)
		{
			Log.i("ub", "DB query " + se.toString());
		}
		Collection<ResourceRec> rrs = resRecsToSync.values();
		Log.i("sync", "Resources to update: " + rrs.size());
		for (ResourceRec rr : rrs)
		{
			Log.i("sync", " " + rr.toString());
		}
		return (true);
	}

	/**
	 * For each remaining ID, the resource's bytes are fetched. A non-EXR resource becomes a row
	 * with its blob. For an EXR, the separate file is downloaded, each inner record is written
	 * with no blob, and then the EXR's own row is written. Returns false only on cancellation;
	 * failed downloads just advance the progress display.
	 */
	private boolean loadResourcesOntoDevice(Context context, SyncStatus syncStatus, HashMap<Integer, ResourceRec> resRecsToSync, String appName)
	{
		if (syncStatus != null)
		{
			syncStatus.setProg(0, 100);
			syncStatus.setText(context.getString(R.string.updating_components));
		}
		int prevPercent = -1;
		int recCtr = 0;
		int numReses = resRecsToSync.size();

		String msgText = context.getString(R.string.updating_component);
		String writingComponentText = context.getString(R.string.writing_component);
		SQLiteDatabase sqlDB = getSQLDB();

		Set<Integer> keys = resRecsToSync.keySet();
		Iterator<Integer> iterator = keys.iterator();
		while (iterator.hasNext())
		{
			if (syncStatus != null && syncStatus.getCancelRequested())
			{
				sqlDB.close();
				return (false);
			}
			Integer id = iterator.next();
			ResourceRec rr = resRecsToSync.get(id);
			String resUrl = getResourceUrl("" + id);
			
			// Caps a single resource at 64000 bytes, the limit passed to readBinaryUrl.
			byte[] bytes = new byte[64000];  

			boolean addRR = false;
			int blobSize = 0;

			// up to two attempts
			for (int i = 0; i < 2 && blobSize == 0; i++)
			{
				blobSize = PalmHelper.readBinaryUrl(resUrl, bytes, 0, bytes.length, syncStatus);
			}

			if (blobSize != 0)
			{ // got the resource
				if (rr.getType().equals("EXR"))
				{
					String dbname = rr.getExtra();
					ResEXRDB exrDB = new ResEXRDB(dbname);
					addRR = exrDB.download(cw, syncStatus, baseUrl, customerKey, creatorId);
					if (addRR)
					{
						Vector<ResourceRec> exrResRecs = exrDB.getResRecs(cw, creatorId);
						int exrRRCtr = 1;
						int numEXRRRs = exrResRecs.size();
						boolean cancelReq = false;
						
						for (ResourceRec exrRR : exrResRecs)
						{
							if (syncStatus != null)
							{
								syncStatus.setText(writingComponentText + " " + (exrRRCtr++) + " of " + numEXRRRs);
							}

							writeResourceRecToDB(sqlDB, exrRR.getIDasInt(), exrRR, null, 0);
							
							if (syncStatus != null && syncStatus.getCancelRequested())
							{
								cancelReq = true;
								break;
							}
						}
						// Cancelled while copying the inner records: the EXR's own row is not
						// written, and any existing row with its id is removed. With no matching
						// row, the next sync downloads it again.
						if (cancelReq)
						{
							addRR = false;
							sqlDB.execSQL(
									"DELETE FROM resources WHERE " + ResourceDB.ColumnName.id.name() + "="+rr.getIDasInt());
						}
					}
				}
				else
				{
					addRR = true;
				}
			}
			if (addRR)
			{
				try
				{
					// A version that is not an integer makes writeResourceRecToDB throw
					// NumberFormatException. That resource is then not stored, but progress still
					// advances.
					writeResourceRecToDB(sqlDB, id, rr, bytes, blobSize);
				}				
				catch (NumberFormatException nfe)
				{
				}
				finally
				{
					if (syncStatus != null)
					{
						// The percentage uses the count before this item, while the text uses the
						// count after it. With 4 resources the first shows 0% and "1 of 4", and
						// the last shows 75% and "4 of 4".
						int percent = (100 * recCtr) / numReses;
						if (percent != prevPercent)
						{
							prevPercent = percent;
						}
						syncStatus.setProg(percent, 100);
						syncStatus.setText(msgText + " " + (++recCtr) + " of " + numReses);
					}
				}
			}
			else
			{
				if (syncStatus != null)
				{
					int percent = (100 * recCtr) / numReses;
					if (percent != prevPercent)
					{
						prevPercent = percent;
					}
					syncStatus.setProg(percent, 100);
					syncStatus.setText(msgText + " " + (++recCtr) + " of " + numReses);
				}
			}
		}
		sqlDB.close();
		return (true);
	}

	/**
	 * Copies exactly blobSize bytes out of the shared buffer. A null bytes argument stores a null
	 * blob, as for EXR inner records. Works as an upsert: it updates when any row has this id, and
	 * otherwise inserts.
	 */
	private void writeResourceRecToDB(SQLiteDatabase sqlDB, int id, ResourceRec rr, byte[] bytes, int blobSize)
	{
		ContentValues values;
		byte[] blob = null;
		if (bytes != null)
		{
			blob = new byte[blobSize];
			System.arraycopy(bytes, 0, blob, 0, blobSize);
		}
		values = new ContentValues();
		values.put(ResourceDB.ColumnName.id.name(), id);
		values.put(ResourceDB.ColumnName.type.name(), rr.getType());
		values.put(ResourceDB.ColumnName.version.name(), Integer.parseInt(rr.getVer()));
		values.put(ResourceDB.ColumnName.extra.name(), rr.getExtra());
		values.put(ResourceDB.ColumnName.blob.name(), blob);
		values.put(ResourceDB.ColumnName.dbname.name(), rr.getDBName());
		values.put(ResourceDB.ColumnName.filepos.name(), rr.getFilePos());
		values.put(ResourceDB.ColumnName.blobsize.name(), rr.getBlobSize());

		String where = ResourceDB.ColumnName.id.name()+"=" + id;
		Cursor c = query(sqlDB, new String[]{"*"}, where);

		boolean updated = false;
		c.moveToFirst();
		if (c.getCount() > 0)
		{
			sqlDB.update("resources", values, where, null);
			updated = true;
		}
		c.close();

		if (!updated)
		{
			sqlDB.insert("resources", null, values);
		}
	}
}
