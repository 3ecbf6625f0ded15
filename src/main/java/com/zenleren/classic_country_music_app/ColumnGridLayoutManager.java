package com.zenleren.classic_country_music_app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Responsive grid layout manager. Can automatically update
 * span count based on available space.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The count given to the constructor; every recomputation starts from it.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Tries counts from spanCount to spanCount + 8 and picks the one whose column width is nearest
     * screenWidth / spanCount. spanCount must be at least 1. Example: screen 1080 and spanCount 3
     * give 360; a 1600 container gives deltas 173, 40, 40, 94, so the loop stops and returns 4.
     */
    protected final int computeSpanCount(int spanCount) {
        // If previous recycler view gone - can't calculate
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;

        // If the view is not laid out yet - recalculate after layout, keep original value for now
        if (recyclerView.getWidth() == 0) {
            // This listener removes itself after the first layout, then recomputes.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        // Keep the given span count unless adaptive columns are enabled
        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return spanCount;
        }

        final int containerWidth = recyclerView.getWidth();
        final int expectedWidth = DisplayUtils.getScreenWidth(context) / spanCount;
        int minDelta = Integer.MAX_VALUE;
        int minSpan = spanCount;
        int prevDelta = Integer.MAX_VALUE;

        for (int i = 0; i < 9; ++i) {
            int count = spanCount + i;
            int colWidth = containerWidth / count;
            int delta = Math.abs(colWidth - expectedWidth);

            if (delta < minDelta) {
                // Only a strictly smaller delta replaces the best one, so a tie keeps the smaller
                // count.
                minDelta = delta; minSpan = count;
            } else {
                // delta started growing - more columns only move further from the expected width
                if (delta > prevDelta) break;
            }

            prevDelta = delta;
        }

        return minSpan;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // While detached, computeSpanCount returns its input unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override public final void onGlobalLayout() {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // removeGlobalOnLayoutListener is the name used before API 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The cast assumes the view still uses a GridLayoutManager.
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
