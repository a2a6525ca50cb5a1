/*
 * Represents a record that is only a url: it holds no HTML, is built with id 0, and is identified
 * solely by url equality in isSameAs, ignoring title and category.
 */
package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.category.ContentCategory;

public class WebRecord extends Record {
	
	private String url = "";

	public WebRecord(String url, ContentCategory croCat, String title) {
		super(0, croCat, title);
		this.url = url;
	}
	
	public String getUrl(){
		return url;
	}
	
	public LoadResult processHTML(Context context) {
		return null;
	}
	
	public void writeHTML(Context context) {
	}
		
	public String getHTML() {
		return null;
	}
	
	public boolean isSameAs(Record rec) {
		// if target is a webrec and his url matches ours
		if (rec instanceof WebRecord && this.url.equals(rec.getUrl())) {
			return true;
		}
		return false;
	}
}
