/*
 * Turns a stream of touch events into drag and fling callbacks on a GestureCallback. A down resets
 * the drag state and starts a VelocityTracker. Moves become scrollBy calls once the finger has
 * travelled the system touch slop. An up after a drag ends in onFling when the tracked speed is
 * high enough. Subclasses choose which pointer counts through getPrimaryX and getPrimaryY, and
 * setListener must be called before any drag reaches scrollBy.
 */
package touch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class TouchGestureHandler implements TouchHandler {

    protected GestureCallback listener;

    private final float minFlingVelocity;
    private final float touchSlop;

    private VelocityTracker velocityTracker;

    /**
     * The last position reported through scrollBy, or the down position until dragging starts.
     * These are package-visible so a subclass can move them when the tracked pointer changes.
     */
    float lastX;
    float lastY;

    private boolean dragging;

    public TouchGestureHandler(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void setListener(GestureCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    abstract float getPrimaryX(MotionEvent event);

    abstract float getPrimaryY(MotionEvent event);

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The raw action is compared, so pointer-down and pointer-up actions match none of the
        // cases and are handled only by a subclass.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }

                lastX = getPrimaryX(ev);
                lastY = getPrimaryY(ev);
                dragging = false;

                break;

            case MotionEvent.ACTION_MOVE: {
                final float currX = getPrimaryX(ev);
                final float currY = getPrimaryY(ev);

                final float distanceX = currX - lastX;
                final float distanceY = currY - lastY;

                // lastX and lastY stay at the down point until the slop is crossed, so the check
                // measures total travel. Example: with a slop of 8, a move to 5 px does nothing,
                // while a move to 10 px starts dragging and that same event reports the whole 10
                // px.
                if (!dragging) {
                    final double slopDistance = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
                    dragging = slopDistance >= touchSlop;
                }

                if (dragging) {
                    listener.scrollBy(distanceX, distanceY);

                    lastX = currX;
                    lastY = currY;

                    // Only moves made while dragging feed the tracker, together with the down
                    // event and the final up.
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                if (dragging && velocityTracker != null) {

                    lastX = getPrimaryX(ev);
                    lastY = getPrimaryY(ev);

                    velocityTracker.addMovement(ev);
                    // A unit of 1000 gives pixels per second, the same unit as minFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000);

                    final float velocityX = velocityTracker.getXVelocity();
                    final float velocityY = velocityTracker.getYVelocity();

                    // The faster axis alone decides: velocities of 50 and -900 with a minimum of
                    // 100 give a fling.
                    if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) >= minFlingVelocity) {
                        // Velocity already matches scrollBy's sign convention, where the
                        // finger moving right gives a positive distance.
                        listener.onFling(lastX, lastY, velocityX, velocityY);
                    }
                }
                //Recycle velocity tracker
                if (velocityTracker != null) {
                    // Recycled and cleared on both up and cancel, so the next down obtains a new
                    // tracker.
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        // Always true, so the view keeps sending the rest of the gesture.
        return true;
    }
}
