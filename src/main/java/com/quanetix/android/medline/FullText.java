/*
 * Holds the type and link of a full-text entry, copied from a JSON object whose keys are the enum
 * names "TYPE" and "LINK"; missing keys or a null object leave the getters returning null.
 */
package com.quanetix.android.medline;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FullText {
	private HashMap<FieldName, String> fieldValues;
	
	public FullText(JSONObject fullTextJO) {
		fieldValues = new HashMap<FieldName, String>();
		
		if (fullTextJO != null) {
			for (FieldName fn : FieldName.values()) {
				try {
					fieldValues.put(fn, fullTextJO.getString(fn.toString()));
				} catch (JSONException e) {
				}			
			}
		}

	}
	
	public String getType() { return fieldValues.get(FieldName.TYPE); }
	public String getLink() { return fieldValues.get(FieldName.LINK); }
	
	private enum FieldName {
		TYPE,
		LINK
	}
}
