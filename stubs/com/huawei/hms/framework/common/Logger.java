/* Stand-in for Huawei HMS framework common (service not available here): the SDK's logger, handed
   on to android.util.Log. */
package com.huawei.hms.framework.common;

import android.util.Log;

public class Logger {
    private Logger() {
    }

    public static void i(String tag, Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, Object message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
