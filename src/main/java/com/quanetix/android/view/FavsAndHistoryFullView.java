/*
 * Extends FavsAndHistoryView with a clear-history button. After the base class builds its views,
 * initialize removes the favorites bottom buttons and hides their row. It then replaces the
 * history bottom buttons with a single button, enabled only while history is non-empty, whose
 * click sends an empty message to the clear_history handler.
 */
package com.quanetix.android.view;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.HashMap;

public class FavsAndHistoryFullView extends FavsAndHistoryView {

	private Button clearHistoryB = null;

	public FavsAndHistoryFullView(UBActivity activity, RelativeLayout containerRL, HashMap<FavsAndHistoryView.CallbackType, Handler> handlers)
	{
		super(activity, containerRL, handlers, R.drawable.bg_white_to_gray_gradient, -1, -1);
	}
	/**
	 * Same as the three-argument form with onlyUpdate false.
	 */
	public void initialize(UBActivity activity, FavsAndHistoryView.ViewAllClickType initWith) {
		initialize(activity, initWith, false);
	}
	@Override
	public void initialize(UBActivity activity, FavsAndHistoryView.ViewAllClickType initWith, boolean onlyUpdate) {
		// Must run first, because favsRL, historyRL and historyDB are read right after it.
		super.initialize(activity, initWith, onlyUpdate);
		RelativeLayout buttonsRL = (RelativeLayout)favsRL.findViewById(R.id.bottom_buttons_rl);
		buttonsRL.removeAllViews();
		buttonsRL.setVisibility(View.GONE);
		buttonsRL = (RelativeLayout)historyRL.findViewById(R.id.bottom_buttons_rl);
		// Clearing the row first keeps repeated initialize calls from stacking buttons; each call
		// adds one new button.
		buttonsRL.removeAllViews();
		buttonsRL.setGravity(Gravity.LEFT);
	
		boolean clearHistoryBEnabled = historyDB.size() > 0;
		clearHistoryB = new Button(activity);
		clearHistoryB.setText(activity.getString(R.string.clear_history));
		clearHistoryB.setBackgroundResource(R.drawable.btn_states_red);
		clearHistoryB.setEnabled(clearHistoryBEnabled);
		// An empty history gives a disabled button with gray text instead of white.
		clearHistoryB.setTextColor(clearHistoryBEnabled ? Color.WHITE : Color.GRAY);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonsRL.addView(clearHistoryB, rllp );
		
		// The handlers map must hold clear_history, since the click calls this handler without a
		// null check.
		final Handler clearHistoryHandler = handlers.get(FavsAndHistoryView.CallbackType.clear_history);
			clearHistoryB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearHistoryHandler.sendEmptyMessage(0);
			}
		});
	}
}
