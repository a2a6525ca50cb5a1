package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.StringFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A record whose single article is split into a compressed header and a compressed body. The
 * header starts with a section count, then one 4-byte offset per section, then compressed text
 * holding the record's info fields and section names.
 */
public class IndexRecord extends Record {

	protected int recHeaderSize;
	protected byte[] compressedHeader = null;
	protected int recBodySize;
	protected byte[] compressedBody = null;

	private String ui = null;

	public String section = "";
	private IndexRecordSection irs = null;

	private boolean dictionaryMode = false;

	private String html = null;

	private ArrayList<IndexRecord> crosslinks = null;

	private boolean isTransmissionsRec = false;

	private boolean checkedCrosslinks = false;
	private boolean hasCrosslinks = false;

	/**
	 * Constructor used by Parcelable methods.
	 * @param p Parcel to load IndexRecord from.
	 */
	public IndexRecord( Parcel p ) {
		// Fields are read in the order writeToParcel writes them. The compressed data, section
		// list, crosslinks and HTML are not carried in the parcel.
		super( p );
		section = p.readString();
		isTransmissionsRec = (p.readInt() == 1 ? true : false);
	}

	/**
	 * Constructor.
	 * @param recUrl RecordUrl object for this record.
	 * @param cc ContentCategory object for the category this record is to be part of.
	 */
	public IndexRecord( RecordUrl recUrl, ContentCategory cc ) {
		super( recUrl.getCode(), cc );
		section = recUrl.getSection();
	}


	/**
	 * Constructor.
	 * @param recUrl RecordUrl object for this record.
	 * @param cc ContentCategory object of the category this record is to be part of.
	 * @param t Title, passed on to the base record.
	 * @param m Time, passed on to the base record.
	 */
	public IndexRecord( RecordUrl recUrl, ContentCategory cc, String t, long m ) {
		super( recUrl.getCode(), cc, t, m );
		section = recUrl.getSection();
	}

	/**
	 * Get the default record for a category. If there is one specified by the category
	 * properties, return that. If not, find the CDR resource for this category,
	 * and return the record named by it.
	 * @param context Application's context.
	 * @param cc ContentCategory for the category for which we want the default record.
	 * @return IndexRecord for the default record - null if no default can be found.
	 */
	public static IndexRecord getDefaultRecordForCategory( Context context, ContentCategory cc ) {
		IndexRecord ir = null;
		// A "default" category property takes precedence over the CDR resource.
		String defaultRecId = cc.getProperty( context, "default" );
		if ( defaultRecId != null )
			ir = new IndexRecord( new RecordUrl( defaultRecId ), cc );
		else {
			String catName = cc.getName();
			ResourceRec cdrRR = ResourceDB.getResourceDB(context).getResourceByExtra( context, catName, "CDR" );
			if ( cdrRR != null ) {
				// The CDR blob text is parsed as a record URL.
				String earlyRecBlob = cdrRR.getBlobAsString();
				ir = new IndexRecord( new RecordUrl( earlyRecBlob ), cc );
			}
		}
		return ir;
	}

	public String getUrlForWebView() {
		return RecordUrl.appendSectionHash( getUrl(), null, -1 );
	}

	@Override
	public String getUrl() {
		return IndexRecord.getUrl( id, section );
	}

	/**
	 * Return the URL for this IndexRecord.
	 * @param id Record ID this URL will be for.
	 * @param section Section of the record.
	 * @return String URL for the record.
	 */
	public static String getUrl( int id, String section ) {
		String url;
		// For id 12, an empty section gives "ap:12" and section "3" gives "ap:12-3". section must
		// not be null.
		if ( section.length() == 0 )
			url = "ap:"+id;
		else
			url = "ap:"+id+"-"+section;
		return url;
	}

	/**
	 * Unpacks the Record data into a record header and record body.
	 * @param context Application's context.
	 * @return byte[] for the record header + body.
	 */
	@Override
	protected byte[] initialize( Context context ) {
		byte[] bth = super.initialize( context );
		if ( bth != null ) {
			try {
				int len = bth.length;
				Log.i("ub", "IndexRecord.initialize, len: "+len );
				int[] irnArr = new int[2];
				// irnArr receives the start of the article data and the article count.
				parseRecordData( bth, null, null, null, null, irnArr );
				int pos = irnArr[0];
				int numArticles = irnArr[1];
				Log.i("ub", "IndexRecord.initialize, pos: "+pos );
				Log.i("ub", "IndexRecord.initialize, numArticles: "+numArticles );

				// Do checks to make sure we have enough data
				if ( numArticles == 1 && len-pos > 9 && len-pos < 64001 ) {
					int totalSize = len - pos;
					Log.i("ub", "IndexRecord.initialize, totalSize: "+totalSize );
					// Bytes 4-7 of the article hold the header size, which is also the offset of
					// section 0. For example, len 5000, pos 100 and a header size of 300 give a
					// body of 4600 bytes starting at bth[400].
					recHeaderSize = PalmHelper.getInt( bth[pos+4], bth[pos+5], bth[pos+6], bth[pos+7] );
					Log.i("ub", "IndexRecord.initialize, recHeaderSize: "+recHeaderSize );
					// An oversized header clears the data but leaves loadResult and bth as they
					// are.
					if ( recHeaderSize <= totalSize ) {
						compressedHeader = new byte[ recHeaderSize ];
						Log.i("ub", "IndexRecord.initialize, copy1" );
						System.arraycopy( bth, pos, compressedHeader, 0, recHeaderSize );
						Log.i("ub", "IndexRecord.initialize, copy1 done" );
						recBodySize = totalSize - recHeaderSize;
						compressedBody = new byte[ recBodySize ];
						Log.i("ub", "IndexRecord.initialize, copy2" );
						System.arraycopy( bth, recHeaderSize+pos, compressedBody, 0, recBodySize );
						Log.i("ub", "IndexRecord.initialize, copy2 done" );
						if ( decompress( context ) != DeCompressor.DecompressResult.SUCCESS ) {
							compressedBody = null;
							compressedHeader = null;
							loadResult = LoadResult.load_failure;
							// A null return tells the caller the load failed.
							bth = null;
						}
					} else {
						// Actual data size doesn't match header data!
						compressedBody = null;   
						compressedHeader = null;
					}
				}
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				Log.e("ub", "IndexRecord:initialize(): "+aioobe );
				compressedBody = null;   
				compressedHeader = null;
				loadResult = LoadResult.load_failure;
				bth = null;
			} catch (NegativeArraySizeException nase) {
				Log.e("ub", "IndexRecord:initialize(): "+nase );
				compressedBody = null;
				compressedHeader = null;
				loadResult = LoadResult.load_failure;
				bth = null;
			}
		}
		return bth;
	}

	/**
	 * Reads the section count from word 0 and skips the count and offset words to reach the text.
	 * A count of 3 gives point 16. Returns SUCCESS only if a section-name field is present.
	 */
	private DeCompressor.DecompressResult decompress( Context context ) {
		int point = 0;
		int headingcount = PalmHelper.getInt( compressedHeader[point], compressedHeader[1], compressedHeader[2], compressedHeader[3] );
		point = headingcount*4 + 4;
		DeCompressor d = DeCompressor.getDecompressor( context, compressedHeader, point, true );
		String decomp = d.decompress( context, compressedHeader, point, 5 ); // need a =pos and 5 preceding info pipes

		// Reported when the text has five or fewer fields.
		DeCompressor.DecompressResult error = DeCompressor.DecompressResult.NOT_ENOUGH_PIPES;

		if ( decomp.startsWith("$Error$") ) {
			Log.e("ub", "Decompressor error: " + d.getError() );
			error = d.getError();
		} else {
			// Newlines count as field separators. Field 1 is kept as ui and field 4 lists the
			// section names.
			String[] st = StringFilter.getStringArray( decomp.replace('\n','|'), "|" );
			ui = st[1];
			if ( st.length > 4 ) {	// then we have page names
				String stSections = st[4];
				if ( stSections.startsWith("$$") ) {	// then this is a =type 3 dictionary
					dictionaryMode = true;
					stSections = stSections.substring( 2 );
				}
				// Cache the section titles for 'find in record' use
				irs = new IndexRecordSection();
				irs.initSections();
				// Names are split on newline, pipe or dash. Empty pieces are skipped, but each
				// page string is the piece's index in the split array.
				String[] snArr = stSections.split("[\n|-]");
				int numSections = snArr.length;
				for ( int i = 0; i < numSections; i++ ) {
					String sn = snArr[i];
					if ( sn.length() > 0 ) {
						// Replace any indentation characters with regular dashes...
						sn = sn.replace( '^', '-' );
						// ...since after that, we can get rid of any extra leading dashes.
						if ( sn.startsWith("---") )
							sn = sn.replaceFirst( "-*", "" );
						irs.add( new IndexRecordSection( sn, ""+i ) );
					}
				}
				// If we're in dictionary mode, set our record title to the title of the
				// section we point to.
				if ( dictionaryMode && section.length() > 0 )
					title = irs.getSection( new RecordUrl( id, section ).getSectionAsInt() ).title;
				error = DeCompressor.DecompressResult.SUCCESS;
			}
		}
		return error;
	}

	/**
	 * Returns the section we point to or -1 if we're not section-specific.
	 * @return int for the section.
	 */
	public int getSectionNum() {
		return new RecordUrl( id, section ).getSectionAsInt();
	}

	/**
	 * Get the section of the URL pointing to this record.
	 * @return Section String.
	 */
	public String getSection() {
		return section;
	}
	
	/**
	 * SQL-style headings take precedence. Dictionary mode and load failures return null.
	 */
	public IndexRecordSection getSections( Context context ) {
		IndexRecordSection irs = null;
		if ( loadResult == LoadResult.not_loaded )
			initialize( context );
		if ( loadResult != LoadResult.load_failure ) {
			if ( sqlStyleRec != null )
				irs = sqlStyleRec.getHeadings();
			else
				if ( !dictionaryMode )
					irs = this.irs;
		}
		return irs;
	}

	/**
	 * The result is cached after the first lookup. Dictionary mode and load failures return false
	 * without caching.
	 */
	public boolean checkCrosslinks( Context context ) {
		boolean hasLinks = false;
		if ( loadResult == LoadResult.not_loaded )
			initialize( context );
		if ( loadResult != LoadResult.load_failure && !dictionaryMode ) {
			if ( !checkedCrosslinks ) {
				hasLinks = CrossLinkFinder.getCrossLinkFinder( context ).getLinks( id, new ArrayList<IndexRecord>(), true, context, category.getName() );
				checkedCrosslinks = true;
				hasCrosslinks = hasLinks;
			} else
				hasLinks = hasCrosslinks;
		}
		return hasLinks;
	}

	/**
	 * Loads only after checkCrosslinks has found links, and only once. An empty result is stored
	 * as null. Later calls return false even when links are loaded.
	 */
	public boolean loadCrosslinks( Context context ) {
		boolean hasLinks = false;
		if ( hasCrosslinks && crosslinks == null ) {
			crosslinks = new ArrayList<IndexRecord>();
			CrossLinkFinder.getCrossLinkFinder( context ).getLinks( id, crosslinks, false, context, category.getName() );
			if ( crosslinks.size() == 0 )
				crosslinks = null;
			else
				hasLinks = true;
		}
		return hasLinks;
	}

	public ArrayList<IndexRecord> getCrosslinks() {
		return crosslinks;
	}

	public boolean getDictionaryMode( Context context ) {
		if ( loadResult == LoadResult.not_loaded )
			initialize( context );
		// A failed load always reports false.
		return (loadResult == LoadResult.load_failure ? false : dictionaryMode);
	}

	public void setIsTransmissionsRec( boolean itr ) {
		isTransmissionsRec = itr;
	}

	/**
	 * Process the record pointed to by the URL for a particular section.
	 * @param context Application's context.
	 * @param cssOverrides CSS customizations to append to the HTML's stylesheet settings.
	 * @return Result code.
	 */
	public LoadResult processHTMLForSection( Context context, String cssOverrides ) {
		RecordUrl ru = new RecordUrl( id, section );
		return processHTML( context, ru.getSectionAsInt(), cssOverrides, true );
	}
	
	/**
	 * Process the record associated with this record for HTML display.
	 * @param context Application's context.
	 */
	@Override
	public LoadResult processHTML( Context context ) {
		return processHTML( context, -1, null, false );
	}

	/**
	 * Process the record associated with this record for HTML display for the specified section,
	 * if any.
	 * @param context Application's context.
	 * @param sectionToShow Section (0 - x) if one is specified, or -1 for all sections
	 * @param cssOverrides CSS overrides.
	 * @param showSectionTitle Should the section title be shown or not.
	 * @return Result code.
	 */
	public LoadResult processHTML( Context context, int sectionToShow, String cssOverrides, boolean showSectionTitle ) {
		if ( loadResult == LoadResult.not_loaded )
			initialize( context );
		LoadResult rc = LoadResult.not_loaded;
		if ( sqlStyleRec != null ) {
			rc = sqlStyleRec.processHTML( context );
		} else if ( loadResult == LoadResult.load_failure ) {
			// A record that failed to load is replaced by HTML from an LCC resource whose ID range
			// covers it, or by a fixed message.
			html = getLCCResponse( context );
			if ( html == null ) {		// We don't have this record and no way to get it.
				html = "<html>"+context.getString( R.string.no_info_msg_1 )+"</html>";
				CategoriesDB.getCategoriesDB( context ).nullOutVersion( category );
			}
			rc = LoadResult.load_failure;
		} else {			// an Index record
			StringBuffer allPages = new StringBuffer( 2048 );
			allPages.append( "<div class=\"title\"><div>" + title + "</div></div>" );			
			int dataPos;
			int sectionAsInt = new RecordUrl( id, section ).getSectionAsInt();
			// In dictionary mode sectionToShow is ignored, and the section from this record's URL
			// is used.
			if ( dictionaryMode ) {
				// If we're in dictionary mode and we've got a section, display just that section.
				// Otherwise, we'll display the entire record, as if it were a section record rather than an index record.
				// Always use the section num as one above to check for -1 sections.  Integer.parseInt( section ) would fail for sections like "-1".
				int pos = (section.length() == 0 ? 4 : sectionAsInt*4 + 4 );
				dataPos = PalmHelper.getInt( compressedHeader[pos], compressedHeader[pos+1], compressedHeader[pos+2], compressedHeader[pos+3] );
				dataPos -= recHeaderSize;
				allPages.append( "<div class=\"pb\"><p>" );
				allPages.append( new RecordPage( context, id, ui, title, dataPos, compressedBody, true ).getPage() );
				allPages.append( "</p></div>" );
			} else {
				if ( sectionToShow != -1 ) {
					int pos = sectionToShow*4 + 4;
					dataPos = PalmHelper.getInt( compressedHeader[pos], compressedHeader[pos+1], compressedHeader[pos+2], compressedHeader[pos+3] );
					dataPos -= recHeaderSize;
					if ( showSectionTitle ) {
						allPages.append( "<div class=\"p\"><h2 class=\"h\"><div class=\"d\">" );
						allPages.append( irs.getSection( sectionToShow ).title );
						allPages.append( "</div></h2><div class=\"pb\"><p>" );
						allPages.append( new RecordPage( context, id, ui, title, dataPos, compressedBody, true ).getPage() );
						allPages.append( "</p></div></div>" );
					} else {
						allPages.append( "<div class=\"pb\"><p>" );
						allPages.append( new RecordPage( context, id, ui, title, dataPos, compressedBody, true ).getPage() );						
						allPages.append( "</p></div>" );
					}
				} else {
					// The page0, page1, ... anchors let the page jump to a section.
					if ( irs != null ) {
						int numSections = irs.getNumSections();
						for	( int i = 0; i < numSections; i++ ) {
							int pos = i*4+4;
							dataPos = PalmHelper.getInt( compressedHeader[pos], compressedHeader[pos+1], compressedHeader[pos+2], compressedHeader[pos+3] );
							dataPos -= recHeaderSize;
							allPages.append( "<div class=\"p\"><a name=\"page" + i + "\" id=\"page" + i + "\"></a>" +
								"<h2 class=\"h\"><div class=\"d\">" );
							allPages.append( irs.getSection( i ).title );
							allPages.append( "</div></h2>" +
								"<div class=\"pb\"><p>" );
							allPages.append( new RecordPage( context, id, ui, title, dataPos, compressedBody, true ).getPage() );
							allPages.append( "</p></div></div>" );
						}
					}
				}
			}
			html = "<html><head><link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">" +
				"<style>" + cssOverrides + "</style>" +
				"<script src='file:///android_asset/sections_index.js' type='text/javascript'></script>" +
				(UBActivity.hasNotesResource() ?
					"<script src='file:///android_asset/notes.js' type='text/javascript'></script>" +
					"<script src='file:///android_asset/notes_an.js' type='text/javascript'></script>"
					: "") +
				"</head><body><div class=\"s\">" + allPages +
				"</div></body></html>";
			rc = LoadResult.load_success;
		}
		return rc;
	}

	@Override
	public String getHTML() {
		return (sqlStyleRec != null ? sqlStyleRec.getHTML() : html );
	}

	/**
	 * Look for an LCC resource whose ID range covers this record and return its HTML.
	 * @param context Application's context.
	 * @return HTML for the LCC Response record, or null if none was found.
	 */
	private String getLCCResponse( Context context ) {
		// Only the first comma-separated entry of each LCC extra is used, as an inclusive
		// "low-high" range. For example, "100-200" covers ids 100 through 200. Entries that don't
		// parse are skipped, and the first match wins.
		int lowerRangeInt, upperRangeInt;
		String lowerRange, upperRange, blobAsString, range = null;
		ArrayList<ResourceRec> resRecs = new ArrayList<ResourceRec>();
		ResourceDB.getResourceDB( context ).getResourcesByTypeExtra( context, "LCC", null, resRecs );
		int dashLoc = -1;
		for ( ResourceRec resRec: resRecs ) {
			range = resRec.getExtra();
			if ( range != null && range.length() > 1 ) {
				String[] nums = range.split(",");
				if ( nums.length > 0 )
					dashLoc = nums[0].indexOf("-");
				else
					dashLoc = -1;
				if ( dashLoc != -1 ) {
					String[] ranges = nums[0].trim().split("-");
					lowerRange = ranges[0];
					upperRange = ranges[1];
					try {
						lowerRangeInt = Integer.parseInt( lowerRange );
						upperRangeInt = Integer.parseInt( upperRange );
					} catch ( NumberFormatException nfe ) {
						continue;
					}
					if ( lowerRangeInt <= id && id <= upperRangeInt ) {
						blobAsString = resRec.getBlobAsString();
						return blobAsString;
					}
				}
			}
		}
		blobAsString = null;
		return blobAsString;
	}
	
	@Override
	public boolean isSameAs( Record rec ) {
		boolean result = false;
		if ( rec instanceof IndexRecord ) {
			IndexRecord ir = (IndexRecord) rec;
			// In dictionary mode each section is its own entry, so two records are equal only if
			// their sections also match.
			if ( dictionaryMode ) {	// must take section into account when checking equality
				if ( super.isSameAs(ir) && ( section == null ? ir.section == null : section.equals( ir.section ) ) )
					result = true;
			} else
				result = super.isSameAs(ir);
		}
		return result;
	}
	
	@Override
	public String toString() {
		return super.toString()+" section:"+section; 
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		// Field order must match the IndexRecord(Parcel) constructor.
		super.writeToParcel( out, flags );
		out.writeString( section );
		out.writeInt( (isTransmissionsRec ? 1 : 0 ) );
	}

	/**
	 *  Used by the Parcelable interface to recreate an IndexRecord object from a Parcel object.
	 */
	public static final Parcelable.Creator<IndexRecord> CREATOR = new Parcelable.Creator<IndexRecord>() {
		public IndexRecord createFromParcel( Parcel p ) {
			return new IndexRecord( p );
		}
		public IndexRecord[] newArray( int size ) {
			return new IndexRecord[size];
		}
	};

	@Override
	public void writeHTML( Context context ) {
		// Writes to a fixed file name, replacing its contents on each call. Write errors are only
		// printed.
		File newFile = new File( "sdcard/content.html");
		try {
			newFile.createNewFile();
			FileOutputStream fos = new FileOutputStream( newFile );
			fos.write( getHTML().getBytes() );
			fos.close();
		} catch ( IOException e ) {
			e.printStackTrace();
		}		
	}
}
