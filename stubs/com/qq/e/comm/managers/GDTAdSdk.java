/* Stand-in for Tencent GDT ads SDK (service not available here): SDK start-up. Starting always fails, reported to the start
   listener on the main thread. */
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GDTAdSdk {
    private static String appId;

    private GDTAdSdk() {
    }

    /**
     * Unlike the SDK's listener, this one has no onStartSuccess, as start never succeeds here.
     */
    public interface OnStartListener {
        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onStartFailed(new IllegalStateException("The GDT ad service is not available here")));
        }
    }
}
