/*
 * Keeps a badge status (NEW or UPDATED) for each category code in a properties file in the app
 * data directory, and shares it through one lazily created instance. The constructor loads the
 * file, or writes an empty one and sets wasJustInitiated when the file is absent. setBadgeStatus
 * and removeProperty change the map and then rewrite the whole file through save. applyBadge reads
 * a status and either shows it on a TextView or hides the view. resetInstance drops the cached
 * instance, so the next getProperties reads the file again.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quanetix.android.UBActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class BadgePropsLoader extends Properties {
	private final static String TAG = "BADGE_PROPS";
	public final static String PROPS_FILE_NAME = "badge.properties";
	
	public enum Status {
		NEW, UPDATED, NONE
	}
	
	// static instance
	private static BadgePropsLoader instance = null;
	
	// true when the properties file didn't exist yet and was just created
	private boolean wasJustInitiated = false;

	private BadgePropsLoader(Context context) {	
		// load the properties from the file into this object
		try {	
			// The file name is appended directly to the data directory string.
			String filename = UBActivity.getDataDir(context) + PROPS_FILE_NAME;
			File f = new File(filename);
			if (f.exists()) {
				wasJustInitiated = false;
				InputStream is = new DataInputStream(new FileInputStream(filename));
				load(is);	
				is.close();
			}
			else {
				wasJustInitiated = true;
				save(context);
			}		
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}	
	
	// implements the singleton pattern
	public static BadgePropsLoader getProperties(Context context) {
		// The context is used only when the instance is first built; later calls return the cached
		// instance and ignore their context.
		if (instance == null)
			instance = new BadgePropsLoader(context);
		
		return instance;
	}
	
	
	public boolean getWasJustInitiated() {
		return wasJustInitiated;
	}
	
	public void setBadgeStatus(String catCode, Status status, Context context) {
		// don't re-set it if already set
		if (!containsKey(catCode) && !catCode.equalsIgnoreCase("Grasp") && !catCode.equalsIgnoreCase("0")) {
			setProperty(catCode, status.name());
			save(context);
		}
	}
	
	public Status getBadgeStatus(String catCode, Context context) {
		Status status;
		
		if (containsKey(catCode)) {
			String value = getProperty(catCode);
			// Any stored text other than NEW or UPDATED reads back as NONE, the same as a missing
			// key.
			switch (value) {
			case "NEW":
				status = Status.NEW;
				break;
			case "UPDATED":
				status = Status.UPDATED;
				break;
			default:
				status = Status.NONE;
				break;
			}
		}
		else {
			status = Status.NONE;
		}

		return status;
	}
	
	public void save(Context context) {	
		  try {
		    String realName = UBActivity.getDataDir(context) + PROPS_FILE_NAME;
		    File f = new File(realName);
		    if (!f.exists()) {
		      f.createNewFile();
		    }
		  
		    if (f.exists()) {
		      FileOutputStream out = new FileOutputStream(realName);
		      // Writes every entry with an empty comment header, replacing what the file held
		      // before.
		      store(out, "");
		      out.flush();
		      out.close();	      
		    }				
		  } catch (Exception pEx) {
		    Log.e("ub", pEx.toString());
		    Log.e("ub", "could not save Properties file [" + PROPS_FILE_NAME + "]");
		  }
	}
	
	/**
	 * Only the file is removed; the in-memory entries and the cached instance remain, so
	 * resetInstance is needed before getProperties starts from an empty file again.
	 */
	public void deletePropertiesFile(Context context) {
		try {
			String realName = UBActivity.getDataDir(context) + PROPS_FILE_NAME;
		    File f = new File(realName);
		    if (f.exists()) {
		    	f.delete();
		    }		
		}
		catch (Exception e) {
			Log.e("ub", "could not delete Properties file: " + e.toString());
		}
	}
	
	public void removeProperty(String catCode, Context context) {
		remove(catCode);
		save(context);
	}
	
	public static void resetInstance() {
		instance = null;
	}
	
	/**
	 * The int code is looked up as a string key, e.g. 12 looks up "12". Only NONE changes
	 * visibility; NEW or UPDATED only sets the text.
	 */
	public void applyBadge(TextView tvBadge, int catCode, Context c) {
		Status s = getBadgeStatus("" + catCode, c);
		if (s == Status.NEW)
			tvBadge.setText(Status.NEW.name());
		else if (s == Status.UPDATED)
			tvBadge.setText(Status.UPDATED.name());
		else
			tvBadge.setVisibility(View.GONE);
	}
		
}
