/*
 * Reads a category's index out of byte blobs that ResourceDB returns under the "IND" extra, laid
 * out as fixed-size buckets that each carry a two-character key. init parses the bucket table at a
 * start offset, and realGetItem decompresses one bucket at a time into the entries cache. When a
 * bucket sits in another numbered resource, realGetItem swaps r and otherR. findEntry, findEntries
 * and getSectionData pick a starting bucket by comparing against the two-character keys, then scan
 * items in order. Sub-indexes are child PalmIndex objects that link back to a parent and carry a
 * level one deeper, plus lock state.
 */
package com.quanetix.android.index;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.glimpse.Stemmer;
import com.quanetix.android.resource.DrugInteraction;
import com.quanetix.android.resource.InteractionFile;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.StringFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * Index read from the bucketed "IND" resources of a category.
 */
public class PalmIndex implements Index {
	/**
	 * Category code handed to every IndexEntry built from a bucket.
	 */
	private int catcode = 0;
	/**
	 * Position most recently passed to getSubIndex.
	 */
	private int current = 0;
	private int level = 0;
	private int curPosition = 0;
	private boolean locked = false;
	private boolean lockedRoot = false;
	/**
	 * Total item count, computed in init from the bucket counts.
	 */
	private int fullsize;
	/**
	 * Resource that holds the blob for fileNumber; realGetItem swaps it with otherR.
	 */
	private ResourceRec r;
	private ResourceRec otherR = null;
	/**
	 * -1 means no second resource has been loaded yet.
	 */
	private int otherRnum = -1;
	private PalmIndex parent;
	private PalmIndex child = null;

	private String catName;
	private Context context;
	private String name;
	/** The type of this index. */
	private int type;
	/** The number of the resource that this index is in. */
	private int fileNumber;
	/**
	 * File number at construction; it tells realGetItem when to restore tempOffset after swapping
	 * back.
	 */
	private int rootFileNumber;
	private int offset;
	/**
	 * Start offset in the root resource, kept because offset becomes 0 while another resource is
	 * active.
	 */
	private int tempOffset;
	private int bucketSize;
	private int lastBucketSize;
	private int numberOfBuckets;
	private int[] bucketFiles, bucketOffsets;
	/**
	 * Two-character key per bucket, used to choose which bucket a search starts in.
	 */
	private ABOff[] abOffsets;
	private Vector<Object> entries = new Vector<Object>();
	/**
	 * Bucket whose decoded entries are held in entries; a large value forces the next lookup to
	 * decode.
	 */
	private int cachedBucketNumber;
	/** Whether this index variable has data or not. */
	private boolean ok = true;
	/** The {@link InteractionFile}, if this file is an interaction. */
	private InteractionFile interactionFile = null;

	/**
	 * Builds the sub-index described by entry: it inherits the parent's category and sits one
	 * level deeper.
	 */
	private PalmIndex(Context context, PalmIndex inParent, IndexEntry entry) {
		this.context = context;
		catcode = inParent.getCatcode();
		level = inParent.getLevel() + 1;
		this.parent = inParent;
		catName = inParent.getCatName();
		fileNumber = entry.getFile();
		rootFileNumber = fileNumber;
		name = entry.getName();
		type = entry.getType();
		offset = entry.getOffset();
		tempOffset = offset;
		init();
	}

	/**
	 * Constructor with a tab number.
	 */
	public PalmIndex(Context context, String catname, int catCode, int tabnum) {
		this.context = context;
		// Tab table layout: two skipped bytes, a tab-count byte, then per tab a type byte, a file
		// byte, a two-byte offset and a NUL-terminated name.
		ResourceRec r = ResourceDB.getResourceDB(context).getResourceByExtra(context, catname, "IND");
		if (r != null) {
			byte[] in = r.getBlob();
			int point = 0;
			point++;
			point++;
			// The count is read as a signed byte.
			int nt = in[point];
			int i;
			int[] offsets = new int[nt];
			int[] files = new int[nt];
			catcode = catCode;
			char c;

			int indextype, filenumber, offset;

			for (i = 0; i < nt; i++) {
				point++;
				indextype = in[point];
				point++;
				filenumber = in[point];
				point++;
				offset = PalmHelper.getShort(in[point], in[point + 1]);
				point++;
				files[i] = filenumber;
				offsets[i] = offset;
				String temp = "";
				// Reads name characters until the NUL byte, which leaves point on the terminator
				// for the next record.
				do {
					point++;
					c = (char) in[point];
					if (c != 0)
						temp += c;
				} while (c != 0);

				// Only the tab numbered tabnum fills in the fields and runs init.
				if (i == tabnum) {
					this.catName = catname;
					this.name = temp;
					this.type = indextype;
					fileNumber = filenumber;
					rootFileNumber = filenumber;
					this.offset = offset;
					tempOffset = offset;
					init();
					return;
				}
			}
		} else {
			// No tab table for this category, so isOK reports false.
			ok = false;
		}

	}

	/**
	 * Used by getTabs to build one index per tab.
	 */
	private PalmIndex(Context context, String infilename, String indexname, int indexType, int infileNumber, int inOffset, int catcodein) {
		this.context = context;
		catcode = catcodein;
		this.catName = infilename;
		this.name = indexname;
		type = indexType;
		fileNumber = infileNumber;
		rootFileNumber = fileNumber;
		offset = inOffset;
		tempOffset = inOffset;
		init();
	}

	private int getCatcode() {
		return catcode;
	}

	public Index getSubIndex(IndexEntry entry, int c) {
		current = c;
		child = new PalmIndex(context, this, entry);
		// The child is locked only when this index is locked and one of these holds: it is itself
		// a sub-index, it is a locked root, or c is past a tenth of the size or past DEMO_CONTENT.
		// With size 200 and c 25, 25 > 20 locks it.
		if (isLocked() && (hasParent() || lockedRoot || c > getSize() / 10 || c > DEMO_CONTENT)) {
			child.setLocked(true);
		}
		return child;
	}

	private void init() {
		cachedBucketNumber = 99999;
		// Bucket table at offset: count, bucket size and last bucket size as unsigned bytes, then
		// five bytes per bucket (two key chars, file byte, two-byte offset).
		int point = offset;
		String tmp = catName;
		// File 0 uses the bare category name; any positive file number is appended to it.
		if (fileNumber > 0)
			tmp += fileNumber;
		r = ResourceDB.getResourceDB(context).getResourceByExtra(context, tmp, "IND");
		byte[] in = r.getBlob();
		numberOfBuckets = in[point] & 0xff;
		bucketFiles = new int[numberOfBuckets];
		bucketOffsets = new int[numberOfBuckets];
		abOffsets = new ABOff[numberOfBuckets];
		point++;
		bucketSize = in[point] & 0xff;
		point++;
		lastBucketSize = in[point] & 0xff;

		for (int i = 0; i < numberOfBuckets; i++) {
			point++;
			abOffsets[i] = new ABOff();
			abOffsets[i].a = (char) in[point];
			point++;
			abOffsets[i].b = (char) in[point];
			point++;
			bucketFiles[i] = in[point];
			point++;
			bucketOffsets[i] = PalmHelper.getShort(in[point], in[point + 1]);
			point++;
		}
		if (isInteraction()) {
			// if this is an interactions index, get an instance of the
			// interaction file to use the checkInteractions() method
			interactionFile = new InteractionFile(context, catName);
		}
		// With 4 buckets of 20 and a last bucket of 7, fullsize is 3*20+7 = 67.
		fullsize = ((numberOfBuckets - 1) * bucketSize) + lastBucketSize;
	}

	/**
	 * Returns true if the index variable contains data.
	 */
	public boolean isOK() {
		return ok;
	}

	@Override
	public int getSize() {
		return fullsize;
	}

	@Override
	public String getSectionData(ArrayList<IndexSection> indexSections) {
		// For each letter, finds the first bucket whose key is not below the letter, steps back
		// one, then looks for the first item that starts with that letter. Letters that have no
		// items are left out.
		String[] alpha = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };

		IndexSection s;
		int i, loc, bucketCtr, sectionCtr = 0, lastBucketSearched = 0;

		String sectionData = "";

		for (i = 0; i < alpha.length; i++) {
			for (bucketCtr = lastBucketSearched; bucketCtr < numberOfBuckets; bucketCtr++) {
				String temp = "";
				temp += abOffsets[bucketCtr].a;
				temp += abOffsets[bucketCtr].b;
				if (alpha[i].compareToIgnoreCase(temp) <= 0) {
					break;
				}
			}
			// The previous bucket, whose key is lower, may still hold items beginning with this
			// letter.
			if (bucketCtr > 0) {
				bucketCtr--;
			}
			// Letters rise, so later letters never need to scan buckets before this one.
			lastBucketSearched = bucketCtr;
			int startItem = bucketCtr * bucketSize;
			loc = findEntryInBucket(alpha[i], startItem);
			if (loc != -1) {
				s = new IndexSection(alpha[i], loc);
				indexSections.add(sectionCtr++, s);
				sectionData += s.name + "," + loc + ",";
			}
		}
		return sectionData;
	}

	// locates an entry
	@Override
	public int findEntry(String entry) {
		int i = 0;
		int es = entry.length();
		// An empty search maps to the first item.
		if (es == 0)
			return 0;
		String look = entry.substring(0, Math.min(2, entry.length()));
		for (i = 0; i < numberOfBuckets; i++) {
			String temp = "";
			temp += abOffsets[i].a;
			temp += abOffsets[i].b;
			if (look.compareToIgnoreCase(temp) <= 0) {
				break;
			}
		}
		// went too far
		if (i > 0) {
			i--;
		}
		int startItem = (i) * bucketSize;
		return findEntryInBucket(entry, startItem);
	}

	public int findEntryInBucket(String entry, int start) {
		int comp;
		int i = start;
		int es = entry.length();
		// Compares the entry against each key's prefix of the entry's length, case-insensitively.
		// A key shorter than the entry is compared whole, so "asp" against "as" is greater and the
		// scan continues.
		while (i < fullsize) {
			String key = getItem(i).getName();
			String compKey;
			int subKeyLen = Math.min(es, entry.length());
			if (subKeyLen > key.length()) {
				subKeyLen = key.length();
			}
			compKey = key.substring(0, subKeyLen);

			comp = entry.compareToIgnoreCase(compKey);
			if (comp == 0)
				break;
			else if (comp < 0) {
				i = -1;
				break;
			}
			i++;
		}
		// Running off the end means no match.
		if (i == fullsize)
			i = -1;
		return i;
	}

	@Override
	public IndexEntry getItem(int position) {
		return realGetItem(position);
	}

	/** This is the demo cutoff point */
	public static final int DEMO_CONTENT = 28;

	// reads the top-level tabs of a category and creates an index for each
	public static int getTabs(Context context, String catname, int catCode, Vector<IndexNode> maintabs, Vector<Index> indexes) {
		int point = 0;
		ResourceRec r = ResourceDB.getResourceDB(context).getResourceByExtra(context, catname, "IND");
		byte numberOfTabs;
		if (r == null) {
			numberOfTabs = 0;
		} else {
			byte[] in = r.getBlob();
			point++;
			point++;
			numberOfTabs = in[point];
			int i;
			int[] offsets = new int[numberOfTabs];
			int[] files = new int[numberOfTabs];
			char c;

			int indextype, filenumber, offset;

			for (i = 0; i < numberOfTabs; i++) {
				point++;
				indextype = in[point];
				point++;
				filenumber = in[point];
				point++;
				offset = PalmHelper.getShort(in[point], in[point + 1]);
				point++;
				files[i] = filenumber;
				offsets[i] = offset;
				String temp = "";
				do {
					point++;
					c = (char) in[point];
					if (c != 0)
						temp += c;
				} while (c != 0);

				maintabs.add(new IndexNode(temp));

				indexes.add(new PalmIndex(context, catname, maintabs.elementAt(i).getName(), indextype, filenumber, offset, catCode));
			}
		}
		return numberOfTabs;
	}

	// gets an item by number, loading its bucket if not cached
	private IndexEntry realGetItem(int number) {
		// With bucketSize 20, item 47 lies in bucket 2 at position 7.
		int currentBN = number / bucketSize;
		int bucketItemNumber = number - (bucketSize * currentBN);

		// The bucket lives in a different numbered resource. That resource is loaded into otherR
		// unless it is already there, then swapped into r.
		if (bucketFiles[currentBN] != fileNumber) {
			if (bucketFiles[currentBN] != otherRnum) {
				otherRnum = bucketFiles[currentBN];
				String tmp = catName;
				if (otherRnum > 0)
					tmp += otherRnum;
				Log.i("ub", "otherR tmp: " + tmp);
				otherR = ResourceDB.getResourceDB(context).getResourceByExtra(context, tmp, "IND");
				if (otherR == null) {
					Log.e("ub", "Missing portion of index:" + tmp);
				}
			}
			if (bucketFiles[currentBN] == otherRnum) {
				// swap the r and otherR
				ResourceRec t = r;
				int tnum = otherRnum;
				r = this.otherR;
				otherR = t;
				otherRnum = fileNumber;
				fileNumber = tnum;
				// Bucket offsets in a non-root resource count from 0; only the root resource uses
				// the tab's start offset.
				offset = (fileNumber == rootFileNumber) ? tempOffset : 0;
			}
			// The cached entries came from the previous resource, so they must be decoded again.
			cachedBucketNumber = 9999;
		}

		if (currentBN != cachedBucketNumber) {
			clearCache();
			cachedBucketNumber = currentBN;
		} else {
			// Same bucket as last time: the cached entry is returned, with level and expanded
			// state reset.
			IndexEntry ie = (IndexEntry) entries.elementAt(bucketItemNumber);
			ie.setLevel(level);
			ie.setExpanded(false);
			return ie;
		}

		byte[] in = r.getBlob();

		// account for offsets into real data in this resource
		int point = bucketOffsets[currentBN] + offset;

		// A bucket holds one four-byte record per item, then the compressed names. With 20 items
		// the names begin 80 bytes after base.
		int i = (currentBN == (numberOfBuckets - 1)) ? lastBucketSize : bucketSize;
		int base = point;
		point = point + (i * 4);


		int j;

		DeCompressor decomp = DeCompressor.getDecompressor(context, in, point, true);
		String bucket = decomp.decompress(context, in, point, bucketSize);
		// Names are separated by "|", in the same order as the four-byte records.
		String[] line = StringFilter.getStringArray(bucket, "|");
		for (j = 0; j < line.length; j++) {
			int offs = base + (j * 4);
			IndexEntry ie = new IndexEntry(in, offs, line[j], catcode);
			entries.add(ie);
		}
		IndexEntry ie = (IndexEntry) entries.elementAt(bucketItemNumber);
		ie.setLevel(level);
		ie.setExpanded(false);
		return ie;
	}

	public void clearCache() {
		entries.clear();
	}

	public boolean isInteraction() {
		// type is a bit set, so other flags may be set alongside this one.
		int t = type & IndexEntry.INDEX_INTERACTION;
		return (t != 0);
	}

	public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> drugs) {
		if (isInteraction() && (interactionFile != null)) {
			return interactionFile.checkInteractions(drugs);
		}
		// Non-interaction indexes give null instead of an empty vector.
		return null;
	}

	public boolean isAlphabetical() {
		return ((type & IndexEntry.INDEX_NONALPHA) == 0);
	}

	public String getName() {
		return name;
	}

	public boolean hasParent() {
		return (parent != null);
	}

	public PalmIndex getParent() {
		return parent;
	}

	private String getCatName() {
		return catName;
	}

	private boolean isLocked() {
		return locked;
	}

	private void setLocked(boolean l) {
		locked = l;
	}

	public int getCurrent() {
		return current;
	}

	void setLockedRoot() {
		lockedRoot = true;
	}

	void setLevel(int l) {
		level = l;
	}

	public int getLevel() {
		return level;
	}

	public void setCurPosition(int curPosIn) {
		curPosition = curPosIn;
	}

	public int getCurPosition() {
		return curPosition;
	}

	/**
	 * Writes each index's cursor into the slot for its level and walks up to the root. The array
	 * must be longer than the deepest level.
	 */
	public void fillPositionArray(int[] array) {
		array[getLevel()] = getCurPosition();
		if (hasParent()) {
			getParent().fillPositionArray(array);
		}
	}

	/**
	 * Finds the entries matching the given prefix and adds them to a new
	 * result set. Returns -1 for a one-shot search with an exact match.
	 */
	public int findEntries(ArrayList<ArrayList<IndexEntry>> resultSetArr, String entry, int max, boolean oneShotSearch) {
		int i = 0;
		int es = entry.length();
		if (es == 0)
			return 0;
		// Bucket choice matches findEntry.
		String look = entry.substring(0, Math.min(2, entry.length()));
		for (i = 0; i < numberOfBuckets; i++) {
			String temp = "";
			temp += abOffsets[i].a;
			temp += abOffsets[i].b;
			if (look.compareToIgnoreCase(temp) <= 0) {
				break;
			}
		}
		// went too far
		if (i > 0) {
			i--;
		}
		int startItem = (i) * bucketSize;
		ArrayList<IndexEntry> resultSet = new ArrayList<IndexEntry>();
		// A result set is added even when nothing matches.
		resultSetArr.add(resultSet);
		int findEntries;
		// A one-shot search stops after the first match.
		findEntries = findEntries(resultSet, entry, startItem, oneShotSearch ? 1 : max);
		if (oneShotSearch && resultSet.size() > 0) {
			IndexEntry e = resultSet.get(0);
			// The exact-name check is case-sensitive, although matching is not.
			if (e.getName().equals(entry)) {
				findEntries = -1;
			}

		}
		return findEntries;

	}

	/**
	 * Adds the non-subindex entries matching the prefix, starting at the given
	 * item, until max entries are found.
	 */
	private int findEntries(ArrayList<IndexEntry> resultSet, String entry, int start, int max) {
		IndexEntry ie;
		int comp;
		int found = 0;
		int i = start;
		int es = entry.length();
		// Stops at max matches, at the end of the index, or at the first key that the entry sorts
		// before.
		while (i < fullsize && found < max) {
			ie = getItem(i);
			String key = ie.getName();
			String compKey;
			int subKeyLen = Math.min(es, entry.length());
			if (subKeyLen > key.length()) {
				subKeyLen = key.length();
			}
			compKey = key.substring(0, subKeyLen);

			comp = entry.compareToIgnoreCase(compKey);
			if (comp == 0) {
				// Matching sub-index entries are skipped and not counted toward max.
				if (!ie.isSubindex()) {
					found++;
					CategorySearchItem.addToResultSet(resultSet, ie, null);
				}
				
				
				i++;
			} else if (comp < 0)
				break;
			else {
				i++;
			}
		}

		return found;
	}

	public IndexEntry glimpse(String entry) {
		IndexEntry ie = null;
		if (entry == null)
			return ie;
		// Trailing characters that are not letters or digits are trimmed, so "aspirin?!" becomes
		// "aspirin".
		while (entry.length() > 0 && !Character.isLetterOrDigit(entry.charAt(entry.length() - 1))) {
			entry = entry.substring(0, entry.length() - 1);
		}
		if (entry.length() == 0)
			return ie;
		Log.i("ub", this.catName + " glimpsing for entry: " + entry);
		int iPos = this.findEntry(entry);
		// When no prefix match is found, the search is retried with the stemmed form of the entry.
		if (iPos == -1) {
			Stemmer stemmer = new Stemmer(entry);
			iPos = this.findEntry(stemmer.toString());
		}
		if (iPos != -1) {
			ie = this.getItem(iPos);
		}
		return ie;
	}

	@Override
	public String getImageName() {
		// Returns no image name and a category code of -1, whatever catcode holds.
		return null;
	}

	@Override
	public int getCatCode() {
		return -1;
	}

}
