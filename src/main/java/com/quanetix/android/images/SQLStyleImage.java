/*
 * Extracts a named image from a category's SQLite database into a file in the images folder of the
 * temp data dir, so ContentImage can load it through fileUri. The database is found from the
 * category code through SQLiteDB. It is opened read-only for the copy and closed again before the
 * constructor returns.
 */
package com.quanetix.android.images;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SQLStyleImage extends ContentImage {


	/**
	 * Extracts the named image from the "dt" table of the category's sql db
	 * into the images directory, unless it is already there.
	 */
	public SQLStyleImage(Context context, String codeStr, String name) {
		super();

		// A non-numeric code string throws NumberFormatException, which is not caught here.
		int catCode = Integer.parseInt(codeStr);
		String baseDataDir = context.getString(R.string.base_data_dir);
		String crId = PropsLoader.getCreatorId(context);
		SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, baseDataDir, crId);

		if(srec != null) {
			SQLiteDatabase sqlDB = null;
			Cursor cursor = null;
			
			try {
				// The file name joins the code and the image name, so images with the same name in
				// different categories do not overwrite each other.
				fileName = codeStr + "-" + name;
				File filesDir = new File(UBActivity.getDataTempDir(context));
				File imageFile = new File(filesDir, IMAGE_DIR_NAME + fileName);
				fileUri = Uri.fromFile(imageFile);

				if (!imageFile.exists()) {
					byte[] imageBytes = null;
					String sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) + srec.getDBName();
					// open the sql db read-only
					int len = 0;
					if ((sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS)) != null) {
						// extract the image from the "dt" table
						cursor = sqlDB.query("dt", new String[] {"length(data)"}, "name=?", new String[] {name}, null, null, null);
						cursor.moveToFirst();
						// With no matching row, len stays 0 and the single-query branch below
						// finds nothing, so no file is written.
						if(cursor.getCount() > 0)
							len = cursor.getInt(0);
						
						// Blobs over 1,000,000 bytes are fetched in pieces through substr, which
						// counts from 1.
						if (len > 1000000) {  // large blob; read it in chunks
							imageBytes = new byte[len];
							int offset = 0;
							byte[] blobPiece;
							for(int index = 1;index <= len;index += blobPiece.length, offset += blobPiece.length){
								cursor.close();
								// For len 2,500,000 the pieces start at 1, 1,000,001 and
								// 2,000,001; the last start plus 1,000,000 passes len, so that
								// query takes the remaining 500,000 bytes and index ends at
								// 2,500,001.
								if(index + 1000000 > len)
									cursor = sqlDB.query("dt", new String[] {"substr(data, "+index+")"}, "name=?", new String[] {name}, null, null, null);
								else
									cursor = sqlDB.query("dt", new String[] {"substr(data, "+index+", 1000000)"}, "name=?", new String[] {name}, null, null, null);
								cursor.moveToFirst();
								blobPiece = cursor.getBlob(0);
								System.arraycopy(blobPiece, 0, imageBytes, offset, blobPiece.length);
							}
							
						} else {
							cursor.close();
							cursor = sqlDB.query("dt", new String[] {"*"}, "name=?", new String[] {name}, null, null, null);
							cursor.moveToFirst();
	
							if(cursor.getCount() > 0)
								imageBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
						}

						if (imageBytes != null) {
							File imageDir = new File(filesDir, IMAGE_DIR_NAME);
							imageDir.mkdirs(); // create folders that do not
												// exist

							FileOutputStream fos = new FileOutputStream(imageFile);
							fos.write(imageBytes);
							fos.flush();
							fos.close();
						}
					}
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} 
			finally {
				// Runs on success and after any caught error, so the cursor and database are
				// released either way; the caught errors are only printed, and the constructor
				// still returns normally.
				if(cursor != null)
					cursor.close();
				if(sqlDB != null)
					sqlDB.close();
			}
		}
	}
	


	private void checkBlob() {
	}
}
