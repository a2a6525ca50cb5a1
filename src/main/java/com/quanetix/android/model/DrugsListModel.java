package com.quanetix.android.model;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.DrugInteraction;

import java.util.HashSet;
import java.util.Vector;

/**
 * Adapter for the drug interaction screen. Rows are, in order: a count header, interaction rows
 * grouped under significance headers, a selected-drugs header, then the selected drugs from
 * selectionsLocInList onward.
 */
public class DrugsListModel extends ListModel
{
	private String intHeaderPrefix;
	private String selDrugsHeaderPrefix;
	IndexListModel indexListModel;
	int numInteractions;
	Vector<IndexEntry> list; // array of either: drug interactions headers (e.g. "INTERACTIONS"), significance headers (e.g. "Potentially Significant"), interactions (i.e. String name of interaction), and really IndexEntries (i.e. drugs chosen to check)
	public final static int BG_COLOR =	   0xffe0e0e0;	// light gray
	protected int selectionsLocInList;
	UBActivity activity;
	boolean	dontCheckInteractions = false;

	
	public DrugsListModel(UBActivity activity, DrugInteractionsCategory cat)
	{
		init(activity, cat);
	}//end constructor

	public DrugsListModel(UBActivity activity, DrugInteractionsCategory cat, boolean dontCheckInteractions)
	{
		this.dontCheckInteractions = dontCheckInteractions;
		init(activity, cat);
	}


	/**
	 * The header prefixes and activity must be set before checkInteractions(), which builds the
	 * header rows from them.
	 */
	private void init(UBActivity activity, DrugInteractionsCategory cat)
	{		
		intHeaderPrefix = activity.getString(R.string.significance);
		selDrugsHeaderPrefix = activity.getString(R.string.selected_drugs);
		this.activity = activity;
		list = new Vector<IndexEntry>();
		selectionsLocInList = 0;
		indexListModel = new IndexListModel(activity, cat);
		checkInteractions();
	}//end method
	
	private void checkInteractions()
	{
		// When dontCheckInteractions is set, nothing is rebuilt: list holds only drugs,
		// selectionsLocInList stays 0, and added or removed drugs are not followed by a notify.
		if (!dontCheckInteractions)
		{
			numInteractions = 0;
			// The current drugs must be read before the list is cleared below, because the rebuild
			// re-adds them from this copy. On an empty list this is null, so only headers are
			// built.
			Vector<IndexEntry> drugSelectionsList = getDrugs();
			Vector<DrugInteraction> interactionsList = null;
			int	interactionsListSize = 0;
			if (drugSelectionsList !=null)
			{
				interactionsList = indexListModel.runInteractionsNoHTML(new HashSet<IndexEntry>(drugSelectionsList));
				if (interactionsList != null)
				{
					interactionsListSize = interactionsList.size();
					numInteractions = interactionsList.size();
				}//end if
			}//end if
			Log.i("ub", "num interactions:" + numInteractions);
			list.removeAllElements();
			// add interactions with header
			String interactionText = activity.getString(R.string.interaction);
			String interactionsText = activity.getString(R.string.interactions);
			IndexEntry entry = new IndexEntry("");
			// The singular string is used only for exactly 1; zero and larger counts take the
			// plural. Only interaction rows are counted, never headers.
			entry.setName("" + numInteractions + " " + ((numInteractions==1)?interactionText:interactionsText) + " " + activity.getString(R.string.found));
			entry.setIsIntearctionsHeader(true);
			list.add(entry);
			// A significance header is emitted whenever the level changes. Levels 1,1,2 give
			// header(1), row, row, header(2), row; ungrouped levels would repeat headers.
			int curSignif = 0; // signif. headers have positive numbers
			if (interactionsList != null)
			{
				for (int i=0; i < interactionsListSize; i++)
				{
					DrugInteraction di = interactionsList.get(i);
					if (curSignif != di.getSignif())	// on to a new significance level, print its header
					{
						curSignif = di.getSignif();
						// curSignif will hold value of interaction: 1-5
						// print header
						entry = new IndexEntry("");
						entry.setName(intHeaderPrefix);
						entry.setLevel(curSignif);
						entry.setIsSignificanceHeader(true);
						list.add(entry);
					}//end if
					// print interaction
					entry = new IndexEntry(di.getDrugAName() + " + " + di.getDrugBName(), di.getCode(), 0,0,null);
					entry.setIsInteraction(true);
					list.add(entry);
				}//end for loop
			}//end if
			// add selected drugs header
			entry = new IndexEntry("");
			entry.setName(selDrugsHeaderPrefix);
			// This header carries the interactions-header flag, so getView draws it with the first
			// branch and shows its name.
			entry.setIsIntearctionsHeader(true);
			list.add(entry);
			// Drugs start right after this header. Every index into the selections is offset by
			// this value.
			selectionsLocInList = list.size();
			if (drugSelectionsList != null)
				list.addAll(drugSelectionsList);
			
			notifyDataSetInvalidated(); 	// make the drug list reflect changes
		}
	}//end method
	
	// returns # of interactions
	public int getNumInteractions()
	{
		return numInteractions;
	}//end method

	// adds (or removes if present) this drug indexEntry to the list; if present, it removes it; if not present, it adds it
	public void addOrRemoveDrug(IndexEntry drug)
	{
		// check to see if it is already in the list; since items part the selectionsLoc in the list are interactions,
		// they won't equal the new drug to add, so we can start with selctionsLoc;
		for (int ctr = selectionsLocInList; ctr < list.size(); ctr++)
		{
			IndexEntry listDrug = list.get(ctr);
			// Drugs match by toString() text, so a second entry with the same text removes the
			// first instead of being added.
			if (listDrug.toString().compareTo(drug.toString()) == 0)	// it's already there; now remove it and return
			{
				removeDrug(ctr);
				return;
			}//end if
		}//end for loop
			// if we got here, we didn't remove a drug
			list.add(selectionsLocInList, drug); // put the new one at the top of the selections
			// Rebuilding re-reads the drugs in list order, so the drug inserted at
			// selectionsLocInList stays at the top of the selections.
			checkInteractions();
	}//end method

	// adds at end
	public void addDrugs(Vector<IndexEntry> drugs)
	{
		// Appends with no rebuild or notify, so interactions are not recomputed here.
		list.addAll(drugs);
	}//end method
	
	/**
	 * positionInList is an absolute list index, not a drug index; it must be at or past
	 * selectionsLocInList to remove a drug.
	 */
	public void removeDrug(int positionInList)
	{
		list.remove(positionInList);
		checkInteractions();
	}//end method

	// note: drugIndexList may be null and that's OK
	public void removeAllDrugs(ListView drugIndexList)
	{
		if (drugIndexList != null) // note: drugIndexList may be null and that's ok
		{
			// uncheck index if was checked
			for (int ctr = selectionsLocInList; ctr < list.size(); ctr++)
			{
				IndexEntry listDrug = list.get(ctr);
				drugIndexList.setItemChecked(listDrug.getIndexPosition(), false);
			}//end for loop
		}//end if
		// Clearing first makes getDrugs() return null in the rebuild, leaving only the header
		// rows.
		list.removeAllElements();
		checkInteractions();
	}//end method

	
	public int getNumDrugs()
	{
		return list.size() - selectionsLocInList;
	}//end method
	
	public IndexEntry	getDrug(int i)
	{
		return list.get(selectionsLocInList+i);
	}//end method
	
	public Vector<IndexEntry> getDrugs()
	{
		// Returns a copy; changing it does not change the list.
		return (list.size()==0)?null:new Vector<IndexEntry>(list.subList(selectionsLocInList,list.size()));
	}//end method
	
	public Vector<Integer> getDrugIndexVector()
	{
		return getDrugIndexVector(-1);
	}//end method
	
	// note: leaveOut is the ith drug, staring from 0
	public Vector<Integer> getDrugIndexVector(int leaveOut)
	{
		// leaveOut is a drug index, not a list index. With three drugs and leaveOut 1, positions
		// of drugs 0 and 2 are returned; -1 keeps all.
		Vector<Integer>	drugIndexVector = new Vector<Integer>();
		int numDrugs = getNumDrugs();
		for (int ctr = 0; ctr < numDrugs; ctr++)
			if (leaveOut == -1 || (leaveOut != ctr))
				drugIndexVector.add(getDrug(ctr).getIndexPosition());
		return drugIndexVector;
	}//end method
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;		// seems to be used to enabled the list data's getEnabled(), not that we care about this list
	}//end method

	@Override
	public boolean isEnabled(int position)
	{
		// Only header rows are disabled; interaction rows and drugs can be tapped.
		IndexEntry ie = list.get(position);
		return !ie.getIsInteractionsHeader() && !ie.getIsSignificanceHeader() && !ie.getIsSelectedDrugsHeader();
	}//end method

	@Override
	public int getCount()
	{
		return list.size();
	}//end method

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}//end method

	@Override
	public long getItemId(int position)
	{
		return position;
	}//end method

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int listItemLayoutId = R.layout.drug_list_item_rl;
		RelativeLayout rl = getRelativeLayout(activity, convertView, listItemLayoutId);
		RelativeLayout interactionsHeaderRL = (RelativeLayout)rl.findViewById(R.id.interactions_header_rl);
		RelativeLayout significanceHeaderRL = (RelativeLayout)rl.findViewById(R.id.drug_list_significance_header_rl);
		RelativeLayout interactionRL = (RelativeLayout)rl.findViewById(R.id.drug_list_interaction_rl);
		RelativeLayout selectedDrugsHeaderRL = (RelativeLayout)rl.findViewById(R.id.selected_drugs_header_rl);
		RelativeLayout drugRL = (RelativeLayout)rl.findViewById(R.id.drug_list_item_rl);
		IndexEntry ie = list.get(position);
		// Header checks come before the position test, so significance headers above
		// selectionsLocInList never reach the interaction branch.
		if (ie.getIsInteractionsHeader())
		{
			interactionsHeaderRL.setVisibility(View.VISIBLE);
			significanceHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.GONE);
			selectedDrugsHeaderRL.setVisibility(View.GONE);			
			drugRL.setVisibility(View.GONE);
			TextView tv = (TextView)interactionsHeaderRL.findViewById(R.id.drug_list_main_header_tv);
			tv.setText(ie.getName());
		}//end if
		else if (ie.getIsSignificanceHeader())
		{
			interactionsHeaderRL.setVisibility(View.GONE);
			significanceHeaderRL.setVisibility(View.VISIBLE);
			interactionRL.setVisibility(View.GONE);
			selectedDrugsHeaderRL.setVisibility(View.GONE);			
			drugRL.setVisibility(View.GONE);
			ImageView iv = (ImageView)significanceHeaderRL.findViewById(R.id.drug_list_significance_iv);
			iv.setImageResource(getSignificanceImage(ie.getLevel()));
		}//end if
		else if (position < selectionsLocInList)	// an interaction under interactions
		{
			interactionsHeaderRL.setVisibility(View.GONE);
			significanceHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.VISIBLE);
			selectedDrugsHeaderRL.setVisibility(View.GONE);			
			drugRL.setVisibility(View.GONE);
			TextView tv = (TextView)interactionRL.findViewById(R.id.drug_list_interaction_tv);
			tv.setText(ie.getName());
		}//end if
		else if (ie.getIsSelectedDrugsHeader())
		{
			interactionsHeaderRL.setVisibility(View.GONE);
			significanceHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.GONE);
			selectedDrugsHeaderRL.setVisibility(View.VISIBLE);
			drugRL.setVisibility(View.GONE);
		}
		else	// a drug under selected drugs
		{
			interactionsHeaderRL.setVisibility(View.GONE);
			significanceHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.GONE);
			selectedDrugsHeaderRL.setVisibility(View.GONE);			
			drugRL.setVisibility(View.VISIBLE);
			TextView tv = (TextView)drugRL.findViewById(R.id.drug_list_item_tv);
			tv.setText(ie.getName());
		}//end if
		return rl;
	}//end method
	
	/**
	 * Levels 1 to 4 map directly; every other value, including 0 and negatives, gets the level 5
	 * image.
	 */
	private int getSignificanceImage(int signif)
	{
		int theOne;
		switch (signif)
		{
			case 1:
				theOne = R.drawable.significance1;
				break;
			case 2:
				theOne = R.drawable.significance2;
				break;
			case 3:
				theOne = R.drawable.significance3;
				break;
			case 4:
				theOne = R.drawable.significance4;
				break;
			default:
				theOne = R.drawable.significance5;
				break;
		}//end switch
		return theOne;
	}//end method

}//end class
