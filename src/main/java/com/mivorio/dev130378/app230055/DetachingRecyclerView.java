/*
 * RecyclerView subclass whose only added behaviour is dropping its adapter whenever the view
 * leaves the window; the three constructors forward unchanged to RecyclerView.
 */
package com.mivorio.dev130378.app230055;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches the adapter when the view is detached.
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing null with true clears the adapter and recycles
        // the item views already shown.
        swapAdapter(null, true);
    }
}
