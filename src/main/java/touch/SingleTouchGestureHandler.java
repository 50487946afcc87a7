/*
 * A TouchGestureHandler that enables flings and takes its primary coordinates from the event's
 * first pointer.
 */
package touch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows only the first finger: its coordinates are the primary ones.
 */
public class SingleTouchGestureHandler extends TouchGestureHandler {

    public SingleTouchGestureHandler(Context context) {
        super(context);
    }

    /**
     * A single finger's release is reported as a fling when it is fast enough.
     */
    @Override
    public boolean isFlingEnabled() {
        return true;
    }

    @Override
    float getPrimaryX(MotionEvent event) {
        // getX and getY without an index read pointer index 0, in the view's own coordinates.
        return event.getX();
    }

    @Override
    float getPrimaryY(MotionEvent event) {
        return event.getY();
    }
}
