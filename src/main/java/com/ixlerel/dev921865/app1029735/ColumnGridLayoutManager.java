/*
 * A GridLayoutManager that, once attached to a RecyclerView, recomputes its span count from that
 * view's width. columnCount holds the last span count set, and onAttachedToWindow feeds it to
 * computeSpanCount. On tablets that method searches for the count whose column width is closest to
 * a target width, and if the view has no width yet it defers to a one-shot global layout listener.
 * The RecyclerView is held weakly and cleared on detach.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Keeps the last set column count */
    protected int columnCount;

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    /**
     * Returns spanCount unchanged when detached, not yet laid out or not on a tablet, and
     * otherwise tries spanCount to spanCount + 8; spanCount must be at least 1 because it is a
     * divisor.
     */
    protected final int computeSpanCount(int spanCount) {

        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        int width = recyclerView.getWidth();
        if (width == 0) {
            // not laid out yet; recompute once the layout is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutSpanUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        boolean isTablet = ThemeUtils.isTablet(context);

        int bestCount = spanCount;
        if (isTablet) {
            // Example: screen 1200 and spanCount 3 give a target of 400; for a view 1600 wide, 3
            // gives 533 (off by 133), 4 gives 400 (off by 0), and 5 gives 320 (off by 80), which
            // is worse than the last, so the loop stops and returns 4.
            int tabletColWidth = ThemeUtils.getScreenWidth(context) / spanCount;
            int minColWidth = Integer.MAX_VALUE;
            int lastDiffValue = Integer.MAX_VALUE;
            for (int span=0; span<9; span++) {
                int count = spanCount + span;
                int colWidth = width / count;
                int diffValue = Math.abs(colWidth - tabletColWidth);
                if (diffValue < minColWidth) {
                    minColWidth = diffValue;
                    bestCount = count;
                } else if (diffValue > lastDiffValue) {
                    // bail out, once we reach the minimum distance
                    break;
                }
                lastDiffValue = diffValue;
            }
        }

        return bestCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Removes itself on its first callback, so it runs once, then applies computeSpanCount to
     * whatever GridLayoutManager the view holds at that time.
     */
    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = recyclerView;
            // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(columnCount));
        }
    }
}
