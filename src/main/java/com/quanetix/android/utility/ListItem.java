/*
 * A LinearLayout row built from views the caller makes. The constructor adds the image container
 * and then the text view, each with its given layout params. The getters return those same
 * instances so callers can change them later, and the image view and its params are only stored,
 * not added here.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListItem extends LinearLayout
{
	ImageView iv;
	LayoutParams ivlp;
	LinearLayout ill;
	LayoutParams illlp;
	TextView tv;
	LayoutParams tvlp;
	public ListItem(Context context, ImageView iv, LayoutParams ivlp, LinearLayout ill, LayoutParams illlp, 
			TextView tv, LayoutParams tvlp)
	{
		super(context);
		this.iv = iv;
		this.ivlp = ivlp;
		this.ill = ill;
		this.illlp = illlp;
		this.tv = tv;
		this.tvlp = tvlp;
		super.addView(this.ill, this.illlp);
		super.addView(this.tv, this.tvlp);
	}
	
	public ImageView getImageView()
	{
		return iv;
	}
	
	public LayoutParams getImageViewLayoutParams()
	{
		return ivlp;
	}
	
	public LinearLayout getImageLinearLayout()
	{
		return ill;
	}
	
	public LayoutParams getImageLinearLayoutLayoutParams()
	{
		return illlp;
	}

	public TextView getTextView()
	{
		return tv;
	}
	
	public LayoutParams getTextViewLayoutParams()
	{
		return tvlp;
	}
}
