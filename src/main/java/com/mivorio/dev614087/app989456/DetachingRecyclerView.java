/*
 * Swaps out and recycles its adapter once the RecyclerView is detached from the window, and
 * otherwise behaves as a plain RecyclerView.
 */
package com.mivorio.dev614087.app989456;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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

        // The superclass teardown runs first; the swap to a null adapter then recycles the
        // existing item views, so this view no longer references the adapter or its holders.
        super.onDetachedFromWindow();

        // Release the adapter when the view leaves the window
        swapAdapter(null, true);

    }
}
