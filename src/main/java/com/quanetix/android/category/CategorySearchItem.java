/*
 * Builds a search handle for one category and runs text searches against that category's index.
 * The constructor looks up the resource whose extra is "QIS" for the category name and reads a
 * search index number from it. It then asks IndexManager for the matching Index. search passes the
 * query to that index with a cap of MAX_HITS_PER hits, and returns 0 when no index was obtained.
 * addToResultSet is a static helper that callers can share across categories: it removes duplicate
 * entries by keeping a set of name:id:page keys.
 */
package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.ArrayList;
import java.util.HashSet;

public class CategorySearchItem
{
	/**
	 * Passed to findEntries as the hit limit for each call on this category.
	 */
	private final int MAX_HITS_PER = 20;
	
	/**
	 * Stays 0 unless a "QIS" resource yields a number after its first comma.
	 */
	private int searchIndex = 0;
	private String catname = null;
	private String creatorId = null;
	private int catCode = -1;
	private Index pi = null;
	private boolean init = false;
	
	public CategorySearchItem(Context context, String catnamein, int catCodeIn, String creatorId)
	{
		catname = catnamein;
		this.catCode = catCodeIn;
		this.creatorId = creatorId;				
		
		ResourceRec res = ResourceDB.getResourceDB(context).getResourceByExtra(context, catname, "QIS");

		if (res != null)
		{
			String resources = res.getBlobAsString();

			// Only the first comma counts. A blob "x, 7" gives " 7", which is trimmed and parsed
			// to 7. A blob "a,b,3" gives "b,3", which fails to parse, so the index number stays 0.
			int comma = resources.indexOf(',');

			if (comma != -1)
			{
				String indexnum = resources.substring(comma + 1).trim();

				try
				{
					searchIndex = Integer.parseInt(indexnum);
				}
				catch (NumberFormatException e) { }
			}
		}
		
		pi = IndexManager.getSearchableIndex(context, catname, catCodeIn, searchIndex, creatorId);
		init = true;
	}
	
	public boolean isSeachable()
	{
		// init is set at the end of the constructor, so this is true only when IndexManager
		// returned an index.
		return(init && (pi != null));
	}
	
    public int search(Context context, ArrayList<ArrayList<IndexEntry>> resultSetArr, String tosearch, boolean oneShotSearch)
    {
    	int ret = 0;
    	
    	if (!init || pi != null)
    	{
			if (pi == null)
			{
				pi = IndexManager.getSearchableIndex(context, catname, catCode, searchIndex, creatorId);
				init = true;
			}
			
			if (pi != null)
				ret = pi.findEntries(resultSetArr, tosearch, MAX_HITS_PER, oneShotSearch);
    	}

		return(ret);
    }
    
    public String getCatName()
    {
    	return(catname);
    }
    
    public int getCatCode()
    {
    	return(catCode);
    }
    
    public Index getIndex() { return(pi); }
   
	/**
	 * Returns false only when an entry with the same name, id and page is already in the set. With
	 * a null set, every entry is added. A set shared across calls removes duplicates across all of
	 * them, so a second entry keyed "Name:12:3" is dropped.
	 */
	public static boolean addToResultSet(ArrayList<IndexEntry> resultSet, IndexEntry ie, HashSet<String> resultHashSet)
	{
		boolean added = true;
		
		if (resultHashSet == null)
		{
			// no duplicate check without a hash set
			resultSet.add(ie);
		}
		else
		{
			// check if record already exist in resultset
			String mapKey = ie.getName() + ":" + ie.getId() + ":" + ie.getPage();

			//check to be sure we don't already have this record
			if (!resultHashSet.contains(mapKey))
			{
				// The key and the entry are added together, so the set always mirrors the keys of
				// the entries added through it.
				resultHashSet.add(mapKey);
				resultSet.add(ie);
			}
			else
			{
				added = false;
			}
		}
		
		return(added);
	}
}
