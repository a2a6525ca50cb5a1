/*
 * Reads and writes Palm-style .pdb database files, each laid out as a header handled by
 * DatabaseHdrType, then one 8-byte entry per record starting at byte 78 (4-byte offset, attribute
 * byte, three more bytes), then the record data. The loading constructor parses the header and
 * entries and pulls every record's bytes into the records list; open re-reads only the header
 * count. Callers edit the in-memory list with add, deleteRec and removeAll, which keep numRecords
 * in step, then writeToFile rebuilds the whole file. A database whose name starts with "z_" gets a
 * companion "i_" file holding an index of record codes, which is written and deleted alongside it.
 */
package com.quanetix.android.utility;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public class DatabaseFile
{
	/**
	 * Record count used by every loop and offset calculation; set from the header on load and kept
	 * equal to records.size() by add, deleteRec and removeAll.
	 */
	private int numRecords = 0;
	/**
	 * Cleared by any read failure and by readNthItem on an out-of-range position; once false it
	 * stays false until open or a new load.
	 */
	private boolean databaseok = true;
	/**
	 * Holds DatabaseRec objects typed as Object, so each read casts back to DatabaseRec.
	 */
	private ArrayList<Object> records = new ArrayList<Object>();
	/**
	 * File name after ':' and '/' are turned into 'a' and ".pdb" is added.
	 */
	private String dbname;
	/**
	 * Name stored inside the header; taken from the file's header on load, or the given filename
	 * when the header fails to parse.
	 */
	private String dhtname;
	private String fullName;
	public String path;
	private String creatorId;
	private boolean sortit;
	private String packageName;
	
	/**
	 * Sets only path and creator, so dbname and fullName stay null and the record list stays empty
	 * until open or add are used.
	 */
	public DatabaseFile(String path, String cid)
	{
		this.path = path;
		this.creatorId = cid;
	}
	
	public String getPath(){
		return path;
	}


	/**
	 * Returns true when the derived file has a nonzero length; File.length gives 0 for a missing
	 * file, so missing and empty files both yield false.
	 */
	public static boolean checkDatabaseFile(String path, String filename)
	{
		long filesize = 0;
		String dbname = filename;
		String fullName = File.separator + path;
		dbname = dbname.replace(':', 'a');
		dbname = dbname.replace('/', 'a');
		if (!fullName.endsWith("/"))
			fullName = fullName + "/";
		fullName = fullName + dbname;
		if (!fullName.endsWith(".pdb"))
			fullName = fullName + ".pdb";
		if (!dbname.endsWith(".pdb"))
			dbname = dbname + ".pdb";
		File file = new File(fullName);		
		try
		{
			filesize = file.length();
		}
		catch (Exception e)
		{
		
		}
		if (filesize == 0)
			return false;
		return true;
		
	}
	
	
	/**
	 * Re-reads only the header to refresh numRecords and does not touch the records list, so get
	 * and getRecordBytes still see whatever was there before.
	 */
	public void open(String name, String cid, boolean sortin, boolean addExt)
	{
		creatorId = cid;
		dbname = name;
		sortit = sortin;
		numRecords = 0;
		DataInputStream in = null;
		fullName = File.separator + path;
		databaseok = true;
		if (fullName.length() > 0)
		{
			if (!fullName.endsWith("" + File.separatorChar))
			{
				fullName = fullName + File.separatorChar;
			}
		}
		dbname = dbname.replace(':', 'a');
		dbname = dbname.replace('/', 'a');		

        fullName = fullName + dbname;
        // With addExt set, ".pdb" is appended even if the name already ends with it, unlike the
        // loading constructor, which checks first.
        if (addExt)
        	fullName = fullName + ".pdb";
		if (!dbname.endsWith(".pdb"))
			dbname = dbname + ".pdb";
        try
        {   	
            File file = new File(fullName);
            FileInputStream fis = new FileInputStream(file);
            in = new DataInputStream(new BufferedInputStream(fis, 64000));
            if (in.available() > 0){
                DatabaseHdrType dht = new DatabaseHdrType();
                // The mark at byte 0 lets the header reader rewind; a header that fails to parse
                // leaves numRecords at 0.
                in.mark(64000);
                if(dht.read(in))
                {
                    numRecords = dht.getNumRecords();
                }	
            }
            in.close();
        }
        catch(Exception e)
        {
        	Log.e("ub", e.getMessage() + " (2)");
        	databaseok = false;
            try
            {
            	if (in != null)
            		in.close();                
            }
            catch(IOException ioexception) { }
        }

	}

	/**
	 * Loads the header, all record entries and then each record's bytes, keeping at most maxread
	 * bytes per record when maxread is nonzero.
	 */
	public DatabaseFile(String filename, String path, String cid, boolean sortin, int maxread, String packageName)
	{
		this.path = path;
		creatorId = cid;
		sortit = sortin;
		dhtname = filename;
		dbname = filename;
		fullName = File.separator + path;
		this.packageName = packageName;
		int i;		
		DataInputStream in = null;
		int realyRead;
		long filesize = 0;
		dbname = dbname.replace(':', 'a');
		dbname = dbname.replace('/', 'a');
		if (!fullName.endsWith("/"))
			fullName = fullName + "/";
		fullName = fullName + dbname;
		if (!fullName.endsWith(".pdb"))
			fullName = fullName + ".pdb";
		if (!dbname.endsWith(".pdb"))
			dbname = dbname + ".pdb";
		
		databaseok = true;
		FileInputStream fis;
		File file = new File(fullName);
		
		try
		{
			fis = new FileInputStream(fullName);
			filesize = file.length();
			// An empty file marks the database bad and leaves in null, so both record loops below
			// are skipped.
			if (filesize > 0){			
				DatabaseHdrType dht = new DatabaseHdrType();
				// read the Palm database header
				in = new DataInputStream(new BufferedInputStream(fis, 64000));
				
				in.mark(64000);
				if(dht.read(in))
				{
					numRecords = dht.getNumRecords();
					dhtname = dht.getName();
				}
				else{
					dhtname = filename;
				}
			}
			else
				databaseok = false;
			
			// read the records
			for(i = 0; i < numRecords && in != null; i++)
			{
				DatabaseRec rec;
				// Each 8-byte entry is the record's offset, one attribute byte and three bytes
				// that are read and discarded.
				int localid = in.readInt();
				byte attribs = in.readByte();
				in.readByte(); // category
				in.readByte(); // second unique id
				in.readByte(); // third unique id
	
				rec = new DatabaseRec();
				rec.setOffset(localid);
				rec.setPosInFile(i);
				rec.setAttributes(attribs);
				records.add(rec);		
			}
			//now read it in
			if (databaseok && in != null){
				for(i = 0; i < numRecords; i++)
				{
					DatabaseRec rec, rec_tmp;
					int readamount;
					rec = (DatabaseRec)records.get(i);
					// Stream is past the header and entries here, so it rewinds to byte 0 and
					// skips to the first record; later records are read straight on, which relies
					// on offsets rising in entry order.
					if (i == 0){
						in.reset();
						in.skipBytes(rec.getOffset());
					}
					// A record's length is the gap to the next offset, and the last runs to end of
					// file; for offsets 100 and 150 in a 180-byte file this gives 50 and 30.
					if (i < numRecords - 1)
					{
						rec_tmp = (DatabaseRec)records.get(i + 1);
						readamount = rec_tmp.getOffset() - rec.getOffset();
					}
					else
					{
						readamount = (int)filesize - rec.getOffset();
					}
					if (maxread == 0) 
						realyRead = readamount;	
					else realyRead = Math.min(maxread, readamount);
					
					byte[] record = new byte[realyRead];
					int numBytesRead = in.read(record);
					// Skipping the unread tail keeps the stream on the next record; with maxread
					// 20 the records above keep 20 bytes each and skip 30 and 10.
					if (maxread != 0)
						in.skipBytes(readamount - realyRead);	
					
					if (numBytesRead != realyRead)
					{
						Log.e("ub", "unexpected end of file");
						databaseok = false;
						break;
					}
					rec.setRecordBytes(record);
					// Size keeps the full on-disk length even when fewer bytes were kept.
					rec.setSize(readamount);			
				}
			}
			
			if (in != null){
				in.close();
			}
			fis.close();
			fis = null;
			in = null;
		}
		catch (Exception e)
		{	
			Log.e("ub", e.getMessage() + " (1)");
			databaseok = false;
			
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e2) {}
			}
		}
	}

	public boolean isOK()
	{
		return databaseok;
	}

	/**
	 * Index bounds are those of the ArrayList, which throws for a position outside 0 to size-1.
	 */
	public DatabaseRec get(int i)
	{
		DatabaseRec rec = null;
		rec = (DatabaseRec)records.get(i);
		return rec;
	}

	public void add(DatabaseRec rec)
	{
		records.add(rec);
		numRecords++;
	}		

	public void deleteRec(int i){
		records.remove(i);
		numRecords--;
	}

	public void removeAll()
	{
		records.clear();
		numRecords = 0;
	}

	
	public static void deleteDB(String path, String cid, String name)
	{
		deleteDB(path, cid, name, false);
	}
	
	/**
	 * With addCreator the name becomes name_cid.pdb; unlike the loaders, ':' and '/' are not
	 * replaced here.
	 */
	public static void deleteDB(String path, String cid, String db_name, boolean addCreator)
	{
		String dbpathtemp = File.separator + path;
		String dbname = db_name;
		if (dbpathtemp.length() > 0)
		{
			if (!dbpathtemp.endsWith("" + File.separatorChar))
				dbpathtemp = dbpathtemp + File.separatorChar;
		}
		if (addCreator)
		{
			dbname += "_";
			dbname += cid;
		}
		if (!dbname.endsWith(".pdb"))
			dbname = dbname + ".pdb";
		dbpathtemp = dbpathtemp + dbname;
		File file = new File(dbpathtemp);
		if (file.exists())
			if (!file.delete())
				Log.e("ub", "Failed to delete '" + dbname + "' (1)");
		// Deleting "z_data.pdb" also deletes "i_data.pdb"; the recursion stops because the new
		// name no longer starts with "z_".
		if (dbname.startsWith("z_"))
		{
			String name = "i_" + dbname.substring(2, dbname.length());
			deleteDB(path, cid, name);
		}
	}

	/**
	 * Uses the stored dbname, so it needs a prior load or open to have set it.
	 */
	public void deleteDatabase()
	{
		String dbpathtemp = File.separator + path;
		if (dbpathtemp.length() > 0)
		{
			if (!dbpathtemp.endsWith("" + File.separatorChar))
				dbpathtemp = dbpathtemp + File.separatorChar;
		}
		dbpathtemp = dbpathtemp + dbname;
		File file = new File(dbpathtemp);
		if (file.exists())
			if (!file.delete())
				Log.e("ub", "Failed to delete '" + dbname + "' (2)");
		if (dbname.startsWith("z_"))
		{
			String name = "i_" + dbname.substring(2, dbname.length());
			deleteDB(path, creatorId, name);
		}
	}

	/**
	 * Reads from name_cid.pdb, skipping offset bytes and then filling buf; returns false only on
	 * an IOException, including a missing file, while an empty file returns true with buf
	 * untouched.
	 */
	public static boolean readFromFile(String path, String cid, String db_name, int offset, byte[]buf, int size) {
		String dbname = db_name;
		String dbpathtemp = File.separator + path;
		if (dbpathtemp.length() > 0)
		{
			if (!dbpathtemp.endsWith("" + File.separatorChar))
				dbpathtemp = dbpathtemp + File.separatorChar;
		}
		dbname = dbname.replace(':', 'a');
		dbname = dbname.replace('/', 'a');
		dbname += '_';
		dbname += cid;
		
		if (!dbname.endsWith(".pdb"))
			dbname = dbname + ".pdb";

		dbpathtemp = dbpathtemp + dbname;

		DataInputStream in = null;
		FileInputStream fis = null;
		boolean ret = true;

		try{
			File file = new File(dbpathtemp);
			fis = new FileInputStream(file);
			in = new DataInputStream(new BufferedInputStream(fis, 64000));
			if (in.available() > 0){
				in.skipBytes(offset);
				in.read(buf);
			}
			fis.close();
			fis = null;
			in.close();
			in = null;
		}
		catch(IOException e){
			try{
				if (fis != null)
					fis.close();
				if (in != null)
					in.close();

			}
			catch (Exception eRet){
			}	
			ret = false;			
		}
		
		return ret;
	}	

	
	
	/**
	 * Reads one record straight from disk without using the in-memory list, returning null when
	 * pos is out of range or the read comes up short.
	 */
	public DatabaseRec readNthItem(int pos)
	{
		DatabaseRec rec;
		
		rec = new DatabaseRec();
		DataInputStream in = null;

		try
		{
			File file = new File(fullName);
			
			
			if (!dbname.endsWith(".pdb"))
					dbname = dbname + ".pdb";
			
			FileInputStream fis = new FileInputStream(
					File.separator + path +  dbname);
			in = new DataInputStream(new BufferedInputStream(fis, 64000));
			
			if (in.available() > 0){
				long filesize = file.length();
				int retsize = 8;
				// Entry pos sits at byte 78 + 8*pos, so entry 2 is at byte 94.
				int jump = pos * retsize + 78;
				
				int readamount = 0;
				in.mark(64000);
				
				in.skipBytes(jump); 
				
				if (pos < numRecords){
					int localid = in.readInt();
					rec.setOffset(localid);
					rec.setPosInFile(pos);
					// The first readInt spans this entry's attribute and the three bytes after it;
					// the second is the next entry's offset.
					if (pos < numRecords - 1){
						in.readInt();
						int nextpos = in.readInt();
						readamount = nextpos - rec.getOffset();
					}
					else{						
						readamount = (int)filesize - rec.getOffset();
					}
				}
				else
					databaseok = false;				

				if (databaseok)
				{
					// Rewinds to the mark at byte 0 so the skip below is an absolute offset into
					// the file.
					in.reset();
					in.skipBytes(rec.getOffset());
					byte[] record = new byte[readamount];
					int numBytesRead = in.read(record);
					if (numBytesRead == readamount)
					{		
						DatabaseRec rec1 = new DatabaseRec(record, numBytesRead);
						rec1.setOffset(rec.getOffset());
						rec1.setPosInFile(rec.getPosInFile()); 				
						in.close();
						in = null;
						return rec1;
					}
					
					in.close();

				}
			}
			else
				Log.i("ub", "Unable to open database.");
			fis.close();
			fis = null;
			in.close();
			in = null;
		}
		catch (IOException e){
			Log.e("ub", e.getMessage() + " (4)");
			
			if (in != null){
				try
				{
					in.close();
				}
				catch (Exception e1) {}
			}
		}
		
		return null;
	}

	/**
	 * Writes 1 into the attribute byte of entry pos in place, 4 bytes into its entry; an
	 * unwritable file returns false, an empty one returns true unchanged.
	 */
	public boolean deleteNthItem(int pos)
	{
		RandomAccessFile out = null;
		boolean ret = true;

		try{
			File file = new File(fullName);

			if (file.canWrite()){
				long filesize = file.length();
				out = new RandomAccessFile(file, "rw");				
				if (filesize > 0){				
					byte[] pbuf = new byte[1];
					pbuf[0] = 1;
					int retsize = 8;
					long jump = pos * retsize + 78 + 4;
					out.seek(jump);
					out.write(pbuf, 0, 1);
					out.close();
					out = null;				
				}
			}
			else
				ret = false;
		}
		
		catch (IOException eu){

			if (out != null)
			{
				try{
					out.close();
				}
				catch (Exception e) {}
			}
			ret = false;
		}
		return ret;
	}

	private void writeIndex(){

		// Big-endian layout: the record count, then each record's code; two records with codes 5
		// and 7 give 00 00 00 02 00 00 00 05 00 00 00 07.
		byte[]index = new byte[(numRecords + 1) * 4];

		int p = 0;
		index[p + 3] = (byte)(numRecords & 0xff);
		index[p + 2] = (byte)(numRecords >> 8 & 0xff);
		index[p + 1] = (byte)(numRecords >> 16 & 0xff);
		index[p + 0] = (byte)(numRecords >> 24 & 0xff);

		for(int i = 0; i < numRecords; i++){
			DatabaseRec rec = (DatabaseRec)records.get(i);
			int code = rec.getCode();
			p = (i + 1) * 4;
			index[p + 3] = (byte)(code & 0xff);
			index[p + 2] = (byte)(code >> 8 & 0xff);
			index[p + 1] = (byte)(code >> 16 & 0xff);
			index[p + 0] = (byte)(code >> 24 & 0xff);
		}

		DatabaseRec rec = new DatabaseRec(index, index.length);		
		// Swaps the "z_" prefix for "i_", so the whole index goes into a single record of "i_..."
		// with the same path and creator.
		String name = "i_" + dbname.substring(2, dbname.length());	
		
		// The constructor loads any existing index file, so removeAll clears it before the one new
		// record is added; its "i_" name keeps writeToFile from recursing here.
		DatabaseFile df = new DatabaseFile(name, path, creatorId, false, 0, packageName);
		df.removeAll();
		df.add(rec);
		df.writeToFile();
	}


	
	byte[] getRecordBytes(int i){
		DatabaseRec rec = (DatabaseRec)records.get(i);
		return rec.getRecordBytes();		
	}


	
	/**
	 * Rebuilds the list in the order set by DatabaseRecComparator; entry positions in the written
	 * file follow this order.
	 */
	public void sort(){
		Object[]a  = records.toArray(); 
		try{
			Arrays.sort(a, new DatabaseRecComparator());
		}
		catch (java.lang.ClassCastException pEx) {
			throw pEx;
		}
		records.clear();
		for (int i = 0; i < a.length; i++)
		{
			records.add(a[i]);
		}
	}

	
	public boolean writeToFile()
	{
		return writeToFile("");
	}
	
	/**
	 * An empty dbNam writes under the stored dbname; otherwise dbNam names the target file.
	 */
	public boolean writeToFile(String dbNam)
	{
		DatabaseHdrType dht = new DatabaseHdrType();
		boolean cancel = false;
		
		if (sortit){
			sort();
		}
		
		dht.setNumRecords(numRecords);
		dht.setCreator(PalmHelper.getInt(creatorId));
		dht.setName(dhtname);
		String temp = (dbNam.length() > 0) ? dbNam : dbname;
		// The old file, and its "i_" companion for a "z_" name, are deleted first so the file is
		// always written fresh.
		deleteDB(path, creatorId, temp);

		int filesize = 78 + (8 * numRecords) + 2;
		for (long i = 0; i < numRecords; i++) {
			DatabaseRec rec = (DatabaseRec)records.get((int)i);
			filesize += rec.getSize();			
		}

		int addedsize = 0;

		addedsize = filesize % 16; 	
		filesize += addedsize;

		String filen = temp;
		if (!filen.endsWith(".pdb"))
			filen = filen + ".pdb";
		
		FileOutputStream fos = null;
		DataOutputStream out = null;
		try	{
			String realPath = File.separator + path;
			// create file, its parent directory if it does not exist
			try {
				// Path and file name are joined with no separator, so the file lands inside the
				// directory only when path ends with one.
				fos = new FileOutputStream(realPath + filen);
				out = new DataOutputStream(fos);	
			} 
			catch (IOException e) {
				// When opening fails, the directory chain is created and the file made before
				// trying again.
				File file = new File(realPath);
				file.mkdirs();
				File file1 = new File(realPath + filen);
				file1.createNewFile();
				fos = new FileOutputStream(file1);
				out = new DataOutputStream(fos);							
			}
			if (out != null){
				// First record data starts after the 78-byte header, 8 bytes per entry and the
				// 2-byte gap written below; two records of 10 and 20 bytes get offsets 96 and 106.
				int offset = 80 + numRecords * 8;
				dht.writeHeader(out);
				DatabaseRec rec;
				
				for(int i = 0; i < numRecords; i++){
					rec = (DatabaseRec)records.get(i);
					out.writeInt(offset); // address of the record
					out.writeByte(rec.getAttributes()); 	// first attribute byte
					out.writeByte(0); 	// category
					out.writeByte(0); 	// second unique id
					out.writeByte(0); 	// third unique id

					// Offsets advance by the actual byte array length, not getSize, so records
					// loaded with a maxread limit are written truncated.
					offset += rec.getRecordBytes().length;
				}
				out.writeShort(0);
				for(int i = 0; i < numRecords; i++)
				{										
					rec = (DatabaseRec)records.get(i);
					out.write(rec.getRecordBytes());
				}
				out.flush();
				out.close();
				out = null;
				fos.close();
				fos = null;				
			}
		}
		catch (IOException pEx) {
			Log.e("ub", pEx.getMessage() + " (5)");
			if (out != null){
				try{
					out.flush();
					out.close();
					out = null;
				}
				catch (IOException e) {}
			}
			cancel = true;
		}
		
		// Cleanup deletes the file named by the stored dbname, even when dbNam named a different
		// target.
		if (cancel){
			deleteDatabase();
			return false;
		}
		
		// The index is refreshed only after a successful write and always follows the stored
		// dbname, not dbNam.
		if (dbname.startsWith("z_")){
			writeIndex();
		}
		return true;
	}

	public int getNumberOfRecords()
	{
		return numRecords;
	}
	
	/**
	 * Both names get ".pdb" if missing and resolve as separator + path + name.
	 */
	public void renameDB(String newName)
	{
		String filen = dbname;
		if (!filen.endsWith(".pdb"))
			filen = filen + ".pdb";
		String newfilen = newName;
		if (!newfilen.endsWith(".pdb"))
			newfilen = newfilen + ".pdb";
		File oldFileName = new File(File.separator + path + filen);
		File newFileName = new File(File.separator + path + newfilen);
		oldFileName.renameTo(newFileName);
	}
}
