package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Custom view for displaying the title of an Activity. Keeps the text transparent until it has been properly resized. 
 * Shrinks text if it is broken over more than one line. 
 */
public class TopTitleView extends TextView {

	private static final int TEXT_COLOR = Color.argb(255, 86, 86, 86);

	private boolean titleHasBeenSet = false;
	private boolean titleHasBeenShown = false;
	
	public TopTitleView(Context context, AttributeSet aset) {
		super(context, aset);
		// hide text until the view can set it correctly
		setTextColor(Color.argb(0, 0, 0, 0));
	}

	public TopTitleView(Context context, AttributeSet aset, int defStyle) {
		super(context, aset, defStyle);
		// hide text until the view can set it correctly
		setTextColor(Color.argb(0, 0, 0, 0));
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Runs once, only after setTitle. A wrapped title shrinks by 2 px a single time.
		if (!titleHasBeenShown && titleHasBeenSet) {
			titleHasBeenShown = true;
			
			// correct the text color now that the size has been corrected
			setTextColor(TEXT_COLOR);
			
			if (getLineCount() > 1) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 2);
			}
		}
	}

	public void setTitle(String title) {
		titleHasBeenSet = true;
		setText(title);
		// A zero width means layout has not happened yet, and the real size change will trigger
		// this. Once already sized no size change follows, so it is called directly.
		if (getWidth() > 0) {
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	}
}
