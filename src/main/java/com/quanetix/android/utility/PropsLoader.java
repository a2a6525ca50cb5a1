/*
 * Keeps the app's saved settings as a single shared Properties object backed by a properties file
 * in the app directory. getProperties returns the cached instance, but drops it first whenever the
 * file is missing, so a fresh instance either loads the file or writes default values and saves
 * them. The Property enum supplies the keys through enum-keyed overloads. Only the sync,
 * notification, keysum and super-user setters call save; the other setters change memory only, so
 * callers must call save to persist them. setCustomerKey also deletes stored data when the key
 * changes.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * use to load and store any properties that need to be saved for the app
 */
public class PropsLoader extends Properties 
{	
	private static final long serialVersionUID = 1712505737022212965L;
	/**
	 * Shared instance; it is set back to null by resetInstance, or by getProperties when the file
	 * is absent.
	 */
	private static PropsLoader instance = null;
	
	public static final String FAM_DRUG_CID = "CQfd";
	public static final String PROPS_FILE_NAME = "unbound.properties";
			 
	public static PropsLoader getProperties(Context context)
	{
		File f = new File(UBActivity.getAppDir(context) + PROPS_FILE_NAME);
		// Drops the cached instance when the file is gone, for example after deletePropertiesFile
		// or the directory wipe in setCustomerKey, so the next instance rewrites the defaults.
		if (!f.exists())
		{
			Log.i("sync", "new props");
			instance = null;
		}
		if (instance == null)
			instance = new PropsLoader(context);
		return instance;
	}
	
	private PropsLoader(Context context)
	{
		// Every exception is swallowed. A failed read leaves whatever entries loaded before the
		// failure, and no defaults are written.
		try 
		{
			String fileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;		
			File f = new File (fileName);
			if (f.exists())
			{
				InputStream is = new DataInputStream (new FileInputStream (fileName));			
				load(is);
				is.close();
			}
			else
			{
			    //set some defaults
                setProperty(Property.base_url.name(), "http://www.medref.example/");
                setProperty(Property.du, "0");
                setProperty(Property.dustats, "0");
                setProperty(Property.rating_open_ctr, "1");//open count for rating
                setProperty(Property.preview_status, "0");
                // Writing the defaults creates the file, so later getProperties calls keep this
                // instance instead of rebuilding it.
                save(context);
			}		    
	     }
		catch (Exception e)
		{
			//do nothing...
		}	     
	}
	
	public boolean fileInitiated(Context context)
	{
		String fileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;		
		File f = new File (fileName);
		return f.exists();
	}
	
	private String correctBaseUrl(Context context, String baseUrl)
	{
	    String newUrl;
		if (baseUrl.contains("cogniq"))
			newUrl = "http://www.medref.example/";//TODO get from string.xml?
		else
		{
		    if (!baseUrl.endsWith("/"))//ensure ends with...
		        newUrl = baseUrl + "/";
		    else
		        newUrl = baseUrl;
		}
        return newUrl;      
	}
		
	public String getBaseUrl(Context context)
	{
		return correctBaseUrl(context, getProperty(Property.base_url, "http://www.medref.example/"));
	}


	
	/**
	 * The stored key defaults to "", so setting any non-empty key on a fresh install counts as a
	 * change and triggers the wipe. The new key is only set in memory. Because the wipe deletes
	 * the app directory holding the properties file, call save afterwards; otherwise the next
	 * getProperties finds no file and replaces this instance, losing the key.
	 */
	public void setCustomerKey(Context context, String customerKey)
	{
		//check if we are changing, and if so remove all assets
	    boolean custKeyChanging;
	    String curKey;
	    ResourceDB resDB = ResourceDB.getResourceDB(context);
	    curKey = getCustomerKey();//current customer key
	    if (curKey != null && curKey.equals(customerKey))
	        custKeyChanging = false;
	    else
	        custKeyChanging = true;
	    
	    if (custKeyChanging)
	    {
	        try
	        {
	            //remove all assets, remove all imagery, remove all encrypted data (SQLite obj), remove cache
	            resDB.removeEncryptedResources();
	            UBActivity.deleteDir(new File(UBActivity.getDataDir(context)));//all decking data
	            UBActivity.deleteDir(new File(UBActivity.getAppDir(context)));//this is mostly for encrypted data and SQLite database and cache

		        //TODO - if login changing, complete a sign out since this key is no longer valid
	        }
	        catch (SQLiteException se)
	        {
	            Log.e("jjj", "could not remove encrypted resources due to change in customer key, curKey: " + 
	                    curKey + ", customerKey: " + customerKey);
	        }
	    }
	    setProperty(Property.customer_key, customerKey);
	}
	
	public boolean containsCustomerKey()
	{
		return containsKey(Property.customer_key.name());
	}
	
	public String getCustomerKey()
	{
		return getProperty(Property.customer_key, "");
	}
	public void setCreatorId(String creatorId)
	{
		setProperty(Property.creator_id, creatorId);
	}

    /**
     * Falls back to the creator_id string resource when no creator id is stored or the stored one
     * is empty.
     */
    public static String getCreatorId(Context c)
    {
        String crId = PropsLoader.getProperties(c).getCreatorId();
        if (crId.length() == 0)
            crId = c.getString(R.string.creator_id);
        return crId;
    }

    private String getCreatorId()
    {
        return getProperty(Property.creator_id, "");
    }

	
	public void setBaseUrl(Context context, String newBaseUrl)
	{
		setProperty(Property.base_url, correctBaseUrl(context, newBaseUrl));
	}
	
	//status is stored as "0" to "3", -1 when unset or unknown
	public int getPreviewStatus()
	{
		// Any stored value other than exactly "0" to "3", or a missing key, gives -1.
		if (containsKey(Property.preview_status))
		{
			String pStatusStr = getProperty(Property.preview_status, " ");
			if (pStatusStr.equals("0"))
				return 0;
			else if (pStatusStr.equals("1"))
				return 1;
			else if (pStatusStr.equals("2"))
				return 2;
			else if (pStatusStr.equals("3"))
				return 3;
		}
		return -1;
	}
	
	public void setPreviewStatus(int pStatus)
	{
		// Values outside 0 to 3 match no case, so the stored status is left unchanged.
		switch (pStatus)
		{
			case 0:
			{
				setProperty(Property.preview_status, "0");
				break;
			}
			case 1:
			{
				setProperty(Property.preview_status, "1");
				break;
			}
			case 2:
			{
				setProperty(Property.preview_status, "2");
				break;
			}
			case 3:
			{
				setProperty(Property.preview_status, "3");
				break;
			}
		}
	}
	
	public boolean getDoSync()
	{
	    // Booleans are stored as the strings "true" and "false". Any stored value other than
	    // exactly "true" reads as false.
	    return getProperty(Property.do_a_sync, "false").equals("true");
	}
	public void setDoSync(boolean b, Context c)
	{
	    setProperty(Property.do_a_sync, (b?"true":"false"));
	    save(c);
	}
	
	public boolean getNotifLaunched()
	{
	    return getProperty(Property.notif_launched, "false").equals("true");
	}
	public void setNotifLaunched(boolean b, Context c)
	{
	    setProperty(Property.notif_launched, (b?"true":"false"));
	    save(c);
	}
	
	public String getNewSyncKeysum()
    {
        return getProperty(Property.new_sync_keysum, "");
    }
    public void setNewSyncKeysum(String keysum, Context c)
    {
        setProperty(Property.new_sync_keysum, keysum);
        save(c);
    }
	
    public String getSyncKeysum()
    {
        return getProperty(Property.sync_keysum, "");
    }
    public void setSyncKeysum(String keysum, Context c)
    {
        setProperty(Property.sync_keysum, keysum);
        save(c);
    }
	
	public void setSuperUser(String superUser, Context context)
	{
		setProperty(Property.super_user, superUser);
		save(context);
	}
	
	public String getSuperUser()
	{
		// Returns the raw stored string, defaulting to "false", without converting it to a
		// boolean.
		return getProperty(Property.super_user, "false");
	}
	
	/**
	 * convenience method to use enum as the key
	 */
	public Object setProperty(Property prop, String value)
	{
		// Returns the previous value for the key, or null if the key was absent.
		return setProperty(prop.name(), value);
	}
	/**
	 * convenience method to use enum as the key
	 */
	public String getProperty(Property prop, String inDefaultValue)
	{
		return getProperty(prop.name(), inDefaultValue);
	}
	/**
	 * convenience method to use enum as the key
	 */
	public boolean containsKey(Property prop)
	{
		return containsKey(prop.name());
	}
	
	/**
	 * convenience method to use enum as the key
	 */
	public void remove(Property prop)
	{
		remove(prop.name());
	}
	
	/**
	 * save off properties to disk
	 * 
	 * @param context
	 */
	public void save(Context context)
	{
		try 
		{
			String fullFileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
			File f = new File (fullFileName);
			// Creates the parent directories and an empty file first, so the write below does not
			// fail on a fresh install.
			if (!f.exists())
			{
				f.getParentFile().mkdirs();
				f.createNewFile();
			}
			if (f.exists())
			{
				FileOutputStream os = new FileOutputStream (fullFileName);	
				// Rewrites the entire file from the current in-memory entries. Failures are logged
				// and not thrown to the caller.
				store(os, ""); 
				os.flush();
				os.close ();
			}
		}
		catch (Exception e)
		{
			Log.e("ub", e.toString());
			Log.e("ub", "could not save Properties file [" + PROPS_FILE_NAME + "]");
		}
	}
	
	/**
	 * Leaves the in-memory instance untouched. The next getProperties sees no file and builds a
	 * new instance with the defaults.
	 */
	public void deletePropertiesFile(Context context)
	{
		try 
		{
			String fullFileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
			File f = new File (fullFileName);
			if (f.exists())
			{
				f.delete();
			}
		}
		catch (Exception e)
		{
			Log.e("ub", "could not delete Properties file: " + e.toString());
		}		
	}
	
	public static void resetInstance()
	{
		instance = null;
	}
	
	/**
	 * Each constant's name is the literal key stored in the file, so renaming a constant orphans
	 * values already saved under the old name.
	 */
	public enum Property
	{
		base_url,
		customer_key,
		creator_id,
		preview_status,
		partner_id,
		inventory_id,
		login_method,
		bypass_central_sign_in,
		force_phone_mode,

		du,
		dustats,
		nrr,
		rating_open_ctr,
		rating_done,
		rating_remind_later,
		syncing,
		donesyncing,
		lastsync,
		lastsyncbuild,
		decksupdating,
		PRE_KEY_ACTIVATE_URL,
        do_a_sync,
        notif_launched,
        sync_keysum,
        new_sync_keysum,
        super_user,

        acct_info_email,
        acct_info_username,

	}
}
