package com.quanetix.android.medline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * Lists the export formats of SocialFormatListView by display name.
 */
public class MedlineFormatAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<MedlineFormat> formats;

	public MedlineFormatAdapter(Context context, SocialFormatListView listView, ArrayList<MedlineFormat> formats) {
		this.context = context;
		this.formats = formats;
	}

	public int getCount() {
		return formats.size();
	}

	public Object getItem(int position) {
		return formats.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.medl_share_item, parent, false));
		tv.setText(formats.get(position).getDisplayName());
		return tv;
	}
}
