/*
 * A RecyclerView that drops its adapter when it leaves the window; each of the three constructors
 * only passes its arguments to RecyclerView.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes the adapter and sends the views it had bound to the
        // recycled pool.
        swapAdapter(null, true);
    }
}
