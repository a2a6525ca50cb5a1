/*
 * Lists a category's top level: a banner row at position 0, then index nodes, and finally any
 * in-app purchase actions. In single-channel mode a favorites row comes before the nodes, and
 * history and, when a notes resource exists, notes rows come after them. getRealIndexNodePosition
 * removes the leading rows, and getInAppActionsPosition finds where the actions start at the end
 * of the list. For previewable apps the actions arrive asynchronously through a Handler callback,
 * which stores them and invalidates the list so the count and rows are recomputed.
 */
package com.quanetix.android.model;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.PropsLoader;

import java.io.IOException;
import java.util.ArrayList;

public class IndexNodeModel extends ListModel
{
    UBActivity activity;  
    IndexManager m_indexManager;
    private ContentCategory category;
    private ResourceBundle iconResBundle;
    /**
     * Null until the billing callback runs; until then getCount adds no action rows.
     */
    ArrayList<InAppAction> actions = null;
    /**
     * Read once in the constructor; it decides the row layout used by getCount, getItem and
     * getImageResId.
     */
    boolean isSingleChannel;

    public IndexNodeModel( UBActivity activity, ContentCategory category )
    {
        this.activity = activity;
        this.category = category;
        setCategory( category );
        isSingleChannel = UBActivity.isSingleChannel( activity );
        
        if (UBActivity.appIsPreviewable( activity ))
        {
	        // The callback stores the list from the "ACTION_LIST" key, or an empty list when the
	        // message has no data bundle, and returns false so that the message is not marked as
	        // handled.
	        Billing.getInAppActions( activity, new Handler( new Handler.Callback()
			{
				public boolean handleMessage( Message msg )
				{
					Bundle bundle = msg.getData();
					
					if (bundle != null)
						actions = bundle.getParcelableArrayList( "ACTION_LIST" );
					else
						actions = new ArrayList<InAppAction>();
					
					notifyDataSetInvalidated();
					
					return false;
				}
			} ) );
        }
    }
    /**
     * Reads the index manager only on the first call, and always returns true.
     */
    private boolean setCategory( Category category )
    {
        if( m_indexManager == null )
        {
            m_indexManager = new IndexManager();            
            m_indexManager.read( activity, category.getName(), 
            		            category instanceof DrugInteractionsCategory, 
                                PropsLoader.getCreatorId( activity ) );
        }
        
        return true;
    }
    
    public int getRealIndexNodePosition( int position )
    {
    	// Maps a list position to a tab number by dropping the banner row, plus the favorites row
    	// in single-channel mode. Example: in single-channel mode position 2 is tab 0.
    	return isSingleChannel ? position - 2 : position - 1;
    }
    
    /**
     * Returns -2 when there are no actions, -1 when the position lies outside the action rows, and
     * otherwise the first action position, count minus action count. Example: 3 tabs, not
     * single-channel, 2 actions gives a count of 6, so actions start at 4 and position 5 is action
     * 1.
     */
    private int getInAppActionsPosition( int position )
    {	
    	int actionsPos;
    	
    	if (actions == null || actions.size() == 0)
    		actionsPos = -2;
    	else
    	{
    		actionsPos = getCount() - actions.size();
    		
    		if (position >= getCount() || position < actionsPos)
    			actionsPos = -1;
    	}
    	return actionsPos;    	
    }
    
    public InAppAction getInAppAction( int position )
    {
    	int actionsPos = getInAppActionsPosition( position );
    	return actionsPos >= 0 ? actions.get( position - actionsPos ) : null;
    }
    
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    public boolean isEnabled( int position ) 
    {
        // Position 0 is the banner and cannot be selected.
        return position > 0;
    }
	public int getCount() 
    {
		// Tabs plus fixed rows plus actions. The fixed rows are only the banner when not
		// single-channel; in single-channel mode they are banner, favorites, history and optional
		// notes (3 or 4).
		return m_indexManager.getNumberOfTabs() + ( isSingleChannel ? ( UBActivity.hasNotesResource() ? 4 : 3 ) : 1 ) + 
			(actions != null ? actions.size() : 0);  
    }
    public Object getItem( int position )
    {    	
    	Object o;
    	
    	// Single-channel special rows return early; action rows are checked next, and everything
    	// else maps to an index node.
    	if( position == 0 )
           o = new IndexNode( "catbanner" );
    	else
    	{
    		if( isSingleChannel )
    		{
	    		if( position == 1 )
	    			return new IndexNode( UBActivity.getFavoritesString( activity ) );
	    		else if( position == m_indexManager.getNumberOfTabs() + 2 )
	    			return new IndexNode( activity.getString( R.string.history ) );
	    		else if( position == m_indexManager.getNumberOfTabs() + 3 && UBActivity.hasNotesResource() )
	    			return new IndexNode( activity.getString( R.string.notes_category_title ) );
    		}
    		
    		int actionsPos = getInAppActionsPosition( position );
    		
    		o = actionsPos >= 0 ? 
	    		actions.get( position - actionsPos ) : 
	    			m_indexManager.getIndexNode( getRealIndexNodePosition( position ) );
    	}
        return o;
    }
    public long getItemId( int position )
    {
        return position;
    }
    public View getView( int position, View convertView, ViewGroup parent )
    {
        RelativeLayout rl = getRelativeLayout( activity, convertView, R.layout.index_node_list_item_rl );
        LinearLayout listItemLL = (LinearLayout)rl.findViewById( R.id.list_item_ll );
        RelativeLayout inAppActionItemRL = (RelativeLayout)rl.findViewById( R.id.in_app_action_item_rl );
        LinearLayout bannerLL = (LinearLayout)rl.findViewById( R.id.banner_ll );
        Object item = getItem( position );
        
        // Row 0 shows only the banner sub-layout. Other rows show either the action sub-layout or
        // the node sub-layout, and the unused sub-layouts are hidden because recycled views may
        // have them visible.
        if( position == 0 )
        {
            listItemLL.setVisibility( View.GONE );
            inAppActionItemRL.setVisibility( View.GONE );
            
            // the banner is hidden only in landscape outside tab mode
            if(activity.getTabMode() || !UBActivity.isLandscape( activity ) )
            {
	            bannerLL.setVisibility( View.VISIBLE );
	            FrameLayout bannerFL = (FrameLayout)bannerLL.findViewById( R.id.banner_fl );
	            category.setBanner( activity, bannerFL );
            }
            else
            	bannerLL.setVisibility( View.GONE );
        }
        else
        {
        	TextView tv;
    	    ImageView iv;
    	    BitmapDrawable bd = null;
    	    int imageResID;

        	bannerLL.setVisibility( View.GONE );
        	
        	if (item instanceof InAppAction)
        	{        		
	            listItemLL.setVisibility( View.GONE );
	            inAppActionItemRL.setVisibility( View.VISIBLE );
	            
	            tv = (TextView)inAppActionItemRL.findViewById( R.id.in_app_action_item_tv );
	            iv = (ImageView)inAppActionItemRL.findViewById( R.id.in_app_action_item_iv );

	            InAppAction action = (InAppAction)item;

	    	    tv.setText( action.getDisplayText() );
	    	    
	    	    imageResID = getImageResId( position, action );
	    	    
    	    	int realIndexNodePosition = getRealIndexNodePosition( position );
	    	    
	    	    // A bundle icon is looked up only when the derived tab number is within the
	    	    // manager's size; otherwise the built-in icon is used.
	    	    if (realIndexNodePosition >= 0 && realIndexNodePosition < m_indexManager.getSize())
	    	    {
	            	Index ind = m_indexManager.getIndex( realIndexNodePosition );
	        	    bd = getResBundleIconData( ind.getCatCode() + "", ind.getImageName() );
	    	    }
	    	}
        	else
        	{            
	            listItemLL.setVisibility( View.VISIBLE );
	            inAppActionItemRL.setVisibility( View.GONE );
	            
	            tv = (TextView)listItemLL.findViewById( R.id.index_list_item_tv );
	            iv = (ImageView)listItemLL.findViewById( R.id.index_list_item_iv );

	            IndexNode ie = (IndexNode)item;
	            tv.setText( ie.getName() );
	            
	    	    imageResID = getImageResId( position, ie );
	    	    
    	    	int realIndexNodePosition = getRealIndexNodePosition( position );
	    	    
	    	    if (realIndexNodePosition >= 0 && realIndexNodePosition < m_indexManager.getSize())
	    	    {
	            	Index ind = m_indexManager.getIndex( realIndexNodePosition );
	        	    bd = getResBundleIconData( ind.getCatCode() + "", ind.getImageName() );
	    	    }
        	}
        	
    	    // A bundle icon fills its parent, and a built-in icon keeps its own size; both are
    	    // centered.
    	    if( iv != null )
       	    	if( bd != null )
                {
       	    		iv.setImageDrawable( bd );
       	    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
       	    				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT );
       	    		params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
       	    		iv.setLayoutParams( params );
                }
       	    	else if( imageResID != -1 )
                {
       	    		iv.setImageResource( imageResID );
       	    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
       	    				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
       	    		params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
       	    		iv.setLayoutParams( params );
                }
        }
        
       	return rl;
    }
    
    /**
     * In single-channel mode favorites, history and notes get fixed icons first. Actions get the
     * cart icon, non-record index nodes the expand icon, and all other rows the file icon.
     */
    private int getImageResId( int position, Object item )
    {
    	int imageResID;
    	
	    if( isSingleChannel )
	    {
    		if( position == 1 )
    			imageResID = R.drawable.ic_favorites;
    		else if( position == m_indexManager.getNumberOfTabs() + 2 )
    			imageResID = R.drawable.ic_history;
    		else if( position == m_indexManager.getNumberOfTabs() + 3 && UBActivity.hasNotesResource() )
    			imageResID = R.drawable.notes_category_icon;
    		else if( item instanceof InAppAction )
	    		imageResID = R.drawable.shopping_cart;
    		else
    			imageResID = item instanceof IndexNode && !((IndexNode)item).isRecord() ? R.drawable.index_expand : R.drawable.index_file;	    			
	    }
	    else
	    {
	    	if( item instanceof InAppAction )
		    	imageResID = R.drawable.shopping_cart;
	    	else
	    		imageResID = item instanceof IndexNode && !((IndexNode)item).isRecord() ? R.drawable.index_expand : R.drawable.index_file;
	    }

		return imageResID;
    }
    
    private BitmapDrawable getResBundleIconData( String catCode, String imgName )
    {
        BitmapDrawable bd = null;

        // Bundle 0 is fetched on every call. Lookup is skipped when there is no image name or when
        // the category code is "-1".
        iconResBundle = ResourceBundle.getResourceBundle( activity, 0 );

        if (iconResBundle != null && imgName != null && !catCode.equals( "-1" ))
        {
        	ContentImage img = iconResBundle.createImage( activity, "cat", catCode, imgName, null );
        	
            if (img != null)
            {
                try
                {
                	bd = img.getBitmapDrawable( activity );
                }
                catch (NullPointerException e)
                {
        	    	e.printStackTrace();
                }
                catch (IOException e)
                {
        	    	e.printStackTrace();
    			}
        	}
        }
        return bd;
    }
}
