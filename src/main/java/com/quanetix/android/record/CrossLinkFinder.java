package com.quanetix.android.record;

import android.content.Context;
import android.util.SparseIntArray;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Singleton holding every LNK resource record, loaded once on first request. Contexts passed later
 * are not used to reload.
 */
public class CrossLinkFinder {
	private ArrayList<ResourceRec> linkrecs;
	private static CrossLinkFinder instance = null;

	/**
	 * Link ids found for one target category. ids works as a set, with the id as both key and
	 * value.
	 */
	public static class LinkGroup {
		public SparseIntArray ids;
		public String catName;

		public LinkGroup(String name) {
			catName = name;
			ids = new SparseIntArray();
		}
	}

	private CrossLinkFinder(Context context) {
		linkrecs = new ArrayList<ResourceRec>();
		ResourceDB.getResourceDB(context).getResourcesByType(context, "LNK",
				linkrecs, true);
	}

	public static CrossLinkFinder getCrossLinkFinder(Context context) {
		if (instance == null) {
			instance = new CrossLinkFinder(context);
		}

		return instance;
	}

	/**
	 * Returns whether any links were found for the given code
	 * 
	 * @param int
	 *            code - the code to look for
	 * @param ArrayList
	 *            <IndexRecord> links - the returned list of linked
	 *            IndexRecords, sorted by title (not looked up if quick==true)
	 * @param boolean quick - don't look up linked data, just return true
	 *        if linked data available
	 * @return boolean - categories have links
	 */
	public boolean getLinks(final int code, ArrayList<IndexRecord> links,
			boolean quick, final Context context, String dbname) {
		// With no LNK records there are no links, in either mode.
		final int size = linkrecs.size();
		if (size == 0)
			return false;
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		ArrayList<LinkGroup> linkGroups = new ArrayList<LinkGroup>();
		for (int i = 0; i < size; i++) {
			CrossLinkRec rec = new CrossLinkRec(linkrecs.get(i));
			final boolean foundSome = rec.getLinks(context, code, resDB,
					linkGroups, dbname, quick);
			// CrossLinkRec reports true only in quick mode. The first hit ends the scan and leaves
			// links unfilled.
			if (foundSome && quick) {
				return true; // just return quickly
			}
		}
		if (!quick) {
			// now we have a list of SparseIntArrays each with the link ids from
			// a different category
			for (final LinkGroup lg : linkGroups) {
				// links is not cleared first, so entries already in it remain and are sorted
				// together with the new ones.
				links.addAll(CategoriesDB.getCategoriesDB(context)
						.findIndexRecords(context, lg.catName, lg.ids));
			}
			Collections.sort(links, new Comparator<IndexRecord>() {
				@Override
				public int compare(IndexRecord item1, IndexRecord item2) {
					String item1Name = item1.getTitle(context);
					String item2Name = item2.getTitle(context);
					// A null title compares equal to anything, so its position after the sort is
					// not fixed.
					if (item1Name != null && item2Name != null) {
						return item1Name.compareToIgnoreCase(item2Name);
					} else {
						return 0;
					}
				}
			});
			return (links.size() > 0);
		}
		// Reached only in quick mode when no record had links.
		return false;
	}
}
