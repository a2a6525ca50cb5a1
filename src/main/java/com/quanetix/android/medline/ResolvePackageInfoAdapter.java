package com.quanetix.android.medline;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * Lists the apps SocialListView can share with, by icon and label.
 */
public class ResolvePackageInfoAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ResolveInfo> apps;
	private PackageManager pm;

	public ResolvePackageInfoAdapter(Context context, SocialListView listView, ArrayList<ResolveInfo> apps, PackageManager pm) {
		this.context = context;
		this.apps = apps;
		this.pm = pm;
	}

	public int getCount() {
		return apps.size();
	}

	public Object getItem(int position) {
		return apps.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.medl_share_item, parent, false));
		ResolveInfo ri = apps.get(position);
		tv.setText(ri.loadLabel(pm));
		tv.setCompoundDrawablesWithIntrinsicBounds(ri.loadIcon(pm), null, null, null);
		return tv;
	}
}
