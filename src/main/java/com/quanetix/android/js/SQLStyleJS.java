package com.quanetix.android.js;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies a named JavaScript blob out of a content SQLite database into
 * the app's private storage so it can be loaded from a file path.
 */
public class SQLStyleJS {
	private static final String JS_DIR_NAME = "js/";
	private String fileName;
    private File filesDir;
		//copy the JS file from SQL to private storage.			
	public SQLStyleJS(Context context, String catcode, String name) {
		int nCatcode = Integer.parseInt(catcode);
		String baseDataDir = context.getString(R.string.base_data_dir);
        String crId = PropsLoader.getCreatorId(context);
        SQLiteRec srec = SQLiteDB.getRecByCatcode(nCatcode,baseDataDir,crId);
        //build the file name and path in private storage
        this.fileName = catcode + "-" + name;
        this.filesDir = context.getFilesDir();
       
        if(srec!=null) {
        
	        SQLiteDatabase sqlDB = null;
	        Cursor c = null;
	        try {
	    		File jsFile = new File(filesDir, JS_DIR_NAME + this.fileName);
	    		//if the file is already in private storage, stop here
	    		if(jsFile.exists())
	    			return;
				String sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) + srec.getDBName();
				sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if (sqlDB != null) {
					c = sqlDB.query("dt", new String[] { "*" }, "name=?", new String[] { name }, null, null, null);	
					c.moveToFirst();						
					if(c.getCount() > 0) {
						//get the js from DB
						byte[] js = c.getBlob(c.getColumnIndexOrThrow("data"));						
						//make private data js dir
						(new File(filesDir, JS_DIR_NAME)).mkdirs();
						FileOutputStream fos = new FileOutputStream(jsFile);
						//copy the file from DB to private storage
						fos.write(js);								
						fos.flush();
						fos.close();	 	
				   }
				}
			}catch(SQLiteException e) {
				e.printStackTrace();
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
			finally {
				if (c != null)
					c.close();
				if (sqlDB != null)
					sqlDB.close();
			}
       }
	}
	
	public static String[] processJSUrl(String url){
		return url.split(":");
	}
	
	public String getFilePath(){
		return this.filesDir.getPath()+"/"+JS_DIR_NAME+this.fileName;
	}
	
	public static void deleteJSDir(Context context) {
		File dataDir = context.getFilesDir();
		File jsDir = new File(dataDir, JS_DIR_NAME);
		UBActivity.deleteDir(jsDir);
	}
}
