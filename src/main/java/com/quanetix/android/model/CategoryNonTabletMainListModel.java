package com.quanetix.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.utility.BadgePropsLoader;

// This is the list model for the main "categories" screen when there
// is no tablet (column) support.
public class CategoryNonTabletMainListModel extends CategoryListModel {
	private String appName;
	private int bannerWidth, bannerHeight;
	private CategoriesDB cdb = null;
	private Context context;

	public CategoryNonTabletMainListModel(UBActivity activity) {
		super(activity);
		appName = activity.getString(R.string.app_name);
		initCats(false);  // Pass in false bec. we're not the tablet drop-in categories list
		cdb = CategoriesDB.getCategoriesDB(activity);
		context = activity;

		// Cache width/height of banners.  We compute height based on screen width
	      BitmapFactory.Options o = new BitmapFactory.Options();
	      // Set target density so we keep track of pixels from drawable.
	      DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
	      // Decoding at the screen density gives the banner size in screen pixels, as it would be
	      // drawn.
	      o.inTargetDensity = dm.densityDpi;

	      Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.banner, o);
	      bannerWidth = bmp.getWidth();
	      bannerHeight = bmp.getHeight();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	// The first item is a fake "String" item, but it's really our main banner image.
	// The other items are Category objects.
	@Override
	public boolean isEnabled(int position) {
		Object c = getItem(position);
		// Position 0 is the banner and is never enabled.
		return position > 0 && c instanceof Category && ((Category)c).getIsClickable();
	}

	@Override
	public int getCount() {
		// Every category position is shifted by one to make room for the banner.
		return cats.size() + 1; // + 1 for banner item
	}
	
	@Override
	public Object getItem(int position) {
		return position == 0 ? appName : cats.get(position-1);
	}
	
     // This is coded to support multiple views including the banner list item,
     // as well as the regular category item.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.cat_main_list_item_rl);
		final LinearLayout listItemLL = (LinearLayout)rl.findViewById(R.id.list_item_ll);
		final RelativeLayout bannerRL = (RelativeLayout)rl.findViewById(R.id.banner_rl);
		
		Object item = getItem(position);
		
        if (item instanceof String) { // Banner app name text
        	// Row views are recycled between banner and category rows, so each branch sets the
        	// visibility of both parts.
        	listItemLL.setVisibility(View.GONE);
        	bannerRL.setVisibility(View.VISIBLE);
        	final ImageView listItemBannerPortIV = (ImageView)bannerRL.findViewById(R.id.list_item_banner_port_iv);
        	final LinearLayout listItemBannerLandLL = (LinearLayout)bannerRL.findViewById(R.id.list_item_banner_land_ll);
        	if (UBActivity.isLandscape(activity)) {
                listItemBannerPortIV.setVisibility(View.GONE);
        	} else {
        		listItemBannerPortIV.setVisibility(View.VISIBLE);
        		listItemBannerLandLL.setVisibility(View.GONE);
        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)listItemBannerPortIV.getLayoutParams();
       		    // Scales the banner height to the screen width while keeping its aspect ratio. A
       		    // 480x160 banner on a 720 px screen: 160*720/480 = 240. Multiplying before
       		    // dividing keeps integer precision.
       		    int newBannerHeight = (bannerHeight * UBActivity.getDisplayMetrics(activity).widthPixels)/bannerWidth;
                lp.height = newBannerHeight;
        	}
        } else {  // Regular list item
        	listItemLL.setVisibility(View.VISIBLE);
        	bannerRL.setVisibility(View.GONE);
	        final ImageView iv = (ImageView)listItemLL.findViewById(R.id.list_item_image);
	        final TextView tv = (TextView)listItemLL.findViewById(R.id.list_item_text);
	
	        final Category cat = (Category)item;
	        CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, false);    
	        tv.setText(cat.getName());
	        
	        TextView tvBadge = (TextView)rl.findViewById(R.id.badge);
	        // if a badge changes, we need to alert via the name of the section to which badge should be applied
	    	int catCode = cdb.getCatCode(cat.getName());
	    	BadgePropsLoader.getProperties(activity).applyBadge(tvBadge, catCode, activity);			    	
        }
        
        return rl;
	}
}
