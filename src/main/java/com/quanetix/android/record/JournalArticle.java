/*
 * Holds one article from a journal's database. Bytes 4 to 7 of the raw record give the length of a
 * compressed header; the rest is the compressed body. Decompressing the header yields the abstract
 * and full-text flags, the UI value and the title. The body is turned into HTML only when
 * processHTML runs, through RecordPage and an inline-styled template. Journal passes record bytes
 * straight into the constructor. Instances made from a URL load later in initialize, which reads
 * record toc from the same journal database.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.StringFilter;

public class JournalArticle extends Record {
	/**
	 * Zero-based index of this article's record within the journal database; it also forms the
	 * middle part of the URL.
	 */
	public int toc = 0;
	private byte[] compressedHeader = null;
	private byte[] compressedBody = null;

	private int recSize = 0;
	private int bodySize = 0;

	private boolean hasAbstract, hasFulltext;

	private String html = null;
	private String ui;

	private static final String TOCREC = "<html><head>$STYLE$<body leftMargin='5' topMargin='2' rightMargin='5'>$PAGE$</body></html>";

	public JournalArticle(int id, int toc, ContentCategory category, String title, long time) {
		super(id, category, title, time);
		this.toc = toc;
	}

	public JournalArticle(Context context, int id, int toc, byte[] in, int size, ContentCategory category) {
		// The title starts null and is set from the decompressed header.
		super(id, category, null);
		this.toc = toc;
		this.init(context, in, size, category);
	}

	protected byte[] initialize(Context context) {
		// The superclass loads the journal's own record (category, journal title). The article
		// record is then read and its title overwrites the journal's.
		byte[] recBytes = super.initialize(context);
		if(recBytes != null){
			String crId = PropsLoader.getCreatorId(context);
			String pkg = context.getPackageName();
			String dataDir = UBActivity.getDataDir(context.getString(R.string.base_data_dir), crId);
			String dbName = Journal.getDBName(id + "", crId);
			DatabaseFile dbf = new DatabaseFile(dbName, dataDir, crId, false, 0, pkg);
			DatabaseRec dbrec = dbf.get(toc);
			init(context, dbrec.getRecordBytes(), dbrec.getSize(), category);
		}
		return recBytes;
	}

	private void init(Context context, byte[] in, int size, Category category){
		// Bytes 4 to 7 give the header length. For size 1000 and header length 200, the header is
		// bytes 0 to 199 and the body the remaining 800 bytes.
		recSize = PalmHelper.getInt(in[4], in[5], in[6], in[7]);
		compressedHeader = new byte[recSize];
		System.arraycopy(in, 0, compressedHeader, 0, recSize);
		bodySize = size - recSize;
		compressedBody = new byte[bodySize];
		System.arraycopy(in, recSize, compressedBody, 0, bodySize);
		loadResult = decompress(context) == DeCompressor.DecompressResult.SUCCESS ? LoadResult.load_success : LoadResult.load_failure;
	}

	private DeCompressor.DecompressResult decompress(Context context){
		int point = 0;
		// The header begins with a 4-byte heading count followed by that many 4-byte offsets. With
		// a count of 3, the compressed text starts at byte 16.
		int headingcount = PalmHelper.getInt(compressedHeader[point], compressedHeader[1], compressedHeader[2], compressedHeader[3]);
		// skip the heading count and the heading offsets
		point = headingcount * 4 + 4;
		DeCompressor d = DeCompressor.getDecompressor(context, compressedHeader, point, true);
		String decomp = d.decompress(context, compressedHeader, point, 5);
		// A result starting with "$Error$" signals failure; the decompressor's error code becomes
		// the load result.
		if(decomp.startsWith("$Error$")){
			Log.e("ub", "Decompressor error: " + d.getError());
			return d.getError();
		}
		// Newlines are treated like '|' so both separate fields: flags, UI, title. A flags field
		// "AF" sets both booleans, and "-F" sets only hasFulltext.
		String[] st = StringFilter.getStringArray(decomp.replace('\n', '|'), "|");
		String flags = st[0];
		hasAbstract = hasFulltext = false;
		if(flags.length() > 0 && flags.startsWith("A"))
			hasAbstract = true;
		if(flags.length() > 1 && flags.startsWith("F", 1))
			hasFulltext = true;
		ui = st[1];
		title = st[2];
		return DeCompressor.DecompressResult.SUCCESS;
	}

	public String getUI() {
		return ui;
	}

	public String getTitle() {
		return title;
	}

	public boolean getHasAbstract() {
		return hasAbstract;
	}

	public boolean getHasFulltext() {
		return hasFulltext;
	}

	public String getUrl() {
		return getUrl(id, toc);
	}

	/**
	 * For id 42 and toc 3 this gives "ap:42-3-0", the same form the journal's link templates build
	 * from $JID$ and $RECNUM$.
	 */
	public static String getUrl(int id, int toc) {
		return "ap:" + id + "-" + toc + "-" + "0";
	}

    public void writeHTML(Context context) {

    }
	/**
	 * SQL-style articles delegate entirely to the SQL record. Otherwise the body is rendered and
	 * wrapped in the fsmall div that the template's CSS styles.
	 */
	public LoadResult processHTML(Context context) {
		if(sqlStyleRec != null){
			return sqlStyleRec.processHTML(context);
		}
		RecordPage rp = new RecordPage(context, id, getUI(), title, 0, compressedBody, true);
		String page = rp.getPage();
		page = "<div id=\"fsmall\">" + page + "</div>";

		html = getRecordTemplate(context);
		html = html.replace("$PAGE$", page);
		return LoadResult.load_success;
	}

	private String getRecordTemplate(Context context) {
		return TOCREC.replace("$STYLE$", "<style type=\"text/css\">div#fsmall{font-size: 14px; color: #434343; text-shadow: rgba(255, 255, 255, 0.5) 0px 1px 0px;line-height: 18px;}h4{margin:0;padding:0;}.page-content{padding:0.5em;}.hang{text-indent:-0.8em; margin-left:-1.5em;list-style-type:none;}.rescontent{text-indent:-0.8em;margin-left:-1.5em;margin-top:-0.1em;margin-bottom:-0.1em;list-style-type:none;} ul li table{text-indent:0;}</style>");
	}

	public String getHTML() {
		return sqlStyleRec != null ? sqlStyleRec.getHTML() : html;
	}

	/**
	 * Two articles match only when both the journal id and the toc index agree.
	 */
	public boolean isSameAs(Record rec) {
		if(!(rec instanceof JournalArticle))
			return false;

		JournalArticle ja = (JournalArticle) rec;
		return super.isSameAs(ja) && this.toc == ja.toc;
	}
}
