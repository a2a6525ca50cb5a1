/*
 * Holds one journal issue's metadata and its citation records, and moves them between three forms.
 * The first is a packed byte record, read by init and written by toRawRecord. The second is a
 * length-prefixed record stream, fetched over HTTP by load or parsed from memory by loadFromBytes.
 * The third is a per-journal DatabaseFile that write fills and getRecord and getHtmlDisplay read
 * back. Records gathered by a load stay in the records list until write or clear; a packed record
 * whose issue count is 1 carries its single citation in oneRec instead.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class JournalDB {
	/**
	 * Starts true in every constructor; the load paths set it false on any failure and return it,
	 * and okLoad exposes it.
	 */
	private boolean okload;
	private int journalID;
	/**
	 * Filled by load or loadFromBytes with each new record inserted at index 0, so it holds
	 * records in reverse of stream order; null before a load and again after clear.
	 */
	private ArrayList<CitationRecord> records = null;	
	private boolean deleted = false;
	private String dataDir, issue, issueAbbr, message, name, category;
	private int size, flags;
	
	/**
	 * Set only by init, from the bytes after the four strings; getSize counts it as 1 while
	 * records is null.
	 */
	private CitationRecord oneRec; //when only 1 record
	
	/**
	 * Upper limit on one streamed record's length in the load methods, and the fixed scratch size
	 * toRawRecord packs into before trimming.
	 */
	public static final int KMAXRECORDSIZE = 66000;
	/**
	 * Largest chunk requested by each read of a record body.
	 */
	private final int READAMOUNT = 1024;

	/**
	 * Builds from strings with no records loaded. A null journalIDS or flagsin gives 0, and a
	 * non-numeric flagsin is logged and gives 0, but a non-numeric journalIDS throws
	 * NumberFormatException.
	 */
	public JournalDB(String baseDataDir, String inname, String abbr, String journalIDS, String inMessage, String issuein, String catin, String flagsin, String creatorId) {
        okload = true;
		name = inname;
		message = inMessage;
		issueAbbr = abbr;
		issue = issuein;
		category=catin;
		if(journalIDS != null){
		  journalID = Integer.parseInt(journalIDS);
		}else{
			journalID = 0;
		}
		
		if(flagsin != null){
			try {
				flags = Integer.parseInt(flagsin);
			} catch (NumberFormatException e) {
				flags =0;
				Log.e("ub","bad flag:" + flagsin);
			}
		}else{
			flags = 0;
		}
		
		dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
	}
	
	public JournalDB(byte[] in, String baseDataDir, String creatorId) {
        okload = true;
        init(in, baseDataDir, creatorId, true);
	}
	
    public JournalDB(byte[] in, String baseDataDir, String creatorId, boolean loadData) {
        okload = true;
        init(in, baseDataDir, creatorId, loadData);
    }

    /**
     * Parses the packed layout that toRawRecord writes: bytes 0-3 hold the journal id and bytes
     * 4-7 the flags. Then come name, issueAbbr, issue and message, each a run of bytes ended by a
     * zero byte and read as one char per byte. The input must hold all four terminators, or
     * indexing runs past the end and throws.
     */
    private void init(byte[] in, String baseDataDir, String creatorId, boolean loadData) {
		String mess, count;
		int count2, len, pos;
		len = in.length;
		journalID = PalmHelper.getInt(in[0], in[1], in[2], in[3]);
		flags = PalmHelper.syncHHToHostDWord(in, 4);
		name = "";
		
		pos=8;
		
		while(in[pos] != 0){
			name = name + (char) in[pos];
			pos++;
		}
		
		pos += 1;
		
		issueAbbr = "";
		
		while(in[pos] != 0){
			issueAbbr = issueAbbr + (char) in[pos];
			pos++;
		}
		
		issueAbbr= issueAbbr.trim();
		
		issue = "";
		
		pos += 1;
		
		while(in[pos] != 0){
			issue = issue + (char) in[pos];
			pos++;			
		}
		
		issue = issue.trim();
		
		pos += 1;
		
		mess = "";
		
		while(in[pos] != 0){
			mess = mess + (char) in[pos];
			pos++;			
		}
		pos += 1;
		
		message = mess;
		
		// The last three characters of the trimmed issue give the record count; for example, issue
		// "ABC001" gives 1. An issue shorter than three characters, or with non-digits there,
		// throws.
		count = issue.substring(issue.length()-3, issue.length());
		
		count2 = Integer.parseInt(count);
		
		//if we have one record then read it from the remaining bytes
		if(loadData && (count2 == 1)){ 
			// The single record must take between 10 and 64000 of the remaining bytes; otherwise
			// issue becomes "BAD" and no record is kept.
			if((len-pos) > 9 && (len-pos) < 64001){
				oneRec = new CitationRecord(in, pos, (len-pos), true);
			}else {
				oneRec = null;
				issue = "BAD";
			}
		}else{
			oneRec = null;
		}
		
		dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
	}
	
	public boolean hasOneRecord(){
		return oneRec != null;
	}
	
	/**
	 * Fills buf with up to four bytes, looping because one stream read may return fewer than
	 * asked. Returns how many bytes arrived, or -1 when the stream ends before the first one.
	 */
	private int readWord(InputStream is, byte[] buf) throws IOException {
		int total = 0, n;
		while (total < 4 && (n = is.read(buf, total, 4 - total)) > 0) {
			total += n;
		}
		return total == 0 ? -1 : total;
	}
	
	/**
	 * Downloads baseurl plus a fixed path, /update/data/<journalID>/<issue>.edm?id=<customer_key>,
	 * and parses the body in the same layout as loadFromBytes. Returns okload, or false when an
	 * unexpected exception reaches the outer catch; syncStatus may be null.
	 */
	public boolean load(SyncStatus syncStatus, String baseurl, String customer_key) {
		byte bigBuffer[];
		byte smallBuffer[] = new byte[4];
		StringBuffer newURL;
		newURL = null;
		URL urlObject = null;
		InputStream is = null;
		HttpURLConnection hconn = null;
		CitationRecord record;
		
		int dwRet, count, aCount, rec;
		int value=0, j=0;
		int read;
		
		try{
			newURL = new StringBuffer(baseurl);
            newURL.append("cogniq");
		
			newURL.append("/update/data/" + journalID);

			newURL.append("/");
			newURL.append(issue);
			newURL.append(".edm?id=");
			newURL.append(customer_key);
			
			Log.i("sync", "Downloading " + newURL);
			
			try {
				urlObject = new URL(newURL.toString());
				hconn = (HttpURLConnection) urlObject.openConnection();
				hconn.setUseCaches(false);

				try {
					dwRet=hconn.getResponseCode();
					
					if(dwRet == 200) {
						is = hconn.getInputStream();
						
						records = new ArrayList<>();
						
						rec = 1;
					
						// Stream layout is a four-byte record count, then for each record a
						// four-byte length followed by that many bytes.
						readWord(is, smallBuffer);
	
						aCount = PalmHelper.syncHHToHostDWord(smallBuffer, 0);
						
						read = readWord(is, smallBuffer);
						
						value = PalmHelper.syncHHToHostDWord(smallBuffer, 0);
	
						if(read <= 0){
							if(syncStatus != null) {
								syncStatus.reportError("problem content:" + getName(),false);
							}
							okload = false;
						}
						
						// Trace with aCount 2: on the first pass rec becomes 2, record 1 is read
						// and the next length is taken. On the second pass rec becomes 3, record 2
						// is read and the rec > aCount test ends the loop, so at most aCount
						// records are taken.
						while(read > 0 && rec <= aCount) { 
							rec++;
						
							//stop it from using lots of memory
							if(value > KMAXRECORDSIZE){
								okload = false;
								break;
							}
							// A negative length would make the array allocation throw, so it ends
							// the load as a failure instead.
							if(value < 0){
								okload = false;
								break;
							}
							bigBuffer = new byte[value];
							// Reads the body in chunks of at most READAMOUNT bytes, advancing j by
							// whatever count each read returns.
							for(j=0;j<value;j+=count) {
								count = is.read(bigBuffer, j, Math.min(READAMOUNT,value-j));
							}
							
							record = new CitationRecord(bigBuffer);
	
							// Prepending reverses stream order; write walks the list backwards to
							// restore it.
							records.add(0, record);
							
							read = readWord(is, smallBuffer);
							
							if(read == 0 || rec > aCount){
								break;
							}else{
								value = PalmHelper.syncHHToHostDWord(smallBuffer, 0);
							}
						} 
						is.close();
					} else {
						if(syncStatus != null) {
							syncStatus.reportError("Data Problem Loading :" + newURL + " "  + dwRet,false);
						}
						Log.e("ubsync","JournalDB.load(): " + newURL + " "  + dwRet);
						okload = false;
					}
				} catch(IOException ioe) {
					// Only an unknown-host failure is reported to syncStatus, with its flag true;
					// other I/O errors are just logged and make the result false.
					if(ioe.toString().contains("UnknownHostException")){
						if(syncStatus != null) {
							syncStatus.reportError(ioe.toString(),true);
						}
					}
					okload = false;
					if(is != null) {
						try {
							is.close();
						} catch(Exception ex) {
							// Don't really care, but catch it anyway. 
						}
					}
					Log.e("ubsync","JournalDB.load(): " + ioe);
				}
			} catch(MalformedURLException me) {
			    okload = false;
				if(syncStatus != null) {
					syncStatus.reportError(me.toString(),true);
				}
				Log.e("ubsync","JournalDB.load(): " + me);
			}
		} catch(Exception pEx) {
			if(syncStatus != null) {
				syncStatus.reportError(pEx.toString(),true);
			}
			Log.e("ubsync","JournalDB.load(): " + pEx);
			return false;
		}
		return okload;
	}

	/**
	 * Parses the same count-then-length-prefixed layout as load, but from an in-memory array. It
	 * resets okload first, so each call reports its own outcome. A body shorter than its declared
	 * length throws inside and the method returns false.
	 */
	public boolean loadFromBytes(byte data[]) {
		byte bigBuffer[];
		byte smallBuffer[] = new byte[4];
		InputStream is = null;
        CitationRecord record;

		int count, aCount, rec;
		int value=0, j=0;
		int read;

        okload = true;
		
		try{		
			is = new ByteArrayInputStream(data);
			
			records = new ArrayList<>();
			
			rec = 1;
		
			is.read(smallBuffer, 0, 4);

			aCount = PalmHelper.syncHHToHostDWord(smallBuffer, 0);
			
			read = is.read(smallBuffer, 0, 4);
			
			value = PalmHelper.syncHHToHostDWord(smallBuffer, 0);

			if(read <= 0){
				Log.e("ub","problem content:" + getName());
				okload = false;
			}
			
			while(read > 0 && rec <= aCount) { 
				rec++;
			
				//stop it from using lots of memory
				if(value > KMAXRECORDSIZE){
                    Log.e("ub","value: " + value + " greater than " + KMAXRECORDSIZE);
					okload = false;
					break;
				}
				if(value < 0){
                    Log.e("ub","value: " + value + " < than 0");
					okload = false;
					break;
				}
				bigBuffer = new byte[value];
				for(j=0;j<value;j+=count) {
					count = is.read(bigBuffer, j, Math.min(READAMOUNT,value-j));
					if(count < 0) {
						throw new IOException("record data truncated");
					}
				}
				
				record = new CitationRecord(bigBuffer);

				records.add(0, record);
				
				read = is.read(smallBuffer, 0, 4);
				
				if(read == 0 || rec > aCount){
					break;
				}else{
					value = PalmHelper.syncHHToHostDWord(smallBuffer, 0);
				}
			} 
			is.close();
		} catch(IOException ioe) {
            Log.e("ub","Data Problem Loading :" + ioe.getMessage());
			okload = false;
			if(is != null) {
				try {
					is.close();
				} catch(Exception ex) {
					// Don't really care, but catch it anyway. 
				}
			}
        }
		
		return okload;
	}

	/**
	 * Packs the metadata into the layout init reads, each char cut to its low byte, and appends
	 * the record when there is exactly one, taking it from records if loaded, else from oneRec.
	 * Everything must fit in KMAXRECORDSIZE bytes or the writes throw; the result is trimmed to
	 * the bytes used.
	 */
	public byte[] toRawRecord(){
		int pos, start;
		byte[] bigBuffer, smallerBuffer;
		CitationRecord r;
		
		pos = 0;
		bigBuffer = new byte[KMAXRECORDSIZE];
		
		PalmHelper.syncHostToHHDWord(bigBuffer, pos, journalID);
		pos += 4;
		
		PalmHelper.syncHostToHHDWord(bigBuffer, pos, flags);
		pos += 4;
		
		for (int i=0;i<name.length();i++){
			bigBuffer[i+8] = (byte) name.charAt(i);
			pos += 1;
		}
		
		bigBuffer[pos] = 0;
		pos += 1;
		
		start = pos;
		for (int i=0;i<issueAbbr.length();i++){
			bigBuffer[start+i] = (byte) issueAbbr.charAt(i);
			pos += 1;
		}
		
		bigBuffer[pos] = 0;
		pos += 1;
		
		start = pos;
		for (int i=0;i<issue.length();i++){
			bigBuffer[start+i] = (byte) issue.charAt(i);
			pos += 1;
		}
		
		bigBuffer[pos] = 0;
		pos += 1;
		
		start = pos;
		for (int i=0;i<message.length();i++){
			bigBuffer[start+i] = (byte) message.charAt(i);
			pos += 1;
		}
		
		bigBuffer[pos] = 0;
		pos += 1;
		
		if(getSize() == 1){
			r = (records != null ? records.get(0) : oneRec);
			// The record writes itself at pos and returns the position after its last byte.
			pos = r.toRawRecord(bigBuffer, pos);
		}
		
		smallerBuffer = new byte[pos];
		System.arraycopy(bigBuffer, 0, smallerBuffer, 0, pos);

		return smallerBuffer;
	}
	
	/**
	 * Appends each loaded record to dbf as one DatabaseRec, in original stream order. Does nothing
	 * when records is null, as after clear or for an instance built by init, and always returns
	 * true.
	 */
	public boolean write(DatabaseFile dbf, SyncStatus syncStatus) {
		
		int i;
		CitationRecord r;
		DatabaseRec rec;
		
		if(records != null){
			
			Log.i("sync", name+" ("+journalID+") writing "+records.size()+" recs");

			for(i=records.size(); i>0; i--) {
				r = records.get(i-1);
								
				rec = new DatabaseRec(r.toRawRecord());
				dbf.add(rec);
			}
		}	
		
		return true;
	}
	
	public void setDeleted(boolean isDeleted) {
		deleted = isDeleted;	
	}

	public boolean wasDeleted() {
		return deleted;
	}

	public boolean okLoad(){
		return okload;
	}
		
	public String getCategory(){
		return category;
	}
	
	public void clear() {
		records = null;
	}
	
	public String getIDasString(){
		return "" + journalID;
	}

	public String getName(){
		return name;
	}
	
	public String getIssue(){
		return issue;
	}
		
	public int getJournalID(){
		return journalID;
	}
	
	public int getSize() {
		return (records != null ? records.size() : (oneRec != null ? 1 : 0));
	}
	
	/**
	 * With a single record, decompresses it in place and returns it, or null if decompression does
	 * not report SUCCESS; index is then ignored. Otherwise it opens this journal's database file
	 * and builds the record at index from its stored bytes.
	 */
	public CitationRecord getRecord(Context context, int index, DeCompressor decompressor, String creatorId, String dbPath) {
		CitationRecord record;
		if(oneRec != null) {
			if (oneRec.decompressOnce(context, decompressor) != DeCompressor.DecompressResult.SUCCESS) {
				record = null;
			} else {
				record = oneRec;
			}
		} else {
	        String dbName = getDBName("" + journalID, creatorId);
	        DatabaseFile dbf = new DatabaseFile(dbName, dataDir, creatorId, false, 0, dbPath);
	        
	        DatabaseRec dbrec = dbf.get(index);
	        
	        record = new CitationRecord(context, dbrec.getRecordBytes(), dbrec.getSize(), decompressor);
		}
		
		return record;
	}
	
	/**
	 * Builds an HTML list from every record in this journal's database file, filling each row's
	 * abstract, full-text, number, title and UI placeholders. Then $JID$, $JN$ and $JA$ are
	 * replaced across the whole text, header and footer included.
	 */
	public String getHtmlDisplay(Context context, DeCompressor d, String header, String footer,
			String rowTemplate, String noab, String hasab, String hasFT, String altRow, String creatorId, String dbPath){
		StringBuffer ret = new StringBuffer(header);
		CitationRecord rec;
		String line;
		String temp;
		
		String dbName = getDBName("" + journalID, creatorId);
        DatabaseFile dbf = new DatabaseFile(dbName, dataDir, creatorId, false, 0, dbPath);
        DatabaseRec dbrec;
		
        // size doubles as the 1-based row number; after the loop it is one past the row count,
        // which getNumTOCs relies on.
        size = 1;
		int choose;
		for(int i = 0; i != dbf.getNumberOfRecords(); i++){			
            dbrec = dbf.get(i);        
            
			rec = new CitationRecord(context, dbrec.getRecordBytes(), dbrec.getSize(), d);
			
			line = altRow;
			
			// Odd rows (1, 3, 5) give 0 and use rowTemplate; even rows keep altRow.
			choose = (size+1)%2;
			
			if(choose == 0){
				line = rowTemplate;
			}
			
			temp = "" + size;
			
			if(rec.hasAbstract()){
				line = line.replace("$NOAB$", "");
				line = line.replace("$HASAB$", (hasab));
			}else{
				line = line.replace("$HASAB$", "");
				line = line.replace("$NOAB$", (noab));
			}
			
			if(rec.hasFulltext()){
				line = line.replace("$FT$", (hasFT));
			}else{
				line = line.replace("$FT$", "");
			}
			
			line = line.replace("$RECNUM$", (temp));
			line = line.replace("$TITLE$", rec.getTitle());
			line = line.replace("$UI$", (rec.getUI()));
			ret.append(line);
			size++;
		}
		ret.append(footer);
		
		String result = ret.toString();
		result = result.replace("$JID$", ("" + getJournalID()));
		result = result.replace("$JN$", ("" + getName()));
		result = result.replace("$JA$", ("" + getAbbr()));
		
		return result;
	}
	
	public String getAbbr(){
		// Falls back to name when issueAbbr has fewer than two characters, and to "" when name is
		// null too.
		return (issueAbbr.length() > 1 ? issueAbbr : (name == null ? "" : name));
	}
	
	/**
	 * Row count from the last getHtmlDisplay call; before any call size is 0, so this returns -1.
	 */
	public int getNumTOCs(){
		return (size-1);
	}
	
    /**
     * For example, journalID "42" with appId "x" gives "J42_x"; getRecord, getHtmlDisplay and
     * dbExists all open files under this name.
     */
    public static String getDBName(String journalID, String appId) {
        return "J" + journalID + "_" + appId;
    }
    
    /**
     * Looks for this journal's database file in the data directory chosen at construction.
     */
    public boolean dbExists(String appId) {
        String dbName = getDBName("" + journalID, appId);
        return DatabaseFile.checkDatabaseFile(dataDir, dbName);
    }

}
