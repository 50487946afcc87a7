/*
 * A LinearLayoutManager with two overrides: layout passes are wrapped in a catch for
 * IndexOutOfBoundsException, and predictive item animations are disabled. The constructors forward
 * their arguments unchanged; RecyclerView calls the four-argument one when this class is named in
 * a layout XML file.
 */
package me.zhouzhuo810.zznote.widget.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Linear layout manager that survives RecyclerView's "Inconsistency detected" crash, which comes
 * from data changed without the matching notify call: the broken layout pass is dropped and the
 * next one lays the list out again.
 */
public class FixLinearLayoutManager extends LinearLayoutManager {

    public FixLinearLayoutManager(Context context) {
        super(context);
    }

    public FixLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public FixLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Catches nothing but IndexOutOfBoundsException and logs it with the stack trace under
            // this class's name; other exceptions propagate.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("FixLinearLayoutManager", "Inconsistency detected", e);
        }
    }

    /**
     * Predictive animations replay old positions, which is where a stale adapter breaks first.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false means RecyclerView runs no pre-layout pass, so only the real layout
        // reads adapter positions.
        return false;
    }
}
