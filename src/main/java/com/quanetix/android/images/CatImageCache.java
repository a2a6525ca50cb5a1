/*
 * Keeps one process-wide map of category icons so that list rows and tabs can reuse decoded
 * images. getCatIcon picks an icon source by the category's class, fills the given ImageView and
 * stores most new icons under a key from constructKey. getCatIconFromName does the same for a bare
 * name, using the name-based key.
 */
package com.quanetix.android.images;

import android.app.Activity;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;

import java.util.HashMap;

public class CatImageCache extends HashMap<String, CatIcon> {

	private static final long serialVersionUID = 5622644606489384411L;

	private static CatImageCache instance = null;
	
	public static CatImageCache getCatImageCache(){
		if(instance == null)
			instance = new CatImageCache();
		return instance;
	}
	

	public ImageView getCatIcon(Activity activity, Category cat, ImageView iv, boolean largeIcon){
		CatIcon ci;

		if(cat != null){
			String catName;
			int resId = -1;
			
			// Only web categories add a resource id to the key; for every other class the key is
			// the category name.
			if(cat instanceof WebCategory)
				resId = ((WebCategory)cat).getResId();
			catName = cat.getName();
			
			String key = constructKey(cat.getName(), resId, largeIcon);
			if(containsKey(key)){
				ci = get(key);
				ci.setImageViewImage(iv);
			} else {
				// Favorites, history and notes use fixed app drawables and are not stored, so each
				// call builds a new CatIcon.
				if(cat instanceof FavoritesCategory){
					ci = new CatIcon(R.drawable.ic_favorites);
					ci.setImageViewImage(iv);
				} else if(cat instanceof HistoryCategory) {
					ci = new CatIcon(R.drawable.ic_history);
					ci.setImageViewImage(iv);
				} else if(cat instanceof NotesCategory) {
					ci = new CatIcon(R.drawable.notes_category_icon);
					ci.setImageViewImage(iv);
				} else if(cat instanceof GraspCategory) {
					ci = new CatIcon(activity, catName, -1, largeIcon);
					boolean success = ci.setImageViewImage(iv);
					// false means no category image was found and the default drawable was shown,
					// so a second attempt also searches by the category's resource id.
					if(!success){
						ci = new CatIcon(activity, catName, ((GraspCategory)cat).getResId(), largeIcon);
						ci.setImageViewImage(iv);
					}
					put(key, ci);						
				} else if(cat instanceof MedlineCategory) {
					ci = new CatIcon(activity, catName, ((MedlineCategory)cat).getResId(), largeIcon);
					ci.setImageViewImage(iv);
					put(key, ci);													
				} else if(cat instanceof WebCategory ) {
					ci = new CatIcon(activity, catName, ((WebCategory)cat).getResId(), largeIcon);
					ci.setImageViewImage(iv);
					put(key, ci);						
				} else {
					ci = new CatIcon(activity, catName, -1, largeIcon);
					ci.setImageViewImage(iv);
					put(key, ci);						
				}
			}

		}
		return iv;
	}

	public ImageView getCatIconFromName(Activity activity, String catName, ImageView iv, boolean largeIcon){
		CatIcon ci;

		String key = constructKey(catName, -1, largeIcon);
		if(containsKey(key)){
			ci = get(key);
			ci.setImageViewImage(iv);
		} else {
			ci = new CatIcon(activity, catName, -1, largeIcon);
			ci.setImageViewImage(iv);
			put(key, ci);						
		}

		return iv;
	}

	private String constructKey(String catName, int resId, boolean largeImage){
		// Keys look like "42-lrg" for resource id 42 with a large icon, or "Drugs" for a small
		// icon found by name, so the large and small icons of one category are cached apart.
		String key = resId != -1 ? "" + resId + (largeImage ? "-lrg" : "") : catName + (largeImage ? "-lrg" : "");
		return key;
	}
}
