/*
 * Base adapter for the list models. Its helpers inflate a layout by resource id when the ListView
 * offers no recycled view, and otherwise reuse convertView cast to the expected layout type.
 * Subclasses supply the four BaseAdapter methods.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.xmlpull.v1.XmlPullParser;

public abstract class ListModel extends BaseAdapter
{
	protected LinearLayout getLinearLayout( Activity activity, View convertView, int layoutResID )
	{ 
		LinearLayout ll;
        
        // Inflated with no parent. A recycled view must be the same layout type, or the cast below
        // throws ClassCastException.
        if( convertView == null )
        {
        	XmlPullParser layoutParser = activity.getResources().getLayout( layoutResID );
            ll = (LinearLayout)activity.getLayoutInflater().inflate( layoutParser, null );
        }
        else
        {
        	ll = (LinearLayout) convertView;
        }
        
        return ll;
	}
	
	protected RelativeLayout getRelativeLayout( Activity activity, View convertView, int layoutResID )
	{ 
		RelativeLayout rl;
        
        // The same rule applies as for getLinearLayout: a recycled view must be a RelativeLayout
        // from a compatible layout, or the cast fails.
        if( convertView == null )
        {
        	XmlPullParser layoutParser = activity.getResources().getLayout( layoutResID );
            rl = (RelativeLayout)activity.getLayoutInflater().inflate( layoutParser, null );
        }
        else
        {
        	rl = (RelativeLayout) convertView;
        }
        
        return rl;
	}
	
    public abstract int getCount();

    public abstract Object getItem( int position );
    
    public abstract long getItemId( int position );
    
    public abstract View getView( int position, View convertView, ViewGroup parent );
}
