package com.quanetix.android.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Category icon, held either as an Android resource id or as a decoded BitmapDrawable.
 */
public class CatIcon {

	private int androidResId = -1;
	private BitmapDrawable bd = null;
	private boolean foundImage = true;
	private Activity activity;
	
	
	/**
	 * Resource-only icon: bd stays null and activity is unset, so getBd() cannot be used on it.
	 */
	public CatIcon(int androidResId){

		this.androidResId = androidResId;
		
	}
	
	
	
	/**
	 * Large lookup order: "disc2", "disc", a resource with extra "CIM", then the generic icon.
	 * Small lookup order: "icon72", "icon", resId, extras "ACI", "ICI", "ICO", then the default
	 * icon. foundImage is false only when a bundled fallback was used.
	 */
	public CatIcon(Activity activity, String catName, int resId, boolean large) {
		
		ResourceDB resDB = ResourceDB.getResourceDB(activity);
		byte[] imageBytes;
		ResourceRec rec = null;
		
		this.activity = activity;

		if(large){
			// 1. Disc2
			imageBytes = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "disc2");
			if(imageBytes != null){
				bd = new BitmapDrawable(new ByteArrayInputStream(imageBytes));
			} else {
				// 2. Disc
				imageBytes = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "disc");
				if(imageBytes != null){
					bd = new BitmapDrawable(new ByteArrayInputStream(imageBytes));
				} else {
					// 3. blob in resources db with extraKey = CIM
					rec = resDB.getResourceByExtra(activity, catName, "CIM");

					// 4. default generic icon (logo)
					if(rec != null){
						byte[] blob = rec.getBlob();
						bd = new BitmapDrawable(new ByteArrayInputStream(blob));
					}
					else
					{					
						bd = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.generic_cat_icon);
						foundImage = false;
					}
				}
			}
		} else {
			// Look for small icon image, i.e., for list rows, icon tab, etc.
			// first, look in the category properties for icon72. If not there, look for "icon". If not there, look in resource db
			Log.i("TTT", "catName: " + catName);
			imageBytes = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "icon72");
			if(imageBytes != null){
				bd = new BitmapDrawable(new ByteArrayInputStream(imageBytes));
			} else {
				imageBytes = ContentCategory.getPropertyBytes(activity, CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "icon");
				if(imageBytes != null){
					bd = new BitmapDrawable(new ByteArrayInputStream(imageBytes));
				} else {
					// A resId of -1 means none, so the ID lookup is skipped.
					if(resId != -1)
						rec = resDB.getResourceByID(activity, resId);
					
					if(rec == null)
						rec = resDB.getResourceByExtra(activity, catName, "ACI");
					if(rec == null)
						rec = resDB.getResourceByExtra(activity, catName, "ICI");
					if(rec == null)
						rec = resDB.getResourceByExtra(activity, catName, "ICO");
					
					if(rec != null){
						byte[] blob = rec.getBlob();
						bd = new BitmapDrawable(new ByteArrayInputStream(blob));
					} else {
						bd = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.default_category_icon);
						foundImage = false;
					}
				}
			}
		}
		
		// set bd to null if invalid
		if(bd.getIntrinsicWidth() <= 0)
			bd = null;
	}

	
	/**
	 * Precedence is androidResId, then bd, then the default icon. Returns foundImage from
	 * construction, not whether bd survived decoding.
	 */
	public boolean setImageViewImage(ImageView iv){
 		if(androidResId != -1)
			iv.setImageResource(androidResId);
		else if(bd != null)
			iv.setImageDrawable(bd);
		else
			iv.setImageResource(R.drawable.default_category_icon);
		
		return foundImage;
	}
	
	
	/**
	 * Obtain appropriate Ancillary Resource BLOB for desired width from the supplied
	 * list of ACI or ACB resources (or any other with ex_ fields indicating desired width).
	 */
	public static byte[] getImageBlobForDesiredWidth(Activity activity, ArrayList<ResourceRec> rrs, int desiredWidth){
		float density = UBActivity.getScreenDensityX(activity);
		// Converts dp to inches at 160 dp per inch, e.g. 320 gives 2.0.
		float dWInches = desiredWidth / 160f;
		SortedMap<Float, ResourceRec> acbRRMap = new TreeMap<Float, ResourceRec>();
		float kValue;
		Float fitKey = -1f;
		byte[] blob;
		Bitmap bmp;
		boolean atLeastOneWillFit = true;
		
		for(ResourceRec acbRR : rrs){
			blob = acbRR.getBlob();
			bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);  // get each image's bitmap so we can examine its width
			kValue = ((float)bmp.getWidth()) / density;
			// Images of equal width in inches share a key, so the later record replaces the
			// earlier.
			acbRRMap.put(kValue, acbRR);  // map list of key values, in inches
		}
		
		// Keys ascend, so this keeps the widest image not wider than dWInches. With widths 1.5,
		// 1.9 and 2.4 against 2.0, it picks 1.9. If even the smallest is too wide, the result is
		// null.
		for(Iterator<Float> it = acbRRMap.keySet().iterator(); it.hasNext();){
			kValue = it.next();
			if(kValue > dWInches){
				if(fitKey == -1f){
					atLeastOneWillFit = false;
					fitKey = kValue;
				}
				break;
			} else
				fitKey = kValue;
		}
		
		return atLeastOneWillFit ? acbRRMap.get(fitKey).getBlob() : null;  // null indicates no supplemental resources will fit the desiredWidth
	}


	/**
	 * Requires bd to be non-null and the Activity constructor to have been used.
	 */
	public Drawable getBd() {
		Bitmap bitmap = bd.getBitmap();

	    // Determine the density-dependent size (in pixels) of the icon
	    final float scale = activity.getResources().getDisplayMetrics().density;
	    // 150 dp in pixels, rounded: density 2.0 gives 300. The bitmap is forced square without
	    // keeping its aspect ratio.
	    int iconSize = (int) (150 * scale + 0.5f);   // 150 dip

	    // Scale the bitmap
	    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false /* filter */);

		Drawable image = new BitmapDrawable(scaled);
		
		return image;
	}
	
	
}
