/* Small replacement for hjq Toast (com.hjq.toast, not served): shows text in an
 * android.widget.Toast with the style's view, on the main thread, long texts for longer; a new
 * toast replaces the one showing. */
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.toast.style.BlackToastStyle;
import com.hjq.toast.style.IToastStyle;

public final class ToastUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Application application;
    private static IToastStyle style = new BlackToastStyle();
    private static Toast current;

    private ToastUtils() {
    }

    public static void init(Application app, IToastStyle toastStyle) {
        application = app;
        style = toastStyle;
    }

    public static void show(CharSequence text) {
        // Before init this stub drops the text without a word, where hjq Toast throws
        // IllegalStateException for a toast shown before it is initialised.
        if (application == null || TextUtils.isEmpty(text)) {
            return;
        }
        Runnable show = () -> {
            if (current != null) {
                current.cancel();
            }
            // text longer than 20 characters stays up longer, as in hjq Toast
            TextView view = style.createView(application);
            view.setText(text);
            current = new Toast(application);
            current.setView(view);
            current.setDuration(text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            current.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            MAIN.post(show);
        }
    }
}
