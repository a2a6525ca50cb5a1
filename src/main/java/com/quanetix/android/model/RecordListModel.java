package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

/**
 * standard ListModel for a list of records
 * 
 * all objects are stored in a hashmap for access
 * the hashmap key is the record url
 * note: each record must be unique, the url to the record is used as key the hashmap
 * 
 * also maintains a currently selected item (useful for e.g. different selected colors)
 * 
 * should never contain more than one record associated with the same url
 * via the addRecord that stops you from adding a duplicate url
 * but if you add dups some other way, you get one of each in the list model but the hashmap only contains one record
 */
public class RecordListModel extends ListModel
{
	/**
	 * urls holds display order and recs holds lookup by url; every add and remove must change both
	 * together.
	 */
	private HashMap<String, Record> recs;	// url key
	private LinkedList<String> urls;		// url
	private Activity activity;
	protected int curSelectedItem;	// for highlighting and moving forward and back
	
	public RecordListModel(Activity activity)
	{
		this.recs = new HashMap<String, Record>();
		this.urls = new LinkedList<String>();
		this.curSelectedItem = -1;
		this.activity = activity;
	}

	/**
	 * Replaces the whole contents with what the database returns.
	 */
	public void setRecs(RecordDB db)
	{
		Vector<Record> v = db.getAllRecords((Activity)activity);
		urls.clear();
		recs.clear();
		for(Record r : v)
		{
			String url = r.getUrl();
			urls.add(url);
			recs.put(url, r);
		}
	}

	/**
	 * Appends without a duplicate check. A repeated url overwrites the map entry, so both
	 * positions show the last record with that url.
	 */
	public void setRecs(ArrayList<Parcelable> recs)
	{
		for(Parcelable p : recs)
		{
			Record r = (Record)p;
			String url = r.getUrl();
			urls.add(url);
			this.recs.put(url, r);
		}
	}
	
	@Override
	public int getCount() { return urls.size(); }

	/**
	 * Out-of-range positions are logged and give null instead of throwing.
	 */
	@Override
	public Object getItem(int position)
	{
		Object item = null;
		try {
			item = this.recs.get(urls.get(position));
		} catch(Exception e) {
			Log.i("ub", "RecordListModel:getItem() exception: " + e.toString());
		}
		return item;
	}

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Record r = (Record)getItem(position);
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.record_list_item_rl);
		ImageView iv = (ImageView)rl.findViewById(R.id.record_list_item_iv);
		TextView tv = (TextView)rl.findViewById(R.id.record_list_item_tv);
		LinearLayout ll = (LinearLayout)rl.findViewById(R.id.record_list_item_ll);

		// Both background and text colour are set on every call, because a recycled view may still
		// carry the selected styling.
		ll.setBackgroundResource((position == curSelectedItem) ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad);
		tv.setTextColor((position == curSelectedItem) ? Color.WHITE : Color.BLACK);
		
		CatImageCache.getCatImageCache().getCatIcon(activity, r.getCategory(activity), iv, false);
		tv.setText(r.getTitle(activity));
		return rl;
	}

	public void setCurSelectedItem(int position) { curSelectedItem = position; }

	/**
	 * attempts to add a record to this list
	 * add only if doesnt already exist with same url
	 * @param newRec
	 * @return true if was added, false if wasn't due to duplicate or null record
	 */
	public boolean addRecord(Record newRec)
	{
		// add only if doesnt already exist with same url
		if (newRec != null) {
			// Duplicates are found with isSameAs over the whole list, so each add is linear in the
			// list size.
			for(String url : urls) {
				Record rec = recs.get(url);
				if (rec.isSameAs(newRec))
					return false;
			}
			String url = newRec.getUrl();
			this.urls.add(url);
			this.recs.put(url, newRec);
			return true;
		}
		return false;
	}
	
	/**
	 * remove the given record
	 * @param r
	 * @return true if removed, false if it was not in this list
	 */
	public boolean remove(Record r)
	{
		int i=0;
		for(String url : urls) {
			if (r.isSameAs(recs.get(url))) {
				this.recs.remove(urls.remove(i));
				return true;
			}
			++i;
		}
		return false;
	}
	
	/**
	 * remove the currentRecord at position i
	 * @param i	item in this list to remove
	 * @return false if i out of bounds, else true
	 */
	protected boolean removeAt(int i)
	{
		// LinkedList.remove throws for a bad index; that case is turned into false.
		try {
			this.recs.remove(urls.remove(i));
			return true;
		} catch(IndexOutOfBoundsException e) { }
		return false;
	}
	
	protected void removeAll()
	{
		this.urls.clear();
		this.recs.clear();
	}

	public Context getContext() { return (Context)activity; }
	
	/**
	 * logs all records, for debugging
	 */
	public void printRecs()
	{
		for(String url : urls) {
			Record rec = recs.get(url);
			Log.i("jjj", "rec: " + rec.getTitle(activity) + ", " + rec.getTime());
		}
	}
}
