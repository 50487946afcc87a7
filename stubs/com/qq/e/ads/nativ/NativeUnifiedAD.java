/* Stand-in for Tencent GDT ads SDK (service not available here): the native ad loader. Every load ends in onNoAD, posted to the
   main thread as the SDK does after its request. */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class NativeUnifiedAD {
    /** GDT's "no ad to show" error code. */
    private static final int ERROR_NO_AD = 5004;

    private final NativeADUnifiedListener listener;
    private int minVideoDuration;
    private int maxVideoDuration;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        this.listener = listener;
    }

    public void setMinVideoDuration(int seconds) {
        this.minVideoDuration = seconds;
    }

    public void setMaxVideoDuration(int seconds) {
        this.maxVideoDuration = seconds;
    }

    /**
     * count is ignored and no request is made; the SDK asks its service for up to count ads.
     */
    public void loadData(int count) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(new AdError(ERROR_NO_AD, "No ad: the ad service is not available here")));
        }
    }
}
