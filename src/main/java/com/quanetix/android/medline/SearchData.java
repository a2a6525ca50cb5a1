/*
 * Holds one search as a map of parameter names to values, plus an optional display string, a form
 * page index and a timestamp. This lets the search be saved through MedlineDBSavable, rebuilt from
 * a saved parameter string, passed as a Parcelable and turned into a request URL. getUrlParams
 * writes the saved parameters joined with '^'. The three-argument string constructor reads them
 * back with the same delimiter, while the one-argument constructor reads an '&'-separated query.
 * Entries with empty values stay in the map but are left out of URLs, saved strings and the
 * hasSearchData check.
 */
package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

public class SearchData extends MedlineDBSavable implements Parcelable {

	/**
	 * Separator for the saved parameter string; values are stored unencoded, so a '^' inside a
	 * value would split it when parseQuery reads it back.
	 */
	private final String URL_PARAMS_DELIM = "^";

	/**
	 * Parameter names to raw, unencoded values; an empty value means the field is kept but unset.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();

	/**
	 * Optional text used as key and display text in place of the parameters; null makes getViewKey
	 * fall back to the parameter string.
	 */
	private String searchString;
	private int formPage;

	/**
	 * Parses an '&'-separated query such as "term=heart&sex=f", stamps the current time and uses
	 * -1 as the form page.
	 */
	public SearchData(String query) throws ParseException {
		parseQuery(query, "&");
		date = System.currentTimeMillis();
		formPage = -1;
	}
	
	/**
	 * Rebuilds a saved search from the '^'-joined string returned by getParamsString, keeping its
	 * stored date and page.
	 */
	public SearchData(String query, long date, int formPage) throws ParseException {
		parseQuery(query, URL_PARAMS_DELIM);
		this.date = date;
		this.formPage = formPage;
	}

	/**
	 * Pairs params[i] with values[i]; a null values array registers every name with an empty
	 * value, and a repeated name keeps its last value.
	 */
	public SearchData(String[] params, String[] values, int formPage) throws IllegalArgumentException {
		if (params == null)
			throw new IllegalArgumentException("SearchData() cannot accept null params array");

		if ((values != null) && (params.length != values.length))
			throw new IllegalArgumentException("SearchData() number of values doesn't match the number of params");

		int i = 0;
		for (String param : params) {
			this.params.put(param, (values == null) ? "" : values[i]);
			i++;
		}
		date = System.currentTimeMillis();
		this.formPage = formPage;
	}

	/**
	 * Each token between delimiters must split on '=' into exactly two parts, or the whole parse
	 * fails at offset 0: "a=1&b=" throws because "b=" gives one token, and "a=b=c" gives three.
	 * Doubled delimiters produce no empty tokens, since StringTokenizer skips them.
	 */
	private void parseQuery(String query, String paramDelimiters) throws ParseException {
		StringTokenizer st = new StringTokenizer(query, paramDelimiters);
		while (st.hasMoreTokens()) {
			String paramStr = st.nextToken();
			StringTokenizer paramST = new StringTokenizer(paramStr, "=");
			if (paramST.countTokens() != 2)
				throw new ParseException("SearchData.parseQuery(): could not determine parameter/value pair, query: " + query + ", delimiters: " + paramDelimiters, 0);	
			String p = paramST.nextToken();
			String v = paramST.nextToken();

			params.put(p, v);
		}
	}

	/**
	 * Produces baseUrl + "mapi?ck=KEY", then "&name=value" for each non-empty value, with the
	 * value UTF-8 URL-encoded and the name left as is. For example {term="heart attack"} gives
	 * "...mapi?ck=K&term=heart+attack". A null key omits the ck pair, and pair order follows the
	 * HashMap.
	 */
	public String getURL(String baseUrl, String customerKey) {
		StringBuilder urlSB = new StringBuilder(baseUrl + "mapi?");
		urlSB.append((customerKey != null) ? ("ck=" + customerKey) : "");
		Set<String> keySet = params.keySet();
		for (String key : keySet) {
			String value = params.get(key);
			if ((value != null) && (value.length() > 0))
				urlSB.append("&" + key + "=" + encode(value));
		}
		return urlSB.toString();
	}

	private String getUrlParams() {
		StringBuilder sb = new StringBuilder();
		Set<String> keySet = params.keySet();
		for (String key : keySet) {
			String value = params.get(key);
			if ((value != null) && (value.length() > 0))
				sb.append(key + "=" + value + URL_PARAMS_DELIM);
		}
		// Drops the trailing '^', so {a=1, b=""} gives "a=1"; a map with no non-empty values gives
		// the fixed placeholder text.
		return (sb.length() == 0) ? "no search parameters" : sb.toString().substring(0, sb.length() - URL_PARAMS_DELIM.length());
	}

	public String getValue(String parameter) {
		return params.get(parameter);
	}

	public void setValue(String parameter, String value) {
		params.put(parameter, value);
	}

	/**
	 * True once any parameter has a non-empty value; an empty map or all-empty values give false.
	 */
	public boolean hasSearchData() {
		Collection<String> values = params.values();
		for (String value : values) {
			if (value != null && value.length() > 0)
				return true;
		}
		return false;
	}

	public void clearSearchData() {
		Set<String> keySet = params.keySet();
		for (String key : keySet) {
			// overwriting an existing key keeps the iteration valid
			params.put(key, "");
		}
	}

	/**
	 * Clears searchString so the display text and view key are derived again from the updated
	 * parameters.
	 */
	public void setMainSearchText(String mainTextField, String newSearchText) {
		params.put(mainTextField, newSearchText);
		searchString = null;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	@Override
	public MedlineDB.SavableType getSavableType() {
		return MedlineDB.SavableType.search;
	}

	@Override
	public String getKeyString() {
		return searchString;
	}

	@Override
	public String getParamsString() {
		return getUrlParams();
	}

	@Override
	public String getViewKey() {
		// Falls back only on null: an empty searchString is returned as is, unlike
		// getDisplayString, which treats empty as missing too.
		return (searchString == null ? getUrlParams() : searchString);
	}
	
	@Override
	public int getFormPage() {
		return formPage;
	}

	@Override
	public String getDisplayString() {
		return ((searchString == null) || (searchString.length() == 0)) ? getUrlParams() : searchString;
	}

	/**
	 * On an encoding failure or null input the argument is returned unchanged.
	 */
	private static String encode(String str) {
		try {
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (NullPointerException e) {
		}
		return str;
	}

	/**
	 * Same fallback as encode: a failed decode or null input returns the argument unchanged.
	 */
	public static String decode(String str) {
		try {
			str = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (NullPointerException e) {
		}
		return str;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: count, names, values, searchString,
	 * formPage, date. Both sides must change together.
	 */
	public SearchData(Parcel source) {
		int arrSize = source.readInt();
		String[] pArr = new String[arrSize];
		source.readStringArray(pArr);
		String[] vArr = new String[arrSize];
		source.readStringArray(vArr);

		for (int i = 0; i < arrSize; i++) {
			params.put(pArr[i], vArr[i]);
		}
		searchString = source.readString();
		formPage = source.readInt();
		date = source.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Set<String> ps = params.keySet();
		// Keys and values come from the same unmodified HashMap, so their iteration orders match
		// and pArr[i] pairs with vArr[i].
		String[] pArr = new String[ps.size()];
		int pIndex = 0;
		for (String p : ps) {
			pArr[pIndex++] = p;
		}
		Collection<String> vs = params.values();
		String[] vArr = new String[vs.size()];
		int vIndex = 0;
		for (String v : vs) {
			vArr[vIndex++] = v;
		}

		dest.writeInt(pArr.length);
		dest.writeStringArray(pArr);
		dest.writeStringArray(vArr);
		dest.writeString(searchString);
		dest.writeInt(formPage);
		dest.writeLong(date);
	}

	public static final Parcelable.Creator<SearchData> CREATOR = new Parcelable.Creator<SearchData>() {
		@Override
		public SearchData createFromParcel(Parcel source) {
			return new SearchData(source);
		}

		@Override
		public SearchData[] newArray(int size) {
			return new SearchData[size];
		}
	};

}
