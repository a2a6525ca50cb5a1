/*
 * Downloads a whole database file into the creator's data directory. updateWholeDB builds the
 * request URL from metaid, type, customerKey and creator and derives a file name from dbName. It
 * then opens the file, creating directories when needed, and has PalmHelper.readBinaryUrlToFile
 * stream the response into it. Failures are reported to the SyncStatus when one is given and end
 * with false.
 */
package com.quanetix.android.sync;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FastDB {

	/**
	 * Downloads a whole database file.
	 * @param ss
	 * @param baseDataDir
	 * @param baseUrl
	 * @param customerKey
	 * @param dbName
	 * @param type
	 * @param metaid
	 * @param creator
	 * @param title
	 * @param hideProgressBar
	 * @return true if successful
	 */
	 public boolean updateWholeDB(SyncStatus ss,
			 String baseDataDir,
			 String baseUrl,
			 String customerKey,
			 String dbName,
			 String type,
			 String metaid,
			 String creator,
			 String title, boolean hideProgressBar) {
		 // The path is "cogniq/update/data/<metaid>/<type>.edm" under baseUrl, with customerKey
		 // sent as id and creator as cr.
		 String iURL = baseUrl + "cogniq";
		 iURL += "/update/data/";
		 iURL += metaid + "/";
		 iURL += type + ".edm?id=";
		 iURL += customerKey;
		 iURL += "&cr=";
		 iURL += creator;
		 
		 String destDir = UBActivity.getDataDir(baseDataDir, creator);
		 if(!destDir.endsWith("" + File.separatorChar)) {
			 destDir += File.separatorChar; 
		 }
		 String dbname = dbName;
		 // ':' and '/' become 'a', so dbName "x:y/z" with creator "C" gives "xayaz_C.pdb".
		 String okDB = dbname.replace(':', 'a');
		 okDB = okDB.replace('/', 'a');
		 dbname = okDB + "_" + creator + ".pdb";
		 String dbloc = destDir + dbname;
		 FileOutputStream fos = null;
		 try {
			 try {
				 // The separator prefix resolves the path from the filesystem root; when this
				 // first open fails, the directories and file are created and the open is tried
				 // once more.
				 fos = new FileOutputStream(File.separator + dbloc);
			 } catch (IOException e) {
				 File outDir = new File(File.separator + destDir);
				 outDir.mkdirs();
				 File newfile = new File(File.separator + dbloc);
				 newfile.createNewFile();
				 fos = new FileOutputStream(File.separator + dbloc);
			 }
			 
			 
			 
			 boolean wasSuc = PalmHelper.readBinaryUrlToFile(
					 fos, 
					 iURL,
					 ss, title, hideProgressBar);
			 // A failed read still flushes and closes the partly written file before returning
			 // false.
			 if (!wasSuc) {
				if (ss != null)
					ss.reportError("problem reading file", true);
				fos.flush();
				fos.close();
				return false;
			 }
			 fos.flush();
			 fos.close();
			 return true;
		 } catch (Exception e) {
			 // Any exception, a failed second open included, is reported as an unopenable file and
			 // the stream is closed quietly.
			 if(ss != null)
				 ss.reportError(dbloc + ":" + "Unable to open file.", true);
			 try { if(fos!= null) fos.close(); } catch(Exception e1) {}
		 }
		 return false;
	 }
}
