/*
 * Holds one database record as a private copy of its bytes, with metadata: size, offset, header
 * position, an attribute byte whose low bit marks deletion, an integer code and a sort string.
 * Records are ordered by compareTo over their sort strings, so both records need setSortString
 * before being compared.
 */
package com.quanetix.android.utility;

public class DatabaseRec
{
	/**
	 * Copies only the first recordSizein bytes, so filerecIn must be at least that long.
	 */
	public DatabaseRec(byte[] filerecIn, int recordSizein ) {
		recordSize = recordSizein;
		filerec = new byte[recordSize];
		System.arraycopy(filerecIn, 0, filerec, 0, recordSize);
		code = 0;
	}

	public DatabaseRec(byte[] filerecIn) {
		recordSize = filerecIn.length;
		filerec = new byte[recordSize];
		System.arraycopy(filerecIn, 0, filerec, 0, filerecIn.length);
		code = 0;
	}

	/**
	 * Leaves the bytes null and the size zero until setRecordBytes is called.
	 */
	public DatabaseRec() {
		filerec = null;
		code = 0;
	}

	/**
	 * Returns the internal array itself, so changes made by the caller alter this record.
	 */
	public byte[] getRecordBytes() {
		return filerec;
	}

	public void setAttributes(byte in) {
		attributes = in;
	}	

	public byte getAttributes() {
		return attributes;
	}
	
	public boolean isDeleted(){
	      return (attributes & DELETED) == DELETED;
	}
	  public int getOffset(){
	      return recordOffset;
	}
	  public int getSize(){
	      return recordSize;
	}
	/**
	 * Changes only the reported size; the byte array keeps its length.
	 */
	public void setSize(int size){
	      recordSize = size;
	}
	  public void setPosInFile(int incode){
	      posInFile = incode;
	}
	public int getPosInFile(){
	      return posInFile;
	}
	void setRecordBytes(byte[] filerecin) {
			recordSize = filerecin.length;
			filerec = new byte[filerecin.length];
			System.arraycopy(filerecin, 0, filerec, 0, filerecin.length);
		}
	public void setOffset(int recordOffsetIn) {
		recordOffset = recordOffsetIn;
	}
	public String getSortString() { return sort; }
	public int getCode() { return code; }
	public void setCode(int incode) { code = incode; }
	public void setSortString(String sortin) { sort = sortin; }

	public int compareTo( DatabaseRec rec )
	{
		byte a, b;
		int result = -1;
		int loopint;
		int sizea, sizeb;

		sizea = sort.length();
		sizeb = rec.getSortString().length();
		loopint = Math.min( sizea, sizeb );

		for( int i = 0; i < loopint; i++ )
		{
			// Each char is cut to its low byte and compared as a signed byte, so characters from
			// 0x80 upward sort below space; '!' (0x21) becomes 0x0D, also below space (0x20).
			a = (byte)sort.charAt( i );
			b = (byte)rec.getSortString().charAt( i );

			//	move punctuation below space, digits and letters...
			if( ( a > (byte)0x20 ) && ( a < (byte)0x30 ) )
				a -= 0x14;

			if( ( b > (byte)0x20 ) && ( b < (byte)0x30 ) )
				b -= 0x14;

			if( a < b )
				return result;

			if( a > b )
				return 1;
		}

		// When one string is a prefix of the other, the shorter sorts first, as "ab" before "abc".
		result = 0;
		if( sizea < sizeb )
			result = -1;
		else if( sizea > sizeb )
			result = 1;
	
		return result;
	}
	
	private byte[] filerec;
	private int recordSize;
	private int recordOffset;
	private int code;
	private byte attributes;
	private String sort;      // sort string
	private int posInFile;          // position of header in file
	private static final byte DELETED  = (byte) 0x01;

}
