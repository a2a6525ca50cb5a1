/*
 * Holds one MEDLINE citation as a map from each FieldName to its string value, plus the date
 * inherited from MedlineDBSavable. Instances come from JSON, a search or view url, a
 * caret-delimited params string, a Parcel, or as placeholder list nodes for "load more" and saved
 * search strings. getParamsString and parseParamString, like writeToParcel and the Parcel
 * constructor, must walk FieldName.values() in the same order, so reordering or adding enum
 * constants changes both stored strings and parcels.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Citation extends MedlineDBSavable implements Parcelable { 
	public enum FieldName {PMID, POS, AUTHORS, TITLE, SOURCE, ABSTRACT, FULLTEXT, PUBTYPE};
	public static final String CIT_API_NAME = "capi";		//citation api path segment
	
	public static final String CIT_URL_PREFIX = "searchdb://medline";
	
	public static final String CIT_URL_MATCHER = CIT_URL_PREFIX + ".*";
	
	public static final String CIT_VIEW_URL_PREFIX = "viewcit://";
	
	public static final String CIT_URL_OPEN = "web://opurl";
	
	public static final String RESULTS_URL_PREFIX = "searchdb://";

	public static final String GR_URL_PREFIX = "viewdb://grapherence";

	public static final Parcelable.Creator<Citation> CREATOR = new Parcelable.Creator<Citation>() {
        public Citation createFromParcel(Parcel in) {
        	return new Citation(in);
        }

        public Citation[] newArray(int size) {
            return new Citation[size];
        }
    };

	/**
	 * Separator between field values in the params string; with eight fields a full string has
	 * seven carets.
	 */
	private static final String PARAM_STR_DELIM = "^";
	private boolean loadMore = false;
	private String searchStringForList = null;
	/**
	 * Fields missing from a source stay absent, so their getters return null.
	 */
	private HashMap<FieldName, String> fieldValues = new HashMap<FieldName, String>();
	
	/**
	 * constructs a citation node that is an item to load more of a list.
	 */
	public Citation() {
		this.loadMore = true;
	}
	
	/** 
	 * constructs a search list item node.
	 */
	public Citation(String searchString, boolean searchDummyParam) {
		// The boolean is never read; it only separates this overload from the single-String url
		// constructor.
		this.searchStringForList = searchString;
	}
	
	public Citation(int pmid, String title) {
		this.fieldValues.put(FieldName.PMID, ""+pmid);
		this.fieldValues.put(FieldName.TITLE, title);
	}
	
	public Citation(JSONObject citation) {
		for (FieldName fn : FieldName.values())
			try {
				// getString throws for a missing key, and the empty catch skips that field, so
				// partial JSON still yields a citation.
				this.fieldValues.put(fn, citation.getString(fn.toString()));
			}
			catch (JSONException jse) {
			}
	}
	
	/**
	 * this is the all fields constructor
	 * @param paramsString
	 * @param date
	 */
	public Citation(String paramsString, long date) throws IllegalArgumentException {
		this.parseParamString(paramsString);
		this.date = date;
	}
	
	/**
	 * Constructor to create a Citation node from a url.  
	 * @param url
	 */
	public Citation(String url) throws ParseException {
		boolean success = false;
		if (url.matches(CIT_URL_MATCHER) || url.startsWith(CIT_VIEW_URL_PREFIX)) {
			Uri uri = Uri.parse(url);
			String query = uri.getQuery();
			if (query != null) {
				StringTokenizer st = new StringTokenizer(query, "&");
				while (st.hasMoreTokens()) {
					String paramStr = st.nextToken();
					StringTokenizer paramST = new StringTokenizer(paramStr, "=");
					// Only name=value pairs are used: "id=5" gives two tokens, while "id=" or
					// "a=b=c" are skipped.
					if (paramST.countTokens() == 2) {
						String param = paramST.nextToken();
						if (param.equalsIgnoreCase("id") || param.equalsIgnoreCase("pmid")) {
							this.fieldValues.put(FieldName.PMID, paramST.nextToken());
							success = true;
						}
						else if (param.equalsIgnoreCase(FieldName.TITLE.name())){
							this.fieldValues.put(FieldName.TITLE, paramST.nextToken());
							success = true;
						}
					}
				}
			}
		}
		if (!success) {	//if not identified, then try to read it as an opurl
			int pmidLoc = url.lastIndexOf('/') + 1;
			if (pmidLoc != -1) {
				String pmidStr = url.substring(pmidLoc);
				this.fieldValues.put(FieldName.PMID, pmidStr);
				success = true;
			}
		}
		if (!success)
			throw new ParseException("could not construct Citation from url: " + url, 0);
	}

	/**
	 * Reads exactly what writeToParcel wrote: one string per FieldName in enum order, then the
	 * date.
	 */
	public Citation(Parcel in) {
		for (FieldName fn : FieldName.values()) {
			this.fieldValues.put(fn, in.readString());
		}
		this.date = in.readLong();
	}

	private void parseParamString(String paramString) throws IllegalArgumentException {
		StringTokenizer st = new StringTokenizer(paramString, PARAM_STR_DELIM);
		int n = FieldName.values().length;
		// StringTokenizer drops empty tokens, so an empty value between two carets lowers the
		// count and triggers this exception.
		if (n != st.countTokens())
			throw new IllegalArgumentException("Citation.parseParamString(): wrong number of parameters: " + st.countTokens() + ", should be: " + n);
		int i = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// The literal "null" maps back to null, undoing the "null" text that string
			// concatenation writes in getParamsString.
			this.fieldValues.put(FieldName.values()[i++], "null".equals(token) ? null : token);
		}
	}
	
	public String getDBKeyString() {
		return getDBKeyString(getPMID());
	}
	
	public static String getDBKeyString(String pmid) {
		// Gives the lower-case enum name plus the id, e.g. "pmid=123".
		return FieldName.PMID.name().toLowerCase() + "=" + pmid;
	}
	
	public static boolean isCitationUrl(String url) {
		return url.startsWith(CIT_VIEW_URL_PREFIX) || url.contains("/" + CIT_API_NAME + "/");
	}
	
	public boolean isLoadMoreNode() {
		return this.loadMore;
	}
	
	public boolean isSearchStringNode() {
		return this.searchStringForList != null;
	}
	
	public String getSearchStringForList() {
		return this.searchStringForList;
	}
	
	public String getPMID() {
		return this.fieldValues.get(FieldName.PMID);
	}
	
	public String getPos() {
		return this.fieldValues.get(FieldName.POS);
	}
	
	public String getAuthors() {
		return this.fieldValues.get(FieldName.AUTHORS);
	}

	public String getTitle() {
		return this.fieldValues.get(FieldName.TITLE);
	}

	public String getSource() {
		return this.fieldValues.get(FieldName.SOURCE);
	}

	public boolean hasAbstract() {
		return this.getAbstract() != null;
	}

	public String getAbstract() {
		return this.fieldValues.get(FieldName.ABSTRACT);
	}

	public boolean hasFullText() {
		String jsonStr =  this.fieldValues.get(FieldName.FULLTEXT);
		return (jsonStr != null);
	}

	public FullText getFirstFullText() throws JSONException {
		String jsonStr =  this.fieldValues.get(FieldName.FULLTEXT);
		FullText ft = null;
		if(jsonStr != null){
			JSONArray arr = new JSONArray(jsonStr);
			// Only the first entry of the stored JSON array is used; an empty array makes
			// getJSONObject(0) throw JSONException.
			ft = new FullText(arr.getJSONObject(0));
		}
		return ft;
	}

	public String getPubType() {
		return this.fieldValues.get(FieldName.PUBTYPE);
	}

	public boolean isFavorited(Context context) {
		return MedlineDB.getDB(context).hasSavable(this.getPMID(), true);
	}

	@Override
	public MedlineDB.SavableType getSavableType() {
		return MedlineDB.SavableType.citation;
	}

	@Override
	public String getKeyString() {
		return this.getPMID();
	}

	@Override
	public String getParamsString() {
		String str = "";
		// A null value is appended as "null", which parseParamString turns back into null.
		for (FieldName fn : FieldName.values())
			str += this.fieldValues.get(fn) + PARAM_STR_DELIM;
		// Strips the trailing delimiter, so "a^b^" becomes "a^b".
		return str.substring(0, (str.length() - PARAM_STR_DELIM.length()));
	}

	@Override
	public int getFormPage() {
		return -1;
	}

	@Override
	public String getDisplayString() {
		String str = this.fieldValues.get(FieldName.TITLE);
		// Falls back to the PMID when there is no title, e.g. "PMID: 123".
		if (str == null || str.length() == 0)
			str = "PMID: " + this.fieldValues.get(FieldName.PMID);
		return str;
	}

	@Override
	public String getViewKey() {
		return this.getKeyString();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor, which reads the same strings and then
	 * the date.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		for (FieldName fn : FieldName.values()) {
			dest.writeString(this.fieldValues.get(fn));
		}
		dest.writeLong(this.date);	
	}
}
