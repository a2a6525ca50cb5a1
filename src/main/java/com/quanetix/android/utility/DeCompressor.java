/*
 * Decodes bit-packed text with a binary code tree. Each input byte is read most significant bit
 * first: a 1 bit follows a node's left link, a 0 bit its right link. Reaching an index below num
 * emits that leaf's value and restarts at the root. Trees come either from a resource blob parsed
 * by populate (node tables, then zero-terminated value strings) or, for decoder number 0, from the
 * built-in lefto and righto tables, whose leaves turn into characters by adding 32.
 * getDecompressor caches one instance per decoder number in a static map. convertSpecial
 * separately rewrites text inside <g>...</g> through the specials table.
 */
package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.HashMap;

public class DeCompressor {


	/**
	 * Load and decode outcomes. Failures are reported through getError, and decompress returns a
	 * fixed "$Error$" string instead of throwing.
	 */
	public enum DecompressResult {SUCCESS,DCP_RES_NOT_FOUND,NOT_ENOUGH_PIPES,OUT_OF_BOUNDS};

	/**
	 * Shared across all callers and created lazily on first use. The key is the decoder number as
	 * decimal text, so a resource is parsed once per process.
	 */
	private static HashMap<String, DeCompressor> decompressors;
	/**
	 * Indexed by character code minus 33 in convertSpecial. Each entry is literal text, an HTML
	 * image tag or a numeric entity that replaces the character.
	 */
	private static final String[] specials=new String[]{
		"\u0391",		"\u0392",		"\u0393",		"\u0394",		"\u0395",		"\u039c",		"\u03a0",
		"\u03a3",		"\u03a5",		"\u03a7",		"\u03a9",		"\u03b1",		"\u03b2",		"\u03b3",
		"\u03b4",		"\u03b5",		"\u03bc",		"\u03c0",		"\u03c3",		"\u03c5",		"\u03c7",
		"\u03c9",		"<img src='app:30:171.gif'/>",		"<img src='app:30:135.gif'/>",		"\u25cf",
		"<img src='app:30:58.gif'/>",		"<img src='app:30:59.gif'/>",		"<img src='app:30:60.gif'/>",
		"\u25cf",		"\u2248",		"\u2260",		"<img src='app:30:64.gif'/>",		"\u00f8",
		"\u2265",		"\u2264",		"\u00b1",		"\u221a",		"\u2194",		"\u2190",		"\u2192",
		"\u2191",		"\u2193",		"\u2026",		"\u2013",		"\u221a",		"\u2642",		"\u2640",
		"1/8",		"\u215c",		"\u215d",		"\u215e",		"1/5",		"2/5",		"4/5",		"\u00bc",
		"\u00be",		"1/3",		"2/3",		"\u00bd",		" ",		" ",		" ",		" ",		" ",
		"<img src='app:30:97.gif'/>",		"<img src='app:30:98.gif'/>",		"<img src='app:30:99.gif'/>",
		"\u0101",		"\u0103",		"\u0113",		"\u0115",		"\u012b",		"\u012d",		"\u014d",
		"\u014f",		"\u016b",		"\u016d",		"\u2032",		"\u2033",		" ",		" ",		" ",
		" ",		" ",		" ",		" ",		" ",		"<img src='app:30:120.gif'/>",		"\u25ca",
		"<img src='app:30:122.gif'/>",		"<img src='app:30:123.gif'/>",		" ",		"<img src='app:30:125.gif'/>",
		"\u203a",		"<img src='app:30:127.gif'/>",		"<img src='app:30:128.gif'/>",		"<img src='app:30:129.gif'/>",
		"<img src='app:30:130.gif'/>",		"<img src='app:30:131.gif'/>",		"<img src='app:30:132.gif'/>",
		"<img src='app:30:133.gif'/>",		"<img src='app:30:134.gif'/>",		"<img src='app:30:135.gif'/>",
		"<img src='app:30:136.gif'/>",		"<img src='app:30:137.gif'/>",		"<img src='app:30:138.gif'/>",
		"I",		"II",		"III",		"IV",		"I",		"II",		"III",		"IV",
		"I.",		"II.",		"III.",		"IV.",
		"<img src='app:30:151.gif'/>",		"<img src='app:30:152.gif'/>",		"<img src='app:30:153.gif'/>",
		"<img src='app:30:154.gif'/>",		"<img src='app:30:155.gif'/>",		"<img src='app:30:156.gif'/>",
		" ",		" ",		" ",		"\u200a",		"\u200a",		"\u2009",		"\u2008",		"\u2007",
		"\u2006",		"\u2005",		"\u2004",		"\u2003",		"\u2002",		"\u2001",
		"<img src='app:30:171.gif'/>",		"\u2122",		" ",		" ",		"<img src='app:30:175.gif'/>",
		"&#918",			"&#950",			"&#919",			"&#951",			"&#920",			"&#952",
		"&#921",			"&#953",			"&#923",			"&#955",			"&#926",			"&#958",
		"&#929",			"&#961",			"&#932",			"&#964",			"&#934",			"&#966",
		"<img src='app:30:194.gif'/>",		"&#936",			"&#968;",			"<img src='app:30:197.gif'/>",
		"<img src='app:30:198.gif'/>",		"<img src='app:30:199.gif'/>",		"<img src='app:30:200.gif'/>",
		"<img src='app:30:201.gif'/>",		"<img src='app:30:202.gif'/>",		"<img src='app:30:203.gif'/>",
		"<img src='app:30:204.gif'/>",		"&#8730",			"<img src='app:30:206.gif'/>",
		"<img src='app:30:207.gif'/>",		"&#8734",			"<img src='app:30:209.gif'/>",
		"<img src='app:30:210.gif'/>",		"<img src='app:30:211.gif'/>",		"<img src='app:30:212.gif'/>",
		"<img src='app:30:213.gif'/>",		"&#8733;"};
	
	/**
	 * Outcome of the latest load or decode; decompress resets it to SUCCESS before each
	 * resource-based decode.
	 */
	private DecompressResult error;
	/**
	 * Outcome of loading alone, kept fixed after populateFromResource so that a later successful
	 * decode cannot hide a failed load.
	 */
	private DecompressResult loadError;
    /**
     * Left links of the built-in tree, indexed by node number minus num (96). Entries below 96 are
     * leaves; larger ones are further nodes.
     */
    private static int[] lefto = new int[] { 1, 60, 63, 91, 95, 97, 98, 10, 101, 4,
                                    	103, 3, 105, 107, 30, 2, 58, 7, 57, 28, 113,
                                    	114, 74, 81, 59, 55, 15, 5, 118, 53, 90, 39,
                                    	120, 24, 40, 42, 47, 22, 124, 45, 21, 125, 37,
                                    	75, 126, 128, 129, 41, 16, 8, 132, 52, 35, 25,
                                    	134, 136, 138, 140, 13, 142, 144, 14, 147, 12,
                                    	87, 149, 151, 153, 71, 155, 157, 158, 160, 77,
                                    	85, 72, 164, 165, 166, 167, 169, 83, 171, 79,
                                    	173, 73, 84, 176, 177, 179, 181, 0, 184,186,
                                    	188,0 };
	
	private static int[] righto = new int[] { 32, 62, 64, 93, 96, 94, 99, 100,102, 6, 
                                    	31, 104, 106, 56, 49, 108, 109, 110, 111, 112,
                                    	29, 11, 115, 61, 54, 116, 43, 117, 38, 27, 34, 
                                    	119, 121, 122, 123, 23, 44, 36, 20, 26, 50, 46,
                                    	88, 19, 127, 92, 48, 130, 131, 9, 18, 33, 133,
                                    	51, 135, 137, 139, 141, 17, 143, 145, 146, 86,
                                    	148, 66, 150, 152, 89, 154, 156, 70, 159, 161,
                                    	80, 162, 163, 68, 67, 76, 168, 170, 82, 172,78,
                                    	65, 174, 175, 69, 178, 180, 182, 183, 185,187,
                                    	189,0};
	
	
	
    /**
     * Resource tree links, indexed by node number minus num. As with the built-in tables, an entry
     * below num is a leaf index into values.
     */
    private int[] left;
    private int[] right;
	private String[] values;
	/**
	 * Node count; with the built-in tables it is fixed at 96, with a resource it is the size read
	 * from the blob.
	 */
	private int num;
	/**
	 * For each value, how many characters entity expansion added, so decoding can raise the
	 * expected output length to match.
	 */
	private int[] extra;
	
	/**
	 * Only consulted by populate, when it decides whether bytes 128 to 191 become numeric
	 * entities.
	 */
	private  boolean special;
	/**
	 * Stays -1 until populateFromResource runs; 0 selects the built-in decoder.
	 */
	private int resNumber = -1;
	
	// -------------------------------------------------------------------------
	// Creation
	// -------------------------------------------------------------------------
	
	private DeCompressor(Context context,int resource,boolean inspecial) {
		special = inspecial;
		populateFromResource(context,resource);	
	}
	
	// -------------------------------------------------------------------------
	// Static routines
	// -------------------------------------------------------------------------
	
	public static DeCompressor getDecompressor(Context context,byte[] in,int start,boolean inspecial) {
		// The first two bytes at start name the decoder; decompress later skips these same two
		// bytes on the resource path.
		int decoderNumber = PalmHelper.getShort(in[start],in[start+1]);
		String decoderString = ""+decoderNumber;
		DeCompressor result;
		if (decompressors == null) decompressors = new HashMap<String,DeCompressor>(); 
		
		if (decompressors.containsKey(decoderString)) {
			result = decompressors.get(decoderString);
			// A cached instance only has its flag overwritten; the values it already built are
			// kept.
			result.setSpecial(inspecial);
		} else {
			result = new DeCompressor(context,decoderNumber,inspecial);
			decompressors.put(decoderString, result);
		}
		
		return result;
	}
	
	// -------------------------------------------------------------------------
	// Object routines
	// -------------------------------------------------------------------------
	
	public void setSpecial(boolean inspecial) { special = inspecial; }
	
	private void initialize(int size) {
		num = size;
		values = new String[size];
		left = new int[size];
		extra = new int[size];
		right = new int[size];

	}
	
	public void setOldStyle(boolean value) {}

	/**
	 * Either selects the built-in tables or loads and parses the resource. In both cases loadError
	 * is copied from error at the end, which also captures an OUT_OF_BOUNDS set by populate.
	 */
	public void populateFromResource(Context context,int resourceNumber) {
		
		resNumber = resourceNumber;
		
		if (resourceNumber == 0) {
			num = 96;
			error = DecompressResult.SUCCESS;
		} else {
			
			// Grab resource

			ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByID(context, resourceNumber);
			if (rec == null){
			      error = DecompressResult.DCP_RES_NOT_FOUND;
			}else{
			      error = DecompressResult.SUCCESS;
			     byte[] blob = rec.getBlob();
			      populate(blob);
			}
		}
		loadError = error;
	}
	
	private void populate(byte[] in) {
		// At least three bytes are needed: one skipped byte plus the two-byte node count.
		if (in == null || in.length < 3) {
			error = DecompressResult.OUT_OF_BOUNDS;
			return;
		}
		int point = 0;
		point++;// skip the leading byte
		int size = PalmHelper.getShort(in[point],in[2]);
		point += 2;
		// Checks that both link tables (size*2 bytes each) fit after the three-byte prefix. Using
		// long prevents the product from overflowing. For example, size 10 needs at least 3 + 40 =
		// 43 bytes.
		if (size <= 0 || (long) in.length < point + (long) size * 4) {
			error = DecompressResult.OUT_OF_BOUNDS;
			return;
		}
		// Arrays are only allocated after validation, so on failure they stay unset and decompress
		// refuses to run because loadError is not SUCCESS.
		initialize(size);
		
		// ---------------------------------------------------------------------
		// Get the left nodes
		// ---------------------------------------------------------------------
		
		for (int i=0;i< size;i++) {
			left[i] = PalmHelper.getShort(in[point],in[point+1]);
			point+=2;
    	}

        // ---------------------------------------------------------------------
        // Get the right nodes
        // ---------------------------------------------------------------------
    
        for (int j=0;j< size; j++) {
			right[j] = PalmHelper.getShort(in[point],in[point+1]);
			point+=2;
        }
        
        // Skip the table that follows the nodes
        
    	point += (size*2);
        
        // ---------------------------------------------------------------------
        // Get the values for this compressor
        // ---------------------------------------------------------------------
        
        for ( int s=0; s< size; s++) {
        	// Reads one zero-terminated string per node. If the blob ends early, the remaining
        	// values become empty strings.
        	String token = "";
        	extra[s] = 0;
        	int c;
        	String temp;
        	while ((point < in.length) && ((c = in[point]&0xff) != 0)){
        		// With special set, bytes 128 to 191 outside the listed exceptions become a
        		// numeric entity. For example, 200 becomes "&#200;", six characters replacing one,
        		// so extra grows by 5.
        		if (special && c > 127 && c < 192 && c != 180 && c != 181 && c != 134 && c != 149 && c != 146 && c != 150 && c != 153 && c != 169 && c != 174) {
        			temp = "&#"+c+";" ;
    				extra[s] = extra[s]+5;
				} else {
					
					// A few single-byte codes are remapped to wider Unicode code points before
					// being appended as a char.
					if (c == 0x96) c = 8211;
					if (c == 0x99) c = 8482;
					if (c == 0x95) c = 8226;
					if (c == 0x86) c = 8224;
					if (c == 0xFF95) c = 0x002A; 
					
					temp = ""+(char)c;
					
				}
        		token = token + temp;
        		point++;
        	}
            values[s] = token;
            // Steps over the terminating zero byte to reach the next string.
            point++;
    	}

	}
	
	/**
	 * The resource path skips the two decoder-number bytes before the length field. The built-in
	 * path reads its length from start itself. A failed load returns the error text without
	 * decoding.
	 */
	public String decompress(Context context,byte[] in,int start, int numFields) {
		if (resNumber != 0) {
		      if (loadError != DecompressResult.SUCCESS)
		            return "$Error$:Problem Decompressing";
		      else {
		          error = DecompressResult.SUCCESS;
		          return decompressNoNumber(in,start+2,numFields);
		      }
		} else
			return decompressOld(in,start,numFields);
	}
	
	/**
	 * Output length comes from a two-byte field. The root is node (num-1)*2, whose link index is
	 * num-2. Decoding ends when the output reaches the (entity-adjusted) length, when numfields
	 * '|' separators have been seen, when a link index falls outside 0..num-1 (after fixing the
	 * length to destSize), or with an error if input bytes run out.
	 */
	private String decompressNoNumber(byte[] in, int startin, int numfields) {
        int bit = 0;
        int historic = 0;
        int start = (num - 1) * 2;
        int current = start;
        int fieldcount = 0;

        int point = startin;
        int destSize = PalmHelper.getShort(in[point], in[point+1]);
    
        // Only one increment here, because the pre-increment at the next byte fetch supplies the
        // second; the first code byte is therefore startin+2.
        point++;
    
        StringBuffer dest = new StringBuffer( destSize );
    
        do {
            bit >>= 1;
            if (bit == 0) {
                if (point + 1 >= in.length) {
                    error = DecompressResult.OUT_OF_BOUNDS;
                    return "$Error$:Problem Decompressing";
                }
                historic = in[++point];
                bit = 0x80;
            }
            // Converts a node number into a link-table index. For example, with num 50 the root 98
            // maps to index 48.
            int t = current - num;
            if (t < 0 || t >= num) {
                dest.setLength(destSize);
                break;
            }
            int nextEntry = ((historic & bit) == 0) ? right[t] : left[t];
            
            if (nextEntry < num) {
                current = start;
                try{
                    dest.append(values[nextEntry]);
                	// entity-expanded values grow the expected output size
                	destSize += extra[nextEntry];
                	int start2 = values[nextEntry].indexOf('|');
                	while (start2 != -1){
                		// Every '|' inside the appended value counts as one field end. When the
                		// count reaches numfields, the text is returned cut to at most destSize; a
                		// numfields of zero or less never matches, so decoding runs to the length
                		// limit.
                		if (++fieldcount == numfields) {
                			dest.setLength(Math.min(dest.length(), destSize));
                			return dest.toString();
                		}
                		start2 = values[nextEntry].indexOf('|', start2+1);
                	}
                } catch (Exception e){error = DecompressResult.OUT_OF_BOUNDS;return "$Error$:Problem Decompressing";}
                if ( dest.length() >= destSize) {
                    dest.setLength(destSize);
                    break;
                }
            } else
                current = nextEntry;
        } while (true);
        return dest.toString();
	}
	
	/**
	 * Uses the fixed 96-node tables. The root is node 190, whose link index is 94. Leaves are
	 * turned into characters by value(). destSize counts emitted symbols rather than characters,
	 * and running out of input ends decoding quietly instead of returning an error.
	 */
	private String decompressOld(byte[] in, int startin, int numfields) {
		//	Old style decompressor, using the built-in node tables...
	        int bit = 0;
	        int historic = 0;
	        int start = (num - 1) * 2;
	        int current = start;
	        int fieldcount = 0;
	        int current_destSize = 0;
	        
	        int point = startin;
	        // Four bytes at startin give the symbol count; the first code byte, reached by the
	        // pre-increment, is startin+4.
	        int destSize = PalmHelper.getInt(in[point],in[point+1],in[point+2],in[point+3]);

	        point = startin + 3;
	        int inPointer = point;
	    
	        // Initial capacity only: it is capped by eight symbols per remaining input byte, and
	        // is never negative.
	        StringBuffer out = new StringBuffer(Math.max(0, Math.min(destSize, (in.length - inPointer) * 8)) + 1);
	    
	        do {
	            bit >>= 1;
	            if (bit == 0) {
	                if (inPointer + 1 >= in.length) break;
	                historic = in[++inPointer];
	                bit = 0x80;
	            }
	            int nextEntry = ((historic & bit) == 0) ? rightOld(current) : leftOld(current);
	            
	            if (nextEntry < num) {
	                current = start;
	                // Leaf 95 gives char 127, which is emitted as a newline. Leaf 92 gives '|'
	                // (124), which also counts toward numfields.
	                if (value(nextEntry) == 127) out.append('\n');
	                else if (value(nextEntry) == '|') {
	                    out.append(value(nextEntry));
	                    if (++fieldcount == numfields) return out.toString();
	                }
	                else out.append(value(nextEntry));
	                if ( ++current_destSize >= destSize) 	break;
	            } else
	                current = nextEntry;
	        } while (true);
	        return out.toString();
		}
	
	// ---------------------------------------------------------------
	// Helpers for the old style decompressor
	// ---------------------------------------------------------------
	
	
    private int leftOld(int position)     {
        return lefto[position - num];
    }
    
    private int rightOld(int position)    {
        return righto[position - num];
    }
    
    /**
     * Built-in leaves cover characters 32 to 127; for example, leaf 0 gives a space and leaf 33
     * gives 'A'.
     */
    private final char value(int position) {
        return (char)(position+32);
    }
    
	/**
	 * Each "&#" is taken to be followed by exactly three digits and one more character, usually
	 * ';'. For example, "x&#200;y" becomes x, then char 200, then y. Fewer than six characters
	 * from "&#" to the end are copied unchanged. parseInt throws NumberFormatException if the
	 * three characters are not digits.
	 */
	private String revertIt(String in) {
		// Convert three-digit &#NNN entities back to characters.
		int c;
		int len = in.length();
		int ampIndex = in.indexOf("&#");
		StringBuffer out = new StringBuffer(len);
		int start = 0;
		
		while (ampIndex != -1) {
			out.append(in.substring(start,ampIndex));
			if (ampIndex+5 >= len) {
				start = ampIndex;
				break;
			}
			    c = Integer.parseInt(in.substring(ampIndex+2, ampIndex+5));
				out.append((char) c);
				start = ampIndex+6;
				ampIndex = in.indexOf("&#",start);
		}
		out.append(in.substring(start,in.length()));
		return out.toString();
	}
	

	/**
	 * Text outside <g> tags is copied as is. Inside a tag pair, each character above 32 is
	 * replaced by specials[c-33]; for example, '!' uses entry 0 and 'A' uses entry 32. Characters
	 * past the table's end are kept, and spaces and control characters are dropped. An unclosed
	 * <g> leaves the rest of the text, tag included, unchanged.
	 */
	public String convertSpecial(String in){
		
		int gIndex = in.indexOf("<g>");
		if (gIndex == -1) {
			return in;
		} else {
			int specsize = specials.length;
			int c;
			StringBuffer out = new StringBuffer(in.length());

			
			int start = 0;
			int end,specIndex;
			String word;
			while (gIndex != -1) {
				
				out.append(in.substring(start,gIndex));
				end = in.indexOf("</g>",gIndex +1);
				if (end == -1) {
					start = gIndex;
					break;
				} else {
					word = in.substring(gIndex+3, end);
					
					//	Convert numeric entities back to characters first...
					
					if (word.indexOf("&#") != -1)
						word = revertIt(word);
						
					for (int i =0; i < word.length(); i++) {
						c = word.charAt(i);
						if (c > 32) {
							specIndex = c - 33;
							if (specIndex >= specsize) out.append((char) c);
							else out.append(specials[specIndex]);
						}
					}
					// Moves past the four characters of "</g>" so that copying resumes right after
					// the tag.
					start = end+4;
				}
				gIndex = in.indexOf("<g>",start);
				
			}
			out.append(in.substring(start,in.length()));
			
			return out.toString();
		}
	}

	public int getResourceNumber(){return resNumber;}
	public DecompressResult getError(){return error;}
}
