/*
 * Loads a table of int codes from the first record of the database file "<dbname>_<creatorId>" and
 * finds a code's position in that table. The record holds a 4-byte count followed by that many
 * 4-byte values, each decoded with PalmHelper.getInt. If the file cannot be opened, or it has no
 * records, size stays 0. getPosition then returns -1 for every code, because its scan is bounded
 * by size and not by the array.
 */
package com.quanetix.android.category;

import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PalmHelper;

public class CodeIndex
{
	private int array[] = new int[1];
	private int size = 0;
	
	public CodeIndex(final String dbname, final String base_data_dir, final String creatorId, final String pkg)
	{
		DatabaseFile df = new DatabaseFile(dbname  + "_" + creatorId, 
				UBActivity.getDataDir(base_data_dir, creatorId), 
				creatorId, 
				false /* append */, 
				0 /* attr */, 
				pkg);
		
		if (df.isOK())
		{
			size = 0;
			array = null;
			
			// if empty, create empty index
			if (df.getNumberOfRecords() > 0)
			{
				DatabaseRec rec = df.get(0);

				int bytePos = 0;
				
				byte codes[] = rec.getRecordBytes();
			
				// The count comes from bytes 0 to 3. For example, 3 codes need 4 + 3*4 = 16 bytes
				// in the record.
				size = PalmHelper.getInt((codes[bytePos]),codes[1],
						codes[2], codes[3]);
				
				array = new int[size];
				
				// Values start right after the 4-byte count and advance 4 bytes per code.
				bytePos = 4;

				for (int y = 0; y < size; y++)
				{
					array[y] = PalmHelper.getInt((codes[bytePos]), codes[bytePos+1], 
							codes[bytePos+2], codes[bytePos+3]);
				
					bytePos += 4;
				}
			}
			else
			{
				Log.e("ub", "no records in i database");
			}
		}
		else
		{
			Log.e("ub", "problem opening i database");
		}
	}
	
	public int size() { return(size); }
	
	//returns position
	public int getPosition(int code)
	{
		// This is a linear scan: it returns the index of the first matching code, or -1 when the
		// code is absent.
		int ret = -1;
		
		for (int x = 0; x < size; x++)
		{
			if (array[x] == code)
			{
				ret = x;
				break;
			}
		}
		
		return(ret);
	}
}
