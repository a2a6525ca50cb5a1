/*
 * Orders FavMedRecord objects for sorting: the record's compareTo for ALPHA, and compareDateTo for
 * any other order, including null.
 */
package com.quanetix.android.utility;

import com.quanetix.android.record.FavMedRecord;

import java.util.Comparator;

public class FavMedSavableComparator implements Comparator<FavMedRecord> {
	public enum SORT {ALPHA, DATE };
	SORT sortOrder;
	
	public FavMedSavableComparator(SORT sortOrder) {
		super();
		this.sortOrder = sortOrder;
	}

	public int compare(FavMedRecord f1, FavMedRecord f2) {
		int result;
		
		if (sortOrder == SORT.ALPHA)
			result = f1.compareTo(f2);
		else
			result = f1.compareDateTo(f2);
				
		return result;
	}
}
