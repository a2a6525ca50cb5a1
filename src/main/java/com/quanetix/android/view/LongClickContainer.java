package com.quanetix.android.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adds press feedback to a view. A quick tap flashes the click color and calls performClick.
 * Holding fades in the background of behindVG, and when it becomes fully opaque it sends a message
 * to longClickHandler and gives haptic feedback.
 */
public class LongClickContainer {

	/**
	 * Alpha climbs from 0 to 255 in 51 steps of 5, each about 5 ms apart with short_time. Together
	 * with the 150 ms delay, a long press takes at least about 405 ms.
	 */
	private static final int ALPHA_CHANGE_INCREMENT = 5;

	private static final FadeTime DEFAULT_FADE_TIME = FadeTime.short_time;

	/** In milliseconds. */
	private static final long MS_TIL_LONG_PRESS_ANIM = 150;
	private static final int DEFAULT_MAX_ALPHA = 255;
	private static final int START_ALPHA = 0;
	/**
	 * This colour has no alpha byte. The alpha is supplied through Color.argb.
	 */
	private static final int DEFAULT_COLOR = 0xe77a26;

	private boolean pressedDown = false;
	private boolean longClicked = false;
	
	public enum FadeTime {
		short_time,
		medium_time,
		long_time
	}

	/** Current alpha of the fading background. */
	private int curFadeBGColorAlpha = START_ALPHA;

	/**
	 * Create the "container" and set the behaviors.
	 * 
	 * @param view The view needs the listener
	 * @param behindVG The VG behind that has the background
	 */
	public LongClickContainer(final View view, final ViewGroup behindVG, final Handler longClickHandler) {
		// -1 means unset: no click flash and the default fade colour. -1 also equals opaque white,
		// so white cannot be requested.
		init(view, behindVG, longClickHandler, -1, -1, -1, false);
	}


	public LongClickContainer(final View view, final ViewGroup behindVG, final Handler longClickHandler, final int clickColor, final int gTopColor, final int gBottomColor, final boolean itemHighlighted) {
		init(view, behindVG, longClickHandler, clickColor, gTopColor, gBottomColor, itemHighlighted);
	}


	private void init(final View view, final ViewGroup behindVG, final Handler longClickHandler, final int clickColor, final int gTopColor, final int gBottomColor, final boolean itemHighlighted) {
		// The background is captured once, at setup, and restored after every click or fade unless
		// the item is highlighted.
		final Drawable origBG = behindVG.getBackground();
		final Handler uiHandler = new Handler();

		final Runnable uiRunnableFinal = new Runnable() {
			public void run() {
				curFadeBGColorAlpha = START_ALPHA;
				if(!itemHighlighted) {
					behindVG.setBackgroundDrawable(origBG);
				}
			}
		};
	
		final Runnable uiRunnableClickOn = new Runnable() {
			public void run() {
				if ( clickColor != -1 ) {
					behindVG.setBackgroundColor(clickColor);
					uiHandler.postDelayed(uiRunnableFinal, 100);//100 ms of showing the click color
				}
			}
		};
			
		final Runnable uiRunnableLongClicking = new Runnable() {
			public void run() {
				// 255 is a multiple of 5, so the alpha stops exactly at the cap.
				if(curFadeBGColorAlpha < DEFAULT_MAX_ALPHA) {
					curFadeBGColorAlpha += ALPHA_CHANGE_INCREMENT;
					// gBottomColor is used only when gTopColor is set.
					if ( gTopColor != -1 ) {
						int topColor = Color.argb(curFadeBGColorAlpha, Color.red(gTopColor), Color.green(gTopColor), Color.blue(gTopColor));
						int bottomColor = Color.argb(curFadeBGColorAlpha, Color.red(gBottomColor), Color.green(gBottomColor), Color.blue(gBottomColor));
						behindVG.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor } ));
					}
					else {
						behindVG.setBackgroundColor(Color.argb(curFadeBGColorAlpha, Color.red(DEFAULT_COLOR), Color.green(DEFAULT_COLOR), Color.blue(DEFAULT_COLOR)));
					}
				}
			}
		};

		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				boolean consumed = false;
				// MOVE also counts as pressing. The pressedDown guard starts only one timing
				// thread per press.
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					if ( !pressedDown ) {
						pressedDown = true;
						new Thread(new Runnable() {
							public void run() {
								boolean animStarted = false;
								try {
									final long startMillis = System.currentTimeMillis();
									while( true ) {
										// A release within the first 150 ms ends the thread
										// without changing the background.
										if ( startMillis + MS_TIL_LONG_PRESS_ANIM <= System.currentTimeMillis() ) {
											animStarted = true;
											while ( true ) {
												if ( curFadeBGColorAlpha < DEFAULT_MAX_ALPHA ) {
													if ( pressedDown ) {
														final long animInMillis = System.currentTimeMillis();
														final long endTimeMillis = animInMillis + getFadeTime(DEFAULT_FADE_TIME);
														//Here we're just setting the time to check again (pausing the thread).
														while( endTimeMillis > System.currentTimeMillis() ) ;
														uiHandler.post(uiRunnableLongClicking);
													}
													else {
														return;
													}
												}
												else {
													//The fade has completed while the view was held down, so this counts as a long press.
													longClickHandler.sendEmptyMessage(0);
													longClicked = true;
													v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
													return;
												}
											}
										}
										if ( pressedDown == false ) {
											//Aborts - the user must have clicked this and released quickly (should NOT count as a long click).
											return;
										}
									}
								}
								catch (Exception e) {
									// the background is restored in the finally block
								}
								finally {
									// The background is restored only if the fade had begun.
									if ( animStarted ) uiHandler.post(uiRunnableFinal);
								}
							}
							
							private long getFadeTime(final FadeTime fadeTime) {
								switch ( fadeTime ) {
								case short_time: return 5;
								case long_time: return 15;
								default: return 10;
								}
							}
						}).start();
					}
					consumed = true;
				}
				else {
					// UP after a long press does not click. Any other action, such as UP or
					// CANCEL, resets both flags.
					if(event.getAction() == MotionEvent.ACTION_UP && pressedDown && !longClicked) {
						//This actually kicks off the behavior when the user clicks quickly (like an onClick method).
						uiHandler.post(uiRunnableClickOn);
						view.performClick();
					}
					longClicked = false;
					pressedDown = false;
				}
				// Consuming DOWN and MOVE keeps the rest of the gesture coming to this listener.
				return consumed;
			}
		});
	}

}
