/*
 * A RecyclerView subclass that drops its adapter each time it is detached from its window, so a
 * reattached view shows no items until an adapter is set again.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This RecyclerView explicitly removes/unrefers the adapter when it is detached from its window
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the current item views, not just the adapter
		// reference.
		swapAdapter(null, true);
	}

}
