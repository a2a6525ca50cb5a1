/*
 * Holds one compressed citation record and turns it into HTML. The record part starts with a page
 * count, then one 4-byte page offset per page, then a compressed metadata string. The body bytes
 * follow, either kept in the same array or split off. decompress parses the metadata into flags,
 * UI, title, keep text and headings. getPage decompresses one page through the offset table and
 * rewrites its custom markup into HTML, and getAllPages joins every page into one document. Both
 * fill in title and ui, so decompress should succeed before a template is used.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.DeCompressor.DecompressResult;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.StringFilter;

/**
 * Holds an individual record.  It knows the length of the
 * whole record which may include more than one page. It also 
 * knows how compressed/alphanumerically encode the compressed
 * rec and bodies are.  
 */
public class CitationRecord {

	private byte[] compressedRec = null;
	private byte[] compressedBody = null;
	private int recSize = 0;
	private int bodySize = 0;
	private boolean decompressed = false;
	
	private String headings; // Separated with pipes
	private String title;
	private String keep;
	private String ui;
	private boolean hasAbstract;
	private boolean fulltext;
	private boolean hastable;
	
	public static final String TOCRECCSS = 
		"<html><head><meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\"/>"
		+ "<style type=\"text/css\">"
		+ "body{font-family:Helvetica;padding:0;margin:0;}"
		+ "h4{margin:0;padding:0;}"
		+ ".page-heading{padding:0.25em;background-color:DarkSlateGrey;color:White;text-shadow: 0px -1px 0px Black;}"
		+ ".page-content{padding:0.5em;}"
		+ ".hang{text-indent:-0.8em; margin-left:-1.5em;list-style-type:none;}"
		+ ".rescontent{text-indent:-0.8em;margin-left:-1.5em;margin-top:-0.1em;margin-bottom:-0.1em;list-style-type:none;}"
		+ "ul li table{text-indent:0;}"
		+ "</style></head>";
	public static final String BODY_TEXT =
		"<body leftMargin='5' topMargin='2' rightMargin='5'>"
		+ "<table cellpadding=8 bgcolor=\"e0e0e0\" width=\"100%\"><tr><td>"
		+ "$TITLE$"
		+ "</td></tr></table><br>"
		+ "$PAGE$</body>";
	public static final String BODY_TEXT_NO_TITLE =
		"<body leftMargin='5' topMargin='2' rightMargin='5'>"
		+ "$PAGE$</body>";
	
	public static final String ENDING = "</html>";
	
	private static final String MORE_ONLINE = "More Online";
		
	public CitationRecord() {
		decompressed = false;
		compressedRec = null;
		compressedBody = null;
		recSize = 0;
	}
	/**
	 * Initialize by separating compressed record and body.  Then optionally
	 * decompress record details (not body).
	 * @param context
	 * @param input
	 * @param len
	 * @param dc
	 */
	public CitationRecord(Context context, byte[] input, int len, DeCompressor dc) {
		// Bytes 4–7 hold the record size, which is also the first page offset, so page 0 starts
		// right after the record part. For len 1000 and recSize 200, bytes 0–199 become the record
		// and 800 bytes starting at 200 become the body.
		recSize = PalmHelper.getInt(input[4], input[5], input[6], input[7]);
		compressedRec = new byte[recSize];
		System.arraycopy(input, 0, compressedRec, 0, recSize);
		bodySize = len - recSize;
		compressedBody = new byte[bodySize];
		System.arraycopy(input, recSize, compressedBody, 0, bodySize);
		decompressed = false;
		// A null decompressor leaves the metadata unparsed until decompress or decompressOnce
		// runs.
		if(dc != null) {
			decompress(context, dc);
		}
	}
	
	/** 
	 * Copies the given bytes as the whole compressed record.
	 * @param compressedRec
	 */
	CitationRecord(byte[] compressedRec) {
		this.compressedRec = new byte[compressedRec.length];
		recSize = compressedRec.length;
		System.arraycopy(compressedRec, 0, this.compressedRec, 0, 
				compressedRec.length);
	}
		
	/**
	 * Start is the start of the whole record, whether it has one page or many.
	 * @param input
	 * @param start
	 * @param len
	 * @param oneRec
	 */
	public CitationRecord(byte[] input, int start, int len, boolean oneRec) {
		decompressed = false;
		// Without oneRec the whole span is kept as the record and grown by padLen zero bytes. For
		// len 10, 10 % 4 is 2, so padLen is 2 and the array holds 12 bytes.
		if(!oneRec) {
			// Pad the record so its length is a multiple of 4
			int padLen = len % 4;
			padLen = Math.abs(4 - padLen);
			
			compressedRec = new byte[len + padLen];
			compressedBody = null;
			System.arraycopy(input, start, compressedRec, 0, len);
			recSize = len + padLen;
		} else {
			recSize = PalmHelper.getInt(input[start + 4], input[start + 5], 
					input[start + 6], input[start + 7]);
			// When the size in the header exceeds len, both arrays stay null.
			if (recSize <= len) {
				compressedRec = new byte[recSize];
				System.arraycopy(input, start, compressedRec, 0, recSize);
				bodySize = len - recSize;
				compressedBody = new byte[bodySize];
				System.arraycopy(input, start + recSize, compressedBody, 0,
						bodySize);
			} else {
				Log.e("ub", recSize + " recSize <= " + "size " + len);
				compressedRec = compressedBody = null;
			}
		}
	}
	public String getTitle() { return title; }
	public String getKeepText() { return keep; }
	public String getUI() { return ui; }
	public boolean hasAbstract() { return hasAbstract; }
	public boolean hasFulltext() { return fulltext; }
	public boolean hasTable() { return hastable; }
	public String getHeadings() { return headings; }
	/**
	 * Reports the whole span, record plus body, not just the record part.
	 */
	public int getRecSize() { return recSize + bodySize; }
	
	/**
	 * Call decompress if necessary. 
	 * @param context
	 * @param dc
	 * @return
	 */
	public DecompressResult decompressOnce(Context context, DeCompressor dc) {
		// decompressed is set only after all five fields parse, so an earlier partial result is
		// tried again here.
		if(!decompressed)
			return decompress(context, dc);
		else
			return DecompressResult.SUCCESS;
	}
	
	/**
	 * Set abstract, title, keepText, headings string
	 * @param context
	 * @param dc
	 * @return result of the decompression
	 */
	public DecompressResult decompress(Context context,	DeCompressor dc) {
		int pt = 0;
		int v = PalmHelper.getInt(compressedRec[pt], compressedRec[pt + 1],
				compressedRec[pt + 2], compressedRec[pt + 3]);
		// Skips the count and the offset table to reach the metadata string. With v = 3 the string
		// starts at byte 16.
		pt += 4 + v * 4;
		String s;
		s = dc.decompress(context, compressedRec, pt, 5);
		DecompressResult error = DecompressResult.SUCCESS;
		if (s.startsWith("$Error$")) {
			Log.e("ub", "Decompressor error: " + dc.getError());
			error = dc.getError();
		} else {
			// a:abstract,f:fulltext,$,UI$,Title$,Keep$,HeadingStrs$,pages$,
			s = s.replace('\n', '|');
			String[] st = StringFilter.getStringArray(s, "|");
			s = st[0];
			hasAbstract = false;
			fulltext = false;
			// The first character marks an abstract ('A') and the second a full text ('F'). "AF"
			// sets both, and an empty field leaves both false.
			if(s.length() > 0) {
				if(s.startsWith("A"))
					hasAbstract = true;
				else
					hasAbstract = false;
			}
			if(s.length() > 1) {
				if(s.startsWith("F", 1))
					fulltext = true;
				else
					fulltext = false;
			}
			// With fewer than three fields the flags are already set, but ui and title keep their
			// old values.
			if(st.length < 3) {
				return DecompressResult.NOT_ENOUGH_PIPES;
			}
			ui = st[1];
			title = st[2];
			// A title under five characters clears the abstract flag even when the record marked
			// one.
			if (title.length() < 5) {
				hasAbstract = false;
			}
			
			// Keep text falls back to MORE_ONLINE unless field 3 has more than two characters.
			keep = CitationRecord.MORE_ONLINE;
			if(st.length < 4) {
				return DecompressResult.NOT_ENOUGH_PIPES;
			} else {
				String tempKeep = st[3];
				if(tempKeep.length() > 2) {
					keep = tempKeep;
				}
				// Only a fifth field, the headings, marks the record as decompressed.
				if(st.length > 4) {
					headings = st[4];
					decompressed = true;
				}
				else {
					return DecompressResult.NOT_ENOUGH_PIPES;
				}
			}
		}
		return error;
	}
	
	public String getPage(
			Context context, String jid, 
			String pageTemplate, int startPageAt,
			DeCompressor dc, String title) {
		// After getAllPages this flag reflects only the last page rendered.
		hastable = false;// TODO this needs reset... when a page at a time
		String bodyStr = "";
		String page;
		// Page n's offset sits at bytes 4 + 4n. Page 2, for example, reads bytes 12–15.
		int offsetA = startPageAt * 4 + 4;
		int startPointer = PalmHelper.getInt(
				compressedRec[offsetA], 
				compressedRec[offsetA + 1],
				compressedRec[offsetA + 2], 
				compressedRec[offsetA + 3]);
		byte[] src = null;
		if(compressedBody == null) {
			// compressed record includes body too
			src = compressedRec;
		} else {
			src = compressedBody;
			// Offsets count from the start of the whole record, so a separate body is indexed by
			// subtracting recSize.
			startPointer -= recSize;
		}
		
		bodyStr = dc.decompress(context, src, 
				startPointer, 6);
		
		// Stray '<' characters are escaped before any tag rewriting, so the later replacements
		// only see real tags.
		bodyStr = fixLess(bodyStr);
		bodyStr = removePalm(bodyStr);
		bodyStr = bodyStr.replace("\n", "<br>");
		bodyStr = dc.convertSpecial(bodyStr);
		if(bodyStr.indexOf("<table") != -1) {
			hastable = true;
		}
		if(bodyStr.indexOf("<t>") != -1) {
			bodyStr = fixHang(bodyStr);
		}
		bodyStr = bodyStr.replace("<s>", "<sub>");
		bodyStr = bodyStr.replace("<I>", "<b><i>");
		bodyStr = bodyStr.replace("</I>", "</i></b>");
		bodyStr = bodyStr.replace("</s>", "</sub>");
		bodyStr = bodyStr.replace("<S>", "<sup>");
		bodyStr = bodyStr.replace("</S>", "</sup>");
		// App links are rewritten first; otherwise the generic rule below would turn "app:" into
		// "app:app:".
		bodyStr = bodyStr.replace("<a l=\"app:", "<a href=\"app1:");
		
		bodyStr = bodyStr.replace("<a l=\"", "<a href=\"app:");
		bodyStr = bodyStr.replace("<col c=", "<font color=");
		bodyStr = bodyStr.replace("</col>", "</font>");

		// This compares references. getAllPages passes the literal "", which is the same interned
		// string, so it gets the bare body back.
		if(pageTemplate != "")	{
			page = "<div class=\"page-content\">" +
					bodyStr + "</div>";
			String s = pageTemplate;
			s = s.replace("$PAGE$", page);
			s = s.replace("$TITLE$", title);
			page = s.replace("$ID$", ui);
			page = page.replace("$JID$", jid);
		} else {
			page = bodyStr;
		}
		
		return page;
	}
	
	// Builds one document holding every page under its heading.
	public String getAllPages(
			Context context, String jid, 
			String[] pageHeaders,
			DeCompressor dc, Object rvm,
			boolean noTitle) {
		StringBuffer allPages = new StringBuffer(2048);
		// Each page gets a header table with id pageN and an anchor named pageN, so links can jump
		// to a page.
		for(int i = 0; i < pageHeaders.length; i++) {
			allPages.append("<div class=\"page\">");
			allPages.append("<table id=\"page");
			allPages.append(i);
			allPages.append("\" cellpadding=7 bgcolor=\"334D74\" width=\"100%\"><tr><td><h4><font color=\"white\" size=\"4\">");
			allPages.append(pageHeaders[i]);
			allPages.append("</font></h4></td></tr></table>");
			allPages.append("<div class=\"page-content\">" +
					"<a name=\"page"+i+"\"></a>");
			allPages.append(getPage(context, jid, "", i, dc, ""));
			allPages.append("</div></div>");
		}
		String temp = CitationRecord.TOCRECCSS 
			+ (noTitle ? CitationRecord.BODY_TEXT_NO_TITLE 
					: CitationRecord.BODY_TEXT) 
			+ CitationRecord.ENDING;
		// The StringBuffer is accepted directly as the CharSequence replacement.
		temp = temp.replace("$PAGE$", allPages);
		temp = temp.replace("$TITLE$", title);
		
		temp = temp.replace("$ID$", ui);
		temp = temp.replace("$JID$", jid);
		return temp;
	}
	
	// Turns <t> items into hanging list entries
	private String fixHang(String s) {
		// Copies the text before each <t> and then opens a list item. The class is "hang" for a
		// short entity, a bullet or an en dash, and "rescontent" otherwise.
		int sl = s.length();
		int p = s.indexOf("<t>");
		int lastP = 0;
		StringBuffer temp = new StringBuffer(s.length());
		while (p != -1) {
			temp.append(s.substring(lastP, p));			
			// When fewer than six characters follow <t>, the rest is copied unchanged with no item
			// opened.
			if(p+5 >= sl) {
				// pass the end
				lastP = p;
				break;
			}
			if (s.charAt(p + 3) == '&') {
				int endAmp = s.indexOf(';', p + 3);
				// A semicolon more than seven characters past the '&', or none at all, is not
				// treated as a short entity.
				if (endAmp > p + 10 || endAmp == -1) {
					temp.append("<ul><li class=\"rescontent\">");
					lastP = p + 3;
				} else {
					temp.append("<ul><li class=\"hang\">");
					temp.append(s.substring(p + 3, endAmp));
					// The ';' is left out here and copied with the next chunk, so the entity stays
					// whole.
					lastP = endAmp;
				}
			} else if (s.charAt(p + 3) == (char) 8226 /* Bullet */|| 
					s.charAt(p + 3) == (char) 8211 /*-*/) {
				temp.append("<ul><li class=\"hang\">");
				temp.append(s.substring(p + 3, p + 4));
				lastP = p + 4;
			} else if (s.charAt(p + 3) == '<') {
				int imgAt = s.indexOf("<img src=", p + 3);
				// A leading <img src=...> tag is copied into the item as a unit.
				if (imgAt == p + 3) {
					// keep a leading image tag inside the item
					int endImg = s.indexOf("/>", p + 3);
					temp.append("<ul><li class=\"rescontent\">");
					temp.append(s.substring(p + 3, endImg + 2));
					lastP = endImg + 3;
				} else {
					temp.append("<ul><li class=\"rescontent\">");
					lastP = p + 3;
				}
			} else {
				temp.append("<ul><li class=\"rescontent\">");
				lastP = p + 3;
			}
			p = s.indexOf("<t>", lastP);
		}
		temp.append(s.substring(lastP));
		s = temp.toString();
		// Each closing </t> then closes its item and list.
		s = s.replace("</t>", "</li></ul>");
		return s;
	}
	
	private String removePalm(String s) {
		// Cuts each <palm>...</palm> span, tags included; 7 is the length of "</palm>".
		int p = s.indexOf("<palm>");
		int lastP = 0;
		StringBuffer temp = new StringBuffer(s.length());
		while (p != -1) {
			temp.append(s.substring(lastP, p));			
			lastP = s.indexOf("</palm>", p);
			if (lastP == -1) {
				// no closing tag: keep the rest as it is
				lastP = p;
				break;
			}
			lastP += 7;
			p = s.indexOf("<palm>", lastP);
		}
		temp.append(s.substring(lastP));
		s = temp.toString();
		// <ppc> tags are dropped, but their content stays.
		s = s.replace("<ppc>", "");
		s = s.replace("</ppc>", "");
		
		return s;
	}
	
	private String fixLess(String s) {
		// escape instances of '<' that don't start a tag
		int startLess = s.indexOf('<');
		StringBuffer temp = new StringBuffer(s);
		while(startLess != -1) {			
			int t = temp.indexOf(">", startLess + 1);				
			int lastLess = temp.indexOf("<", startLess + 1);
			if(t == -1 ||
					(lastLess != -1 && (lastLess < t))) {						
				// want to replace start less with "&lt;
				temp.setCharAt(startLess, '&');
				temp.insert(startLess + 1, "lt;");
				// The search resumes at the new '&', so it moves on to the next '<'.
				startLess = temp.indexOf("<", startLess);
			} else if(temp.charAt(startLess + 1) < 'A' 
						&& temp.charAt(startLess + 1) != '/') {									
				temp.setCharAt(startLess, '&');
				temp.insert(startLess + 1, "lt;");
				startLess = temp.indexOf("<", startLess);						
			} else {
				// A real tag is skipped by resuming the search at its closing '>'.
				startLess = temp.indexOf("<", t);				
			}
		}
		s = temp.toString();
		return s;
	}
	/**
	 * Write whole record to byte array starting at pos
	 * @param writeTo
	 * @param pos
	 * @return
	 */
	public int toRawRecord(byte[] writeTo, int pos) {
		// Fails with the sizes in the message rather than writing part of the record.
		if(compressedRec.length + pos > writeTo.length) {
			String msg = "max:" + writeTo.length + " start:" + pos + 
					" compressedLn:" + compressedRec.length;
			throw new ArrayIndexOutOfBoundsException(msg);
		}
		System.arraycopy(this.compressedRec, 0, writeTo, pos, 
				this.compressedRec.length);
		// Returns the next free position. For pos 100 and a 40-byte record it returns 140.
		return (pos + this.compressedRec.length);
	}
	
	/**
	 * Compressed or not... either way
	 * @return
	 */
	public byte[] toRawRecord() {
		// A null array is only logged and still returned to the caller.
		if(compressedRec == null)
			Log.e("ub", "PROBLEM WITH NULL COMPRESSED REC");
		return compressedRec;
	}
}
