/*
 * Hosts a grid of notes fed by a NotesListAdapter and makes itself the activity's whole content
 * view. The constructor inflates the list layout, finds the grid, picks its column count from the
 * adapter's current size, attaches the adapter and centers the inflated layout inside this view.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class NotesListView extends RelativeLayout {

	private Context context;
	private UBActivity activity;
	private NotesListAdapter adapter;
	private RelativeLayout rl;
	final GridView noteGV;

	public NotesListView(UBActivity activity, Context context,
			NotesListAdapter adapter) {
		super(context);
		this.activity = activity;
		this.context = context;
		this.adapter = adapter;

		rl = (RelativeLayout) activity.getLayoutInflater().inflate(
				R.layout.note_list_rl, null);
		noteGV = (GridView) rl.findViewById(R.id.note_gv);
		// Runs before setAdapter, but it reads the adapter field, which is already assigned above.
		setColumns();
		noteGV.setAdapter(adapter);

		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rllp.addRule(CENTER_IN_PARENT);
		addView(rl, rllp);
		// Constructing the view also replaces the activity's current content.
		activity.setContentView(this);

	}

	/**
	 * The column count is fixed when this runs and does not follow later changes in the adapter's
	 * size unless it is called again: for example, 2 notes give 2 columns and 5 notes give 3.
	 */
	public void setColumns() {
		if (adapter.getCount() < 3) {
			noteGV.setNumColumns(2);
		} else {
			noteGV.setNumColumns(3);

		}

	}
}
