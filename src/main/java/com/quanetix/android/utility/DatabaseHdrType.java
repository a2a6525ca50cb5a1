package com.quanetix.android.utility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Fixed-layout database header: a 32-byte name, two shorts, ten ints and a record-count short, 78
 * bytes in all.
 */
public class DatabaseHdrType 
{
	String m_name;		// name of the database
	int attributes;		// databases attributes
	int version;		// current version of database
	int creationDate;	// creation date
	int modificationDate; 	// latest modification date
	int lastBackupDate;	// latest backup date
	int modificationNumber; // modification number
	int appInfoID;		// offset of the chunk containing the application info
	int sortInfoID;		// offset of the chunk containing the sort information
	int type;			// database type
	int creator;		// database creator
	int uniqueIDSeed;	// Used internally to generate a unique ID for new records
	int numRecords;

	int nextRecordListID = 0;		// Only used when in-memory on the handheld, so always 0 on disk
	public static final int DB_NAMELEN = 32;

	public DatabaseHdrType()
	{
		bname = new byte[32];
		m_name = "";
		// These defaults are what writeHeader emits unless a caller or read() replaces them.
		creationDate = 0xb08823ad;
		lastBackupDate = 0xb08823ad;
		modificationDate = 0xb08823ad;
		type = 0x72756f4a;
	}

	/**
	 * Field order here is the on-disk layout. Shorts go out big-endian through DataOutputStream,
	 * while every int goes through writeInt and is byte-reversed.
	 */
	public void writeHeader( DataOutputStream out )
	throws IOException
	{
		// name is written as a fixed 32-byte field, zero padded
		for( int i = 0; i < 32; i++ )
		{
			// writeByte keeps only the low 8 bits of each char. Names longer than 32 chars are cut
			// to 32, and shorter ones are zero padded.
			if( i < m_name.length() )
				out.writeByte( m_name.charAt( i ) );
			else
				out.writeByte( 0 );
		}

    	out.writeShort( attributes );				// databases attributes
    	out.writeShort( version );					// current version of database
    	
    	writeInt( out, creationDate );				// creation date
    	writeInt( out, modificationDate ); 			// latest modification date
    	writeInt( out, lastBackupDate );			// latest backup date
    	writeInt( out, modificationNumber ); 		// modification number
    	writeInt( out, appInfoID );					// offset of the chunk containing the application info
    	writeInt( out, sortInfoID );				// offset of the chunk containing the sort information
    	writeInt( out, type );						// database type
    	writeInt( out, creator );					// database creator
    	writeInt( out, uniqueIDSeed );				// Used internally to generate a unique ID for new records
    	writeInt( out, nextRecordListID );

    	out.writeShort( numRecords );
	}

	/**
	 * Returns false on any IOException, including a stream shorter than 78 bytes. Fields read
	 * before the failure keep their new values.
	 */
	public boolean read( DataInputStream in )
	{
		boolean result = false;

		try
		{
   			in.readFully( bname );
   			// The name ends at the first zero byte, or after all 32 bytes if none is zero.
   			int len = 0;
   			while( len < bname.length && bname[len] != 0 )
   				len++;
   			m_name = new String( bname, 0, len );
   			attributes = in.readUnsignedShort();
   			version = in.readUnsignedShort();
   			creationDate = in.readInt();
   			modificationDate = in.readInt();
   			lastBackupDate = in.readInt();
   			modificationNumber = in.readInt();
   			appInfoID = in.readInt();
   			sortInfoID = in.readInt();
   			type = in.readInt();
   			creator = in.readInt();
   			uniqueIDSeed = in.readInt();
   			nextRecordListID = in.readInt();
   			// Read unsigned, so the count is 0..65535.
   			numRecords = in.readUnsignedShort();
   			result = true;
		}
		catch( IOException e )
		{
		}

		return result;
	}

	// writes the int with its byte order reversed
	public void writeInt( DataOutputStream out, int intval )
	throws IOException
	{
		int byte1, byte2, byte3, byte4;
		int reversed;

		byte1 = intval & 0x000000ff;
		byte2 = (intval >> 8) & 0x000000ff;
		byte3 = (intval >> 16) & 0x000000ff;
		byte4 = (intval >> 24) & 0x000000ff;
		reversed = (byte1<<24) + (byte2<<16) + (byte3<<8) + byte4;
		out.writeInt( reversed );
	}

	public String getName()
	{
		return m_name;
	}

	public void setName( String name )
	{
		m_name = name;
	}

	public void setCreator( int creatorIn )
	{
		creator = creatorIn;
	}

	public void setNumRecords( int inNumRecords )
	{
		numRecords = inNumRecords;
	}

	public int getNumRecords()
	{
		return numRecords;
	}

	/**
	 * 32-byte buffer created once in the constructor and refilled by every read().
	 */
	byte bname[];
}
