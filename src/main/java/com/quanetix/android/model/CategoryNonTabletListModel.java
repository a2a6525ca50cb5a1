/*
 * Adapter for the non-tablet category list. Because it builds its list in non-tablet mode,
 * Favorites, Notes and History can join the sorted categories. Each row shows the category icon
 * and name, and only categories marked clickable can be selected.
 */
package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;

public class CategoryNonTabletListModel extends CategoryListModel {
	public CategoryNonTabletListModel(UBActivity activity) {
		super(activity);
		// Fills cats once at construction; a later refresh rebuilds it.
		initCats(false);  // False because not tablet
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
		LinearLayout ll = getLinearLayout(activity, convertView, R.layout.cat_list_item);
        ImageView iv = (ImageView)ll.findViewById(R.id.list_item_image);
        TextView tv = (TextView)ll.findViewById(R.id.list_item_text);

        Category cat = (Category)getItem(position);
        CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, false);    
        tv.setText(cat.getName());
        
        return ll;
	}
}
