/*
 * Shows the category list inside a SwipeRefreshLayout, or hides it when there is nothing to show.
 * Each constructor picks the list and passes init a placeholder frame or null; that choice selects
 * the list model and decides whether the empty-state check applies. When the list is shown, a
 * click clears the row's badge, removes the category's badge property and sends the Category to
 * catHandler. getHasContent reports which branch init took.
 */
package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.CategoryNonTabletListModel;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

public class CatsView extends SwipeRefreshLayout {
	private boolean hasContent = true;
	public CatsView(SwipeRefreshLayout swipeLayout,final UBActivity c, final Handler catHandler) {
		super(c);
		// The list comes from the activity's layout and is not added to this view; only the
		// placeholder frame becomes a child here.
		final ListView catsLV = (ListView)c.findViewById(R.id.cats_lv);
		final FrameLayout noCatsFL = new FrameLayout(c);
		addView(noCatsFL, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		init(c, catHandler, catsLV, noCatsFL);
	}
	public CatsView(final UBActivity c, final Handler catHandler, final ViewGroup vg, final int lvResId) {
		super(c);
		// The list is looked up inside vg, and vg itself becomes this layout's child.
		ListView catsLV = (ListView)vg.findViewById(lvResId);
		addView(vg, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		init(c, catHandler, catsLV, null);
	}
	private void init(final UBActivity c, final Handler catHandler, final ListView catsLV, final FrameLayout noCatsFL) {
		CategoryListModel tempListModel = null;
		// A placeholder frame selects the main list model; without one the other model is used.
		if(noCatsFL != null) {
			tempListModel = new CategoryNonTabletMainListModel(c);
		}
		else {
			tempListModel = new CategoryNonTabletListModel(c);
		}
		final CategoryListModel model = tempListModel;
		// without a placeholder frame the list is always shown
		if((model.getNumCats() == 0 || !PropsLoader.getProperties(c).containsCustomerKey()) && noCatsFL != null) {
			Log.i("ub", "clm num cats: " + model.getNumCats());
			Log.i("ub", "PropsLoader.getProperties(activity).containsKey(PropsLoader.CUSTOMER_KEY): " + PropsLoader.getProperties(c).containsCustomerKey());
			Log.i("ub", "noCatsFL: " + (noCatsFL == null ? "null" : "not null"));
			noCatsFL.setVisibility(View.VISIBLE);
			// The placeholder is emptied, so the empty state is a blank frame.
			noCatsFL.removeAllViews();
			catsLV.setVisibility(View.GONE);
			hasContent = false;
		}
		else {
			hasContent = true;
			if(noCatsFL != null) {
				noCatsFL.setVisibility(View.GONE);
			}
			// Fetched once here and reused by every click through the listener's closure.
			final CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(c);
			catsLV.setVisibility(View.VISIBLE);
			catsLV.setAdapter(model);
			catsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View v, int position,
						long arg3) {
					// With a null handler clicks are ignored entirely, including the badge
					// clearing.
					if(catHandler != null) {
						Category cat = (Category)model.getItem(position);
						TextView tvBadge = (TextView)v.findViewById(R.id.badge);
						if(tvBadge != null) {
							tvBadge.setVisibility(View.GONE);
						}
						// The badge property key is the category's code as a string; code 12 gives
						// "12".
						BadgePropsLoader.getProperties(c).removeProperty(categoriesDB.getCatCode(cat.getName()) + "", c);
						Message msg = new Message();
						msg.obj = cat;
						catHandler.sendMessage(msg);
					}
				}});
		}
	}
	/**
	 * True when init attached the adapter, false when the placeholder was shown.
	 */
	public boolean getHasContent() {return  hasContent;}
	@Override
	public boolean canChildScrollUp() {
		return true;
	}

}
