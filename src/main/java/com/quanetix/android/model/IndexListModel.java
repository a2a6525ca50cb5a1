/*
 * Adapts one index from an IndexManager to an Android list, with alphabetical section jumping
 * through SectionIndexer and, for drug-interaction categories, an HTML table of interaction
 * results. init reads the manager for the category and shows tab 0. setIndexNode switches tabs,
 * and enterSubIndex and exitSubIndex move into and out of child indexes; all of them go through
 * setPalmIndex, which rebuilds sections only for alphabetical indexes. A stack of selected
 * positions keeps one highlight per nesting level. runInteractions fills interactionHTML, which
 * getInteractionHTML returns until clearInteractions or another run resets it.
 */
package com.quanetix.android.model;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexSection;
import com.quanetix.android.resource.DrugInteraction;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

public class IndexListModel extends ListModel implements SectionIndexer
{
    /**
     * Row background colors for the interaction table, picked by getColorString for significance
     * levels 1 to 5.
     */
    private static final String SIGNIF_LEVEL_1_COLOR_STR = "#cc0033";
    private static final String SIGNIF_LEVEL_2_COLOR_STR = "#D16405";
    private static final String SIGNIF_LEVEL_3_COLOR_STR = "#fff0ba";
    private static final String SIGNIF_LEVEL_4_COLOR_STR = "#ADC1D6";
    private static final String SIGNIF_LEVEL_5_COLOR_STR = "#DADAD4";
    /**
     * Static, so every instance shares one count; both run methods reset it to zero on each call.
     */
    private static int numInteractions = 0;
    private IndexManager m_indexManager;
    /**
     * The index currently listed; setPalmIndex ignores null, so it is null only while no index has
     * ever been set.
     */
    private Index palmIndex;
    private UBActivity activity;
    private ContentCategory category;
    private String interactionHTML = null;
    /**
     * Tab number of the shown index, passed to the section helper, so it must be set before
     * setPalmIndex runs.
     */
    private int curIndexNode;
    /**
     * Filled by SectionsDBOpenHelper.setSections; getSectionForPosition relies on the entries
     * having ascending start positions.
     */
    private ArrayList<IndexSection> indexSections = new ArrayList<IndexSection>();
    /**
     * One entry per nesting level; the top is the highlighted row of the index now shown, and -1
     * means no row is highlighted.
     */
    private Stack<Integer> curSelectedItems = new Stack<Integer>();
    private boolean isMultiChoiceList = false;
    private ResourceBundle iconResBundle = null;
    
    public IndexListModel( UBActivity activity, ContentCategory category )
    {
        init( activity, category, false );
    }
    public IndexListModel( UBActivity activity, ContentCategory category, boolean isMultiChoiceList )
    {
        init( activity, category, isMultiChoiceList );
    }
    /**
     * activity, category and curIndexNode are assigned before setPalmIndex, because setSections
     * reads all three when the first index is alphabetical.
     */
    private void init( UBActivity activity, ContentCategory category, boolean isMultiChoiceList )
    {        
        this.category = category;
        this.isMultiChoiceList = isMultiChoiceList;
        
        this.activity = activity;
        
        m_indexManager = new IndexManager();

        String crId = PropsLoader.getCreatorId( activity );
        
        m_indexManager.read( activity, category.getName(), category instanceof DrugInteractionsCategory, crId );
        
        curIndexNode = 0;
        setPalmIndex( m_indexManager.getIndex( 0 ) );       
    }
    public int getCount() 
    {    	
    	// An unset index counts as an empty list, so the ListView shows no rows rather than
    	// failing.
    	return palmIndex == null ? 0 : palmIndex.getSize();
    }

    public Object getItem( int position )
    {    	
    	IndexEntry ie;
    	
    	// Never returns null: a missing index or entry becomes a placeholder IndexEntry, so
    	// getView can read it without null checks.
    	if (palmIndex == null)
    		ie = new IndexEntry("null index");
    	else
    	{
        	ie = palmIndex.getItem(position);
        	
        	if (ie == null)
        		ie = new IndexEntry("null entry");    		
    	}
    	    	
    	return ie;
    }

    private Index getPalmIndex()
    {

    	return palmIndex;
    }

    /**
     * A null index is ignored and the previous one stays shown. For a non-alphabetical index the
     * section list is left as it was.
     */
    private void setPalmIndex( Index pi )
    {
    	if (pi != null)
    	{
            palmIndex = pi;
            
            if (palmIndex.isAlphabetical())
            	setSections();
    	}
    }
    
    public long getItemId( int position ) 
    {
        return position;
    }

    /**
     * Hands the shared indexSections list to the helper, together with the category code, tab and
     * version, to be filled for the current index.
     */
    private void setSections()
    {
    	SectionsDBOpenHelper sop = new SectionsDBOpenHelper( activity, null );
    	
    	sop.setSections( activity, indexSections, category.getCatCode(), curIndexNode, category.getVersion(), palmIndex );
    }
    /**
     * Returns an array of objects to represent sections.
     * @see android.widget.SectionIndexer#getSections()
     */
	public Object[] getSections() 
	{
		return indexSections.toArray();
	}

	/**
	 * Maps a Section object to a corresponding position in the ListAdapter.
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	public int getPositionForSection( int section ) 
	{
		int position;
		
		try
		{
			// Any out-of-range section number, negative ones included, falls back to the last
			// section's start, or to 0 when there are no sections. Example: with three sections,
			// section 5 maps to the start of section 2.
			position = indexSections.get( section ).position;
		}
		catch( IndexOutOfBoundsException e )
		{
			position = indexSections.size() == 0 ? 0 : 
				indexSections.get( indexSections.size() - 1 ).position;
		}
		
		return position;
	}

	/**
	 *  Maps a position with the ListAdapter to a Section, if any. 
	 *  @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	public int getSectionForPosition( int position ) 
	{		
		int sNum = 0;
		
		// Advances while the section starts after the position or the next section already starts
		// at or before it. Example: with sections at 0, 10 and 25, position 12 skips section 0 (10
		// <= 12) and stops at 1; position 30 stops at the last one, 2. If the first section starts
		// after the position, the loop runs past the end and returns the section count.
		while( sNum < indexSections.size() && 
				(indexSections.get( sNum ).position > position ||
			    (sNum < indexSections.size() - 1 &&
				 indexSections.get( sNum + 1 ).position <= position ) ) )
			sNum++;

		return sNum;
	}  
    public View getView( int positionin, View convertView, ViewGroup parent )
    {
    	final int position = positionin;
    	
        RelativeLayout rl = getRelativeLayout( activity, convertView, R.layout.index_list_item_rl );
        int imageResID = -1;
        BitmapDrawable bd = null;
        IndexEntry ie = (IndexEntry)getItem( position );

        // Entries that name an image look it up in the icon bundle under their own category code.
        if (ie.hasImageName())
        	bd = getResBundleIconData( "" + ie.getCatCode(), ie.getImageName() );

        // With no bundle icon, a subindex shows the expand icon; in a multi-choice list the check
        // state comes from the ListView; any other row shows the file icon.
        if (bd == null)
        {
	        if( ie.isSubindex() )
	           imageResID = R.drawable.index_expand;
	        else if( isMultiChoiceList )
	        {        
	            // A parent that is not a ListView has no check state to read, so the row is drawn
	            // unchecked.
	            if (parent instanceof ListView)
	            {
					ListView parent1 = (ListView)parent;
	            	if (parent1.isItemChecked( position ))
	        			imageResID = R.drawable.check_on;
	            	else
	        			imageResID = R.drawable.check_off;
				}
	        	else
	        		imageResID = R.drawable.check_off;
	        }
	        else
	           imageResID = R.drawable.index_file;
        }
        
        // Only the top of the stack matters here, and -1 matches no row.
        int curSelectedItem = -1;
        
        if( curSelectedItems.size() > 0 )
           curSelectedItem = curSelectedItems.peek().intValue();

        LinearLayout ll = (LinearLayout)rl.findViewById( R.id.index_list_item_ll );
        ll.setBackgroundResource( position == curSelectedItem ?
           R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad );
                
        TextView tv = (TextView)rl.findViewById( R.id.index_list_item_tv );
        tv.setTextColor( position == curSelectedItem ? 
           Color.WHITE : Color.BLACK );
        tv.setText( ie == null ? "" : ie.getName() );        

        ImageView iv = (ImageView)rl.findViewById( R.id.index_list_item_iv );

        // A bundle icon is stretched to fill its parent, while a built-in icon keeps its own size;
        // both are centered.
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
        
        return rl;
    }
    
    /**
     * Loads the icon bundle lazily. The resource record is found by category name and the extra
     * "TIB", and the bundle id comes from its blob; with no record, bundle 0 is used. A category
     * image is tried first, then an app image with ".bmp" appended. Any failure returns null, so
     * the caller falls back to a built-in icon.
     */
    private BitmapDrawable getResBundleIconData( String catCode, String imgName )
    {
        BitmapDrawable bd = null;

        // The bundle is cached after the first successful load; if the lookup yields null, it is
        // tried again on the next call.
        if (iconResBundle == null)
        {
        	ResourceDB rdb = ResourceDB.getResourceDB( activity );
        	ResourceRec rr = rdb.getResourceByExtra( activity, category.getName(), "TIB" );
        	
        	if (rr != null)
        	{
        		int bndId = rr.getBlobAsInt();
        		iconResBundle = ResourceBundle.getResourceBundle( activity, bndId );
        	}
        	else
        		iconResBundle = ResourceBundle.getResourceBundle( activity, 0 );
        }

        if (iconResBundle != null)
        {
        	ContentImage img = iconResBundle.createImage( activity, "cat", catCode, imgName, null );
        	
        	if (img == null)
        		img = iconResBundle.createImage( activity, "app", null, imgName + ".bmp", null );
        		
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

    /**
     * Replaces the current level's selection. Passing -1 pops without pushing, so the level below
     * becomes the top of the stack.
     */
    public void setCurSelectedItem( int position )
    {    
        if( curSelectedItems.size() > 0 )
           curSelectedItems.pop();
        
        if( position != -1 )
           curSelectedItems.push( position );
    }
    
    /**
     * Tab numbers at or above the tab count are ignored. Observers are not notified here.
     */
    public void setIndexNode( int nodeNum )
    {
        if (nodeNum < m_indexManager.getNumberOfTabs())
        {
	        this.curIndexNode = nodeNum;
	        setPalmIndex( m_indexManager.getIndex( nodeNum ) );
        }
        
    }
    /**
     * Pushes -1 so that nothing is highlighted in the child list. The push happens even if
     * getSubIndex returns null and the old index stays.
     */
    public void enterSubIndex( IndexEntry ie )
    {

    	Index index = getPalmIndex().getSubIndex( ie, 0 );
    	setPalmIndex( index );
    	curSelectedItems.push( -1 );     
    }
    /**
     * Observers are notified before the pop, so the stack must be empty or hold one entry per
     * entered level for the parent's highlight to return.
     */
    public void exitSubIndex()
    {    
        Index index = getPalmIndex().getParent();
        setPalmIndex( index );
        notifyDataSetChanged();
        
        if( curSelectedItems.size() > 0 )
           curSelectedItems.pop();
    }
    public boolean isAlphabetical()
    {
    		return palmIndex == null ? false: palmIndex.isAlphabetical();
    }
	public int findEntry( String name )
	{
		return palmIndex == null ? -1 : palmIndex.findEntry( name );
	}
	
	public boolean getIsInteraction()
	{
	    return category instanceof DrugInteractionsCategory;
	}
	
	/**
	 * Maps significance 1 to 5 to the row colors above; any other value yields null.
	 */
	private String getColorString( int signif )
	{
		String s = null;
		
		switch ( signif )
		{
		case 1:
			s = SIGNIF_LEVEL_1_COLOR_STR; 
			break;
		case 2:
			s = SIGNIF_LEVEL_2_COLOR_STR;
			break;
		case 3:
			s = SIGNIF_LEVEL_3_COLOR_STR;
			break;
		case 4:
			s = SIGNIF_LEVEL_4_COLOR_STR;
			break;
		case 5:
			s = SIGNIF_LEVEL_5_COLOR_STR;
			break;
		}
		return s;
	}
	/**
	 * Returns 0 and leaves the HTML null unless an index is set and the category is a
	 * drug-interaction one. Otherwise it builds one table row per interaction with the drug pair,
	 * a link of the form ap:<code>-0-0 titled from the category, and the severity; no interactions
	 * gives a short heading-only page. The $HEIGHT$ and $STYLE$ markers are left literal in the
	 * text.
	 */
	public int runInteractions( HashSet<IndexEntry> drugs )
	{
		interactionHTML = null;
		numInteractions = 0;
		if (palmIndex != null && getIsInteraction())
		{
			Vector<DrugInteraction> v = palmIndex.runInteractions( drugs );
						
			if (v.size() > 0)
			{
				interactionHTML = "<html><STYLE TYPE='text/css'><!--BODY{font-size:$HEIGHT$px;}--></STYLE><body leftMargin='5' topMargin='2' rightMargin='5'><font face='$STYLE$'>";
				interactionHTML += "<p/>";
				interactionHTML += "<p/>";
				interactionHTML += "<table width='100%' border='1' cellpadding='10'>";
				interactionHTML += "<tr><td>Interactions</td><td>Severity</td><tr>";
			    DrugInteraction di;

				for (int i = 0; i < v.size(); i++)
				{
					di = v.elementAt( i );
					interactionHTML += "<tr bgcolor='";
					interactionHTML += getColorString( di.getSignif() );
					interactionHTML += "'><td>";
					interactionHTML += "<b>";
					interactionHTML += di.getDrugAName() + " + " + di.getDrugBName();
					interactionHTML += "</b><br/>";
					interactionHTML += "<a href='ap:" + di.getCode() + "-0-0'>";
					// Significance-1 rows get white link text, every other level black.
					interactionHTML += "<font color=\"" + (di.getSignif() == 1 ? "white" : "black");
					interactionHTML += "\">" + category.getTitleFromRecordId( activity, di.getCode() );
					interactionHTML += "</font></a>";
					interactionHTML += "</td><td align='center'>";
					interactionHTML += "<b>" + di.getSignif();
					interactionHTML += "</b>";
					interactionHTML += "</td></tr>";
				}
				interactionHTML += "</table>";
				interactionHTML += "</font></body></html>";
			}
			else
				interactionHTML = "<html><font face=\"san-serif\"><body><b>Interactions:</b></body></font></html>";
			
			numInteractions = v.size();
		}
		return numInteractions;
	}
	/**
	 * Gives the raw interaction list without building HTML. It returns null when there is no index
	 * or the category is not drug interactions. numInteractions and interactionHTML are cleared
	 * and stay cleared even when results come back.
	 */
	public Vector<DrugInteraction> runInteractionsNoHTML( HashSet<IndexEntry> drugs )
	{
		interactionHTML = null;
		numInteractions = 0;
		Vector<DrugInteraction> v = null;
		if (palmIndex != null && getIsInteraction())
		{
			v = palmIndex.runInteractions( drugs );
		}
		return v;
	}

	public String getInteractionHTML()
	{
		return interactionHTML;
	}
	
	/**
	 * Only the HTML is cleared; numInteractions keeps its last value.
	 */
	public void clearInteractions()
	{
		interactionHTML = null;
	}
}
