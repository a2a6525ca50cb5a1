package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PalmHelper;

import java.util.ArrayList;

/**
 * Parses a LNK record whose extra field names the current category, then
 * collects the linked ids of the other category.
 */
public class CrossLinkRec {
	private ResourceRec rec;
	private int numberOfLinks;

	public CrossLinkRec(ResourceRec recin) {
		rec = recin;
	}

	/**
	 * Returns true if links were found
	 * 
	 * @param int
	 *            code - the id to look for
	 * @param ArrayList
	 *            <CrossLinkFinder.LinkGroup> linkGroups - a group with the
	 *            found ids is added to this list
	 * @param boolean
	 *            quick - if true then return as soon as linked records exist
	 * @return boolean - true if links were found (only reported when quick)
	 */
	public boolean getLinks(final Context context, final int code,
			final ResourceDB resDB,
			final ArrayList<CrossLinkFinder.LinkGroup> linkGroups,
			final String dbname, final boolean quick) {
		byte in[];
		int point = 0, match;
		int start, middle, end;
		int nummatch;
		final CrossLinkFinder.LinkGroup linkGroup;
		String linkingCatName = "";
		final String extra = rec.getExtra();
		// This is a substring test. If neither caret half equals dbname exactly, linkingCatName
		// stays empty and the group is still added.
		if (extra.indexOf(dbname) == -1) {
			// doesn't have the words in it
			return false;
		}
		StringBuilder cn1 = new StringBuilder(), cn2 = new StringBuilder();
		getLNKCatNames(extra, cn1, cn2);
		if (dbname.equals(cn1.toString())) {
			linkingCatName = cn2.toString();
		} else {
			if (dbname.equals(cn2.toString())) {
				linkingCatName = cn1.toString();
			}
		}
		// The group is added before searching, so each record whose extra mentions dbname adds one
		// group, even with no matches.
		linkGroup = new CrossLinkFinder.LinkGroup(linkingCatName);
		linkGroups.add(linkGroup);
		in = rec.getBlob();
		// skip the first two bytes
		point++;
		point++;
		// Blob layout: two skipped bytes, then a 4-byte entry count in bytes 2 to 5. Entries of 9
		// bytes follow from offset 6: a 4-byte code, a 1-byte count, then 4 payload bytes. Entries
		// must be sorted by ascending code.
		numberOfLinks = PalmHelper.getInt(in[point], in[3], in[4], in[5]);
		point += 4;
		start = 0;
		end = numberOfLinks;

		// binary search over 9-byte entries starting at offset 6
		while (start <= end) {
			middle = (end + start) / 2;
			// For example, entry 3 starts at 6 + 3 * 9 = 33.
			point = 6 + (middle * 9);
			nummatch = 0;
			match = 0;
			// An entry that would run past the blob reads as code 0 with count 0.
			if (point + 4 < in.length) {
				match = PalmHelper.getInt(in[point], in[point + 1],
						in[point + 2], in[point + 3]);
				nummatch = in[point + 4];
				point += 5;
			}
			if (match != code) {
				if (code < match) {
					end = middle - 1;
				} else {
					if (code > match) {
						start = middle + 1;
					}
				}
			} else {
				// For a count of 1, the payload at entry offset 5 is the linked id itself.
				if (nummatch == 1) {
					final int linkto = PalmHelper.getInt(in[point],
							in[point + 1], in[point + 2], in[point + 3]);
					if (linkGroup != null) {
						if (linkGroup.ids.get(linkto, -1) == -1) {
							linkGroup.ids.put(linkto, linkto);
							// In quick mode, each newly added id triggers a lookup. True is
							// returned only if the category has a matching index record.
							if (quick) {
								ArrayList<IndexRecord> recs = CategoriesDB
										.getCategoriesDB(context)
										.findIndexRecords(context,
												linkingCatName, linkGroup.ids);
								if (recs.size() > 0) {
									return true;
								}
							}
						}
					}
				} else {
					// Otherwise payload byte 1 is a file number and bytes 2 to 3 a 16-bit offset
					// to count consecutive 4-byte ids. Payload byte 0 is not read. A count byte
					// above 127 reads negative, so no ids are read.
					int fileNum = in[point + 1];
					int fileOffset = PalmHelper.getShort(in[point + 2],
							in[point + 3]);
					// File 0 means the ids sit in this same blob at fileOffset.
					if (fileNum == 0) {
						int tpoint = fileOffset;
						for (int i = 0; i < nummatch; i++) {
							int linkto = PalmHelper.getInt(in[tpoint],
									in[tpoint + 1], in[tpoint + 2],
									in[tpoint + 3]);
							if (linkGroup != null) {
								if (linkGroup.ids.get(linkto, -1) == -1) {
									linkGroup.ids.put(linkto, linkto);
								}
							}
							tpoint += 4;
						}
						if (quick) {
							ArrayList<IndexRecord> recs = CategoriesDB
									.getCategoriesDB(context).findIndexRecords(
											context, linkingCatName,
											linkGroup.ids);
							if (recs.size() > 0) {
								return true;
							}
						}
					} else {
						// retrieve another file
						int rid = rec.getIDasInt();
						// Other files are the resource whose id is this record's id plus fileNum;
						// for example, id 500 with file 2 reads resource 502. A missing resource
						// yields no ids.
						ResourceRec recn = resDB.getResourceByID(context, rid
								+ fileNum);
						if (recn != null) {
							byte in2[] = recn.getBlob();
							int tpoint = fileOffset;
							for (int i = 0; i < nummatch; i++) {
								int linkto = PalmHelper.getInt(in2[tpoint],
										in2[tpoint + 1], in2[tpoint + 2],
										in2[tpoint + 3]);
								if (linkGroup != null) {
									if (linkGroup.ids.get(linkto, -1) == -1) {
										linkGroup.ids.put(linkto, linkto);
									}
								}
								tpoint += 4;
							}
							if (quick) {
								ArrayList<IndexRecord> recs = CategoriesDB
										.getCategoriesDB(context)
										.findIndexRecords(context,
												linkingCatName, linkGroup.ids);
								if (recs.size() > 0) {
									return true;
								}
							}
						}
					}
				}
				// The code was matched, so the search stops here whatever was found.
				break;
			}
		}
		// Without quick this is always the result; the found ids stay in linkGroup.
		return false;
	}

	/**
	 * Retrieve the two category names in the LNK extra field, parsing with
	 * carat
	 * 
	 * @param extra
	 * @param cn1
	 * @param cn2
	 */
	public static void getLNKCatNames(String extra, StringBuilder cn1,
			StringBuilder cn2) {
		// Splits at the first caret, so the second name may still contain carets. Without a caret
		// both builders are left unchanged.
		int caretLoc = extra.indexOf('^');
		if (caretLoc != -1) {
			String catName1 = extra.substring(0, caretLoc);
			String catName2 = extra.substring(caretLoc + 1);
			if (cn1 != null) {
				cn1.append(catName1);
			}
			if (cn2 != null) {
				cn2.append(catName2);
			}
		}
	}

}
