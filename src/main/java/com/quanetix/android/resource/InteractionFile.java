/*
 * Loads a category's interaction tables, stored as "INT" resource records, and checks sets of
 * drugs against them. The constructor copies the category's first record and its numbered
 * follow-ups into files. checkInteractions then calls checkFile once for each unique pair of
 * drugs. checkFile walks the per-drug index in files[0] to that drug's record list and recurses
 * through multi-drug groups until plain records can be compared. Matches are collected into a
 * Vector and sorted by ascending significance with DIComparator.
 */
package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.index.IndexEntry;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/*
 * Helper class to provide access to the Master Interactions file.
 */
public class InteractionFile 
{
	/**
	 * One byte array per interaction file. files[0] also holds the shared header and the per-drug
	 * index, and each index entry names the row that holds a drug's records.
	 */
	private byte[][] files;
	
	private boolean debug;
	
	/**
	 * Orders interactions by ascending significance. Significance comes from one unsigned byte (0
	 * to 255), so the subtraction cannot overflow.
	 */
	public class DIComparator implements Comparator<Object> 
	{
		public int compare(Object o1, Object o2)
        { 
			DrugInteraction di1 = (DrugInteraction) o1;
			DrugInteraction di2 = (DrugInteraction) o2;
			
			return (di1.getSignif() - di2.getSignif());
		} 
	}
	
	public InteractionFile(Context gContext, String catName)
	{
		files = null;
		debug = false;
		
		// grab interactions resources
		ResourceDB resDB = ResourceDB.getResourceDB(gContext);		
        // If no record with this extra and type "INT" exists, files stays null and
        // checkInteractions returns null.
        ResourceRec interactionsResRec = resDB.getResourceByExtra(gContext, catName, "INT"); 
        if (interactionsResRec != null) {
			int dimensions[] = new int[2];
			byte[] blob = interactionsResRec.getBlob();
			// Byte 1 of the first file is the number of files, counting this one. For example, 3
			// files means catName, then catName1 and catName2 are loaded by the loop below.
			byte numFiles = blob[1];
			
			dimensions[0] = numFiles;
			dimensions[1] = 1;
			// Creates numFiles rows of one byte each; a row whose record is not found keeps that
			// one-byte array.
			files = (byte[][])Array.newInstance(Byte.TYPE, dimensions);
			
			files[0] = new byte[blob.length];
			System.arraycopy(blob, 0, files[0], 0, blob.length);
			
			for (int fileCtr = 1; fileCtr < (int) numFiles; fileCtr++) {
				String namePlusNumber = catName + fileCtr;
				interactionsResRec = resDB.getResourceByExtra(gContext, namePlusNumber, "INT"); 
                if (interactionsResRec != null) {
					blob = interactionsResRec.getBlob();
					files[fileCtr] = new byte[blob.length];
					System.arraycopy(blob, 0, files[fileCtr], 0, blob.length);
                }
			}
        }
	}	
	
	/**
	 * Returns null when no table was loaded; otherwise returns a possibly empty list of the
	 * interactions found among the given drugs, sorted by significance.
	 */
	public Vector<DrugInteraction> checkInteractions(Set<IndexEntry> drugs)
	{
		Vector<DrugInteraction> interactionList = null;
		
		if (files == null)
		{
		}
		else
		{
			interactionList = new Vector<DrugInteraction>();
		
			// check drugset for multi drug groups and add
			// their members to a copy of the drug set
			HashSet<IndexEntry> drg = new HashSet<IndexEntry>(drugs);
			
			Object[] drugArray = drugs.toArray();
			
			for (int idx = 0; idx < drugArray.length; idx++)
			{
				IndexEntry drugA = (IndexEntry)drugArray[idx];
				isMulti(drg, drugA.getId(), true);
			}
			
			for (int i = 0; i < drugArray.length; i++)
			{
				IndexEntry drugA = (IndexEntry)drugArray[i];			
	
				// Check whether the drug is a multi-drug group
				isMulti(drugs, drugA.getId(), false);
				
				// Examine each unique drug pair
				for (int j = i+1; j < drugArray.length; j++) {
					IndexEntry drugB = (IndexEntry)drugArray[j];
					if (drugA.getId() != drugB.getId())
						checkFile((IndexEntry)drugArray[i], (IndexEntry)drugArray[j], interactionList);
				}
			}
			
			Collections.sort(interactionList, new DIComparator());
		}
		
		return interactionList;
	}

	/**
	 * Reads both drugs' index entries from files[0] and appends matches to interactionList,
	 * recursing into group members. It returns a message only when nothing was loaded, otherwise
	 * null.
	 */
	private String checkFile(IndexEntry drugA, IndexEntry drugB, Vector<DrugInteraction> interactionList)
	{
		String result = null;

		if (files == null)
		{
			result = "<message>Not initialized</message>";					
		}
		else
		{
			// Get and set General Header Information -- common to 1st file, which is at files[0]
			byte[] fileOne = files[0];
			int version = unsignedByteToInt(fileOne[0]);
			int numberoffiles = unsignedByteToInt(fileOne[1]);
			int numberofitems = getInt(fileOne[2], fileOne[3], fileOne[4], fileOne[5]);
			int sizeOfRecord = unsignedByteToInt(fileOne[6]);
			int journalCodeAdjust = getInt(fileOne[7], fileOne[8], fileOne[9], fileOne[10]);
	
			if (debug) {
				System.out.println("Version:" + version);
				System.out.println("Number of files:" + numberoffiles);
				System.out.println("Number of Drug Group Codes:" + numberofitems);
				System.out.println("Size of one record:" + sizeOfRecord);
				System.out.println("Adjustment to make to Journals Codes:" + journalCodeAdjust);				
			}
			
			// Index entries are 6 bytes each and follow the 11-byte header: a 2-byte id, a 1-byte
			// record count, a 1-byte file number and a 2-byte offset. For example, id 3 starts at
			// (3-1)*6+11 = 23.
			int headstart_a = ((drugA.getId() - 1) * 6) + 11;
			int headstart_b = ((drugB.getId() - 1) * 6) + 11;

			int item_a = getShort(fileOne[headstart_a], fileOne[headstart_a+1]);
			int item_b = getShort(fileOne[headstart_b], fileOne[headstart_b+1]);
	
			// verify matching IDs
			if ((item_a != drugA.getId()) || (item_b != drugB.getId()))
				System.out.println("PROBLEMS");
	 
			int count_a = unsignedByteToInt(fileOne[headstart_a+2]);
			int count_b = unsignedByteToInt(fileOne[headstart_b+2]);

			int file_a = unsignedByteToInt(fileOne[headstart_a+3]);
			int file_b = unsignedByteToInt(fileOne[headstart_b+3]);

			int offset_a = getShort(fileOne[headstart_a+4], fileOne[headstart_a+5]);
			int offset_b = getShort(fileOne[headstart_b+4], fileOne[headstart_b+5]);
    
			byte[] fileN_a = files[file_a];
			byte[] fileN_b = files[file_b];

			boolean multiFile_a = false, multiFile_b = false;
			
			// A first record whose third byte is 0xFF marks a multi-drug group; its records then
			// list member ids instead of interactions.
			if (unsignedByteToInt(fileN_a[offset_a+2]) == 0xFF) {
				multiFile_a = true;
			}
			
			if (unsignedByteToInt(fileN_b[offset_b+2]) == 0xFF)
				multiFile_b = true;
			
			// Swapping puts the group second, so the recursive call expands it through the branch
			// below against the plain drug.
			if (multiFile_b && (!multiFile_a)) {
				// multi-drug handled (push), children of B have same interactions
				result = checkFile(drugB, drugA, interactionList);
			}
			else
			{
				if (multiFile_b)
				{
					for (int i = 0; i < count_b; i++) {
						// Records are sizeOfRecord bytes apart. Each member gets a temporary
						// IndexEntry carrying the group's name, so a match is reported under the
						// group name.
						int toffset = offset_b + (i*sizeOfRecord);
						
						int pitem = getShort(fileN_b[toffset], fileN_b[toffset+1]);

						// multi-drug handled (push), children of B have same interactions
						checkFile(drugA, new IndexEntry(drugB.getName(), pitem, -1, 0, null), interactionList);
					}
				}
				else
				{
					for (int i = 0; i < count_a; i++)
					{
						int toffset = offset_a + (i*sizeOfRecord);
		    	
						int pitem = getShort(fileN_a[toffset], fileN_a[toffset+1]);

						// Group A is expanded with B passed first, so each member's own records
						// are searched for B.
						if (multiFile_a)
						{
							// multi-drug handled (push&pop), children of A have same interactions
							checkFile(drugB, new IndexEntry(drugA.getName(), pitem, -1, 0, null), interactionList);
						}
						else
						{
							// A plain record holds the partner id (2 bytes), the significance (1
							// byte) and the code (2 bytes); the header's adjustment is added to
							// every code.
							int significance = unsignedByteToInt(fileN_a[toffset+2]);
							int code = getShort(fileN_a[toffset+3],fileN_a[toffset+4]);
							code += journalCodeAdjust;
			
							// verify drug item ids match
							if (pitem == drugB.getId())
								interactionList.add(new DrugInteraction(drugA.getName(), drugB.getName(), code, significance));
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/*
	 * isMulti
	 * 
	 * check to see if a drug is a multi-drug group.  If so and the flag checkAll is true, add each group
	 * member to the supplied set.
	 */
	private boolean isMulti(Set<IndexEntry> hset, int drugId, boolean checkAll)
	{
		// Get and set General Header Information -- common to 1st file, which is at files[0]
		byte[] fileOne = files[0];
		int sizeOfRecord = unsignedByteToInt(fileOne[6]);
		
		// Uses the same 6-byte index entry as checkFile; for example, id 1 starts at byte 11.
		int headstart = ((drugId - 1) * 6) + 11;
		
		int count = unsignedByteToInt(fileOne[headstart+2]);

		int file = unsignedByteToInt(fileOne[headstart+3]);

		int offset = getShort(fileOne[headstart+4], fileOne[headstart+5]);
    
		byte[] fileN = files[file];

		boolean multiFile = false;
		
		if (unsignedByteToInt(fileN[offset+2]) == 0xFF) {
			multiFile = true;
			if (checkAll) {
				for (int i = 0; i < count; i++) {
					int toffset = offset + (i*sizeOfRecord);
						
					int pitem = getShort(fileN[toffset], fileN[toffset+1]);
						
					// multi-drug handled
					IndexEntry ie = new IndexEntry("multi-drug item", pitem, -1, 0, null);
					hset.add(ie);
				}
			}
		}
			
		return multiFile;
	}
 
	private static int unsignedByteToInt(byte b) 
	{
		return (int) b & 0xFF;
	}

	/**
	 * Combines four bytes big-endian: 0x00, 0x00, 0x01, 0x02 gives 258. A first byte of 0x80 or
	 * more yields a negative int.
	 */
	private int getInt(byte in1, byte in2, byte in3, byte in4)
	{
		int result = unsignedByteToInt(in1);
		result <<= 8;
		result |= unsignedByteToInt(in2);
		result <<= 8;
		result |= unsignedByteToInt(in3);
		result <<= 8;
		result |= unsignedByteToInt(in4);

		return result;
	}
 
	/**
	 * Combines two bytes big-endian into a value from 0 to 65535; for example, 0x01, 0x2C gives
	 * 300.
	 */
	private int getShort(byte in1, byte in2)
	{
		int result = unsignedByteToInt(in1);
		result <<= 8;
		result |= unsignedByteToInt(in2);
 
		return result;
	}
}
