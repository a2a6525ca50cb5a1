/*
 * Makes any View act like a button by recolouring its background on press and release, and by
 * sending an empty message 0 to a Handler on a completed tap. onTouch tracks the press through
 * touchCanceled, and onFocusChange applies the two colours for touch and focus changes alike.
 */
package com.quanetix.android.utility;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

// LayoutButton is an onTouch handler that makes a View-based control behave like a button,
// by adding an onTouchListener such as:
// mButton.setOnTouchListener(new LayoutButton(handler));
public class LayoutButton implements View.OnTouchListener, View.OnFocusChangeListener {
	private Handler actionHandler;
	private boolean touchCanceled = false;
	// pass handler to receive actionId = 0
	public LayoutButton(Handler actionHandler) {
		this.actionHandler = actionHandler;
	}
	public static int getSelectedColor() {
		return Color.argb(255,255,102,0);
	}
	public static int getUnselectedColor() {
		return Color.argb(255, 255, 255, 255);
	}
	public boolean onTouch(View v, MotionEvent event) {
		boolean returnValue = true;
		// Returning true for ACTION_DOWN keeps the later move and up events of the gesture coming
		// to this listener.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			onFocusChange(v, true);
			touchCanceled = false;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Rect rlRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			// Event coordinates are relative to the view, so adding its left and top puts them in
			// the rect's parent space. A finger dragged off the view cancels the tap, and a later
			// ACTION_UP then sends nothing.
			if (rlRect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()) == false) {
				onFocusChange(v, false);
				touchCanceled = true;
				returnValue = false;
			}
		}
		else
		{
			if (event.getAction() == MotionEvent.ACTION_UP && !touchCanceled) {
				if (actionHandler != null) {
					actionHandler.sendEmptyMessage(0);
				}
				onFocusChange(v, false);
			}
			returnValue = false;
		}
		return returnValue;
	}
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			v.setBackgroundColor(LayoutButton.getSelectedColor());
		}
		else {
			v.setBackgroundColor(LayoutButton.getUnselectedColor());
		}
	}
}
