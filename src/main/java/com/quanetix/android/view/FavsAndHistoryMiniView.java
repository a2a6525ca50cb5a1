/*
 * Builds the compact variant of the favorites, history and notes panel on top of the superclass's
 * three sections. For each section that holds at least one record, it adds a right-aligned "view
 * all" text button to that section's bottom button row. Clicks and touches on the button go
 * through a private Handler, which forwards a new Message carrying the matching ViewAllClickType
 * to the handler registered under CallbackType.view_all. Each section's record list also gets a
 * one-pixel light gray divider.
 */
package com.quanetix.android.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesMedlineDB;
import com.quanetix.android.record.HistoryDB;

import java.util.HashMap;

public class FavsAndHistoryMiniView extends FavsAndHistoryView {

	/**
	 * Supplies the header, body and footer background drawables that the compact panel passes to
	 * the superclass.
	 */
	public FavsAndHistoryMiniView(UBActivity activity,
			RelativeLayout containerRL, HashMap<CallbackType, Handler> handlers) {
		super(activity, containerRL, handlers,
				R.drawable.bg_favs_history_header,
				R.drawable.bg_favs_history_body,
				R.drawable.bg_favs_history_footer);
	}

	/**
	 * Same as calling the three-argument form with onlyUpdate set to false.
	 */
	public void initialize(UBActivity activity, ViewAllClickType initWith) {
		initialize(activity, initWith, false);
	}

	@Override
	public void initialize(UBActivity activity, ViewAllClickType initWith,
			boolean onlyUpdate) {
		// Runs the superclass setup first; the section-specific buttons and dividers are then
		// applied on top of it.
		super.initialize(activity, initWith, onlyUpdate);

		// Read once per initialize call and captured by all three click handlers, so a handler
		// registered under view_all afterwards is not seen until initialize runs again.
		final Handler viewAllClickHandler = handlers
				.get(CallbackType.view_all);

		// initialize favs
		RelativeLayout buttonsRL = (RelativeLayout) favsRL
				.findViewById(R.id.bottom_buttons_rl);
		// Clearing the row first keeps repeated initialize calls from stacking a second "view all"
		// button next to the old one.
		buttonsRL.removeAllViews();
		FavoritesMedlineDB fmdb = new FavoritesMedlineDB(activity);
		// With an empty favorites store the row stays empty and no button appears.
		if (fmdb.size() > 0) {
			buttonsRL.setGravity(Gravity.RIGHT);
			TextView viewAllTV = (TextView) activity.getLayoutInflater()
					.inflate(R.layout.favs_history_button_tv, null);
			viewAllTV.setTextColor(NORMAL_COLOR);
			viewAllTV.setText(R.string.view_all);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Margin is in raw pixels, not density-independent units.
			rllp.rightMargin = 10;
			buttonsRL.addView(viewAllTV, rllp);

			// The click posts an empty message here, and the callback turns it into a fresh
			// Message for the view_all handler. A fresh Message is needed because the incoming one
			// is recycled by the looper after dispatch.
			final Handler clickHandler = new Handler(
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							Message newmsg = new Message();
							newmsg.obj = ViewAllClickType.favorites;
							viewAllClickHandler.sendMessage(newmsg);
							return false;
						}
					});
			viewAllTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickHandler.sendEmptyMessage(0);
				}
			});
			viewAllTV
					.setOnTouchListener(FavsAndHistoryView
							.getTextButtonOnTouchListener(clickHandler));
		}
		ListView lv = (ListView) favsRL.findViewById(R.id.records_lv);
		// setDivider takes the divider height from the drawable's intrinsic height, which a
		// ColorDrawable does not have. The one-pixel height is therefore set after it, not before.
		lv.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
		lv.setDividerHeight(1);

		// initialize history
		RelativeLayout historyButtonsRL = (RelativeLayout) historyRL
				.findViewById(R.id.bottom_buttons_rl);
		historyButtonsRL.removeAllViews();
		HistoryDB historyDB = new HistoryDB(activity);
		// Same steps as the favorites section, but the count comes from the history store.
		if (historyDB.size() > 0) {
			historyButtonsRL.setGravity(Gravity.RIGHT);
			TextView viewAllTV = (TextView) activity.getLayoutInflater()
					.inflate(R.layout.favs_history_button_tv, null);
			viewAllTV.setTextColor(NORMAL_COLOR);
			viewAllTV.setText(R.string.view_all);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rllp.rightMargin = 10;
			historyButtonsRL.addView(viewAllTV, rllp);

			final Handler clickHandler = new Handler(
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							Message newmsg = new Message();
							// Tags the forwarded message so the view_all receiver can tell the
							// history button apart from the other two.
							newmsg.obj = ViewAllClickType.history;
							viewAllClickHandler.sendMessage(newmsg);
							return false;
						}
					});
			viewAllTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickHandler.sendEmptyMessage(0);
				}
			});
			viewAllTV
					.setOnTouchListener(FavsAndHistoryView
							.getTextButtonOnTouchListener(clickHandler));
		}
		ListView historyLv = (ListView) historyRL
				.findViewById(R.id.records_lv);
		historyLv.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
		historyLv.setDividerHeight(1);

		// initialize notes
		RelativeLayout notesButtonsRL = (RelativeLayout) notesRL
				.findViewById(R.id.bottom_buttons_rl);
		notesButtonsRL.removeAllViews();
		// Notes use the count held by notesDBLM rather than opening a new store, but the button
		// rule is the same: no button at zero.
		if (notesDBLM.getCount() > 0) {
			notesButtonsRL.setGravity(Gravity.RIGHT);
			TextView viewAllTV = (TextView) activity.getLayoutInflater()
					.inflate(R.layout.favs_history_button_tv, null);
			viewAllTV.setTextColor(NORMAL_COLOR);
			viewAllTV.setText(R.string.view_all);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rllp.rightMargin = 10;
			notesButtonsRL.addView(viewAllTV, rllp);

			final Handler clickHandler = new Handler(
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							Message newmsg = new Message();
							// Tags the forwarded message as a notes request for the shared
							// view_all handler.
							newmsg.obj = ViewAllClickType.notes;
							viewAllClickHandler.sendMessage(newmsg);
							return false;
						}
					});
			viewAllTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickHandler.sendEmptyMessage(0);
				}
			});
			viewAllTV
					.setOnTouchListener(FavsAndHistoryView
							.getTextButtonOnTouchListener(clickHandler));
		}
		ListView notesLv = (ListView) notesRL.findViewById(R.id.records_lv);
		notesLv.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
		notesLv.setDividerHeight(1);
	}

}
