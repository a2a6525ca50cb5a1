/*
 * Declares two operations: supplying a root ViewGroup, and updating favorites state.
 */
package com.quanetix.android.medline;

import android.view.ViewGroup;

public interface ResultViewWrapper {
	
	public ViewGroup getView();
	
	public void updateFavoritesState();

}
