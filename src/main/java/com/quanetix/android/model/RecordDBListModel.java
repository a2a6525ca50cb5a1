/*
 * Keeps a record list in step with a RecordDB. The constructor loads every stored record, and add,
 * remove and clear change the in-memory list first and then the database.
 */
package com.quanetix.android.model;

import android.app.Activity;

import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;

/**
 * extension of RecordListModel that also manages the database of records
 * main difference from regular RecordListModel is integrated database operations
 */
public class RecordDBListModel extends RecordListModel
{
	private RecordDB db = null;

	public RecordDBListModel(Activity activity, RecordDB db)
	{
		super(activity);
		this.db = db;
		setRecs(this.db);
	}

	@Override
	public boolean addRecord(Record newRec)
	{
		// The record is stamped before adding, so an insert and a duplicate both carry the current
		// time, and for a duplicate the database updates the stored time of the matching record.
		newRec.setTime(System.currentTimeMillis());
		boolean added = super.addRecord(newRec);
		if (added)
			db.addRecord(newRec);
		else if (!added && newRec != null)
			db.updateRecordTime(newRec, newRec.getTime());
		return added;
	}

	@Override
	public boolean remove(Record r)
	{
		boolean removed = super.remove(r);
		// The database is changed only when the in-memory list actually held the record.
		if (removed)
			db.removeRecord(r);
		return removed;
	}

	@Override
	public void removeAll()
	{
		super.removeAll();
		db.removeAll();
	}

	public boolean containsRecord(Record r)
	{
		// Checks the database, not the in-memory list.
		return db.containsRecord(getContext(), r);
	}
	
	public void refreshFromDB()
	{
		setRecs(db);
	}
}
