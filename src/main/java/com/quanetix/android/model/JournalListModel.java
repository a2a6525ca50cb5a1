/*
 * Lists the journals of one category below a banner row at position 0. The journals are read once
 * in the constructor into a vector, and list position i+1 shows journal i. The caller sets the
 * highlighted row with setCurSelectedJournal, and getView colors that row.
 */
package com.quanetix.android.model;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.record.Journal;

import java.util.Vector;

public class JournalListModel extends ListModel
{
    private Vector<Journal> journals = new Vector<Journal>();
    /**
     * Holds a list position, not a journal index, so the first journal is 1; -1 highlights
     * nothing.
     */
    private int curSelectedJournal = -1;
    private UBActivity activity;
    private JournalCategory category;

    public JournalListModel( UBActivity activity, JournalCategory category )
    {
        this.activity = activity;
        this.category = category;
        category.getJournals( activity, journals );
    }
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    public boolean isEnabled( int position )
    {
        // The banner row at position 0 cannot be selected.
        return position > 0;
    }
	public int getCount()
    {
		// One extra row for the banner.
		return journals.size() + 1;
    }
    public Object getItem( int position )
    {
        // The index shifts down by one for the banner; getView calls this only for positions above
        // 0, since position 0 has no journal.
        return journals.get( position - 1 );
    }
    public long getItemId( int position )
    {
        return position;
    }    
    public View getView( int position, View convertView, ViewGroup parent )
    {
        RelativeLayout rl = getRelativeLayout( activity, convertView, R.layout.index_node_list_item_rl );
        LinearLayout listItemLL = (LinearLayout)rl.findViewById( R.id.list_item_ll );
        LinearLayout bannerLL = (LinearLayout)rl.findViewById( R.id.banner_ll );
        FrameLayout bannerFL = (FrameLayout)bannerLL.findViewById( R.id.banner_fl );
               
        // Row 0 shows only the banner. Other rows hide it, because recycled views may have it
        // visible.
        if( position == 0 )
        {
            listItemLL.setVisibility( View.GONE );

            // the banner is hidden only in landscape outside tab mode
            if(activity.getTabMode() || !UBActivity.isLandscape( activity ) )
            {
	            bannerLL.setVisibility( View.VISIBLE );
	            category.setBanner( activity, bannerFL );
            }
            else
            	bannerLL.setVisibility( View.GONE );            
        }
        else
        {
        	Journal j= (Journal)getItem( position );
            listItemLL.setVisibility( View.VISIBLE );
            bannerLL.setVisibility( View.GONE );

            listItemLL.setBackgroundResource( position == curSelectedJournal ? 
               R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad );

            TextView tv = (TextView)listItemLL.findViewById( R.id.index_list_item_tv );
            tv.setTextColor( position == curSelectedJournal ? 
               Color.WHITE : Color.BLACK );
            tv.setText( j.getTitle( activity ) );

            ImageView iv = (ImageView)listItemLL.findViewById( R.id.index_list_item_iv );
            iv.setImageResource( R.drawable.index_file );
        }
        return rl;
    }
    public void setCurSelectedJournal( int position )
    {
        curSelectedJournal = position;
    }
}
