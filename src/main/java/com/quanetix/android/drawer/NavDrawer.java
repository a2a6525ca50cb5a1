package com.quanetix.android.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.drawer.NavDrawerItem.DrawerType;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

public class NavDrawer extends UBActivity{
	
	//- Member Variables
	private Context context;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
	private NavDrawerListAdapter adapter;
	
	//- Constructor

	public NavDrawer(Context context){
		this.context = context;
	}


	//- Public Methods
	
	public void init(Activity act, DrawerLayout mDrawerLayoutIn, ListView mDrawerListIn) {

		mDrawerLayout = mDrawerLayoutIn;
		mDrawerList = mDrawerListIn;

		// clear drawers
		clearDrawerList();


		initDefaultItems(act);


		adapter = new NavDrawerListAdapter(context, navDrawerItems);
		mDrawerList.setAdapter(adapter);

		mDrawerToggle = new MyActionBarDrawerToggle(act, mDrawerLayout,
				R.drawable.ic_drawer, //nav menu toggle icon
				R.string.drawer_open, // nav drawer open - description for accessibility
				R.string.drawer_close // nav drawer close - description for accessibility
		) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onDrawerClosed(View view) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}
	
	
	
	private void initDefaultItems(Activity act) {

		String appName = act.getResources().getString(R.string.app_name);
		
		// add basic items to the menu
		Resources r = context.getResources();

		PropsLoader.getProperties(context);
		String cid = PropsLoader.getCreatorId(context);

		addDrawerItem(appName, R.string.settings_icon_ubandroid, DrawerType.HEADER);
		if (!cid.equalsIgnoreCase("medl")) {
			addDrawerItem(r.getString(R.string.settings_title_update), R.string.settings_icon_update, DrawerType.UPDATE_CONTENT);
		}
		if (cid.equalsIgnoreCase("ubub")) {
			addDrawerItem(r.getString(R.string.settings_title_manage_content), R.string.settings_icon_manage_content, DrawerType.MANAGE_CONTENT);
		}
		addDrawerItem(r.getString(R.string.settings_title_getsupport), R.string.settings_icon_getsupport, DrawerType.GET_SUPPORT);
		addDrawerItem(r.getString(R.string.settings_title_givefeedback), R.string.settings_icon_givefeedback, DrawerType.GIVE_FEEDBACK);
		addDrawerItem(r.getString(R.string.settings_title_rateapp), R.string.settings_icon_rateapp, DrawerType.RATE_THIS_APP);
		addDrawerItem(r.getString(R.string.settings_title_unbound_medicine), R.string.settings_icon_unbound_medicine, DrawerType.HEADER);
		addDrawerItem(r.getString(R.string.settings_title_aboutus), R.string.settings_icon_aboutus, DrawerType.ABOUT_US);
		addDrawerItem(r.getString(R.string.settings_title_unboundapps), R.string.settings_icon_unboundapps, DrawerType.UNBOUND_APPS);
	}







	public void addDrawerItem(String title, int icon, DrawerType drawerType){
		navDrawerItems.add(new NavDrawerItem(title, icon, drawerType));
	}

	public ActionBarDrawerToggle getToggle(){
		return mDrawerToggle;
	}

	public NavDrawerListAdapter getAdapter(){
		return adapter;
	}


	public DrawerLayout getDrawerLayout(){
		return mDrawerLayout;
	}

	public ListView getDrawerList(){
		return mDrawerList;
	}


	public void clearDrawerList(){
		navDrawerItems.clear();
	}
	
	public void removeItem(DrawerType dt){
		// walk backwards so removals don't shift items not yet visited
		for(int i = navDrawerItems.size() - 1; i >= 0; i--){
			if(navDrawerItems.get(i).getDrawerType() == dt) navDrawerItems.remove(i);
		}
	}
}
