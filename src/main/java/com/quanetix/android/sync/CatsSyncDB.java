/*
 * Keeps the device's stored content categories in line with the account profile, with one row per
 * category in a cats.db SQLite table. Callers first register the profile's categories through
 * addCategoryFromProfile, which collects them by name in catsToSync. updateCheck then compares
 * that map with the table: it deletes categories no longer in the profile and drops those already
 * current. load updates each remaining category, writes its row, re-marks interaction categories
 * and, unless cancelled, empties the map.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class CatsSyncDB
{
    private Context context;
    private File dbFile;
    private String dataDir;
    private String creatorId;
    private String packageName;
    private String baseDataDir;
    /**
     * Becomes false if the data directory cannot be created; check getIsOK before relying on the
     * table.
     */
    private boolean isOK = false;
    /**
     * Categories keyed by name that still need an update, so repeated names merge into the first
     * SyncCat stored for them.
     */
    private HashMap<String, SyncCat> catsToSync = new HashMap<String, SyncCat>();

    public CatsSyncDB(Context context, String base_dataDir, String creatorId, String packageName)
    {
        this.context = context;
        baseDataDir = base_dataDir;
        dataDir = UBActivity.getDataDir(base_dataDir, creatorId);
        Log.i("sync", "cats db directory: " + dataDir);
        this.creatorId = creatorId;
        this.packageName = packageName;
        // Set true first so an existing directory counts as usable; the mkdirs result replaces it
        // only when the directory has to be created.
        isOK = true;

        File path = new File(dataDir);
        if (false == path.exists())
            isOK = path.mkdirs();
        if (isOK)
        {
            dbFile = new File(dataDir + "cats.db");
            // The table is created only along with a new file; an existing cats.db is used as
            // found.
            if (!dbFile.exists())
            {
                SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                sqlDB.execSQL("CREATE TABLE IF NOT EXISTS  cats (" + CategoriesDB.ColumnName.name.name() + " STRING, "
                        + CategoriesDB.ColumnName.version.name() + " INTEGER, " + CategoriesDB.ColumnName.catcode.name() + " INTEGER, "
                        + CategoriesDB.ColumnName.metaid.name() + " INTEGER, " + CategoriesDB.ColumnName.cattype.name() + " INTEGER);");
                sqlDB.close();
            }
        }
    }

    public boolean getIsOK()
    {
        return isOK;
    }

    /**
     * Opens a new read-write connection on each call, and every caller closes its own.
     */
    private SQLiteDatabase getSQLDB()
    {
        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Returns null instead of throwing on a null pointer or SQLite error, so each caller checks
     * for null.
     */
    private Cursor query(SQLiteDatabase sqlDB, String[] cols, String where)
    {
        try
        {
            return sqlDB.query("cats", cols, where, null, null, null, null);
        }
        catch (java.lang.NullPointerException npe)
        {
            Log.e("ub", "DB query " + npe.toString());
        }
        catch (SQLiteException se)
        {
            Log.i("ub", "DB query " + se.toString());
        }
        return null;
    }

    public int getNumCatsForUpdating()
    {
        return catsToSync.size();
    }

    /**
     * Each journal joins the SyncCat for its category, and the first journal seen for a name
     * creates that SyncCat.
     */
    public void addCategoryFromProfile(JournalDB j)
    {
        String catName = j.getCategory();
        if (catsToSync.containsKey(catName))
        {
            catsToSync.get(catName).addJournal(j);
        }
        else
        {
            SyncCat newCat = new SyncCat(catName, packageName, baseDataDir, creatorId);
            newCat.addJournal(j);
            catsToSync.put(catName, newCat);
        }
    }

    /**
     * Only the first call for a name takes effect; later calls with another version, code or
     * metaid for that name are ignored.
     */
    public void addCategoryFromProfile(String catname, int version, int catCode, int metaId)
    {
        String catName = catname;
        if (!catsToSync.containsKey(catName))
        {
            catsToSync.put(catName, new SyncCat(catName, version, catCode, metaId, packageName, baseDataDir, creatorId));
        }
    }

    /**
     * Runs after the profile categories are added and before load, since it prunes catsToSync
     * against what is already stored.
     */
    public void updateCheck()
    {
        Collection<SyncCat> ccs = catsToSync.values();
        Log.i("sync", "Categories in profile: " + ccs.size());
        for (SyncCat cc : ccs)
        {
            Log.i("sync", " " + cc.toString());
        }
        try
        {
            SQLiteDatabase sqlDB = getSQLDB();
            Cursor c = query(sqlDB, new String[] { "*" }, null/* where */);
            if (c == null)
            {
                sqlDB.close();
                // Thrown to reach the catch below, which only logs; catsToSync then stays whole,
                // so load updates every category.
                throw new SQLiteException("cats query failed");
            }
            c.moveToFirst();
            int i, count = c.getCount();
            Vector<SyncCat> catsToDelete = new Vector<SyncCat>();
            for (i = 0; i < count; ++i)
            {
                String catName = c.getString(c.getColumnIndexOrThrow(CategoriesDB.ColumnName.name.name()));
                int version = c.getInt(c.getColumnIndexOrThrow(CategoriesDB.ColumnName.version.name()));
                int catCode = c.getInt(c.getColumnIndexOrThrow(CategoriesDB.ColumnName.catcode.name()));
                int metaId = c.getInt(c.getColumnIndexOrThrow(CategoriesDB.ColumnName.metaid.name()));

                SyncCat catInDB = new SyncCat(catName, version, catCode, metaId, packageName, baseDataDir, creatorId);
                SyncCat catInProfile = catsToSync.get(catName);
                // A stored category missing from the profile is only queued here; rows are deleted
                // after the cursor is closed, so the table does not change during the scan.
                if (catInProfile == null)
                {
                    catsToDelete.add(catInDB);
                }
                else
                {
                    // With metaid 0 the profile's SyncCat decides from the stored version whether
                    // an update is needed; otherwise a category is current only when versions
                    // match and its database file checks out.
                    if (metaId == 0)
                    {
                        if (catInProfile.updateCheck(catInDB.getVersion()) == false)
                            catsToSync.remove(catName);
                    }
                    else
                    {
                        if (catInDB.getVersion() == catInProfile.getVersion() && catInDB.databaseFileIsOK())
                            catsToSync.remove(catName);
                    }
                }
                c.moveToNext();
            }
            c.close();
            // Removes each dropped category's row, its contents when its metaid is 0, and its
            // database file.
            for (SyncCat catInDB : catsToDelete)
            {
                String catName = catInDB.getName();
                sqlDB.execSQL("DELETE FROM cats WHERE " + CategoriesDB.ColumnName.name.name() + "=" + DatabaseUtils.sqlEscapeString(catName));
                if (catInDB.getMetaID() == 0)
                {
                    catInDB.removeAll();
                }
                SyncCat.deleteDBFile(dataDir, creatorId, catName);
            }
            sqlDB.close();
        }
        catch (SQLiteException se)
        {
            Log.i("ub", "DB query " + se.toString());
        }

        ccs = catsToSync.values();
        Log.i("sync", "Categories to update: " + ccs.size());
        for (SyncCat cc : ccs)
        {
            Log.i("sync", " " + cc.toString());
        }
    }

    /**
     * Returns false on cancel or at the first failed category update; true means every queued
     * category was updated and its row written.
     */
    public boolean load(SyncStatus syncStatus, String baseUrl, String customerKey)
    {
        boolean retValue = true;
        Log.i("sync", "cat db load, num cats to load: " + catsToSync.size());
        Iterator<String> i = catsToSync.keySet().iterator();
        SQLiteDatabase sqlDB = getSQLDB();
        try
        {
            while (i.hasNext())
            {
                // Cancel is checked before each category; a null syncStatus means no cancel check
                // and no progress updates.
                if ((syncStatus == null) || (syncStatus.getCancelRequested() == false))
                {
                    if (syncStatus != null)
                    {
                        syncStatus.advancePhase();
                    }
                    String catName = i.next();
                    SyncCat cat = catsToSync.get(catName);
                    if (cat.update(creatorId, syncStatus, baseUrl, customerKey))
                    {
                        int metaId = cat.getMetaID();
                        int version = cat.getVersion();
                        ContentValues values = new ContentValues();
                        values.put(CategoriesDB.ColumnName.name.name(), catName);
                        values.put(CategoriesDB.ColumnName.version.name(), version);
                        values.put(CategoriesDB.ColumnName.catcode.name(), cat.getCatCode());
                        values.put(CategoriesDB.ColumnName.metaid.name(), cat.getMetaID());
                        // Both version and metaid 0 give the journals type, anything else gives
                        // index; for example version 3 with metaid 0 is typed index.
                        values.put(CategoriesDB.ColumnName.cattype.name(), (version == 0 && metaId == 0) ? Category.CatType.journals.ordinal()
                                : Category.CatType.index.ordinal());
                        String where = CategoriesDB.ColumnName.name.name() + "=" + DatabaseUtils.sqlEscapeString(catName);
                        // Upsert: a row with this name is updated if found, otherwise a new row is
                        // inserted.
                        Cursor c = query(sqlDB, new String[] { "*" }, where);
                        boolean updated = false;
                        if (c != null && c.moveToFirst() && c.getCount() > 0)
                        {
                            Log.i("sync", " updating " + catName);
                            sqlDB.update("cats", values, where, null);
                            updated = true;
                        }
                        if (c != null)
                            c.close();
                        if (updated == false)
                        {
                            Log.i("sync", " inserting " + catName);
                            sqlDB.insert("cats", null, values);
                        }
                    }
                    else
                    {
                        retValue = false;
                        // A failed update stops the loop, but the interaction pass and the
                        // clearing of the map below still run.
                        break;
                    }
                }
                else
                {
                    // cancelled: leave without touching the remaining categories
                    return false;
                }
            }
        }
        finally
        {
            // Also runs on the early return for cancel, which skips the interaction pass and
            // leaves catsToSync filled.
            sqlDB.close();
        }
        // Runs after the writes so the interactions type overrides the journals or index type just
        // set.
        getInteractionCategories();
        catsToSync.clear();
        return retValue;
    }


    /**
     * Each INT resource names a category in its extra field, and that row's cattype is set to
     * interactions; a name with no row changes nothing.
     */
    private void getInteractionCategories()
    {
        SQLiteDatabase sqlDB = null;
        try
        {
            sqlDB = getSQLDB();
            ArrayList<ResourceRec> al = new ArrayList<ResourceRec>();
            ResourceDB resDB = ResourceDB.getResourceDB(context);
            resDB.getResourcesByType(context,"INT",al,false);
            int i, numINTReseources = al.size();
            Log.i("sync", " num INT resources: " + numINTReseources);
            for (i = 0; i < numINTReseources; ++i)
            {
                ResourceRec rr = al.get(i);
                String extra = rr.getExtra();
                String where = CategoriesDB.ColumnName.name.name() + "=" + DatabaseUtils.sqlEscapeString(extra);
                ContentValues values = new ContentValues();
                Log.i("sync", "  updating cat entry with INT res " + rr.getIDasInt());
                values.put(CategoriesDB.ColumnName.cattype.name(), Category.CatType.interactions.ordinal());
                sqlDB.update("cats", values, where, null);
            }
        }
        catch (SQLiteException se)
        {
            Log.i("ub", "getInteractionCategories " + se.toString());
        }
        finally
        {
            if (null != sqlDB)
                sqlDB.close();
        }        
    }
}
