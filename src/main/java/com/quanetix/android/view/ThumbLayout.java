/*
 * Builds a panel anchored to the bottom of the screen. A vertical LinearLayout holds a thumb image
 * and one content view, and it sits above a full-size transparent cover. Touching the thumb starts
 * a TranslateAnimation that slides the panel; touching the cover closes the panel when it is open.
 * isOpen flips only when the animation ends. dispatchDraw then fixes the resting position with the
 * bottom margin: 0 when open, minus the content height when closed. Heights in inches are turned
 * into pixels with densityDpi.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ThumbLayout extends RelativeLayout {
	
	/**
	 * Converted with densityDpi; at 240 dpi the thumb is 120 by 60 pixels.
	 */
	private static final float THUMB_W_INCHES = 0.5f;
	private static final float THUMB_H_INCHES = 0.25f;
	
	private static final float DEFAULT_PANEL_CONTENT_H_INCHES = 1f;
	
	private static final float DEFAULT_PANEL_CONTENT_H_INCHES_LAND = 0.5f;
	
	/**
	 * The panel starts open, so dispatchDraw first gives it a margin of 0.
	 */
	private boolean isOpen = true;
	private boolean animating = false;
	private int duration = 300;
	
	/**
	 * -1 means no height was set, and getContentLayoutHeight then picks the default for the
	 * current orientation.
	 */
	private float contentHInInches = -1;
	
	private LinearLayout thumbAndContentLL;
	private ImageView thumbIV;
	private RelativeLayout.LayoutParams rllp;
	
	public ThumbLayout(Context context) {
		super(context);
		init(context);
	}
	public ThumbLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}
	
	private void init(Context context) {
		
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		
		// transparent layout that covers the screen "beneath" the thumb's content
		RelativeLayout screenCoverRL = new RelativeLayout(context);
		// Added before the panel, so the panel is drawn over it and the cover only gets touches
		// outside the panel.
		this.addView(screenCoverRL, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		screenCoverRL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean handled = false;
				// When the panel is closed the cover returns false, so touches fall through to the
				// views beneath.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (isOpen) {
						toggleOpen();
						handled = true;
					}
				}
				return handled;
			}
		});
		
		// linear layout that contains the thumb and its content. whenever the thumb active area is pressed, this is what will slide up and down.
		thumbAndContentLL = new LinearLayout(context);
		thumbAndContentLL.setOrientation(LinearLayout.VERTICAL);
		
		// thumb
		thumbIV = new ImageView(context);
		thumbIV.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams((int)(THUMB_W_INCHES * dpi), (int)(THUMB_H_INCHES * dpi));
		lllp.gravity = Gravity.CENTER_HORIZONTAL;
		thumbAndContentLL.addView(thumbIV, lllp);
		
		// put it all together
		rllp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(thumbAndContentLL, rllp);
		
		thumbIV.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					toggleOpen();
					handled = true;
				}
				return handled;
			}
		});
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
	}
	
	protected void dispatchDraw(Canvas canvas) { //to remain up to date when completing the animation between orientations
		if (!animating) {
			// Skipped while animating, so the margin cannot fight the slide. When closed with
			// 160-pixel content, a margin of -160 pushes the content below the bottom edge and
			// leaves only the thumb visible.
			rllp.bottomMargin = isOpen ? 0 : -getContentLayoutHeight();
			thumbAndContentLL.setLayoutParams(rllp);
		}
		super.dispatchDraw(canvas);
	}
	
	private void toggleOpen() {
		// Open slides down by the content height and closed slides up by it. isOpen still holds
		// the old state until onAnimationEnd flips it.
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, isOpen ? getContentLayoutHeight() : -getContentLayoutHeight());
		ta.setDuration(duration);
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
				isOpen = !isOpen;
			}
		});
		thumbAndContentLL.startAnimation(ta);
	}
	
	private int getContentLayoutHeight() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
 		int dpi = dm.densityDpi;
 		float inches = 0;
 		// At 160 dpi the default is 160 pixels in portrait and 80 in landscape; the screen counts
 		// as landscape when it is wider than it is tall.
 		if (contentHInInches == -1) {
 			boolean landscapeMode = false;
 			if (dm.widthPixels > dm.heightPixels) {
 				landscapeMode = true;
 			}
			inches = landscapeMode ? DEFAULT_PANEL_CONTENT_H_INCHES_LAND : DEFAULT_PANEL_CONTENT_H_INCHES;
 		} else {
 			inches = contentHInInches;
 		}
 		return (int)(inches * dpi);
	}
	
	public void setContentHeightInInches(int contentHInInches) {
 		this.contentHInInches = contentHInInches;
 	}
	
	public void setThumbImage(int resId) {
		thumbIV.setImageResource(resId);
	}
	
	public void setContentView(View v) {
		// remove previous content (i.e. old layouts)
		while (thumbAndContentLL.getChildCount() > 1) {
			thumbAndContentLL.removeViewAt(thumbAndContentLL.getChildCount() - 1);
		}
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; // consume touches on the thumb content so they don't reach the screen cover beneath it
			}
		});
		// The content height is worked out once, here, from the current orientation or the set
		// inches.
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, getContentLayoutHeight());
		thumbAndContentLL.addView(v, lllp);
	}
	
	/**
	 * In milliseconds; it applies from the next toggle.
	 */
	public void setAnimationDuration(int duration) {
		this.duration = duration;
	}
}
