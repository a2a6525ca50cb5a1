/*
 * Represents a content category whose records come from one of two stores. The first is a SQLite
 * database located through SQLiteDB by catCode; it is used only if that database has a "ct" table
 * and its mask resource loads. The second is a record file plus a CodeIndex that maps each record
 * id to its position in the file. Public accessors call initialize lazily while loadResult is
 * not_loaded, then branch on sqlstyle. In SQL style, membership comes from table "ct", properties
 * from "pt" and binary properties from "dt". In record-file style, titles, records and journals
 * are read through the position from CodeIndex. setBanner builds a header view, scaling an image
 * to the panel width or falling back to an icon and the category name.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SectionLevelStyle;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContentCategory extends Category
{
	/**
	 * Opened only on the record-file path. It stays null for SQL-style categories, which is why
	 * the record accessors check sqlstyle before using it.
	 */
	private DatabaseFile dbf = null;
	/**
	 * Maps a record id to its position in dbf. It is built from the "i_" file for this category.
	 */
	private CodeIndex codeIndex = null;
	/**
	 * Prefix of the record file name produced by getDBNAME.
	 */
	private static final String CAT_PREFIX = "z_";
	/**
	 * Prefix of the CodeIndex file name. It uses the same 24-character truncation of the name as
	 * getDBNAME.
	 */
	private static final String INDEX_PREFIX = "i_";
	private int catCode = 0;
	/**
	 * Set as soon as SQLiteDB knows a database for catCode, before it is opened. It can therefore
	 * hold a path even when the category ends up not being SQL style.
	 */
	private String sqlDBPath = null;
	private boolean sqlstyle = false;
	/**
	 * Holds exactly "len" bytes. If the resource blob is shorter, the remaining bytes stay zero:
	 * len 8 with a 5-byte blob leaves the last 3 bytes at zero.
	 */
	private byte[] mask = null;
	
	/**
	 * Stays -1 until the first banner image is measured. After that, the height is reused for
	 * every later banner.
	 */
	private int panelHeight = -1;
	
	/**
	 * Lets subclasses such as FavoritesCategory set the name themselves. catCode then stays 0.
	 */
	protected ContentCategory() { }
	
	public ContentCategory(String name, int version, int catCode, int resId)
	{
		super(name, version, resId);
		this.catCode = catCode;
	}
	
	public int getCatCode() { return(catCode); }
	
	/**
	 * Sets loadResult. Every public accessor relies on this value to decide whether to read dbf
	 * and codeIndex, query SQLite, or return a default. A null context is a load failure.
	 */
	protected void initialize(Context context)
	{
		if (context != null)
		{
			//check here for sqlstyle...
			
			//catcode needs to be set first
			initSQL(context);
			
			// sqlstyle is read only after initSQL, because initSQL may turn it back off when the
			// mask cannot load; the category then takes the record-file branch below.
			if(sqlstyle)
			{
				loadResult = LoadResult.load_success;
			}
	
			else
			{
				// init
				String creatorId = PropsLoader.getCreatorId(context);
				String base_data_dir = context.getString(R.string.base_data_dir);
				String data_dir = UBActivity.getDataDir(base_data_dir, creatorId);
				String packageName = context.getPackageName();
				
				dbf = initializeDBFile(creatorId, data_dir, packageName);
				
				if (dbf.isOK())
				{
					// Example: a 30-character name keeps its first 24 characters, giving "i_" plus
					// those 24.
					String filename = INDEX_PREFIX + name.substring(0, Math.min(24, name.length()));
		
					// CodeIndex itself appends "_<creatorId>" and resolves the data directory.
					codeIndex = new CodeIndex(filename, base_data_dir, creatorId, packageName);
					loadResult = LoadResult.load_success;
				}
				else
				{
					loadResult = LoadResult.load_failure;
				}
			}
		}
		else
		{
			loadResult = LoadResult.load_failure;
		}
	}

	/**
	 * Opens the "z_" record file named by getDBNAME for this category and creator. Callers must
	 * check isOK before reading records.
	 */
	protected DatabaseFile initializeDBFile(String crId, String data_dir, String pkg)
	{
		DatabaseFile dbf = new DatabaseFile(data_dir, crId);
		dbf.open(ContentCategory.getDBNAME(name, crId), crId, true, true);
		
		return dbf;
	}
	
	/**
	 * Decides whether the category is SQL style. It then loads the mask resource named by the
	 * "rid" and "len" properties of the "pt" table.
	 */
	protected void initSQL(Context context)
	{
		String base_data_dir = context.getString(R.string.base_data_dir);
		String crId = PropsLoader.getCreatorId(context);
		SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, base_data_dir, crId);
		
		if(srec != null)
		{
			SQLiteDatabase sqlDB = null;
			Cursor c = null;
			String path;
			try
			{
				path = UBActivity.getDataDir(base_data_dir, crId)+srec.getDBName();
				sqlDBPath = path;
				sqlDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if(sqlDB != null)
				{
					String query = "sqlite_master";
					String[] cols = new String[] {"name"};
					// Checks sqlite_master for a table named "ct". Its presence is what marks the
					// category as SQL style.
					c  = sqlDB.query(query, cols, "type='table' AND name='ct'", null, null, null, null);
					c.moveToFirst();
					if(c.getCount() > 0)
					{
						sqlstyle = true;
					}
				}
				else
				{
					return;
				}
			}
			catch(SQLiteException sql)
			{
				sql.printStackTrace();
			}
			finally
			{
				if(c != null)
				{
					c.close();
				}
				
				if(sqlDB != null)
				{
					sqlDB.close();
				}
			}
		}
		else
		{
			sqlstyle = false;
		}
		
		// The property lookups below work only now, because the private getProperty queries "pt"
		// only when sqlstyle is already true.
		if(sqlstyle)
		{
			String rids, lens;
			int rid = 0;
			rids = getProperty("rid");
			lens = getProperty("len");
			
			try
			{
				rid = Integer.parseInt(rids);
				int len = Integer.parseInt(lens);
				mask = new byte[len];
				ResourceRec r = ResourceDB.getResourceDB(context).getResourceByID(context, rid);
				byte[] d = r.getBlob();
				System.arraycopy(d, 0, mask, 0, Math.min(len, d.length));
			}
			catch(NullPointerException npe)
			{
				sqlstyle = false;
				Log.e("ub", "ContentCategory.initSQL, "+npe+", rid: "+rid);
			}
			catch(NumberFormatException nfe)
			{
				sqlstyle = false;
				Log.e("ub", "ContentCategory.initSQL, "+nfe+", rids: "+rids+", lens: "+lens);
			}
		}
	}
	
	public byte[] getMask()
	{
		return mask;
	}
	
	/**
	 * Returns null when the load failed, when the category is SQL style, or when the id is not in
	 * codeIndex. It returns "no title" when the position is known but the record cannot be read.
	 * Otherwise the title is parsed out of the record bytes.
	 */
	public String getTitleFromRecordId(Context context, int id)
	{
		String ret = null;
		
		if (loadResult == LoadResult.not_loaded)
		{
			initialize(context);
		}
		
		if (loadResult != LoadResult.load_failure && !sqlstyle)
		{
			int pos = codeIndex.getPosition(id);

			if (pos >= 0)
			{
				DatabaseRec rec = dbf.readNthItem(pos);

				if (rec == null)
				{
					ret =  "no title";
				}
				else
				{
					byte[] recordData = rec.getRecordBytes();

					StringBuilder titleSB = new StringBuilder();

					Record.parseRecordData(recordData, titleSB, null, null, null, null);

					ret = titleSB.toString();
				}
			}
		}
		
		return(ret);
	}
	
	
	/**
	 * Checks membership in the "ct" table in SQL style, and through codeIndex otherwise. It
	 * returns false when the load failed.
	 */
	public boolean contains(Context context, int id)
	{
		boolean ret = false;
		
		if (loadResult == LoadResult.not_loaded)
		{
			initialize(context);
		}
		
		if (loadResult != LoadResult.load_failure)
		{
			if(sqlstyle)
				ret = sqlcontains(id);
			else if (codeIndex.getPosition(id) >= 0)
				ret = true;
		}
		
		return(ret);
	}
	
	/**
	 * Returns the record at the id's position in dbf. It returns null for SQL-style categories,
	 * failed loads or unknown ids.
	 */
	public DatabaseRec getDBRec(Context context, int id)
	{
		DatabaseRec ret = null;
		
		if (loadResult == LoadResult.not_loaded)
		{
			initialize(context);
		}
		
		if (loadResult != LoadResult.load_failure && !sqlstyle)
		{
			int pos = codeIndex.getPosition(id);
			
			if (pos >= 0)
			{
				ret = dbf.readNthItem(pos);
			}
		}
		
		return(ret);
	}

	
	/**
	 * Returns false and leaves the list untouched for failed loads and SQL-style categories.
	 * Otherwise it appends one Journal per record in file order and returns true.
	 */
	public boolean getJournals(Context context, List<Journal> journalsList)
	{
		boolean ret = false;
		
		if (loadResult == LoadResult.not_loaded)
		{
			initialize(context);
		}
		
		if (loadResult == LoadResult.load_failure)
		{
			ret = false;
		}
		else if(sqlstyle)
		{
			ret = false;
		}
		else
		{
			// loop through all records in category
			int numRecs = dbf.getNumberOfRecords();

			for (int recNum = 0; recNum < numRecs; recNum++)
			{
				DatabaseRec rec = dbf.get(recNum);

				byte[] recordData = rec.getRecordBytes();
					
				// The record id sits in the first 4 bytes of each record.
				int id = PalmHelper.getInt(recordData[0], recordData[1], 
						recordData[2], recordData[3]);


				StringBuilder titleSB = new StringBuilder();

				Record.parseRecordData(recordData, titleSB, null, null, null, null);

				Journal journal = new Journal(id, this, titleSB.toString(), 0L);
				journalsList.add(journal);
			}
			
			ret = true;
		}
		
		return(ret);
	}
	
	/**
	 * Replaces the contents of vg with a banner. Tablets and phones in portrait get an image
	 * scaled to the panel width. Phones in landscape, and any case where no usable image is found,
	 * get the icon-and-name row.
	 */
	public void setBanner(UBActivity activity, ViewGroup vg)
	{
		vg.removeAllViews();
		
		/****
         	*NOTE: Don't fetch banner image for phones in landscape mode.
         	*/

		if (activity.getTabMode() || !UBActivity.isLandscape(activity)) // tablet or portrait mode
		{
			DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);

			int panelWidth;

			if (activity.getTabMode())
			{
				// On a tablet the panel is twice the screen's density in pixels, so a 320 dpi
				// screen gives a 640-pixel panel.
				panelWidth = (int) (dm.densityDpi * 2);
			}
			else
			{
				panelWidth = dm.widthPixels;
			}

			
			boolean bannerHeightProcessed = false;
			
			// if single channel then use banner in resources
			if(UBActivity.isSingleChannel(activity))
			{
				if(processPanelHeightFromResource(activity.getResources(), R.drawable.banner, panelWidth))
				{
					bannerHeightProcessed = true;
					ImageView iv = new ImageView(activity);
					iv.setImageResource(R.drawable.banner);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					vg.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
							            				      panelHeight));
				}
			}
			else
			{
				// Image sources are tried in order. The first is the "banner480" property blob.
				// Next comes the "ACB" resource closest to the panel width, then the "DHI"
				// resource for this category name.
				byte[] imageData = getPropertyBytes(activity, "banner480");
			
				if(imageData == null)
				{
					// try to get cat icon
					// try to get hi res image for image panels

					ResourceDB resDB = ResourceDB.getResourceDB(activity);

					ArrayList<ResourceRec> acbRRs = new ArrayList<ResourceRec>();

					if(resDB.getResourcesByTypeExtra(activity, "ACB", 
							name, acbRRs))
					{
						imageData = CatIcon.getImageBlobForDesiredWidth(activity, acbRRs,
																		panelWidth); 
					}

					if(imageData == null)
					{
						ResourceRec rr = resDB.getResourceByExtra(activity, name, 
								"DHI");
						
						if(rr != null)
						{
							imageData = rr.getBlob();
						}
					}

					if(imageData == null)
					{
						setIconAndTextBanner(activity, vg);
						// Marking the banner as handled here stops the check below from adding a
						// second icon-and-name row.
						bannerHeightProcessed = true;
					}
				}

				if (imageData != null)
				{
					// When the image has zero width, no height can be derived, so the fallback
					// below is used.
					if(processPanelHeightFromBlob(imageData, panelWidth))
					{
						bannerHeightProcessed = true;
						
						BitmapDrawable bannerBmp = new BitmapDrawable(new ByteArrayInputStream(imageData));

						ImageView iv = new ImageView(activity);
						iv.setImageDrawable(bannerBmp);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						vg.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
								            					  panelHeight));
					}
				}
			}
			
			if (!bannerHeightProcessed)
			{
				setIconAndTextBanner(activity, vg);
			}
		}
		else // phone - landscape mode
		{
			setIconAndTextBanner(activity, vg);
		}
	}

	private boolean processPanelHeightFromBlob(byte[] blob, int panelWidth)
	{
		boolean ret = true;

		if (panelHeight == -1)
		{
			Bitmap bannerBmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			int width = bannerBmp.getWidth();
			if (width > 0)
			{
				// Keeps the image's aspect ratio at the panel width. A 480x120 image on a
				// 640-pixel panel gives 120*640/480 = 160.
				panelHeight = (bannerBmp.getHeight() * panelWidth) / width;
			}
			else
			{
				ret = false;
			}
		}
		
		return(ret);
	}
	
	private boolean processPanelHeightFromResource(Resources r, int id, int panelWidth)
	{
		boolean ret = true;
		
		if (panelHeight == -1)
		{
			Bitmap bannerBmp = BitmapFactory.decodeResource(r, R.drawable.banner);
			int width = bannerBmp.getWidth();
			
			if (width > 0)
			{
				// Uses the same aspect-ratio scaling as the blob case, computed only while
				// panelHeight is still -1.
				panelHeight = (bannerBmp.getHeight() * panelWidth) / width;
			}
			else
			{
				ret = false;
			}
		}
		
		return(ret);
	}
	
	/**
	 * Inflates the category list row, shows the category name and asks CatImageCache to fill in
	 * the icon.
	 */
	private void setIconAndTextBanner(UBActivity activity, ViewGroup vg)
	{
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cat_list_item, null);

		TextView tv = (TextView) ll.findViewById(R.id.list_item_text);
		tv.setText(getName());
	
		ImageView iv = (ImageView) ll.findViewById(R.id.list_item_image);
	
		CatImageCache cic = CatImageCache.getCatImageCache();
	
		cic.getCatIcon(activity, this, iv, false);

		vg.addView(ll);
	}
	
	/**
	 * Returns false both for record-file categories and for failed loads. It logs the failure
	 * case.
	 */
	public boolean getIsSQLStyle(Context context)
	{
		boolean ret = false;
		
		if (loadResult == LoadResult.not_loaded)
		{
			initialize(context);
		}

		if(loadResult == LoadResult.load_failure)
		{
			ret = false;
			
			Log.i("ub", "load fail");
		}
		else
		{
			ret = sqlstyle; 
		}
		
		return ret;
	}
	
	/**
	 * Returns null only when the load failed. A record-file category can still return a path if
	 * SQLiteDB had a database for its catCode.
	 */
	public String getSQLStyleDBPath(Context context)
	{	
		String ret = null;
		
		if (loadResult == LoadResult.not_loaded)
		{
			initialize(context);
		}

		if(loadResult == LoadResult.load_failure)
		{
			ret = null;
		}
		else
		{
			ret = sqlDBPath; 
		}

		return ret;
	}
	
	/**
	 * Opens the database on each call and looks for a "ct" row whose name equals the id as text.
	 * Any SQLite error counts as not found.
	 */
	private boolean sqlcontains(int id)
	{
		boolean ret = false;
		
		SQLiteDatabase sqlDB = null;
		Cursor c = null;
		String query;
		try
		{
			sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			query = "ct";
			String[] cols = new String[] {"*"};
			c  = sqlDB.query(query, cols, "name='"+id+"'", null, null, null, null);
			c.moveToFirst();
			if(c.getCount() > 0)
			{
				ret = true;
			}
		}
		catch(SQLiteException sql)
		{
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
			
			if(sqlDB != null)
			{
				sqlDB.close();
			}
		}
	
		return ret;
	}
	
	/**
	 * Runs the lazy initialization first. It returns null for failed loads and for categories that
	 * are not SQL style.
	 */
	public String getProperty(Context context, String name)
	{
		String ret = null;
		
		if (loadResult == LoadResult.not_loaded)
		{
			initialize(context);
		}

		if(loadResult == LoadResult.load_failure)
		{
			ret = null;
		}
		else
		{
			ret = getProperty(name);
		}

		return ret;
	}
	
	/**
	 * Reads the "value" column of the first "pt" row with this name from sqlDBPath. It returns
	 * null when the category is not SQL style, when no row matches, or on a SQLite error.
	 */
	private String getProperty(String name)
	{
		String ret = null;
		
		if (sqlstyle)
		{
			SQLiteDatabase sqlDB = null;
			Cursor c = null;
			String query;
			try
			{
				sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				query = "pt";
				String[] cols = new String[] {"*"};
				c  = sqlDB.query(query, cols, "name=?", new String[] {name}, null, null, null);
				c.moveToFirst();
				if(c.getCount() > 0)
				{
					ret = c.getString(c.getColumnIndexOrThrow("value"));
				}
			}
			catch(SQLiteException sql)
			{
			}
			finally
			{
				if(c != null)
				{
					c.close();
				}
				
				if(sqlDB != null)
				{
					sqlDB.close();
				}
			}
		}
		
		return ret;
	}
	
	public byte[] getPropertyBytes(Context context, String name)
	{
		return getPropertyBytes(context, catCode, name);
	}
	
	/**
	 * Works without initialize: it locates the database from catCode on every call. The lookup has
	 * two steps: the property's value in "pt" names a row in "dt", and that row's "data" blob is
	 * returned. It returns null if any step finds nothing.
	 */
	public static byte[] getPropertyBytes(Context context, int catCode, String name)
	{
		byte[] ret = null;
		
		String tname = getProperty(context, catCode, name);
		Log.i("jjj", "catCode: " + catCode + "getPropertyBytes(), name: "+name);

		if(tname != null)
		{
			
			String base_data_dir = context.getString(R.string.base_data_dir);
			String crId = PropsLoader.getCreatorId(context);
			SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, base_data_dir, crId);
			
			if(srec != null)
			{
				SQLiteDatabase sqlDB = null;
				Cursor c = null;
				String query;
				try
				{
					sqlDB = SQLiteDatabase.openDatabase(
							UBActivity.getDataDir(base_data_dir, crId)+srec.getDBName(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					query = "dt";
					String[] cols = new String[] {"*"};
					c  = sqlDB.query(query, cols, "name=?", new String[] {tname}, null, null, null);
					c.moveToFirst();
					if(c.getCount() > 0)
					{
						ret = c.getBlob(c.getColumnIndexOrThrow("data"));
					}
				}
				catch(SQLiteException sql)
				{
				}
				finally
				{
					if(c != null)
					{
						c.close();
					}

					if(sqlDB != null)
					{
						sqlDB.close();
					}
				}
			}
		}
		
		return(ret);
	}
	
	
	/**
	 * Same lookup as the private instance version, but it finds the database by catCode and does
	 * not require the category to be SQL style.
	 */
	private static String getProperty(Context context, int catCode, String name)
	{
		String ret = null;
		
		String base_data_dir = context.getString(R.string.base_data_dir);
		String crId = PropsLoader.getCreatorId(context);
		
		SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, base_data_dir, crId);
		
		if(srec != null)
		{
			SQLiteDatabase sqlDB = null;
			Cursor c = null;
			String query;
			try
			{
				sqlDB = SQLiteDatabase.openDatabase(UBActivity.getDataDir(base_data_dir, crId)+srec.getDBName(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				query = "pt";
				String[] cols = new String[] {"*"};
				c  = sqlDB.query(query, cols, "name=?", new String[] {name}, null, null, null);
				c.moveToFirst();
				if(c.getCount() > 0)
				{
					ret = c.getString(c.getColumnIndexOrThrow("value"));
				}
			}
			catch(SQLiteException sql)
			{
			}
			finally
			{
				if(c != null)
				{
					c.close();
				}
				
				if(sqlDB != null)
				{
					sqlDB.close();
				}
			}
		}
		
		return ret;
	}

	
	/**
	 * Example: catName "Cardiology" with creatorId "XY12" gives "z_Cardiology_XY12". Names longer
	 * than 24 characters are cut to their first 24.
	 */
	public static String getDBNAME(String catName, String creatorId)
	{
		String ret = CAT_PREFIX;
		
		if(catName.length() > 24)
		{
			ret += catName.substring(0,24);
		}
		else
		{
			ret += catName;
		}
		
		ret += "_";
		ret += creatorId;
		
		return(ret);
	}
	
	
	@Override
	public boolean getIsClickable() { return(true); }
	
	@Override
	public String toString()
	{
		return super.toString() + "(" + catCode + ")";
	}

/*****************************************************************/
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// catCode must come after the base fields, because the Parcel constructor reads it back in
		// that order.
		super.writeToParcel(dest, flags);
		
		dest.writeInt(catCode);
	}
	
	public ContentCategory(Parcel in)
	{
		super(in);
	
		// Only the base fields and catCode are restored. A parceled category reloads lazily on
		// first use, as long as loadResult comes back not_loaded.
		catCode = in.readInt();
	}
	
	/**
	 * Rebuilds instances as ContentCategory. Subclasses supply their own CREATOR to keep their
	 * type.
	 */
	public static final Parcelable.Creator<ContentCategory> CREATOR =
		new Parcelable.Creator<ContentCategory>()
	{
		public ContentCategory createFromParcel(Parcel in)
		{
			return new ContentCategory(in);
		}

		public ContentCategory[] newArray(int size)
		{
			return new ContentCategory[size];
		}
	};

	// Builds the background and font styles of the three section index levels
	// from the category's "css" property.
	public void initSectionsIndexLevelStyles(Context context)
	{
		String css = getProperty(context, "css");
		// A missing property becomes an empty string, so each level still gets a
		// SectionLevelStyle.
		if (css == null)
			css = "";
		
		// Levels are keyed 0, 1 and 2. Calling this again replaces the previous styles.
		for (int i = 0; i < 3; i++)
		{
			SectionLevelStyle sls = new SectionLevelStyle();
			sls.setBackgroundColorForLevel(css, i);
			sls.setFontColorForLevel(css, i);
			sectionLevelStyleMap.put(i, sls);
		}
	}
	
	/**
	 * Empty until initSectionsIndexLevelStyles runs.
	 */
	public HashMap<Integer, SectionLevelStyle> sectionLevelStyleMap = new HashMap<Integer, SectionLevelStyle>();
}
