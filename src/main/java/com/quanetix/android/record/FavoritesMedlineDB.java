/*
 * Combines saved Medline items and favorite Records into a single list of FavMedRecord, rebuilt on
 * every refresh and ordered by FavMedSavableComparator in DATE mode. The constructor decides once
 * whether Medline is available, opens the favorites store and fills the list.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.content.Context;

import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.FavMedSavableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class FavoritesMedlineDB {
	//This class will be a list of Savable objects from both Medline DB and
	// the favorites DB, sorted by date
	
	private FavoritesDB fdb;
	private MedlineDB mdb = null;
	private Context context;
	private ArrayList<FavMedRecord> list;

	public FavoritesMedlineDB(Activity activity) {
		this.context = activity.getBaseContext();

		ResourceRec recMLC = ResourceDB.getResourceDB(activity)
				.getResourceByType(activity, "MLC");
		// Medline entries are included only when an MLC resource exists; otherwise mdb stays null
		// and the list holds favorites alone.
		if (recMLC != null) {
			mdb = MedlineDB.getDB(context);
		}
        fdb = new FavoritesDB(context);
        
        refresh();

	}


	public void refresh() {

		// A new list is built each time, so references obtained earlier from getList keep the old
		// contents.
		list = new ArrayList<FavMedRecord>();

		if (mdb != null) {
			Vector<MedlineDBSavable> v = new Vector<MedlineDBSavable>();
			mdb.getSavables(v,true);
			for (int i = 0; i < v.size(); i++) {
				list.add(new FavMedRecord(context,v.get(i)));
			}
		}
		
		Vector<Record> r = fdb.getAllRecords(context);
		for (int i = 0; i < r.size(); i++) {
			list.add(new FavMedRecord(context,r.get(i)));
		}

		// Sorting runs after both sources are added, so Medline and favorite entries end up
		// interleaved by date.
		Collections.sort(list, new FavMedSavableComparator(
				FavMedSavableComparator.SORT.DATE));

		
	}

	public int size() {
		return list.size();
	}

	public ArrayList<FavMedRecord> getList() {
		return list;
	}

}
