/*
 * A GridLayoutManager changed in two places: each layout pass runs inside a catch for
 * IndexOutOfBoundsException, and predictive item animations are off. The constructors hand their
 * arguments straight to the superclass; the four-argument one is the one RecyclerView uses when
 * the layout manager is named in XML.
 */
package me.zhouzhuo810.zznote.widget.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid layout manager that survives RecyclerView's "Inconsistency detected" crash, which comes
 * from data changed without the matching notify call: the broken layout pass is dropped and the
 * next one lays the grid out again.
 */
public class FixGridLayoutManager extends GridLayoutManager {

    public FixGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public FixGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public FixGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught and logged with its stack trace; any other
            // exception still propagates.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("FixGridLayoutManager", "Inconsistency detected", e);
        }
    }

    /**
     * Predictive animations replay old positions, which is where a stale adapter breaks first.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With false, RecyclerView skips the pre-layout pass for item animations.
        return false;
    }
}
