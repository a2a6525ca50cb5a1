package com.quanetix.android.model;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.Record;

/**
 * model specifically for history of recently viewed records
 * maintains a current selected item and enables moving back and forth
 * between previous currentRecord in history
 * special behavior in addRecord: removes all items in the list ahead of
 * current position
 */
public class RecentListModel extends RecordListModel
{
	public RecentListModel(UBActivity activity) { super(activity); }

	/**
	 * Drops everything after the current position before adding. Example: 5 items with item 1
	 * selected removes items 2 to 4, adds the new record at index 2 and selects it.
	 */
	@Override
	public boolean addRecord(Record newRec)
	{
		// remove all records after curSelectedItem (avoids back/forw chain if user adds new stuff at any point in his back/forw history)
		// note that if curSelectedItem was initialized to lastItem, then this while loop is never entered
		while (curSelectedItem < getCount() - 1)
			removeAt(curSelectedItem + 1);
		boolean added = super.addRecord(newRec);
		// Runs even when the record was a duplicate and not added, so the selection still moves to
		// the last item.
		curSelectedItem = getCount() - 1;
		return added;
	}

	/**
	 * is there something to move back to?
	 */
	public boolean canGoBack() { return curSelectedItem > 0; }
	/**
	 * move back or get null if at beginning of list
	 * if this avoids returning null and instead returns record 0, then its impossible to tell when have already gotten to first or last element
	 */
	public Record moveBack()
	{
		// At position 0 this asks for item -1; getItem catches the error and returns null, so the
		// position is left unchanged.
		Record rec = (Record)getItem(curSelectedItem - 1);
		if (rec != null)
			--curSelectedItem;
		return rec;
	}
	/**
	 * is there something to move forward to?
	 */
	public boolean canGoForward() { return curSelectedItem < getCount() - 1; }
	/**
	 * move forward or get null if at end of list
	 */
	public Record moveForward()
	{
		Record rec = (Record)getItem(curSelectedItem + 1);
		if (rec != null)
			++curSelectedItem;
		return rec;
	}
	
	public void setPosition(int position)
	{
		// -1 is accepted and means nothing is selected, matching the initial value.
		if (position >= -1 && position < this.getCount())
			curSelectedItem = position;
	}

	public int getCurPosition() { return curSelectedItem; }
}
