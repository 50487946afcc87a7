/*
 * Creates a SingleTouchGestureHandler and attaches the callback before returning it, ready for
 * events.
 */
package touch;

import android.content.Context;

public abstract class TouchHandlerFactory {
    public static TouchHandler create(Context context, GestureCallback callback) {
        TouchHandler handler = new SingleTouchGestureHandler(context);
        handler.setListener(callback);
        return handler;
    }
}
