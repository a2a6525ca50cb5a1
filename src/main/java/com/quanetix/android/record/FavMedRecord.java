/*
 * Wraps either a Medline savable or a favorite Record in one type, copying its display title and
 * timestamp at construction so that both kinds can be sorted together. Only the field matching the
 * constructor used is set, and the other stays null.
 */
package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.medline.MedlineDBSavable;

import java.sql.Date;

public class FavMedRecord
 implements Comparable<FavMedRecord>{
	private String title;
	long time;
	Record rec;
	MedlineDBSavable medSave;
	
	public FavMedRecord(Context c, MedlineDBSavable mdbs){
		title = mdbs.getDisplayString();
		time = mdbs.getSaveDate();
		this.medSave = mdbs;
	}
	
	public FavMedRecord(Context c, Record r){
		title = r.getTitle(c);
		time = r.getTime();
		rec = r;
	}
	
	public CharSequence getDisplayString(){
	
		return null;
	}
	
    public String getTitle() {
        return title;
    }  	
    
    public long getTime() {
        return time;
    }  	
    
	@Override
	public int compareTo(FavMedRecord another) {
		// String.compareTo is case-sensitive, so for example "Zinc" sorts before "aspirin".
		return title.compareTo(another.getTitle());
	}
	
	public int compareDateTo(FavMedRecord date){
		Date dateThis = new Date(this.getTime());
		Date dateAnother = new Date(date.getTime());
		return dateAnother.compareTo(dateThis); //this intends bigger date comes first
	}
	
	public Record getRecord(){
		return rec;
	}
	
	/**
	 * Passes the anchor to the wrapped Record, which only the Record constructor sets.
	 */
	public void setAnchor(String anchor){
		rec.setAnchor(anchor);
	}
	
	public MedlineDBSavable getMedlineSavable(){
		return medSave;
	}


	

}
