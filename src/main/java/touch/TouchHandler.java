/*
 * Contract for turning touch events into gesture callbacks and reporting the drag and fling state.
 */
package touch;

import android.view.MotionEvent;

public interface TouchHandler {

    public void setListener(GestureCallback listener);

    public boolean isDragging();

    public boolean isFlingEnabled();

    public boolean onTouchEvent(MotionEvent event);
}
