/*
 * A dropdown-style input for the search form: a clickable row shows a title and the current
 * choice, and tapping it opens a dialog listing every item title. Picking a row records the value
 * at that index, a parameter name and the index, then updates the row's text. If a handler was
 * given, it also sends a Message whose arg1 is the index, and the dialog closes. Titles, values
 * and the optional per-item names are parallel lists matched by index. setValue does the same
 * bookkeeping from a value instead of a tap, and clear goes back to the first item.
 */
package com.quanetix.android.medline;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public class SpinnerWrapper extends SearchInputWrapper {
	/**
	 * Display text for each item; position i here matches values (and names, when set) at i.
	 */
	private ArrayList<String> spinItemTitles;
	/**
	 * Null when built with the single-parameter constructor; the chosen name then falls back to
	 * singleParamName.
	 */
	private ArrayList<String> names = null;
	private ArrayList<String> values;
	private String curSelectionName;
	private String curSelectionValue;
	/**
	 * Index of the chosen item, or -1 when nothing has been chosen, so no dialog row is
	 * highlighted.
	 */
	private int curSelectionNum;
	private String singleParamName = "";

	/**
	 * Every item reports the same parameter name, paramName.
	 */
	public SpinnerWrapper(final UBActivity activity,
			final ArrayList<String> spinItemTitles, final String nam,
			String paramName, final ArrayList<String> vals,
			final Handler itemChangedHandler, boolean req, 
			boolean isFirst, boolean isLast) {
		super(nam, req);
		singleParamName = paramName;
		init(activity, spinItemTitles, nam, vals, itemChangedHandler, 
				isFirst, isLast);
	}

	/**
	 * Each item supplies its own parameter name from nams at the same index. singleParamName stays
	 * empty, so the name and value start out blank.
	 */
	public SpinnerWrapper(final UBActivity activity,
			final ArrayList<String> spinItemTitles, final String nam,
			final ArrayList<String> nams, final ArrayList<String> vals,
			final Handler itemChangedHandler, boolean req, 
			boolean isFirst, boolean isLast) {
		super(nam, req);
		names = nams;
		init(activity, spinItemTitles, nam, vals, itemChangedHandler, 
				isFirst, isLast);
	}

	/**
	 * Requires at least one title; item 0's title is shown at once, and the click listener reads
	 * the values field only after init has assigned it.
	 */
	private void init(final UBActivity activity,
			final ArrayList<String> spinItemTitles, final String spinnerTitle,		
			final ArrayList<String> vals, 
			final Handler itemChangedHandler, 
			boolean isFirst, boolean isLast) {
	
		final LayoutInflater li = activity.getLayoutInflater();
		this.spinItemTitles = spinItemTitles;

		// This custom spinner involves two things:
		// 1. A custom non-SpinnerView view widget for displaying (into the dialog we spawn up when clicked)
		// 2. A custom view for the widget when in the closed state showing you what's selected
		
		RelativeLayout rl = (RelativeLayout)li.inflate(R.layout.medline_search_spinner_rl, null);
		rl.setClickable(true);
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activity, 
						R.style.heading_dialog_style);
				LinearLayout rsLL = (LinearLayout)li.inflate(R.layout.list_dialog_ll, null); 
				
    			// set the dialog heading text
				TextView headingTV = (TextView)rsLL.findViewById(R.id.heading_tv);
				headingTV.setText(spinnerTitle);

				final ListView lv = (ListView)rsLL.findViewById(R.id.lv);
				// Built anew on each open, so the highlight reflects curSelectionNum at that
				// moment.
				lv.setAdapter(new BaseAdapter() {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						TextView tv;
						
						// Inflate a new row view or reuse the recycled one
						if (convertView == null)
							tv = (TextView)activity.getLayoutInflater().inflate(R.layout.medl_spinner_item, null);
						else
							tv = (TextView)convertView;
						tv.setText((String)getItem(position));
						
						// Special formatting for the currently selected item
						if (curSelectionNum == position) {
							tv.setBackgroundColor(0xff1933a4);
							tv.setTextColor(0xffffffff); 
						} else {
							tv.setBackgroundColor(0);
							tv.setTextColor(0xff000000);  // Black
						}
						return tv;
					}
					@Override
					public long getItemId(int position) {
						return position;
					}
					@Override
					public Object getItem(int position) {
						return spinItemTitles.get(position);
					}
					@Override
					public int getCount() {
						return spinItemTitles.size();
					}
				});
				
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						// A title list longer than the value list would throw here on the extra
						// rows.
						curSelectionValue = values.get(position);
						curSelectionName = names == null ? singleParamName : names.get(position);
						curSelectionNum = position;
						
						TextView selTV = (TextView)getView().findViewById(R.id.selection_tv);
						selTV.setText(spinItemTitles.get(position));
						
						// The handler is optional; when present it receives the chosen index, e.g.
						// tapping the third row sends arg1 = 2.
						if (itemChangedHandler != null) {
							Message msg = new Message();
				            msg.arg1 = position;
				            itemChangedHandler.sendMessage(msg);
						}
						dialog.dismiss();
					}});

				
            	// If we found a dialog, then display it and deal with events
    			if (rsLL != null) {
                    // Android requires window features to be requested before setContentView.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(rsLL);
        			dialog.setCanceledOnTouchOutside(true);
        			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        			DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
        			lp.height = calcDialogHeight(dm);
        			// Width is 2.1 inches, but at most the screen width less 40 pixels, e.g. 336
        			// px at 160 dpi, or 280 px on a 320 px-wide screen.
        			lp.width = Math.min((int)(2.1 * dm.densityDpi), dm.widthPixels - 40);
        			lp.gravity = Gravity.CENTER;
        			lp.dimAmount = .5f;
        			lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        			lp.dimAmount = 0.7f;
        			dialog.getWindow().setAttributes(lp);
                    dialog.show();
    			}
			}
			
			// This determines the height of our dialog
			private int calcDialogHeight(DisplayMetrics dm) {
				// About a third of an inch per item plus one for the heading, capped at 2.1
				// inches. At 160 dpi, 5 items give 316 px (under the 336 px cap), while 10 items
				// give 580 px, which is cut to 336.
				int heightBasedOnNumItems = (int)(0.33*(1+spinItemTitles.size()) * dm.densityDpi);	
				int defaultHeight = (int)(2.1 * dm.densityDpi);
				return Math.min(heightBasedOnNumItems, defaultHeight);
			}
		});

		TextView tv = (TextView) rl.findViewById(R.id.title_tv);
		tv.setText(spinnerTitle);
		
		// Initially the widget displays with the first item in the spinner list
		// TODO MAYBE this is something the caller should specify
		TextView tv1 = (TextView)rl.findViewById(R.id.selection_tv);
		String initialItemText = spinItemTitles.get(0);   
		tv1.setText(initialItemText);
		
		setView(rl);
		// isLast wins when both flags are set. The top variant also hides the border strip.
		if (isLast)
			rl.setBackgroundResource(R.drawable.btn_states_medl_bottom_spinner);
		else if (isFirst) {
			rl.setBackgroundResource(R.drawable.btn_states_medl_top_spinner);
			((LinearLayout)rl.findViewById(R.id.border_ll)).setVisibility(View.GONE);
		} else
			rl.setBackgroundResource(R.drawable.btn_states_medl_spinner);
		
		curSelectionName = singleParamName.length() > 0 ? singleParamName : "";
		// vals is read directly because the values field is not assigned until below. With a
		// single parameter name, vals must be non-empty.
		curSelectionValue = singleParamName.length() > 0 ? vals.get(0) : ""; 
		curSelectionNum = -1;
		values = vals;
	}

	@Override
	public boolean hasValue() {
		// Both -1 (never chosen) and 0 (first item) count as no value.
		return curSelectionNum > 0; // Treat 0 as blank: no value
	}

	@Override
	public boolean doRequiredCheck() {
		// Reports success whatever the selection.
		return true;
	}

	@Override
	public String getName() {
		return curSelectionName;
	}

	@Override
	public String getValue() {
		return curSelectionValue;
	}
	
	@Override
	public void setValue(String value) {
		// The value is stored even when it matches nothing, and then the index, name and shown
		// text stay as they were. With duplicate values, the first match wins.
		curSelectionValue = value;
		// Find this value in our list, and modify the other stuff according
		int i = 0;
		for (String arrVal : values) {
			if (arrVal.equals(value)) {
				TextView tv = (TextView)getView().findViewById(R.id.selection_tv);
				tv.setText(spinItemTitles.get(i));	
				curSelectionNum = i;
				curSelectionName = names == null ? singleParamName : names.get(i);
				break;
			}
			i++;
		}
	}
	
	@Override
	public void clear() {
		// Go back to your first value.  Treat the 
		// item just like a regular spinner
		curSelectionValue = singleParamName.length() > 0 ? values.get(0) : ""; 
		// The first title becomes both the stored name and the shown selection text, and the index
		// returns to -1.
		curSelectionName = spinItemTitles.get(0);
		curSelectionNum = -1;
		TextView tv = (TextView)getView().findViewById(R.id.selection_tv);
		tv.setText(curSelectionName);
	}
}
