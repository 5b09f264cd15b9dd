package com.norlatia.dj.suaramu.syairku.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
A GridLayoutManager whose span count adapts to the width of its RecyclerView,
so that each column comes as close as possible to an ideal column width.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Kept in step by every setSpanCount call, so it holds the span count in use and serves as the
     * starting point for the next calculation.
     */
    protected int spanCount;
    /**
     * Weak, so this manager does not keep a detached RecyclerView alive. An empty reference makes
     * calculateSpanCount return its argument.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * On tablets defaultSpanCount must be at least 1, since it is a divisor below and the first
     * count tried.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        }
        // Zero width means the view is not laid out yet; the listener recomputes after a layout
        // pass. Each such call adds one listener, which removes itself on its first run.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new LayoutListener(recyclerView));

            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            int viewWidth = recyclerView.getWidth();
            int screenWidth = DisplayUtils.getScreenWidth(context);
            // Ideal column width. Example: a 1200 px screen with a default of 3 gives 400 px.
            int columnWidth = screenWidth / defaultSpanCount;

            int spanCount = defaultSpanCount;
            int smallestDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;

            // Investigate possible span counts from defaultColumns to a hard-coded upper value
            // Choose the span count that generates columns with a width closest to columnWidth
            for (int col = defaultSpanCount; col < (defaultSpanCount + 9); col++) {
                // Tries at most nine counts, from the default up to default + 8. Example: with a
                // 1000 px view and a 400 px ideal, 3 columns give 333 (delta 67) and 4 give 250
                // (delta 150); the delta rose, so 3 is returned.
                int columnSize = viewWidth / col;
                int delta = Math.abs(columnSize - columnWidth);

                // Use the number of columns that generates the column size with the lowest delta.
                if (delta < smallestDelta) {
                    smallestDelta = delta;
                    spanCount = col;
                } else if (delta > lastDelta) {
                    // Delta is increasing.
                    // Assume the span count corresponding to the previous delta is the best.
                    return spanCount;
                }
                lastDelta = delta;
            }

            return spanCount;
        } else {
            // Non-tablets always keep the default count.
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Must be set before calculateSpanCount, which reads it.
        recyclerViewRef = new WeakReference<>(view);
        // The stored count is the default, so a reattach starts from the last computed value
        // rather than the constructor argument.
        int spanCount = calculateSpanCount(this.spanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);
        // Cleared so no detached view is held; later calculations return their default.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Also updated when the layout listener applies a new count through this override.
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out and has a width.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * @param recyclerView the {@link RecyclerView} to which this
         *        {@link android.view.ViewTreeObserver.OnGlobalLayoutListener} is attached
         */
        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removed first so it runs once per registration. removeGlobalOnLayoutListener is used
            // below API 16, where removeOnGlobalLayoutListener does not exist.
            View view = this.recyclerView;
            int sdkVersion = Build.VERSION.SDK_INT;

            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Applies the result to whatever GridLayoutManager the view holds now; any other
            // manager type throws ClassCastException.
            GridLayoutManager lm = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // If the view was detached meanwhile, the count stays as it is. A width still at zero
            // registers another listener.
            int spanCount = calculateSpanCount(ColumnGridLayoutManager.this.spanCount);
            lm.setSpanCount(spanCount);
        }
    }
}
