/* Stand-in for the maker's library magpiex (not served): tells whether a context's activity is finishing or gone. */
package me.zhouzhuo810.magpiex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * True for a null context or when the activity behind it is finishing or destroyed.
     */
    public static boolean isDestroyed(Context context) {
        if (context == null) {
            return true;
        }
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) {
                break;
            }
            c = base;
        }
        if (c instanceof Activity) {
            Activity activity = (Activity) c;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }
}
