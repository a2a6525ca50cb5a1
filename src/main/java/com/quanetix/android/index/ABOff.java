package com.quanetix.android.index;

/** First two letters of a PalmIndex bucket. */
public class ABOff {
	public char a, b;
}
