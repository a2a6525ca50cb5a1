package com.quanetix.android.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	public int getCount() {
		return navDrawerItems.size();
	}

	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return navDrawerItems.get(position).getDrawerType() != NavDrawerItem.DrawerType.HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.nav_drawer_list_item, parent, false);
		NavDrawerItem item = navDrawerItems.get(position);
		boolean header = item.getDrawerType() == NavDrawerItem.DrawerType.HEADER;
		((TextView) convertView.findViewById(R.id.nav_drawer_icon_tv)).setText(item.getIcon());
		TextView title = (TextView) convertView.findViewById(R.id.nav_drawer_title_tv);
		title.setText(item.getTitle());
		title.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
		return convertView;
	}
}
