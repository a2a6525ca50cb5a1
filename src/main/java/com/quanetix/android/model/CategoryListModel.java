package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Base model over cats. Subclasses pick the tablet flag and how list positions map onto cats.
 */
public abstract class CategoryListModel extends ListModel {
	protected ArrayList<Category> cats = new ArrayList<Category>();
	protected Activity activity;
	/**
	 * Static so that the static collectCats can read it. Every constructor overwrites it, so the
	 * most recently built model decides for all.
	 */
	private static boolean tabMode = false;
	
	public CategoryListModel(UBActivity activity) {
		this.activity = activity;
		tabMode = activity.getTabMode();
	}
	
	// Collects the categories; outside tablet mode Favorites, Notes and History
	// are added as well.
	protected void initCats(boolean tabletModel) {
		collectCats(cats, activity);
		
		// Map category names from the SRT resource to their sort positions
		final HashMap<String, Integer> srtCats = new HashMap<String, Integer>();
		ResourceDB resDB = ResourceDB.getResourceDB(activity);
		ResourceRec srtRec = resDB.getResourceByType(activity, "SRT");
		if (srtRec != null) {
			// The SRT extra is a "^"-separated list of category names. Numbering starts at 2, and
			// a name listed twice keeps its later number.
			StringTokenizer tokens = new StringTokenizer(srtRec.getExtra(), "^");
			int i=2;
			while( tokens.hasMoreTokens() ){
				final String catName = tokens.nextToken();
				srtCats.put(catName,i++);
			}
		}

		// Favorites and History are added only when something was collected.
		if (!tabletModel && cats.size() > 0)
			cats.add(new FavoritesCategory(activity));
		if (!tabletModel && UBActivity.hasNotesResource())
			cats.add(new NotesCategory(activity));
		if (!tabletModel && cats.size() > 0)    // Only add if there are categories
			cats.add(new HistoryCategory(activity));
		
		// Sort keys get prefixes. In ASCII, "*" sorts before digits and letters, so prefixed
		// entries come first in prefix order. "zzz" normally puts History last. Comparison ignores
		// case.
		Collections.sort(cats, new Comparator<Category>() {
			@Override
			public int compare(Category cat1, Category cat2) {
				String cat1Name = cat1.getName();
				String cat2Name = cat2.getName();
				cat1Name = alterSortString(cat1Name, 
						cat1 instanceof FavoritesCategory, 
						cat1 instanceof HistoryCategory, 
						cat1 instanceof GraspCategory,
						cat1 instanceof MedlineCategory,
						cat1 instanceof NotesCategory);
				cat2Name = alterSortString(cat2Name, 
						cat2 instanceof FavoritesCategory, 
						cat2 instanceof HistoryCategory,
						cat2 instanceof GraspCategory,
						cat2 instanceof MedlineCategory,
						cat2 instanceof NotesCategory);
			    return cat1Name.compareToIgnoreCase(cat2Name);
			}
			
			private String alterSortString(String s, boolean isFavorite, 
					boolean isHistory, boolean isFlashCards, 
					boolean isMedlineSearch, boolean isNotes) {
				// Prefix special categories so they sort in a fixed order relative
				// to the regular categories; History goes last.
				if (isFavorite)
					s = "*000" + s;
				else if (isNotes)
					s = "*001" + s;
				else if (isHistory)
					s = "zzz" + s;
				else if (isFlashCards)
					s = "*002" + s;
				else if (isMedlineSearch)
					s = "*003" + s;
				else if (srtCats != null) {					
					Integer i = srtCats.get(s);
					if (i != null)
						s = "*" + String.format(format, i) + s;
				}
				return s;
			}
			
		});		
	}
	
	public int getNumCats() {
		return cats.size(); 
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private static final String format = String.format("%%0%dd", 3);

	/* Collects categories into cats object arg and returns total number of real categories */
	/* All elements added after position returned are the Medline search or flash cards     */
	public static int collectCats(ArrayList<Category> cats, Context context) {
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		
		PropsLoader ubProps = PropsLoader.getProperties(context);
		String custID = ubProps == null ? null : ubProps.getCustomerKey();

		// Web categories need a non-empty customer key and are skipped in tab mode.
		if (custID != null && custID.length() > 0) {
			ArrayList<Integer> rIDs = new ArrayList<Integer>();
			// Collect all ICL - having poem of the day
			resDB.getResIdsByTypeExtra("ICL", null, rIDs);
			for (int resId : rIDs) {
				// Just put if poem of the day.  This is for filtering out other ICLs
				if (isPoemOfTheDay(ResourceDB.getResourceDB(context)
					      .getResourceByID(context, resId).getExtra()) && !tabMode)
	        		cats.add(new WebCategory(context, resId, custID));
			}
		}

		CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
		cdb.collectListModelItems(context, cats, true);
		
		// Number of real categories, before the search and flash card entries
		int numActualCats = cats.size();
		
		// If medline resource is there, add search category
		MedlineCategory mc = new MedlineCategory(context);
		// -1 means no Medline resource was found.
		if (mc.getResId() != -1)
			cats.add(mc);
		
		// Next, put flash cards if needed
		ResourceRec fcdRR = resDB.getResourceByType(context, "FCD");
		
		if (fcdRR != null)  
			cats.add(new GraspCategory(context, fcdRR));

		return numActualCats;
	}
	
	private static boolean isPoemOfTheDay(String s) {
        	// Case-sensitive substring match on the resource extra.
        	return s.contains("poemoftheday");
    }
	
	// For getting categories again, and also notifying listener (when a set of 
	//  new categories is provided at runtime and we replace everything).
	public void refresh(boolean isTablet) {
		Log.i("TTT", "ARE WE FUCKING IN HERER!?");
		// initCats appends, so the list must be cleared first.
		cats.clear();
		initCats(isTablet);
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
}
