/*
 * Reports whether the device runs Android 12 (API level S) or newer.
 */
package me.zhouzhuo810.zznote.utils;

import android.os.Build;

public abstract class AndroidVersionUtils {

    public static boolean isAndroid12OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
