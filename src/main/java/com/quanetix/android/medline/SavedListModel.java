/*
 * Acts as a list adapter over MedlineDBSavable entries loaded from MedlineDB, in either favorites
 * or recent mode. In favorites mode, row 0 is a heading with a sort button and each item sits one
 * row lower, so getCount, getItem and getView shift indices by one. In multiple-choice mode,
 * checked entries are kept by savable index (not row), and deleteCheckedItems removes them from
 * the database. The sort methods reload the list from the database with a comparator. Click and
 * long-click handlers receive positions in Message.arg1.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.ListModel;
import com.quanetix.android.view.LongClickContainer;

import java.util.Comparator;
import java.util.Vector;

public class SavedListModel extends ListModel {
	
	/**
	 * True for favorites mode, which adds the heading row and enables the click, long-click and
	 * sort controls.
	 */
	private boolean favorite;
	/**
	 * Top and bottom colors of the gradient drawn behind checked rows, also passed to
	 * LongClickContainer.
	 */
	private static final int BLUE_CHOICE_TOP_COLOR = 0xFF1933A4;
	private static final int BLUE_CHOICE_BOTTOM_COLOR = 0xFF132B91;
	
	private Vector<MedlineDBSavable> v;
	private int choiceMode;
	/**
	 * Maps savable index to itself; an index that is present counts as checked.
	 */
	private SparseIntArray checkedItemPositions;
	private FavoritesListViewWrapper flvw;
	private Handler submitHandler;
	private View.OnClickListener sortFavsOCL;
	private Handler clickHandler;
	private Handler longClickHandler;
	private String curSort;
	private UBActivity activity;
	
	/**
	 * Loads the savables right away, using the favorite argument before the field is set. curSort
	 * starts as the "date added" label shown on the sort button.
	 */
	public SavedListModel(final UBActivity activity, boolean favorite, FavoritesListViewWrapper flvw, Handler submitHandler) {
		v = new Vector<MedlineDBSavable>();
		choiceMode = AbsListView.CHOICE_MODE_SINGLE;
		checkedItemPositions = new SparseIntArray();
		
		this.flvw = null;
		this.submitHandler = null;
		sortFavsOCL = null;
		clickHandler = null;
		longClickHandler = null;
		this.activity = activity;
		
		MedlineDB.getDB(activity).getSavables(v, favorite);
		this.favorite = favorite;
		this.flvw = flvw;
		this.submitHandler = submitHandler;
		curSort = activity.getString(R.string.date_added);
	}
	
	public void setSortFavsOCL(View.OnClickListener ocl) {
		sortFavsOCL = ocl;
	}
	
	public void setOnClick(Handler click) {
		clickHandler = click;
	}

	public void setOnLongClick(Handler longClick) {
		longClickHandler = longClick;
	}
	
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * In favorites mode no row is enabled for list selection; taps are handled by listeners on
	 * each row's item layout instead.
	 */
	public boolean isEnabled(int pos) {
		return !favorite;
	}

    public int getCount() {
        int rval = v.size();
        // One extra row for the heading; five favorites give a count of six.
        if (favorite) ++rval;
        return rval;
    }

    public long getItemId(int pos) {
        return pos;
    }

    /**
     * In favorites mode row 0 is the heading and yields null, and row n maps to savable n-1.
     */
    public Object getItem(int pos) {
    	Object rval = null;
    	
    	if (favorite) {
    		if (pos > 0)
    			rval = v.get(pos - 1);
    	} else
    		rval = v.get(pos);
    	
    	return rval;
    }
    
    /**
     * Intentionally empty; there is no selection state to update.
     */
    public void setCurSelectedItem(int actualPosition) {
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
    	final int actualPos;
    	
        RelativeLayout rl;
        
        // The layout depends on the mode, and a recycled row may have been a heading or an item,
        // so the visibility of both parts is set on every call.
        if (convertView == null) {
        	rl = (RelativeLayout) activity.getLayoutInflater().inflate(
        			favorite ? R.layout.medline_saved_list_item_favorites : R.layout.medline_saved_list_item_recent, null);
        } else {
        	rl = (RelativeLayout) convertView;
        }
        
        LinearLayout listItemLL = null;
        RelativeLayout headingRL = (RelativeLayout) rl.findViewById(R.id.heading_item_rl);
        listItemLL = (LinearLayout) rl.findViewById(R.id.list_item_layout);
        // The heading's sort button shows the current sort label and the sort listener only when
        // one has been set.
        if (favorite && (pos == 0)) {
        	if ( headingRL != null) {
        		headingRL.setVisibility(View.VISIBLE);
        		if (sortFavsOCL != null) {
        			Button b = (Button) headingRL.findViewById(R.id.sort_favs_b);
        			b.setText(curSort);
        			b.setOnClickListener(sortFavsOCL);
        		}
        	}
        	listItemLL.setVisibility(View.GONE);
        } else {
        	if (headingRL != null)
        		headingRL.setVisibility(View.GONE);
        	listItemLL.setVisibility(View.VISIBLE);
        
	        MedlineDBSavable mdbs = (MedlineDBSavable) getItem(pos);
	        
	        TextView itemTypeTV = (TextView) listItemLL.findViewById(R.id.item_type_tv);
	        String typeStr = null;
	        int itemIVResId = -1;
	        // Types other than citation and search leave typeStr null, which hides the type label,
	        // and leave itemIVResId at -1, which keeps the icon already in the view.
	        switch (mdbs.getSavableType()) {
	            case citation: {
	                typeStr = itemTypeTV.getContext().getString(R.string.medl_type_citation_string);
	                itemIVResId = R.drawable.ic_medline_citation;
	                break;
	            }
	            case search: {
	                typeStr = itemTypeTV.getContext().getString(R.string.medl_type_search_string);
	                itemIVResId = R.drawable.ic_medline_search;
	                break;
	            }
	            default: {
	                break;
	            }
	        }
	        
	        if (typeStr != null) {
	            itemTypeTV.setVisibility(View.VISIBLE);
	            SpannableString ss = new SpannableString(typeStr);
	            // Italicizes the whole type label.
	            ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, typeStr.length(), 0);
	            itemTypeTV.setText(ss);
	        }
	        else {
	            itemTypeTV.setVisibility(View.GONE);
	        }
	        
	        TextView itemDateTV = (TextView) listItemLL.findViewById(R.id.item_date_tv);
	        String date = mdbs.getFormattedDate(activity);
	        // An empty formatted date hides the date line completely.
	        if (date.length() > 0) {
	            itemDateTV.setVisibility(View.VISIBLE);
	            itemDateTV.setText(activity.getString(R.string.saved) + " " + date);
	        }
	        else {
	            itemDateTV.setVisibility(View.GONE);
	        }
	
	        // The click handler gets the row position, heading included, while the checkbox and
	        // long-click handler get the savable index computed below. For example, row 3 sends
	        // arg1 3 on click but arg1 2 on long click.
	        if (favorite) {
	        	actualPos = pos;
	        	if (clickHandler != null) {
	        		listItemLL.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							Message m = new Message();
							m.arg1 = actualPos;
		                    clickHandler.sendMessage(m);
						}
					});
	        	}
	        	
	        	// skip the heading row to get the index into the savables
        		pos -= 1;
	        }

	        // Savable index captured for the checkbox and long-click callbacks.
	        final int pos3 = pos;
	        ImageView itemIV = (ImageView) listItemLL.findViewById(R.id.item_icon_iv);
	        // Reset first, because a recycled row may still carry a checked gradient or a
	        // selector.
	        rl.setBackgroundColor(Color.TRANSPARENT);
	        boolean itemHighlighted = false;
	        // In multiple-choice mode the icon becomes a checkbox; tapping it toggles the entry,
	        // which notifies the adapter and redraws the row.
	        if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
	            if (isItemChecked(pos)) {
		        	itemIV.setImageResource(R.drawable.img_medl_checked);
		            rl.setBackgroundDrawable(new GradientDrawable(
		                    GradientDrawable.Orientation.TOP_BOTTOM,
		                    new int [] {BLUE_CHOICE_TOP_COLOR, BLUE_CHOICE_BOTTOM_COLOR}));
		            itemHighlighted = true;
	            }
	            else {
		        	itemIV.setImageResource(R.drawable.img_medl_unchecked);
	            }
	            
	            itemIV.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    setItemChecked(pos3, !isItemChecked(pos3));
	                }
	            });
	        }
	        else {
	            // Assume 1
	            if (itemIVResId != -1) {
	            	// The type icon is set only for recognized types.
	            	itemIV.setImageResource(itemIVResId);
	            }
	            // Each mode uses its own selector drawable.
	            rl.setBackgroundResource(favorite ? R.drawable.sel_medl_lv_selector : R.drawable.sel_lv_selector);
	        }
	        
	        TextView itemTV = (TextView) listItemLL.findViewById(R.id.item_tv);
	        itemTV.setText(mdbs.getDisplayString());
	        
	        // Long clicks are wired only in favorites mode, and the row's current highlight is
	        // passed along so LongClickContainer starts in the matching state.
	        if ( (longClickHandler != null) && favorite) {
	        		new LongClickContainer(listItemLL, rl, 
	        				new Handler(new Handler.Callback() {
	                    								
	        					public boolean handleMessage(Message msg) {
	        						Message m = new Message();
	        						m.arg1 = pos3;
	        						longClickHandler.sendMessage(m);
	        						return false;
	        					}
	        				}), BLUE_CHOICE_TOP_COLOR, BLUE_CHOICE_TOP_COLOR, BLUE_CHOICE_BOTTOM_COLOR, itemHighlighted);
			}
        }

        return rl;
    }
    
	public boolean hasFavorites() {
		return favorite && (v.size() > 0);
	}
    
    /**
     * Reloads from the database without a comparator and refreshes the list; checked positions are
     * kept as they are.
     */
    public void notifyFavsListModelChanged(UBActivity activity) {
    	v.clear();
    	MedlineDB.getDB(activity).getSavables(v, favorite);
    	notifyDataSetChanged();
    }
    
	/**
	 * Switching to single-choice clears every check, while switching to multiple keeps existing
	 * ones. Either way the list redraws.
	 */
	public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            checkedItemPositions.clear();
        }
        this.notifyDataSetChanged();
    }
    
    /**
     * -1 is the not-found default, and stored values are indices of zero or more, so any stored
     * entry reads as checked.
     */
    public boolean isItemChecked(int position) {
    	return checkedItemPositions.get(position, -1) != -1;
    }
    
    /**
     * Notifies the adapter and the wrapper's selection count only when the checked state actually
     * changes.
     */
    public void setItemChecked(int position, boolean checkIt) {
        boolean isChecked = isItemChecked(position);
        
        if (isChecked && !checkIt) {
            checkedItemPositions.delete(position);
            notifyDataSetChanged();
            if (flvw != null)
            	flvw.updateNumSelected();
        }
        else if (!isChecked && checkIt) {
            checkedItemPositions.put(position, position);
            notifyDataSetChanged();
            if (flvw != null)
            	flvw.updateNumSelected();
        }
    }
    
    public int getCheckedCount() {
        return checkedItemPositions.size();
    }
    
    /**
     * Deletes each checked entry by type and key from the favorites or the recent store, according
     * to the argument. It then clears all checks, reloads from the database and invalidates the
     * list. Indices stay valid during the loop because v is not changed until afterwards. The
     * submit handler is then sent arg1 3.
     */
    public void deleteCheckedItems(UBActivity activity, boolean favorite) {
        MedlineDB db = MedlineDB.getDB(activity);
        
        int n = checkedItemPositions.size();
        for (int i=0; i<n; ++i) {
        	int checkedItemPos = checkedItemPositions.valueAt(i);
                MedlineDBSavable s = v.get(checkedItemPos);
                db.deleteSavable(s.getSavableType(), s.getKeyString(), favorite);
        }
        
        checkedItemPositions.clear();
        v.clear();
    	MedlineDB.getDB(activity).getSavables(v, favorite);
        notifyDataSetInvalidated();
        
        if (submitHandler != null) {
	    	Message msg = new Message();
	    	msg.arg1 = 3;
	    	submitHandler.sendMessage(msg);
        }
    }
    
    /**
     * Reloads the entries newest first: when sd1 is older (d1 < d2) the comparator returns 1,
     * placing sd1 after sd2. For example, dates 100 and 200 put the 200 entry first.
     */
    public void sortByDate(Context context) {
    	curSort = context.getString(R.string.date_added);
    	v.clear();
    	MedlineDB.getDB(context).getSavables(v,
    			favorite, new Comparator<MedlineDBSavable>() {

			public int compare(MedlineDBSavable sd1, MedlineDBSavable sd2) {
			    int rv = 0;
			    
				try {
					long d1 = sd1.getSaveDate(), d2 = sd2.getSaveDate();
					rv = (d1 < d2 ? 1 : -1);
				} catch (NumberFormatException e) {
				}
				
				return rv;
			}
		});
    	
        notifyDataSetInvalidated();
    }
    
    /**
     * Reloads the entries ordered by display string, ignoring case, and shows the title label on
     * the sort button.
     */
    public void sortByTitle(Context context) {
    	curSort = context.getString(R.string.title);
    	v.clear();
    	MedlineDB.getDB(context).getSavables(v,
    			favorite, new Comparator<MedlineDBSavable>() {

			public int compare(MedlineDBSavable sd1, MedlineDBSavable sd2) {
			    int rv = 0;
			    
				try {
					String s1 = sd1.getDisplayString(), s2 = sd2.getDisplayString();
					rv = s1.compareToIgnoreCase(s2);
				} catch (NumberFormatException e) {
				}
				
				return rv;
			}
		});
    	
        notifyDataSetInvalidated();
    }
    
}
