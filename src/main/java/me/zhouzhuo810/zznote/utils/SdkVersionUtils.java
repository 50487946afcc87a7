/*
 * Checks whether the running device is at API level 30 (Android 11) or later.
 */
package me.zhouzhuo810.zznote.utils;

import android.os.Build;

public abstract class SdkVersionUtils {


    public static boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= 30;
    }
}
