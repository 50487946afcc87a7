/*
 * Extends TouchGestureHandler so that a drag continues when fingers are lifted. It tracks one
 * active pointer id and gives that pointer's coordinates as the primary position. onTouchEvent
 * updates the id, resolves its current index, then hands the event to the base class, which reads
 * coordinates through getPrimaryX and getPrimaryY.
 */
package touch;

import android.content.Context;
import android.view.MotionEvent;

public abstract class MultiTouchGestureHandler extends TouchGestureHandler {

    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    private int activePointerIndex = 0;

    public MultiTouchGestureHandler(Context context) {
        super(context);
    }

    @Override
    float getPrimaryX(MotionEvent event) {
        try {
            // If reading at the stored index fails, the coordinate of the event's first pointer is
            // used instead.
            return event.getX(activePointerIndex);
        } catch (Exception e) {
            return event.getX();
        }
    }

    @Override
    float getPrimaryY(MotionEvent event) {
        try {
            return event.getY(activePointerIndex);
        } catch (Exception e) {
            return event.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);
                // When the active finger lifts, the other of the first two pointers takes over and
                // lastX and lastY move to it. This way the next move's delta starts from that
                // finger instead of jumping by the gap between the two fingers.
                if (pointerId == activePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }

        // With no active pointer, id 0 is looked up; findPointerIndex gives -1 when that id is not
        // in the event.
        final int pointerId = activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0;
        activePointerIndex = ev.findPointerIndex(pointerId);
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
