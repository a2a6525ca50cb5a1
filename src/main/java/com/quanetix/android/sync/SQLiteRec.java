/*
 * Holds one row of the versions table as strings plus an integer size, with an optional byte
 * payload. A record can be built from plain values or from a cursor by column name. It offers
 * three comparisons: isSimilar matches id and type, isTheSame adds a version match that also
 * accepts two null versions, and isTheSameVersion compares versions alone.
 */
package com.quanetix.android.sync;

import android.database.Cursor;

public class SQLiteRec {
	
	private String id;
	private String version;
	private String type;
	private String extra;
	private String date;
	private int size;
	/**
	 * Only setData fills this; both constructors leave it null.
	 */
	private byte[] data;
	
	public SQLiteRec(String id, String vr, String ty, String ex, String dt, int sz) {
		this.id = id;
		this.type = ty;
		this.version = vr;
		this.extra = ex;
		this.date = dt;
		this.size = sz;
	}
	
	/**
	 * Finds columns by name, so their order in the cursor is free, but all six must be present.
	 */
	public SQLiteRec(Cursor c) {
		id = null;
		try {
			id = c.getString(c.getColumnIndex("id")); // 0=id
		} catch (Exception e) {}
		
		if (id == null) {
			id = c.getInt(c.getColumnIndex("id"))+""; // 0=id
		}
		this.version = c.getString(c.getColumnIndex("version"));
		this.type    = c.getString(c.getColumnIndex("type"));
		this.extra   = c.getString(c.getColumnIndex("extra"));
		this.date    = c.getString(c.getColumnIndex("date"));
		this.size    = c.getInt(c.getColumnIndex("size"));
	}
	
	//we ignore dates
	public boolean isTheSame(SQLiteRec rec) {
		boolean result = false;
		if (isSimilar(rec)) { 
			// Checking for similar does both record id and type
			if (version == null ? rec.getVersion() == null : version.equals(rec.getVersion())) { 
				// Means that we have the same version of this id/type pair
				result = true;
			}
		}
		return result;
	}
	
	public boolean isTheSameVersion(SQLiteRec rec) {
		boolean result = false;
		
		// Needs non-null versions on both records; 0 means the two strings are equal.
		if (version.compareTo(rec.getVersion()) == 0) {
			result = true;
		}
		
		return result;
	}
	
	public boolean isSimilar(SQLiteRec rec) {
		boolean result = false;
		// This record's id and type must be non-null; null values on rec just give false.
		if (id.equals(rec.getID()) && type.equals(rec.getType())) {
			result = true;	
		}
		return result;
	}
	
	// Setters
	public void setID(String id) {
		this.id = id;
	}
	
	public void setType(String ty) {
		this.type = ty;
	}
	
	public void setVersion(String vr) {
		this.version = vr;
	}
	
	public void setExtra (String ex) {
		this.extra = ex;
	}
	
	public void setDate(String dt) {
		this.date = dt;
	}
	
	public void setSize(int sz) {
		this.size = sz;
	}
	
	public void setData(byte[] dt) {
		this.data = dt;
	}

// Getters
	
	public String getID() {
		return this.id;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public String getExtra() {
		return this.extra;
	}
	
	public String getDate() {
		return this.date;
	}
	
	public int getSize() {
		return this.size;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	public String getDBName() {
		// A null extra gives "null.db".
		return this.extra + ".db";
	}
}
