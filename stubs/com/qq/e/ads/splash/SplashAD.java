/* Stand-in for Tencent GDT ads SDK (service not available here): the splash ad. Every fetch or show ends in onNoAD, posted to
   the main thread as the SDK does after its request, so the splash moves on. */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.comm.util.AdError;

public class SplashAD extends LiteAbstractAD {
    /** GDT's "no ad to show" error code. */
    private static final int ERROR_NO_AD = 5004;

    private final SplashADListener listener;

    /**
     * fetchDelay, the SDK's fetch timeout, is ignored along with activity and posId.
     */
    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void fetchAdOnly() {
        reportNoAd();
    }

    public void fetchFullScreenAdOnly() {
        reportNoAd();
    }

    public void showAd(ViewGroup container) {
        reportNoAd();
    }

    public void showFullScreenAd(ViewGroup container) {
        reportNoAd();
    }

    private void reportNoAd() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(new AdError(ERROR_NO_AD, "No ad: the ad service is not available here")));
        }
    }
}
