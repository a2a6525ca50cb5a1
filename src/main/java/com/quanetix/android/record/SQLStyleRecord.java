/*
 * Loads one record's HTML from the read-only SQLite "ct" row named by the record id. The stored
 * blob has its leading bytes unmasked with the supplied mask, is inflated, and is wrapped in a
 * generated head of stylesheet and asset script includes. Self-closing script tags are moved into
 * the head as SQLStyleJS files, each href gets the "batman:" prefix that RecordViewClient strips,
 * and inline images are then resolved. Headings come from the "jheads" JSON column, or else from
 * the "|"-delimited "heading" column. All loading happens in the constructor, which sets
 * loadResult.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.js.SQLStyleJS;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.StringFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLStyleRecord extends Record{

	private final String WRITE_FOLDER = "sdcard";
	private final String WRITE_FILE = "content.html";
	
	private String head; // <head> including JS include files, like notes, jquery and sections index
	private String content; // HTML including <html> tags and the head
	private String jheads; // JSON headings, if available (from DB)
	private String headings; // | delimited headings in plain ol' text (from DB)
	
	private static final String GENERAL_JS_INCLUDES = 
			"<script src='file:///android_asset/general.js' type='text/javascript'></script>";	
	
	@SuppressWarnings("unused")
	public SQLStyleRecord(Context context, int recId, ContentCategory cc, String css, byte[] mask){

		super(recId, cc, null);
		
		// With no mask the database is never opened, and content stays null, so getHTML returns
		// null.
		if (mask == null || mask.length == 0){
			Log.e("jjj","SQLStyleRecord load failure, mask is null or 0 length, id: " + recId);			
			loadResult = Record.LoadResult.load_failure;
			
		}else{			
			// HEAD and STYLE CODE/////////////////////////////////////////
			head = "<head>";
			// A null or empty css gives the default asset stylesheet; otherwise the css is inlined
			// in a style element.
			if (css == null || css.length() == 0){
				 head += "<link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">";			 
			}else{
				head += "<style>" + css + "</style></head>";
			}	
			/////////////////////////////////////////////////////////////
			SQLiteDatabase sqlDB = null;
			Cursor c = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(cc.getSQLStyleDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
						| SQLiteDatabase.OPEN_READONLY);					
				
				// get the record's blob of jumbled text from the database
				c = sqlDB.query("ct", new String[] { "*" },
						"name='" + recId + "'",
						null, null, null, null);
			
				// Only the first matching row is read.
				if (c.getCount() > 0) {
					
					c.moveToFirst();
					byte[] compressedrec = c.getBlob(c.getColumnIndexOrThrow("data"));																				
					
					// unmask the start of the compressed content
					for (int ii = 0; ii < Math.min(mask.length, compressedrec.length); ii++){
						compressedrec[ii] = (byte) (mask[ii] ^ compressedrec[ii]);
					}
												
					// set the title - it's not encoded
					title = c.getString(c.getColumnIndexOrThrow("title"));

					content = decompBlob(compressedrec);					

					// javascript includes for notes, etc.////////////////////////
					if (UBActivity.hasNotesResource()) {
						head += "<script src='file:///android_asset/notes.js' type='text/javascript'></script>";
						head += "<script src='file:///android_asset/notes_an.js' type='text/javascript'></script>";
					}
					head += "<script src='file:///android_asset/jquery-1.11.0.min.js' type='text/javascript'></script>";
					head += "<script src='file:///android_asset/sections_index.js' type='text/javascript'></script>";
					/////////////////////////////////////////////////////////////							

					// removes self-closing script includes from the content and adds them to the head
					if (content.matches("(?s).*<script src=['\"][^'\"]*['\"]/>.*")){						
						String[] paths = content.split("<script src=['\"]");
						content = content.replaceAll("<script src=['\"][^'\"]*['\"]/>", "");
						for (int i = 1; i < paths.length; i++){
							paths[i] = paths[i].replaceAll("(?s)['\"].*","");
						}
						for (int i = 1; i < paths.length; i++){
							String[] parsed = SQLStyleJS.processJSUrl(paths[i]);
							// Each added script strips and re-appends "</head>", so the head ends
							// with exactly one closing tag after the last script.
							if (parsed.length > 2) {													
								SQLStyleJS js = new SQLStyleJS(context, parsed[1], parsed[2]);	
								head = head.replaceAll("</head>", "");
								head += "<script type='text/javascript' src='file://" + js.getFilePath() + "'> </script></head>";
							}
						}
					}
					
					// some fixes used for processing HTML
					final String href = "href=\"";
					// E.g. href="page.html" becomes href="batman:page.html".
					content = content.replace(href, href + "batman:");
					
					
					byte[] compressedjheads = c.getBlob(c.getColumnIndexOrThrow("jheads"));
					jheads = decompBlob(compressedjheads);
					// if 'jheads' is null, get 'heading' if present
					if (jheads == null){					
						byte[] compressedheads = c.getBlob(c.getColumnIndexOrThrow("heading"));
						headings = decompBlob(compressedheads);
					}	
					
					// The full document is assembled as html, head and content before inline
					// images are loaded into it.
					content = RecordPage.loadInlineImages(context, "<html>" + head + content + "</html>");
					
					loadResult = Record.LoadResult.load_success;
					
				} else {
					Log.e("jjj","SQLStyleRecord load failure, no ct found, id: " + recId);	
					loadResult = Record.LoadResult.load_failure;
				}
			}catch (SQLiteException sqldbe) {
				Log.e("jjj","SQLStyleRecord(): " + sqldbe);	
				loadResult = Record.LoadResult.load_failure;
			}			
			// Cursor and database are closed after both the success path and a caught
			// SQLiteException.
			if (c != null) c.close();
			if (sqlDB != null) sqlDB.close();
		}
	}

	/**
	 * Inflates in 1024-byte chunks, stopping at end of stream, at truncated input (zero output
	 * while input or a dictionary is needed), or on a format error. The bytes decoded so far are
	 * returned as UTF-8, so an empty blob gives "" and a null blob gives null.
	 */
	private String decompBlob(byte[] compressedBlob){
		if (compressedBlob != null) {
			Inflater decompressor = new Inflater();
			decompressor.setInput(compressedBlob, 0, compressedBlob.length);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(compressedBlob.length);
			byte[] buf = new byte[1024];
			while (!decompressor.finished()) {
				try {
					int count = decompressor.inflate(buf);
					if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
						break;
					}
					bos.write(buf, 0, count);
				} catch (DataFormatException e) {
					break;
				}
			}

			try {
				bos.close();
				byte[] decompressedData = bos.toByteArray();
				String result = new String(decompressedData, 0, decompressedData.length, "UTF-8");				
				return result;				
			} catch (IOException e1) {
				e1.printStackTrace();
			}					
		}
		
		return null;
	}
	
	public String getUrl() {
		// E.g. id 42 gives "ap:42".
		return "ap:" + id;
	}
	
	public LoadResult processHTML(Context context){
		// All loading is done in the constructor, so nothing is left to process here.
		return LoadResult.load_success;		
	}
	
	public void writeHTML(Context context){		
		File newFile = new File(WRITE_FOLDER + File.separator + WRITE_FILE);
		try {
			newFile.createNewFile();
			FileOutputStream fos;
			fos = new FileOutputStream(newFile);
			// getBytes() uses the platform default charset, unlike the UTF-8 used when inflating.
			fos.write(getHTML().getBytes());
			fos.close();			
		} catch (IOException e) {
			e.printStackTrace();
		}				
	}
	
	public String getHTML() {
		return content;		
	} 
	
	public String getAbbr(){
		return title;
	}
	
	public String getTOC(Context context){
		return "<html><body>hello world</body></html>";
	}
	
	public IndexRecordSection getHeadings() {
		IndexRecordSection result = new IndexRecordSection();
		
		// JSON headings take priority, and a JSON parse error leaves the result empty. Plain
		// headings become flat sections whose position is their array index as a string, with
		// empty entries skipped.
		if (jheads != null) {
			try {
				result = new IndexRecordSection(new JSONObject(jheads));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (headings != null) {
			// split the '|' delimited headings into sections
			String[] hArr = StringFilter.getStringArray(headings, "|");
			int n = hArr.length;			
			for (int i = 0; i < n; i++) {
				if (hArr[i].length() > 0) {
					result.add(new IndexRecordSection(hArr[i], "" + i));
				}
			}
		}
		return result;
	}
	
	public IndexRecordSection getJSONHeadings(){
		IndexRecordSection section = null;
		try {			
			section = new IndexRecordSection(new JSONObject(
				"{\"h\": [" + 
				  "{" +
				  "  \"t\": null," +
				  "  \"p\": \"0\"" +
				  "},{" +
				  "  \"t\": \"EXACERBATION OF CHRONIC DISEASE\"," +
				  "  \"p\": \"1\"" +
				  "},{" +
				  "  \"t\": \"BAROTRAUMA DURING FLIGHT\"," +
				  "  \"p\": \"2\"," +
				  "  \"h\": [" +
				  "    {" +
				  "      \"t\": \"sub 2.1\"," +
				  "      \"p\": \"2.1\"" +
				  "    }," +
				  "    {" +
				  "       \"t\": \"sub 2.2\"," +
				  "      \"p\": \"2.2\"" +
				  "    }" +
				  "  ]" +
				  "}" +
				"]}"));			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return section;
	}
	
	public String getPage(String url, String toc, int paging, DeCompressor decompressor) {
		return null;
	}
}
