package com.quanetix.android.sync;

import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Journals are keyed by their ID string. m_metaid 0 marks a regular catalog; any other value marks
 * a profile.
 */
public class SyncCat {
// represents a category
// has a list of entries, which represent journals in the category
	public static final String INDEX_PREFIX = "i_";
	/**
	 * "z_" names the catalog database and "i_" the index database.
	 */
	public static final String CAT_PREFIX = "z_";
	
	ResourceBundle m_rb = null;
	
	// records for this catabase
	private Hashtable<String, JournalDB> m_contents = new Hashtable<String, JournalDB>();
	private int m_version = 0; // version of this catalog
	private int catCode = 0; // category code
	private int m_metaid = 0; // used for profiles
	private DatabaseFile m_dbf = null; // database for the journals
	private String m_catName = null;
	private String creatorId = null;

	private String baseDataDir = null;
	private String dataDir = null;
	private String packageName = null;

	// Create with catalog name and catalog version
	public SyncCat(String incatName, int inversion, int catCode, int inmetaid, String packageName, String baseDataDir, String creatorId) {
		this.dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
		this.catCode = catCode;
		m_metaid = inmetaid;
		m_catName = incatName;
		m_version = inversion;

		this.baseDataDir = baseDataDir;
		this.creatorId = creatorId;
		this.packageName = packageName;
	}
	
	/**
	 * Leaves version, category code and meta ID at 0, so this object behaves as a regular catalog.
	 */
	public SyncCat(String incatName, String packageName, String baseDataDir, String creatorId) {
		this.dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
		m_catName = incatName;

		this.baseDataDir = baseDataDir;
		this.creatorId = creatorId;
		this.packageName = packageName;
	}
	
	/**
	 * Sets the contents to null, so updateCheck, update and addJournal must not be called
	 * afterwards.
	 */
	public void clean() {
		if (m_contents != null) {
			m_contents.clear();
			m_contents = null;
		}
		m_dbf = null;
	}
	
	public String getName() {
		return m_catName;
	}
	
	/**
	 * Keeps only the first 24 characters of the name, e.g. "Science" with creator "ab" gives
	 * "z_Science_ab".
	 */
	public static String getDBNAME(String catName, String creatorId) {
		String dbName = CAT_PREFIX;
		if (catName.length() > 24) {
			dbName += catName.substring(0, 24);
		} else {
			dbName += catName;
		}
		dbName += "_";

		return dbName+creatorId;
	} 

	public int getCatCode() {
		return catCode;
	}
	
	public int getMetaID() {
		return m_metaid;
	}

	public boolean updateCheck(int dbJournalCatVer) {
		boolean journalCatNeedsUpdating = false;
		if (m_metaid == 0) {
			// this is a regular catalog, not a profile
			DatabaseFile dbf = new DatabaseFile(dataDir, creatorId);
			dbf.open(SyncCat.getDBNAME(m_catName, creatorId), creatorId, true, true);
			int numJournals = dbf.getNumberOfRecords();
			// No update is needed only when the version matches and the stored journal count
			// equals the in-memory count.
			if (m_version == dbJournalCatVer && m_contents.size() == numJournals) {
			} else {
				journalCatNeedsUpdating = true;
			}
			Vector<JournalDB> journalsToDelete = new Vector<JournalDB>();
			for (int i=0; i<numJournals; i++) {
				DatabaseRec rec = dbf.readNthItem(i);
				if (rec != null) {
					JournalDB jInDB = new JournalDB(rec.getRecordBytes(), baseDataDir, creatorId, false);
					// A stored journal whose ID is missing from the contents, or whose issue
					// differs, is queued for deletion.
					JournalDB jInProfile = (JournalDB)m_contents.get(jInDB.getIDasString());
					if (jInProfile != null) {
						if (!jInProfile.getIssue().equals(jInDB.getIssue())) {
							journalsToDelete.add(jInDB);
							journalCatNeedsUpdating = true;
						}
					} else {
						journalsToDelete.add(jInDB);
						journalCatNeedsUpdating = true;
					}
					
					// A missing journal database forces an update but is not queued for deletion.
					if (!jInDB.dbExists(creatorId)) {
						journalCatNeedsUpdating = true;
					}
				}
			}
			
			// delete faulty journals
			for (JournalDB jInDB: journalsToDelete) {
				// Only the journal database files are removed here. The catalog database is
				// rebuilt by update.
				DatabaseFile.deleteDB(this.dataDir, creatorId, JournalDB.getDBName(jInDB.getIDasString(), creatorId));
			}
		} 
		else {
			// this is for a profile.. it will never need to update
		}
		
		Log.i("sync", "Category: " + m_catName + " " + (journalCatNeedsUpdating ? "will update" : "will not update"));
		return journalCatNeedsUpdating;
	}
	
	// creates a db for this category and its journals
	public boolean update(String creatorId, SyncStatus syncStatus, String baseUrl, String customerKey) {
		// Replaces the constructor's creatorId for naming. dataDir still comes from the
		// constructor's value.
		this.creatorId = creatorId;

		if (m_metaid == 0) {
			// this is a regular catalog, not a profile
			String dbName = SyncCat.getDBNAME(m_catName, creatorId);
			m_dbf = new DatabaseFile(dbName, dataDir, creatorId, true, 0, packageName);
			
			// clear old stuff from db.
			m_dbf.removeAll();
			
			// now iterate through journals and put an entry for each one
			Iterator<String> keys = m_contents.keySet().iterator();
			int cur = 0;
			int numJournals = m_contents.size();
			// writes the (list) database for this category
			Log.i("sync", m_catName + ", num journals to write: " + m_contents.keySet().size());
			if (syncStatus!=null) syncStatus.setText(m_catName);
			while (keys.hasNext()) {
				// Cancelling returns before the catalog is written. Journal databases written so
				// far stay on disk.
				if (syncStatus!=null && syncStatus.getCancelRequested()) {
					return false;
				}
				cur++;
				String id = (String) keys.next();
				JournalDB j = m_contents.get(id);
				// A failed load is reported but not fatal; okLoad decides whether the journal is
				// written.
				if (!j.load(syncStatus, baseUrl, customerKey)) {
					if (syncStatus != null) {
						syncStatus.reportError("journal error", false);
					}
				}
				if (j.okLoad() == true) {
				DatabaseRec rec = new DatabaseRec(j.toRawRecord());
				rec.setSortString(j.getName()); // sort so that list comes up alphabetically
				rec.setCode(j.getJournalID());
				m_dbf.add(rec);

				// Same naming as in removeAll, e.g. ID 42 with creator "ab" gives "J42_ab".
				String jDBName = "J"+j.getIDasString()+ "_" + creatorId;
				// Deletes the old file first so the new journal database starts empty.
				DatabaseFile.deleteDB(dataDir, creatorId, jDBName);
				
				DatabaseFile jDB = new DatabaseFile(jDBName, dataDir, creatorId, false, 0, packageName);
					// writes journal record to journals, and journal's records to journal.
					if (j.write(jDB, syncStatus) == false) {
						// A failed journal write aborts without writing the catalog.
						return false;
					}
					jDB.writeToFile();
					if (syncStatus !=null) syncStatus.setText(m_catName+" ("+cur+"/"+numJournals+")");
					if (syncStatus !=null) syncStatus.setProg(cur,numJournals);
				}
			} 
			// The catalog is written only after every journal has been processed.
			return m_dbf.writeToFile();
		} else {
			// this is for a profile.. allows in-place replacement of the currently-used list of resources
			return updateWholeDB(syncStatus, baseUrl, customerKey, creatorId); // success or not
		}
	}
	
	// performs a sanity check on the category database
	public boolean databaseFileIsOK() {
		return DatabaseFile.checkDatabaseFile(dataDir, getDBNAME(m_catName, creatorId));
	}

	public static void deleteDBFile(String dataDir,String creatorId,String catName) {
		DatabaseFile.deleteDB(dataDir, creatorId, getDBNAME(catName, creatorId));
	}

	
	// removes the catalog db and the journal dbs from files on disk.
	public boolean removeAll() {
		// first get the db and delete all journal files
		DatabaseFile dbfi = new DatabaseFile(dataDir, this.creatorId);
		String dbname = SyncCat.getDBNAME(m_catName,creatorId);
		dbfi.open(dbname, creatorId, true, true);
		int recordCount = dbfi.getNumberOfRecords();
		// Journal databases are deleted only when the catalog holds fewer than 100 records.
		// Otherwise only the catalog database is removed.
		if (recordCount < 100) {
			DatabaseFile dbf = new DatabaseFile(dbname, dataDir, this.creatorId, true, 0, packageName);
			for (int i=0; i<recordCount; i++) {
				DatabaseRec rec = dbf.get(i);
				JournalDB j = new JournalDB(rec.getRecordBytes(), baseDataDir, creatorId);
				String dbName = "J"+j.getIDasString() + "_" + creatorId;
				DatabaseFile.deleteDB(dataDir, creatorId, dbName);
			}
		}
		// then delete the catalog db
		dbfi.deleteDatabase();
		
		// Always reports success, whatever was deleted.
		return true; // free pass
	}
	
	public void addJournal(JournalDB j) {
		// Adding a journal with an existing ID replaces the earlier one.
		m_contents.put(j.getIDasString(), j);
	}
	
	public int getVersion() {
		return m_version;
	}
	
	
	// replaces the database (index and journals) for this category (or profile)
	// with one downloaded from the server
	private boolean updateWholeDB(SyncStatus syncStatus, String baseUrl, String customerKey, String creator) {

		FastDB fast = new FastDB();
		
		String okcatname;
		// Same 24-character cut as getDBNAME, but these names get no creator suffix.
		if (m_catName.length() > 24) {
			okcatname = m_catName.substring(0, 24);
		} else {
			okcatname = m_catName;
		}
		
		String z_dbname = CAT_PREFIX+okcatname;
		String i_dbname = INDEX_PREFIX+okcatname;
			
		
		// The index is fetched first and without status updates; if it fails, the catalog is not
		// fetched.
		if (!fast.updateWholeDB(null, baseDataDir, baseUrl, customerKey, i_dbname, "i", ""+m_metaid, creator, m_catName, false)) {
			return false;
		}
		if (!fast.updateWholeDB(syncStatus, baseDataDir, baseUrl, customerKey, z_dbname, "z", ""+m_metaid, creator, m_catName, false)) {
			return false;
		}
		
		// Runs only after both downloads succeed, and leaves the contents null.
		clean();
		
		return true;
	}

	@Override
	public String toString() {
		return m_catName;
	}
}
