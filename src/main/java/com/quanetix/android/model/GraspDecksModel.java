package com.quanetix.android.model;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.CardBox;
import com.quanetix.android.itemizedcontent.Deck;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

/**
 * Adapter for the deck list. Row 0 is always a banner, so deck rows are 1-based and deck i is at
 * position i + 1.
 */
public class GraspDecksModel extends ListModel {

	public static enum SortOrderType {
		deck_title, creator, progress,
		deck_title_asc, creator_asc, progress_asc};
	UBActivity	activity;
	SortOrderType sortOrder;
	HashMap<Integer, Deck>	deckMap = new HashMap<Integer, Deck>();
	Vector<Integer>		deckOrder;
	GraspCategory	cat;
	private static final int GRAY_TEXT_COLOR = Color.rgb(84,  84,  84);
	private static final int BLUE_TEXT_COLOR = Color.rgb(0,  102,  192);
	int curSelectedItem;

	public GraspDecksModel(UBActivity activity, GraspCategory cat, SortOrderType sortOrder)
	{		
		deckOrder = new Vector<Integer>();
		this.activity = activity;
		this.cat = cat;
		this.sortOrder = sortOrder;
		init();
	}//end constructor
	
	public void init()
	{
		int	curSelectedDeckId = -1;
		if (curSelectedItem > 0  && deckOrder.size() > 0) // gotta handle weird case where tap on sort buttons with no decks
			curSelectedDeckId = deckOrder.get(curSelectedItem-1); // remember currently selected one, if any, so can set its index again after the reload
		
		deckMap.clear();
		deckOrder.clear();
		// Reset to -1 so the selection is cleared unless the same deck id is found after the
		// reload.
		curSelectedItem = -1;
		Deck.getAllDecksFromDB(activity, cat, deckMap, deckOrder);
		
		// now sort by title, created, or progress
		Collections.sort(deckOrder, new Comparator<Integer>()
				{

					@Override
					public int compare(Integer id1, Integer id2)
					{
						Deck d1 = deckMap.get(id1); 
						Deck d2 = deckMap.get(id2);
						int result = 0;	// default to 0, which shouldn't really happen
						if ((d1 != null) && (d2 != null))
						{
							switch (sortOrder)
							{
								case creator_asc:
									result = d2.getCreator().compareToIgnoreCase(d1.getCreator());
									break;
								// Decks created by me come first, ordered by creator, then the
								// rest by creator.
								case creator:
									if (d1.getCreatedByMe() && d2.getCreatedByMe())
										result = d1.getCreator().compareToIgnoreCase(d2.getCreator());
									else if (d1.getCreatedByMe())
										result = -1;
									else if (d2.getCreatedByMe())
										result = 1;
									else
										result = d1.getCreator().compareToIgnoreCase(d2.getCreator());
									break;
								case progress_asc:
									// Progress is scaled by 100 and the difference truncated
									// toward zero, so decks whose scaled progress differs by less
									// than 1 compare equal: 0.505 against 0.5 gives 0.5, which
									// becomes 0.
									result = (int)(d1.getProgress() * 100 - d2.getProgress() * 100);
									break;
								case progress:
									// Highest progress first; the same truncation applies.
									result = (int)(d2.getProgress() * 100 - d1.getProgress() * 100);
									break;
								case deck_title_asc:
									// The _asc variants reverse the operands, so deck_title lists
									// A to Z and deck_title_asc Z to A.
									result = d2.getName().compareToIgnoreCase(d1.getName());
									break;
								// Unlisted orders fall through to ascending-alphabet title order.
								default:
								case deck_title:
									result = d1.getName().compareToIgnoreCase(d2.getName());
									break;
							}//end switch
						}//end if
						return result;
					}//end inner class method
				});
		
		if (curSelectedDeckId != -1)
		{
			// Restores the selection by deck id, since its position can change with the new sort
			// or deck set.
			int ctr = 1;	// 1-based
			for (Integer deckId : deckOrder)
			{
				if (deckId.intValue() == curSelectedDeckId)
				{
					curSelectedItem = ctr;
					break; // done
				}//end if
				ctr++;
			}//end for loop
		}//end if
	}//end method
	
	/**
	 * Only records and stores the order; deckOrder is resorted on the next init().
	 */
	public void setSortOrder(SortOrderType sortOrder)
	{
		this.sortOrder = sortOrder;
		CardBox.storeCurSortOrder(activity, sortOrder);
	}//end method
	
	public SortOrderType	getSortOrder()
	{
		return this.sortOrder;
	}//end method
	
	public static int getNumSortModes()
	{
		// note, we only show 3 sort types and just ASC or DESC version
		return 3;	// also need to hard-code getSortOrderText()
	}//end method
	
	public static String getSortOrderText(SortOrderType	sortOrder)
	{
		String s = "";
		switch (sortOrder)
		{
			case deck_title:
			case deck_title_asc:
				s = "Title";
				break;
			case creator:
			case creator_asc:
				s = "Creator";
				break;
			case progress:
			case progress_asc:
				s = "% Complete";
				break;
			default:
				s = "";
				break;
		}//end switch
		return s;
	}//end method
	
	public int getNumDecks()
	{
		return deckMap.size();
	}//end method
	
	/**
	 * i is 0-based into deckOrder, unlike list positions, which are offset by the banner.
	 */
	public Deck getDeck(int i)
	{
		return deckMap.get(deckOrder.elementAt(i));
	}//end method

	// we should call this if just add a card, or change the title or description
	public void updateDeck(int deckId)
	{
		// Replaces the deck in place without resorting, so its position stays the same even if its
		// sort key changed.
		deckMap.put(deckId, Deck.getDeckFromDB(activity, cat, deckId));
		notifyDataSetChanged();
	}//end method

	public void	setCurSelectedItem(int tappedListItem)
	{
		this.curSelectedItem = tappedListItem;
	}//end method
	
	public int	getCurSelectedItem()
	{
		return this.curSelectedItem;
	}//end method

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;		// seems to be used to enabled the list data's getEnabled(), we only disable banner
	}//end method

	@Override
	public boolean isEnabled(int position)
	{
		// disable banner
		return 	position > 0;
	
	}//end method
	
	@Override
	public int getCount()
	{
		return deckMap.size() + 1;	// always show banner
	}

	@Override
	public Object getItem(int position)
	{
		// Position 0 yields a string, not a Deck; callers must check the position before casting.
		return (position == 0)?"catbanner":deckMap.get(deckOrder.elementAt(position-1));	// make string for banner
	}//end method

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int listItemLayoutId = R.layout.grasp_deck_list_item_rl;
		RelativeLayout rl = getRelativeLayout(activity,  convertView, listItemLayoutId);
		RelativeLayout listItemRL = (RelativeLayout)rl.findViewById(R.id.list_item_rl);
		LinearLayout bannerLL = (LinearLayout)rl.findViewById(R.id.banner_ll);
		FrameLayout bannerFL = (FrameLayout)bannerLL.findViewById(R.id.banner_fl);
		
		if (position == 0)
		{
			listItemRL.setVisibility(View.GONE);
			// The banner row is still counted in landscape without tab mode; it is only hidden.
			if (activity.getTabMode() || !UBActivity.isLandscape(activity))
			{	// show banner
				bannerLL.setVisibility(View.VISIBLE);
				cat.setBanner(activity, bannerFL);
			}//end if
			else	// don't show banner
				bannerLL.setVisibility(View.GONE);
		}//end if
		else
		{
			listItemRL.setVisibility(View.VISIBLE);
			bannerLL.setVisibility(View.GONE);
			TextView titleTV = (TextView)listItemRL.findViewById(R.id.deck_title_tv);
			TextView creatorTV = (TextView)listItemRL.findViewById(R.id.deck_creator_tv);
			TextView progressTV = (TextView)listItemRL.findViewById(R.id.deck_progress_tv);
			Deck	d = (Deck)getItem(position);
			titleTV.setText(d.getName());
			creatorTV.setText(d.getCreator());
			progressTV.setText(d.getProgress() + "%");
			// highlight the selected item
			listItemRL.setBackgroundResource((position == curSelectedItem)?R.drawable.list_selector_selected_grad:R.drawable.list_selector_normal_grad);
			// curSelectedItem is a list position, so it matches the deck row directly with no
			// banner offset.
			titleTV.setTextColor((position==curSelectedItem)?Color.WHITE:Color.BLACK);
			creatorTV.setTextColor((position==curSelectedItem)?Color.WHITE:(d.getCreatedByMe() ? BLUE_TEXT_COLOR : GRAY_TEXT_COLOR));
			progressTV.setTextColor((position==curSelectedItem)?Color.WHITE:GRAY_TEXT_COLOR);
		}//end if
		return rl;
	}//end method

}//end class
