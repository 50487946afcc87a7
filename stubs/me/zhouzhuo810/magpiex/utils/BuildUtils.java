/* Stand-in for the maker's library magpiex (not served): Android version checks. */
package me.zhouzhuo810.magpiex.utils;

import android.os.Build;

public final class BuildUtils {

    private BuildUtils() {
    }

    /**
     * True from Android 10 (API 29), where apps see shared storage through scoped storage.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
