/*
 * Adapter for the tablet categories list. Building in tablet mode leaves out Favorites, Notes and
 * History, so it holds only the collected categories, sorted. Each row shows a badge chosen from
 * the category's code, looked up by its name, along with the category icon and name. Rows are
 * enabled only for clickable categories.
 */
package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.utility.BadgePropsLoader;

public class CategoryTabletListModel extends CategoryListModel {
	private BadgePropsLoader badgePropsLoader = null;
	/**
	 * Java runs this initializer after the superclass constructor, so the activity field is
	 * already set when it is read.
	 */
	private CategoriesDB cdb = CategoriesDB.getCategoriesDB(activity);
	
	public CategoryTabletListModel(UBActivity activity) {
		super(activity);
		// True keeps the Favorites, Notes and History entries out of this list.
		initCats(true);  // True because we're the tablet drop-in categories list
		badgePropsLoader = BadgePropsLoader.getProperties(activity);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		Object c = getItem(position);
		return c instanceof Category && ((Category)c).getIsClickable();
	}

	@Override
	public int getCount() {
		return cats.size();
	}
	
	@Override
	public Object getItem(int position) {
		return cats.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads cats directly; getItem returns the same element.
		Category cat = cats.get(position);
        LinearLayout ll = getLinearLayout(activity, convertView, R.layout.cat_item_fl);
        TextView tvBadge = (TextView)ll.findViewById(R.id.badge);
        // if a badge changes, we need to alert via the name of the section to which badge should be applied
    	int catCode = cdb.getCatCode(cat.getName());
    	BadgePropsLoader.getProperties(activity).applyBadge(tvBadge, catCode, activity);			    	
        
        ImageView iv = (ImageView)ll.findViewById(R.id.icon_iv);
        TextView tv = (TextView)ll.findViewById(R.id.tv);

        // Passes true where the non-tablet adapters pass false.
        CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, true);    
        tv.setText(cat.getName());
        
        return ll;
	}

}
