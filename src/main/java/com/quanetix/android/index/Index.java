/*
 * Declares what every index tab provides: access to IndexEntry items by position with a
 * current-position cursor, an optional parent and sub-indexes reached through an entry, lookup by
 * text, section data, and running drug interactions over a chosen set of entries.
 */
package com.quanetix.android.index;

import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

public interface Index {
	public IndexEntry getItem(int i);
	public void setCurPosition(int pos);
	public int getCurPosition();
	public int getCurrent();
	public boolean hasParent();
	public Index getParent();
	public int getCatCode();
	public boolean isInteraction();
	public String getImageName();
	public boolean isAlphabetical();
	public String getName();
	public Index getSubIndex(IndexEntry entry, int offsetToUse);
	public int getSize();
	public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> selection);
	public int findEntry(String str);
	public int findEntries(ArrayList<ArrayList<IndexEntry>> result, String word,
			int numofwords, boolean isExact);
	public IndexEntry glimpse(String str);
	public String getSectionData(ArrayList<IndexSection> list);
}
