/*
 * Extends RecyclerView so that leaving the window always clears the adapter through
 * swapAdapter(null, true); the three constructors only pass their arguments on to the matching
 * RecyclerView constructors.
 */
package com.mivorio.dev661033.app734710;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that always sets the adapter to null when detached.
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

    /**
     * Runs the superclass detach first and then drops the adapter on every detach, so a view
     * attached again shows nothing until an adapter is set again.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes references to view holders
        swapAdapter(null, true);
    }
}
