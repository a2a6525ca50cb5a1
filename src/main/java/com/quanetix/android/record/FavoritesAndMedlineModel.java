/*
 * List adapter over the merged favorites and Medline entries held by a FavoritesMedlineDB. It
 * keeps the list reference taken at construction and swaps it for a new one in refreshFromDB.
 * getView recycles rows, shows the category icon for Record entries or a search or citation icon
 * for Medline entries, hides the other image and sets the title text.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.ListModel;

import java.util.ArrayList;

public class FavoritesAndMedlineModel extends ListModel {

	
	private Activity act;
	private FavoritesMedlineDB data;
	private ArrayList<FavMedRecord> list;
	
	public FavoritesAndMedlineModel(UBActivity activity,
			FavoritesMedlineDB fmdb) {

		act=activity;
		data = fmdb;
		// The list is shared with fmdb; a refresh on fmdb alone builds a new list that this model
		// does not see until refreshFromDB runs.
		list = fmdb.getList();

	}
	
	public void setRecs(RecordDB db){
		//no operation
	}
	
	public int size() {
		
		return list.size();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl;
		// Reuses a recycled row when one is given, so every visibility has to be set explicitly
		// below; otherwise an icon from an earlier item would linger.
		if (convertView == null) {
			rl = (RelativeLayout) act.getLayoutInflater().inflate(
					R.layout.record_list_item_rl, null);
		} else {
			rl = (RelativeLayout) convertView;
		}
		
		FavMedRecord fms = (FavMedRecord) getItem(position);
		Record rec = fms.getRecord();
		MedlineDBSavable med = fms.getMedlineSavable();
		
		// A Record takes precedence if an entry somehow carries both.
		if(rec!=null){
			ImageView itemIV = (ImageView) rl.findViewById(R.id.record_list_item_iv);
			itemIV.setVisibility(View.VISIBLE);
			CatImageCache.getCatImageCache().getCatIcon(act,rec.getCategory(act),itemIV,false);
			ImageView iv2 =  ((ImageView) rl.findViewById(R.id.medline_list_item_iv));
			iv2.setVisibility(View.GONE);
					
			
		}
		else if(med!=null){
			ImageView itemIV = (ImageView) rl.findViewById(R.id.medline_list_item_iv);
			itemIV.setVisibility(View.VISIBLE);
			// Only the search savable type gets the search icon; every other type is shown as a
			// citation.
			if(med.getSavableType()==MedlineDB.SavableType.search)
				itemIV.setImageResource(R.drawable.ic_medline_search);
			else
				itemIV.setImageResource(R.drawable.ic_medline_citation);
			
			((ImageView) rl.findViewById(R.id.record_list_item_iv)).setVisibility(View.GONE);

		}
		
		TextView tv = (TextView) rl.findViewById(R.id.record_list_item_tv);
		tv.setText(fms.getTitle());
		
		return rl;
	}

	

	public void setCurSelectedItem(int pos) {
		//no op
	}

	/**
	 * refresh must come first, because it replaces the source list, and reading getList before it
	 * would keep the old snapshot.
	 */
	public void refreshFromDB() {
		data.refresh();
		list = data.getList();
		
	}

}
