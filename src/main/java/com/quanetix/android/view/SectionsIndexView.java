/*
 * Shows a list of record sections from a SectionsIndexAdapter and keeps the chosen section centred
 * in it. A tap sends the section's page to updateRecordSection, and for non-SQL-style categories
 * also sends a "page"-prefixed string to updateSectionsIndexHandler. updateView(page) moves the
 * highlight and the scroll position to the row for the given page.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.IndexRecordSection;

public class SectionsIndexView extends IndexView {
	private final String TAG = "SectionsIndexView";
	private RelativeLayout ll;
	final ListView sectionsLV;
	private SectionsIndexAdapter adapter;
	private Handler updateRecordSection;
	private Handler updateSectionsIndexHandler;
	private ContentCategory category;
	public SectionsIndexView(final UBActivity activity, final Context context, final SectionsIndexAdapter adapter, 
							 final Handler updateRecordSection, final ContentCategory category, 
							 final Handler updateSectionsIndexHandler){
		super(context);		
		this.adapter = adapter;
		this.updateRecordSection = updateRecordSection;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler;
		this.category = category;
		
		ll = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.sections_ll, null);

		sectionsLV = (ListView)ll.findViewById(R.id.sections_lv);			
		sectionsLV.setAdapter(adapter);
		sectionsLV.setClickable(true);
		sectionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int position, long id){
				int h1 = sectionsLV.getHeight();
				int h2 = v.getHeight();
				// Scrolls the tapped row to the middle: with a list 800 high and a row 100 high,
				// the row's top goes 350 below the list's top.
				sectionsLV.setSelectionFromTop(position, (h1/2)-(h2/2));

				IndexRecordSection irs = (IndexRecordSection)sectionsLV.getItemAtPosition(position);
				Message msg = new Message();
				msg.obj = irs.page;
				msg.arg1 = 1;
				msg.setTarget(updateRecordSection);
				msg.sendToTarget();
				// Non-SQL-style categories also get the page as a string with "page" in front, so
				// page 12 becomes "page12".
				if(!category.getIsSQLStyle(context)){
					Message msg2 = new Message();
					msg2.obj = "page" + irs.page;
					msg2.setTarget(updateSectionsIndexHandler);
					msg2.sendToTarget();
				}
			}
		});
		
		LinearLayout.LayoutParams rllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
		addView(ll, rllp);
	}
	
	/**
	 * Marks the row for the page as selected and scrolls to it. wantedChild is measured against
	 * the first visible position before setSelection, so the row is centred as on a tap only if it
	 * was already on screen.
	 */
	public synchronized void updateView(String page){
		// Redraws the visible rows so the new highlight shows.
		sectionsLV.invalidateViews();
		int wantedPosition = adapter.getPositionByPage(page);
		adapter.setCurrentlySelected(wantedPosition);
		int firstPosition = sectionsLV.getFirstVisiblePosition() - sectionsLV.getHeaderViewsCount(); // This is the same as child #0
		int wantedChild = wantedPosition - firstPosition;
		sectionsLV.setSelection(wantedPosition);
		// Say, first visible position is 8, you want position 10, wantedChild will now be 2
		// So that means your view is child #2 in the ViewGroup; it is null when off screen
		View v = sectionsLV.getChildAt(wantedChild);
		if(v != null){		
			int h1 = sectionsLV.getHeight();
			int h2 = v.getHeight();
			sectionsLV.setSelectionFromTop(wantedPosition, (h1/2)-(h2/2));
		}
	}
}
