/*
 * A tree of titled section entries, each with a page string and nested children, built either by
 * calling initSections and then add, or from a JSON object whose "h" array holds objects with "t",
 * "p" and a nested "h". flatten walks the tree depth-first into a list of copies that carry their
 * depth in level. Parceling writes title, page and children recursively, but not level.
 */
package com.quanetix.android.record;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexRecordSection implements Parcelable {

	public static final Parcelable.Creator<IndexRecordSection> CREATOR = new Parcelable.Creator<IndexRecordSection>() {
		public IndexRecordSection createFromParcel( Parcel p ) {
			return new IndexRecordSection( p );
		}

		public IndexRecordSection[] newArray( int size ) {
			return new IndexRecordSection[size];
		}
	};

	public String title = null;
	public String page = null;
	public int level = 0;

	private ArrayList<IndexRecordSection> sections = null;

	public IndexRecordSection() {
	}

	public IndexRecordSection( Parcel p ) {
		title = p.readString();
		page = p.readString();
		// A null array, written when sections was null, leaves sections null here too.
		Parcelable[] irsArr = p.readParcelableArray( IndexRecordSection.class.getClassLoader() );
		if ( irsArr != null ) {
			sections = new ArrayList<IndexRecordSection>();
			for ( Parcelable irs: irsArr )
				sections.add( (IndexRecordSection) irs );
		}
	}

	public IndexRecordSection( String title, String page ) {
		this.title = title;
		this.page = page;
	}

	public IndexRecordSection( JSONObject hObj ) {
		if ( hObj != null ) {
			JSONArray hArr = hObj.optJSONArray( "h" );
			process( hArr );
		}
	}

	/**
	 * Fills this node's list and returns it, so the recursive call on each child can store its
	 * result in that child. A null array leaves sections unchanged. On a JSONException the partly
	 * built list is kept.
	 */
	private ArrayList<IndexRecordSection> process( JSONArray hArr ) {
		if ( hArr != null ) {
			try {
				sections = new ArrayList<IndexRecordSection>();
				int n = hArr.length();
				for ( int i = 0; i < n; i++ ) {
					JSONObject o = hArr.getJSONObject( i );
					IndexRecordSection irs = new IndexRecordSection();
					irs.title = o.optString( "t" );
					irs.page = o.optString( "p" );
					irs.sections = irs.process( o.optJSONArray( "h" ) );
					sections.add( irs );
				}
			} catch ( JSONException e ) {
				e.printStackTrace();
			}
		}
		return sections;
	}

	public ArrayList<IndexRecordSection> flatten() {
		return flatten( -1 );
	}

	/**
	 * The root starts at -1, so its direct children get level 0. A node whose title is empty, null
	 * or the text "null" is left out, but its children are still added. Example: untitled root,
	 * child A, grandchild B gives A at 0 and B at 1.
	 */
	private ArrayList<IndexRecordSection> flatten( int level ) {
		ArrayList<IndexRecordSection> aList = new ArrayList<IndexRecordSection>();
		if ( title != null && title.length() > 0 && !title.equals("null") ) {
			IndexRecordSection newIRS = new IndexRecordSection();
			newIRS.title = title;
			newIRS.page = page;
			newIRS.level = level;
			aList.add( newIRS );
		}
		if ( sections != null ) {
			for ( IndexRecordSection irs: sections ) {
				aList.addAll( irs.flatten( level+1 ) );
			}
		}
		return aList;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel( Parcel out, int flags ) {
		out.writeString( title );
		out.writeString( page );
		if ( sections == null ) {
			out.writeParcelableArray( null, 0 );
			return;
		}
		Parcelable[] irsArr = new Parcelable[sections.size()];
		int n = sections.size();
		for ( int i = 0; i < n; i++ )
			irsArr[i] = sections.get( i );
		out.writeParcelableArray( irsArr, 0 );
	}

	public void initSections() {
		sections = new ArrayList<IndexRecordSection>();
	}

	/**
	 * Entries are dropped silently until initSections has created the list.
	 */
	public void add( IndexRecordSection irs ) {
		if ( sections != null )
			sections.add( irs );
	}

	public int getNumSections() {
		return ( sections != null ? sections.size() : 0 );
	}

	public IndexRecordSection getSection( int i ) {
		return ( sections != null ? sections.get( i ) : null );
	}
}
