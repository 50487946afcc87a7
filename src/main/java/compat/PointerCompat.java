/*
 * Reads the pointer index packed into a MotionEvent action code.
 */
package compat;

import android.view.MotionEvent;

/**
 * Pointer helpers for MotionEvent actions.
 */
public final class PointerCompat {

    private PointerCompat() {
    }

    /**
     * The index of the pointer that went down or up, from an ACTION_POINTER_DOWN/UP action.
     */
    public static int getPointerIndex(int action) {
        // The index bits are masked out and then shifted down, so action 0x0105 (second pointer
        // down) gives 1.
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
