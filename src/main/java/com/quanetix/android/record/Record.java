/*
 * Base type for readable records: it holds id, category, title, load state and an optional
 * SQL-backed record. initialize resolves the category by id, then either delegates to an SQL-style
 * record or reads the raw record and parses its title. Lazy getters call it while the state is
 * not_loaded. parseRecordData reads zero-terminated strings starting at byte 8. The static
 * createRecord methods parse a URL and choose Journal, JournalArticle or IndexRecord by whether a
 * journal database exists and by the toc value. Parceling keeps only id, category, title and
 * anchor.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.DatabaseRec;

public abstract class Record implements Parcelable {
	/**
	 * Everything starts as not_loaded; initialize moves the state to success or failure, and the
	 * lazy getters rely on this.
	 */
	public enum LoadResult {not_loaded, load_failure, load_success};

	public static final String DEFAULT_CSS_LINK = "<link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">";
	public static final String MIME_TYPE = "text/html";
	public static final String ENCODING = "utf-8";
	protected ContentCategory category = null;
	protected String title = null;
	protected LoadResult loadResult = LoadResult.not_loaded;
	protected SQLStyleRecord sqlStyleRec = null;
	protected long time = 0;
    protected String curUrl = "";
	public int id;
	private String anchor = "";

    public static enum RecordType {index, journal, journalarticle};

    public Record(int id, ContentCategory category) {
        this.id = id;
        this.category = category;
    }

    public Record(int id, ContentCategory category, String title) {
        this.id = id;
        this.category = category;
        this.title = title;
    }

	public Record(int id, ContentCategory category, String title, long time) {
		this.id = id;
		this.category = category;
		this.title = title;
		this.time = time;
	}

	/**
	 * Fields must be read in the same order writeToParcel writes them. Time, load state and the
	 * SQL record are not parceled, so a restored record is not_loaded with time 0.
	 */
	public Record(Parcel source) {
		id = source.readInt();
		category = source.readParcelable(Category.class.getClassLoader());
		title = source.readString();
		anchor = source.readString();
	}

	protected byte[] initialize(Context context) {
		byte[] recBytes = null;
		// The category is found by id, passing the current category's name when one is set; a null
		// result ends in load_failure.
		category = CategoriesDB.getCategoriesDB(context).find(context, id, category == null ? null : category.getName());
		if (category != null){
			// SQL-style categories return null bytes, so subclasses skip their byte parsing.
			if(category.getIsSQLStyle(context)){
				Log.i("jjj", "Record sqlite cat");
				sqlStyleRec = new SQLStyleRecord(context, id, category, category.getProperty(context, "css"), category.getMask());
				title = sqlStyleRec.title;
				loadResult = sqlStyleRec.loadResult;
				return recBytes;
			}else {
				DatabaseRec rec = category.getDBRec(context, id);
				if (rec != null) {
					Log.i("jjj", "Record rec!=null");
					recBytes = rec.getRecordBytes();
					StringBuilder titleSB = new StringBuilder();
					parseRecordData(recBytes, titleSB, null, null, null, null);
					title = titleSB.toString();
					loadResult = LoadResult.load_success;
					return recBytes;
				}
				else
					Log.i("jjj", "Record rec is null");
			}
		}
		else
			Log.i("ub", "cat is null");

		// Reached when either the category or its database record is missing.
		loadResult = LoadResult.load_failure;
		return recBytes;
	}

	/**
	 * Fields are read in order title, abbreviation, issue, message; a null builder skips its
	 * field. When numData is given, numData[0] receives the index of the message's terminating
	 * zero byte. numData[1] receives the issue's trailing number, or 1 if none parses. A temporary
	 * issue builder is created when numData needs one.
	 */
	public static void parseRecordData(byte[] recBytes, StringBuilder titleSB, StringBuilder jAbbrSB, StringBuilder issueSB, StringBuilder messSB, int[] numData) {
		int pos = 8;
		if(numData != null && issueSB == null)
			issueSB = new StringBuilder();
		pos = parseStringInData(recBytes, pos, titleSB);
        pos = parseStringInData(recBytes, pos, jAbbrSB);
        pos = parseStringInData(recBytes, pos, issueSB);
        pos = parseStringInData(recBytes, pos, messSB);
		if(numData != null){
			boolean gotCount = false;
			int offset = 3;
			do {
				try {
					// Tries the last 3, then 2, 1 and 0 characters. For issue "No 12", " 12" fails
					// on the space and "12" gives 12. Zero characters always fails to parse, so
					// the fallback of 1 applies.
					numData[1] = Integer.parseInt(issueSB.substring(issueSB.length() - offset, issueSB.length()));
					gotCount = true;
				}catch(StringIndexOutOfBoundsException sioobe){
					Log.e("ub", "Record.parseRecordData sioobe: " + sioobe + " issueSB: " + issueSB.toString());
				}catch(NumberFormatException nfe) {
					Log.e("ub", "Record.parseRecordData nfe: " + nfe + " issueSB: " + issueSB.toString());
				}
				offset--;
			}while(!gotCount && offset >= 0);
			if(!gotCount)
				numData[1] = 1;
			numData[0] = pos - 1;
		}
	}

	/**
	 * Each byte becomes one char with no charset decoding. Returns the index just past the zero
	 * terminator, which is where the next field starts.
	 */
	private static int parseStringInData(byte[] recBytes, int pos, StringBuilder sb) {
		if(sb == null){
			while(recBytes[pos] != 0) pos++;
		}else {
			while (recBytes[pos] != 0) {
				sb.append((char) recBytes[pos++]);
			}
		}
		pos++;
		return pos;
	}

    /**
     * If a journal database exists, toc > 0 means an article and toc 0 the journal itself;
     * otherwise the record is an index record.
     */
    public static RecordType getRecordType(Context context, int id, int toc) {
        return Journal.dbExists(context, id) ? toc > 0 ? RecordType.journalarticle : RecordType.journal : RecordType.index;
    }

    /**
     * Uses the current time; a null URL gives null.
     */
    public static Record createRecord(Context context, String url, ContentCategory category, String title) {
        Record record = null;
        if(url != null) {
            RecordUrl ru = new RecordUrl(url);
            RecordType rt = getRecordType(context, ru.getCode(), ru.getToc());
            record = createRecord(rt, ru, category, title, System.currentTimeMillis());
        }
        return record;
    }

	public static Record createRecord(Context context, String url, ContentCategory category, String title, long time) {
		Record record = null;
		if(url != null) {
			RecordUrl ru = new RecordUrl(url);
			RecordType rt = getRecordType(context, ru.getCode(), ru.getToc());
			record = createRecord(rt, ru, category, title, time);
		}
		return record;
	}

    public static Record createRecord(RecordType rt, RecordUrl ru, ContentCategory category, String title, long time){
        Record record;
        switch(rt)
        {
            case journal:
            {
                record = new Journal(ru.getCode(), category, title, time);
                break;
            }
            case journalarticle:
            {
                record = new JournalArticle(ru.getCode(), ru.getToc(), category, title, time);
                break;
            }
            default:
            {
                record = new IndexRecord(ru, category, title, time);
                break;
            }
        }
        return record;
    }

	/**
	 * Loads only when no category is set and nothing has been tried yet; after a failed load it
	 * returns null.
	 */
	public Category getCategory(Context context) {
		if(category == null && loadResult == LoadResult.not_loaded)
			initialize(context);
		return loadResult == LoadResult.load_failure ? null : category;
	}

	public String getTitle(Context context) {
		if(title == null && loadResult == LoadResult.not_loaded)
			initialize(context);
		return loadResult == LoadResult.load_failure ? null : title;
	}

	public boolean successfullyLoaded() {
		return loadResult == LoadResult.load_success;
	}

	/**
	 * Only ids are compared; subclasses add type and toc checks.
	 */
	public boolean isSameAs(Record rec) {
		return rec.id == id;
	}

	public long getTime(){
		return time;
	}

	public void setTime(long t){
		time = t;
	}

	/**
	 * The title is cut to at most 15 characters.
	 */
	public String toString() {
		return id + ":" + (title == null ? "" : title.substring(0, Math.min(title.length(), 15))) + " - " + category;
	}

    public abstract LoadResult processHTML(Context context);

    public abstract String getHTML();

    public abstract String getUrl();

    public abstract void writeHTML(Context context);

    public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeParcelable(category, flags);
		dest.writeString(title);
		dest.writeString(anchor);
	}

	public String getCurUrl(){
		return curUrl;
	}

	/**
	 * A URL without '#' gets "#page" plus the text after its last '-'. So "ap:42-3-0" becomes
	 * "ap:42-3-0#page0". With no '-' at all, the whole URL is appended.
	 */
	public void setCurUrl(String curUrl){
        if(curUrl.contains("#")) {
            this.curUrl = curUrl;
        } else {
            this.curUrl = curUrl + "#page" + curUrl.substring(curUrl.lastIndexOf("-") + 1);
        }
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public String getAnchor()
    {
        return anchor;
    }
}
