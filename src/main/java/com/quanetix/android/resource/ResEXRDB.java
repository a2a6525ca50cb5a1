/*
 * Manages one downloadable resource database named dbName, stored for each creator as
 * dbName_creatorId in that creator's data directory. download fetches the whole database through
 * FastDB, and getResRecs wraps each stored record in a ResourceRec. getBlob later fills a
 * ResourceRec's blob by reading its bytes from the file, caching the record by id so that repeated
 * requests skip the file read.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.FastDB;
import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ResEXRDB {
    
    /**
     * Blob cache keyed by record id; it lasts as long as this object, and nothing here clears it.
     */
    private HashMap<Integer, ResourceRec> cache = new HashMap<Integer, ResourceRec>();

    private String dbName;

    public ResEXRDB(String dbName) {
        this.dbName = dbName;
    }

    public void deleteDBFile(String baseDataDir, String creatorId) {
        String dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
        DatabaseFile.deleteDB(dataDir, creatorId, dbName, true);
    }

    public boolean checkDBFileOK(String baseDataDir, String creatorId) {
        String dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
        // Files are named dbName_creatorId inside the creator's data directory.
        String fullDBName = dbName + "_" + creatorId;
        return DatabaseFile.checkDatabaseFile(dataDir, fullDBName);
    }

    /**
     * Download the whole database; the db name is expected as type_metaid
     */
    public boolean download(Context context, SyncStatus syncStatus,
            String baseUrl, String customerKey, String creatorId) {
        boolean result = false;
        FastDB fast = new FastDB();
        // The name needs an underscore after at least one character: "img_42" gives type "img" and
        // metaid "42". Otherwise an error is reported and false is returned.
        int underscoreIndex = dbName.indexOf('_');
        if (underscoreIndex > 0) {
            String metaid = dbName
                    .substring(underscoreIndex + 1, dbName.length());
            String type = dbName.substring(0, underscoreIndex);
            result = fast.updateWholeDB(syncStatus, context
                    .getString(R.string.base_data_dir), baseUrl,
                    customerKey, dbName, type, metaid, creatorId, context
                            .getString(R.string.downloading_image_db), true);
        } else {
            syncStatus.reportError(dbName + " incorrect should have _", true);
        }
        return result;
    }

    public Vector<ResourceRec> getResRecs(Context context, String creatorId) {
        Vector<ResourceRec> vector = new Vector<ResourceRec>();
        String packageName = context.getPackageName();
        String dataDir = UBActivity.getDataDir(context
                .getString(R.string.base_data_dir), creatorId);

        String fullDBName = dbName + "_" + creatorId;
        DatabaseFile dbf = new DatabaseFile(fullDBName, dataDir, creatorId,
                false, 255, packageName);
        if (dbf.isOK()) {
            int count = dbf.getNumberOfRecords();
            for (int i = 0; i < count; i++) {
                DatabaseRec rec = dbf.get(i);
                // Any failure while wrapping a record stops the loop and returns the records read
                // so far.
                try {
                    ResourceRec resRec = new ResourceRec(rec.getRecordBytes(),
                            rec.getSize(), rec.getOffset(), rec.getPosInFile(),
                            false, dbName);
                    vector.add(resRec);
                } catch (NullPointerException e) {
                    Log.e("ub", "getResRecs null pointer: " + e.toString());
                    return vector;
                } catch (NoSuchElementException e) {
                    Log.e("ub", "getResRecs: " + e.toString());
                    return vector;
                } catch (Exception e) {
                    Log.e("ub", "getResRecs: " + e.toString());
                    return vector;
                }
            }
        } else {
            // has not been downloaded correctly delete and return empty vector
            deleteDBFile(context.getString(R.string.base_data_dir), creatorId);
            vector = new Vector<ResourceRec>();
        }
        return vector;
    }

    /**
     * Returns true in every case. If a record with the same id is cached, its blob is passed to
     * setBlob. Otherwise getBlobSize bytes are read at getFilePos from the file and passed to
     * setBlob with the customer key, and rr itself is cached.
     */
    public boolean getBlob(Context context, ResourceRec rr, String customerKey,
            String creatorId) {
        int id = rr.getIDasInt();
        if (cache.containsKey(id)) {
            rr.setBlob(context, cache.get(id).getBlob(), customerKey);
        } else {
            String dataDir = UBActivity.getDataDir(context
                    .getString(R.string.base_data_dir), creatorId);
            int newbsize = rr.getBlobSize();
            byte[] newb = new byte[newbsize];
            DatabaseFile.readFromFile(dataDir, creatorId, dbName, rr
                    .getFilePos(), newb, newbsize);
            rr.setBlob(context, newb, customerKey);
            cache.put(id, rr);
        }
        return true;
    }
}
