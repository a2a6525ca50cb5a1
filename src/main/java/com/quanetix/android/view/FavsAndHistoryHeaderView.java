/*
 * Draws a three-tab header (favorites, history, notes) with a marker drawable sliding under the
 * selected tab. Each switchTo method retargets and posts the MoveMarker runnable, swaps icon and
 * text highlighting, sends arg1 1, 2 or 3 to switchHandler, and updates showingFavs/showingNotes;
 * history is the state where both flags are false. draw() paints children, then the marker at the
 * x returned by MoveMarker, and keeps invalidating until that animation ends. Marker targets are
 * percentages of viewW, which onConfigChanged can replace.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

public class FavsAndHistoryHeaderView extends RelativeLayout {
	/**
	 * markerX is the last drawn x and serves as the start point of the next animation.
	 */
	private int markerX, markerY;
	private Drawable markerD;
	private int markerW, markerH;
	private Handler moveMarkerHandler;
	private boolean showingFavs = true;
	private boolean showingNotes = false;
	/**
	 * Both insets stay 0, so marker positions span viewW from the left edge.
	 */
	private int markerLeftX = 0;
	private int markerRightX = 0;
	private int viewW;
	/**
	 * -1 means not yet measured; draw() fills it in from the real height.
	 */
	private int viewH = -1;
	private MoveMarker mmRunnable = null;
	private TextView favsTV;
	private TextView historyTV;
	private TextView notesTV;
	private Handler switchHandler;
	private ImageView favsIV;
	private ImageView historyIV;
	private ImageView notesIV;
	/**
	 * Percentages of viewW: 15, 50 and 85 with notes, and 25 and 75 without (the notes tab is
	 * hidden then). For viewW 1000 and markerW 40 with notes, favorites gives 0 + 150 - 20 = 130,
	 * notes 480 and history 830.
	 */
	private final int FAVORITES_MARKER = UBActivity.hasNotesResource() ? 15 : 25;
	private final int HISTORY_MARKER = UBActivity.hasNotesResource() ? 85 : 75;
	private final int NOTES_MARKER = 50;

	public FavsAndHistoryHeaderView(Context context)
	{
		super(context);
	}

	public FavsAndHistoryHeaderView(final UBActivity activity, LayoutInflater li, Handler switchHandler, Handler exitHandler, int bgResId)
	{
		super(activity);
		// ViewGroups skip draw() by default; without this the marker override would never paint.
		setWillNotDraw(false);
		this.switchHandler = switchHandler;

		ViewGroup vg = (ViewGroup)li.inflate(activity.getTabMode() ? R.layout.favs_history_header_rl_tab : R.layout.favs_history_header_ll, null);
		vg.setBackgroundResource(bgResId);
		addView(vg, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout favsLL = (LinearLayout)vg.findViewById(R.id.favs_header_ll);
		favsIV = (ImageView)favsLL.findViewById(R.id.favs_iv);
		favsTV = (TextView) favsLL.findViewById(R.id.favs_tv);
		// One specific creator id gets a different favorites label.
		favsTV.setText(PropsLoader.getCreatorId(activity).equals("CQfd") ? R.string.favorites_cqfd : R.string.favorites_default);
		favsLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click guard ignores taps on the current tab, so no animation or message is
				// repeated.
				if(!showingFavs) {
					switchToFavs();
				}
			}
		});
		
		LinearLayout historyLL = (LinearLayout)vg.findViewById(R.id.history_header_ll);
		historyIV = (ImageView)historyLL.findViewById(R.id.history_iv);
		historyTV = (TextView)historyLL.findViewById(R.id.history_tv);
		historyLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(showingFavs || showingNotes) {
					switchToHistory();
				}
			}
		});
		
		LinearLayout notesLL = (LinearLayout)vg.findViewById(R.id.notes_header_ll);
		notesIV = (ImageView)notesLL.findViewById(R.id.notes_iv);
		notesTV = (TextView)notesLL.findViewById(R.id.notes_tv);
		notesLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!showingNotes) {
					switchToNotes();
				}
			}
		});
		if(!UBActivity.hasNotesResource()) {
			notesLL.setVisibility(View.GONE);
		}
		
		
		moveMarkerHandler = new Handler();
		markerD = activity.getResources().getDrawable(R.drawable.favs_history_marker); 
		markerW = markerD.getIntrinsicWidth();
		markerH = markerD.getIntrinsicHeight();
		int w = FavsAndHistoryView.getViewWidth(activity);
		int tabViewW = w - markerLeftX - markerRightX;
		// Non-tab mode uses the full display width; tab mode uses the shared view width minus the
		// insets.
		viewW =  !activity.getTabMode() ? UBActivity.getDisplayMetrics(activity).widthPixels : tabViewW; 
		markerX = getFavsMarkerX();
		// The runnable starts idle, so getMarkerX returns the favorites position until the first
		// switch.
		mmRunnable = new MoveMarker(markerX);
		favsIV.setImageResource(R.drawable.favs_highlighted);
		favsTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
		historyIV.setImageResource(R.drawable.history_normal);
		historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
		notesIV.setImageResource(R.drawable.notes_normal);
		notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
	}
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Height is unknown in the constructor, so it is read on the first draw and cached;
		// markerY puts the marker's bottom edge on the view's bottom.
		if(viewH == -1){viewH = getHeight(); markerY = viewH - markerH;}
		// Storing the current position means a later switch starts from where the marker actually
		// is.
		markerX = mmRunnable.getMarkerX();
		markerD.setBounds(markerX, markerY, markerX + markerW, markerY + markerH);
		markerD.draw(canvas);
		// Invalidating while running redraws every frame; getMarkerX clears running once the
		// duration passes, so the last frame lands on destX.
		if(mmRunnable.getIsRunning()){invalidate();}
	}
	private int getFavsMarkerX() { return markerLeftX + FAVORITES_MARKER * viewW / 100 - markerW / 2;}
	private int getNotesMarkerX() { return markerLeftX + NOTES_MARKER * viewW / 100 - markerW / 2;}
	private int getHistoryMarkerX() { return markerLeftX + HISTORY_MARKER * viewW / 100 - markerW / 2;}

	public void switchToFavs() {
		// Drops a not-yet-run post before retargeting; run() then starts the clock and the draw
		// loop.
		moveMarkerHandler.removeCallbacks(mmRunnable);
		mmRunnable.init(markerX, getFavsMarkerX());
		moveMarkerHandler.post(mmRunnable);
    	favsIV.setImageResource(R.drawable.favs_highlighted);
    	favsTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
   		historyIV.setImageResource(R.drawable.history_normal);
   		historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
   		notesIV.setImageResource(R.drawable.notes_normal);
   		notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
		if(switchHandler != null) {
			Message msg = new Message();
			// arg1 tells the listener which tab: 1 favorites, 2 history, 3 notes.
			msg.arg1 = 1;
			switchHandler.sendMessage(msg);
		}
   		showingNotes = false;
		showingFavs = true;
	}
	public void switchToHistory() {
		moveMarkerHandler.removeCallbacks(mmRunnable);
		mmRunnable.init(markerX, getHistoryMarkerX());
		moveMarkerHandler.post(mmRunnable);
    	favsIV.setImageResource(R.drawable.favs_normal);
    	favsTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
   		historyIV.setImageResource(R.drawable.history_highlighted);
   		historyTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
   		notesIV.setImageResource(R.drawable.notes_normal);
		notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
		if(switchHandler != null) {
			Message msg = new Message();
			msg.arg1 = 2;
			switchHandler.sendMessage(msg);
		}
   		showingNotes = false;
		showingFavs = false;
	}
	public void switchToNotes() {
		moveMarkerHandler.removeCallbacks(mmRunnable);
		mmRunnable.init(markerX, getNotesMarkerX());
		moveMarkerHandler.post(mmRunnable);
    	favsIV.setImageResource(R.drawable.favs_normal);
    	favsTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
   		historyIV.setImageResource(R.drawable.history_normal);
   		historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
   		notesIV.setImageResource(R.drawable.notes_highlighted);
		notesTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
		if(switchHandler != null) {
			Message msg = new Message();
			msg.arg1 = 3;
			switchHandler.sendMessage(msg);
		}
		showingFavs = false;
   		showingNotes = true;
	}
	/**
	 * Recomputes the target for the current tab from the new width; nothing is posted, so an idle
	 * marker jumps straight to the new position on the redraw.
	 */
	public void onConfigChanged(int viewW) {
		this.viewW = viewW;
		mmRunnable.init(markerX, showingFavs ? getFavsMarkerX() : (showingNotes ? getNotesMarkerX() : getHistoryMarkerX()));
		invalidate();
	}
	// animates the marker from startX to destX over DURATION_MS
	private class MoveMarker implements Runnable {
		static final long DURATION_MS = 300;
		private boolean running = false;
		private int destX;
		private int startX;
		private long startTime;
		/**
		 * Only destX is set here; startX stays 0 until init.
		 */
		MoveMarker(int destX) {
			this.destX = destX;
		}
		void init(int startX, int destX) {
			this.destX = destX;
			this.startX = startX;
		}
		boolean getIsRunning() {return running;}
		/**
		 * Restarts the clock only when idle; during an animation a new post keeps the old
		 * startTime.
		 */
		public void run() {
			if(!running) {
				startTime = System.currentTimeMillis();
				running = true;
				FavsAndHistoryHeaderView.this.invalidate();
			}
		}
		/**
		 * Linear interpolation in long arithmetic: startX 130, destX 830, 150 ms elapsed gives 130
		 * + 700 * 150 / 300 = 480.
		 */
		int getMarkerX() {
			if(!running) {
				return destX;
			}
			else {
				long now = System.currentTimeMillis() - startTime;
				// Reaching the duration clears running as a side effect, which ends the invalidate
				// loop in draw().
				if(now >= DURATION_MS) {
					running = false;
					return destX;
				}
				else {
					int x = (int)(startX + (destX - startX) * now / DURATION_MS);
					return x;
				}
			}
		}
	}
}
