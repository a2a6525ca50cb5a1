/*
 * Holds one resource's id, type, version and extra strings plus its blob and position data. It is
 * built from database columns, from a '|'-separated text line, or from a raw record whose header
 * comes before the blob. setBlob stores the data, first passing ids 20001–29999 through
 * DanFish.decit with the device id and the lowercased customer key. The getters read the blob back
 * as bytes, trimmed text or leading digits, and getRecord and toString write the header back out
 * in the same '|' layout.
 */
package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.DanFish;
import com.quanetix.android.utility.PalmHelper;

import java.util.StringTokenizer;

public class ResourceRec {
	
	private String rid;
	private String type;
	private String version;
	private String extra = "";
	private int blobSize;
	private byte[] blob = null;
	private int posinfile;
	private int filepos;
	private boolean cached = false;
	private String dbname;
	
	public ResourceRec() {
	}
	
	/**
	 * The blob is copied into a new array, so the copy and the source do not share bytes.
	 */
	public ResourceRec(ResourceRec in) {
		this.blobSize = in.getBlobSize();
		if (in.getBlob() != null) { 
			this.blob = new byte[blobSize];
			System.arraycopy(in.getBlob(), 0, this.blob, 0, blobSize);
		} else {
			this.blob = null;
		}
		this.rid = in.getRID();
		this.blobSize = this.getBlobSize();
		this.type = in.getType();
		this.version = in.getVer();
		this.extra = in.getExtra();
		this.filepos = in.getFilePos();
		this.posinfile = in.getPosInFile();
		this.dbname = in.getDBName();
	}

	
	/**
	 * Reads only the first three fields, so extra keeps its empty default; fewer than three tokens
	 * makes nextToken throw.
	 */
	public ResourceRec( String linein ) {
		StringTokenizer lt = 
			new StringTokenizer(linein, "|");
		rid = lt.nextToken();
		type = lt.nextToken();
		version = lt.nextToken();
	}
	
	public ResourceRec( String _rid, String _type, String _version, 
						String _extra, String _dbname, int _filepos, int _blobSize ) { 
		rid = _rid;
		type = _type;
		version = _version;
		extra = _extra;
		dbname = _dbname;
		filepos = _filepos;
		blobSize = _blobSize;
	}
	
	
	/**
	 * Needs four tokens; since StringTokenizer skips empty fields, an empty extra makes the fourth
	 * nextToken throw.
	 */
	public ResourceRec( byte[] recin ) {
		String linein = PalmHelper.getString( recin, 0, 255 );
		StringTokenizer lt = 
			new StringTokenizer(linein, "|");
		rid = lt.nextToken();
		type = lt.nextToken();
		version = lt.nextToken();
		extra = lt.nextToken();			
	}
						
	
	/**
	 * The header is four fields, each followed by one separator, hence the +4. Example:
	 * "12|TXT|1|a|" followed by 20 data bytes, with size 31: off = 2+3+1+1+4 = 11, blobSize = 20,
	 * and filepos moves forward by 11 to point at the first blob byte.
	 */
	public ResourceRec ( byte[] rec, int size, int pos, int posinfilein, boolean loadblob, String db ) {
		
		dbname = db;
		cached = false;
		posinfile = posinfilein;
		filepos = pos;
		
		String linein = PalmHelper.getString( rec, 0 );
		StringTokenizer lt = 
			new StringTokenizer(linein, "|");
		
		rid = lt.nextToken();
		type = lt.nextToken();
		version = lt.nextToken();
		extra = lt.nextToken();
		
	    int off = rid.length() + type.length() + version.length() + extra.length() + 4;
		blobSize = size - off;
		
		filepos += off;
		
		if (loadblob) {
		    blob = new byte[blobSize];
		    System.arraycopy( rec, off, blob, 0, blobSize );
		}
	}

	
	public int getFilePos() {
		return filepos;
	}
	
	
	/**
	 * customerKey must be non-null for ids in the encrypted range because it is lowercased.
	 * Example: id 20001 is decrypted, while ids 20000 and 30000 are stored as given. The result is
	 * always copied into a new array.
	 */
	public void setBlob(Context context, byte[] blobin, String customerKey) {
	    // Save Blob Size
		blobSize = blobin.length;
		int id = this.getIDasInt();
		byte dest[];
		
		// ids in this range are stored encrypted
		if ((id > 20000) && (id < 30000 )) {
		    dest = new byte[ blobSize ];
		    
		    String deviceID = UBActivity.getDeviceID(context);
		    
		    DanFish danFish = new DanFish();
			String key = customerKey;
			key = key.toLowerCase();
			danFish.decit(blobSize, blobin, dest, deviceID, key);
		} else {
			dest = blobin;
		}
	    
	    // Do Memory Copy (could just do an assignment)
   	    blob = new byte[ blobSize ];
        System.arraycopy( dest, 0, blob, 0, blobSize );
	}
	
	public byte[] getBlob() {
		return blob;
	}
	
	/**
	 * Returns null when no blob is set; trim strips leading and trailing characters at or below
	 * space.
	 */
	public String getBlobAsString() {
		
		String str = null;
		
		try {		
			str = (new String(blob)).trim();
		} catch (NullPointerException n) {
		}
		return str;
	}
	
	/**
	 * Parses only the leading ASCII digits, so "42abc" gives 42; a blob that does not start with a
	 * digit gives parseInt("") and a NumberFormatException.
	 */
	public int getBlobAsInt() {
		int i = 0;
		int len = blob.length;
		while (i<len && Character.isDigit((char) (blob[i]))) i++;
		return Integer.parseInt( new String(blob, 0, i) );
		
	}
	
	public int getPosInFile() {
		return posinfile;
	}
	
	public boolean isCached() {
		return cached;
	}
	
	public void setCached() {
		cached = true;
	}
	
	/**
	 * Matches the off value computed in the raw-record constructor: each field's length plus one
	 * separator.
	 */
	public int getHeaderSize() {
	    return rid.length() + 1 + type.length() + 1 + version.length() + 1 + extra.length() + 1;
	}
	
	public int getBlobSize() {
		return blobSize;
	}
	
	public String getDBName() {
		return dbname;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public String getType() {
		return type;
	}
	
	public String getRID() {
		return rid;
	}
	
	public int getIDasInt() {
		return Integer.parseInt(rid);
	}
	
	public String getVer() {
		return version;
	}

	/**
	 * Writes the four header fields through PalmHelper.putString with '|' as the separator
	 * argument. The buffer must be large enough to hold them, and the method returns the field
	 * lengths plus 3.
	 */
	public int getRecord(byte[] bytes) {
	    int usedbytes = rid.length();
	    usedbytes += type.length();
	    usedbytes += version.length();
	    usedbytes += extra.length();
	    usedbytes += 3;
	    
	    int offset = 0;
	    offset = PalmHelper.putString( rid, bytes, offset, (byte)'|' );
	    offset = PalmHelper.putString( type, bytes, offset, (byte)'|' );
	    offset = PalmHelper.putString( version, bytes, offset, (byte)'|' );
	    offset = PalmHelper.putString( extra, bytes, offset, (byte)'|' );
	    
	    bytes[offset + 1] = 0;
	    
	    return usedbytes;
	}
	
	public String toString() {
		return rid + "|" + type + "|" + version + "|" + extra;
	}
}
