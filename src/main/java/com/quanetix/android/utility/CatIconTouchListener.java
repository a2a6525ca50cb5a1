/*
 * Gives an ImageView press feedback: it dims the view to half alpha on touch down and restores it
 * on release, cancel or a drag of more than 50 pixels. A release that was not dragged away calls
 * performClick.
 */
package com.quanetix.android.utility;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CatIconTouchListener implements View.OnTouchListener {
	private final static float MOVE_THRESH = 50;
	private float downX = -1, downY = -1;
	
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = true;
		ImageView iv = (ImageView) v;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			iv.setAlpha(127);
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {			
			// A downX of -1 marks a gesture already cancelled by movement, so the later up skips
			// the click.
			if (downX != -1 && (Math.abs(event.getX() - downX) > MOVE_THRESH || 
					Math.abs(event.getY() - downY) > MOVE_THRESH)) {
				downX = -1;
				iv.setAlpha(255);
			}
		}
		else {
			if (event.getAction() == MotionEvent.ACTION_UP && downX != -1)
				iv.performClick();
			iv.setAlpha(255);
			ret = false;
		}
		
		return ret;
	}	
}
