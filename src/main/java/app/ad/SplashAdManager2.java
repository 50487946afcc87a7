/*
 * Loads one splash ad into an activity, shows it, and decides when the splash should end,
 * reporting to a SplashCallback. init binds the activity's views and may start the ad SDK;
 * requestAd then stores the options, starts loading and arms a six-second fallback timer. The load
 * listener, the timer and the activity's pause, resume and focus hooks all write the same flags
 * (adShowing, clickedAd, canFinishAd, hasLoadAd), and those flags decide whether a later event
 * shows the ad or calls onAdFinished. init must come before requestAd, because loading uses the
 * views and activity that init stores.
 */
package app.ad;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import me.zhouzhuo810.zznote.R;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.widget.CustomSkipView;

public class SplashAdManager2 {
    /**
     * Created on the first getInstance call and then kept, so flags from one splash carry into the
     * next unless requestAd or reset clears them.
     */
    private static SplashAdManager2 instance ;

    private SplashAdManager2() {

    }

    public static SplashAdManager2 getInstance() {
        if (instance == null) {
            instance = new SplashAdManager2();
        }
        return instance;
    }

    private SplashAD splashAD;                                                   // 开屏广告
    private NativeAdContainer nativeAdContainer;                                 // 原生广告点击容器
    private FrameLayout adContainer;                                             // 开屏广告容器
    private Activity activity;                                                   // 开屏页面
    private CustomSkipView skipView;                                             // 跳过播放按钮
    private boolean adShowing = false;
    private boolean clickedAd = false;
    /**
     * Set by a click, a dismissal or a resume, and cleared by onPause; a dismissal ends the splash
     * only when this is already true.
     */
    private boolean canFinishAd = false;
    private boolean hasWindowFocus = false;
    private SplashCallback splashCallback;
    private long millisUntilFinished = 0;
    private long timeStamp = 0;
    private boolean hasLoadAd = false;
    private int cpm;
    private boolean bidding;
    private boolean fullScreen;
    private boolean onPaused = false;
    /**
     * Pending six-second fallback timer from requestAd; it is cancelled on load, failure, click or
     * pause so it does not act after those events.
     */
    private Disposable dis2;

    /**
     * Accepts null and already disposed handles, so callers can cancel dis2 without checking
     * whether a timer was ever started.
     */
    private void disposeQuietly(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private void showLoadedAd() {
        // A null ad, left by a failed load, ends the splash instead of showing anything.
        if (splashAD == null) {
            finishAd();
            return;
        }
        // Marked before showing, so a later tryShowAd from the timer or the load callback returns
        // early and the ad is shown only once.
        adShowing = true;
        adContainer.setVisibility(View.VISIBLE);
        nativeAdContainer.setVisibility(View.GONE);
        // The show call must match the fetch call that loadAd chose from the same fullScreen flag.
        if (fullScreen) {
            splashAD.showFullScreenAd(adContainer);

        } else {
            splashAD.showAd(adContainer);

        }
    }

    private void setFullScreenUi() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        final Window window = activity.getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Reapplies the immersive flags whenever the system bars change visibility; each call
        // registers this listener again, replacing the previous one.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            try {
                setFullScreenUi();
            } catch (Exception e) {
                // ignored
            }
        });
        // Display cutout mode exists from API 28 (P) onward; on older versions the window
        // attributes are left unchanged.
        if (currentApiVersion >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    private void loadAd(String appId) {
        if (splashAD != null) {
            splashAD = null;
        }
        adContainer.setVisibility(View.VISIBLE);
        splashAD = new SplashAD(activity, appId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                // The first dismissal only arms canFinishAd, unless a click, a resume or an
                // earlier dismissal already set it; in that case the splash ends here.
                if (canFinishAd) {
                    finishAd();
                } else {
                    canFinishAd = true;
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                // Marking the load as done while nulling splashAD means any later tryShowAd
                // finishes the splash instead of showing it.
                hasLoadAd = true;
                splashAD = null;
                disposeQuietly(dis2);
                if (splashCallback != null) {
                    splashCallback.onAdFailed();
                }
            }

            @Override
            public void onADPresent() {

            }

            @Override
            public void onADClicked() {
                MyApplication.setIsClickEnterAd(true);
                clickedAd = true;
                canFinishAd = true;
                disposeQuietly(dis2);
            }

            @Override
            public void onADTick(long l) {
                // Values under 10 are scaled by 1000, so 5 becomes 5000 while 4200 is kept as it
                // is.
                if (l < 10L) {
                    l = l * 1000;
                }
                millisUntilFinished = l;
            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADLoaded(long l) {
                // The fallback timer is cancelled first so it cannot show the ad a second time;
                // showAdIfReady then shows it right away.
                disposeQuietly(dis2);
                hasLoadAd = true;
                showAdIfReady();
            }
        }, 5000);
        // Only fetches here; showing happens in showLoadedAd, which uses the matching full-screen
        // or normal show call.
        if (fullScreen) {
            splashAD.fetchFullScreenAdOnly();
        } else {
            splashAD.fetchAdOnly();
        }
    }

    public boolean isAdLoaded() {
        return hasLoadAd;
    }

    private void showAdIfReady() {
        if (isAdLoaded()) {
            tryShowAd();
        }
    }

    private void tryShowAd() {
        if (adShowing) {
            return;
        }
        LiteAbstractAD liteabstractad = splashAD;
        if (liteabstractad != null) {
            int selectedEcpm = liteabstractad.getECPM();

            // With bidding on, a win is reported before showing: for minCpm 300 and eCPM 500,
            // expectCostPrice is max(300, 600) = 600 and highestLossPrice is 400.
            if (bidding) {
                BiddingNotifier.setBiddingResult(0);
                BiddingNotifier.sendBiddingResult(splashAD, cpm, selectedEcpm + 100, selectedEcpm - 100);
            }
            showLoadedAd();
        } else {
            // With no ad object, as after onNoAD, the splash ends instead.
            finishAd();
        }
    }

    /**
     * Clears the display flags and the container's views but keeps splashAD and the callback;
     * requestAd also resets these flags itself.
     */
    public void reset() {
        adShowing = false;
        clickedAd = false;
        hasLoadAd = false;
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
    }

    public void init(Activity activity_, GDTAdSdk.OnStartListener onStartListener, boolean check) {
        activity = activity_;
        try {
            setFullScreenUi();
        } catch (Exception e) {
            // ignored
        }
        skipView = activity.findViewById(R.id.iv_skip);
        adContainer = activity.findViewById(R.id.container);
        nativeAdContainer = activity.findViewById(R.id.native_ad_container);
        // The SDK is configured and started only when an app id exists and the caller passes
        // check; the GlobalSetting calls come before initWithoutStart and start so the SDK starts
        // with them in place.
        if (AdConfig.appId != null && check) {
            GlobalSetting.setEnableCollectAppInstallStatus(true);
            GlobalSetting.setAgreePrivacyStrategy(true);
            GlobalSetting.setEnableMediationTool(true);
            GlobalSetting.setPersonalizedState(0);
            GDTAdSdk.initWithoutStart(activity, AdConfig.appId);
            GDTAdSdk.start(onStartListener);
        }
    }


    public void requestAd(boolean fullScreen, int minCpm, boolean bidding, SplashCallback callback) {
        // Resetting these first lets the shared instance load a new ad; a leftover adShowing from
        // an earlier splash would otherwise make tryShowAd return early.
        adShowing = false;
        hasLoadAd = false;
        splashAD = null;
        clickedAd = false;

        this.bidding = bidding;
        this.splashCallback = callback;
        this.cpm = minCpm;
        this.fullScreen = fullScreen;
        if (AdConfig.appId != null && AdConfig.splashPosId != null) {
            Map<String, String> map = new HashMap<>();
            String lng = PreferenceUtils.getString2("lng");
            String lat = PreferenceUtils.getString2("lat");
            String lng_time = PreferenceUtils.getString2("loc_time");
            String openid = PreferenceUtils.getString2("wxopenid");
            // The location keys are added together only when lng is non-empty, so lat and loc_time
            // are copied even if they are empty; openid has its own check.
            if (!MagpieStrings.isEmpty(lng)) {
                map.put("lng", lng);
                map.put("lat", lat);
                map.put("loc_time", lng_time);
            }

            if (!MagpieStrings.isEmpty(openid)) {
                map.put("wxopenid", openid);
            }

            // Extra user data is set before loadAd so that the new request carries it.
            GlobalSetting.setExtraUserData(map);
            loadAd(AdConfig.splashPosId);

            // Any earlier timer is cancelled so only one fallback is pending. After 6000 ms with
            // no load, failure, click or pause, tryShowAd shows whatever ad object exists or ends
            // the splash.
            disposeQuietly(dis2);
            dis2 = RxTimers.delay(6000, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                @Override
                public void accept(Long aLong) {
                    tryShowAd();
                }
            });
        } else {
            // Without both ids no request is made and the splash ends at once.
            finishAd();
        }
    }

    public void finishAd() {
        if (splashCallback != null) {
            splashCallback.onAdFinished();
        }
    }


    public void onPause() {
        // Leaving the page disarms dismissal and cancels the fallback timer, so nothing is shown
        // while the activity is paused.
        canFinishAd = false;
        onPaused = true;
        disposeQuietly(dis2);
    }

    public void onResumeFromBackground(boolean background) {
        // Returning from background with focus after a dismissal or a click ends the splash.
        // Returning after any pause without a click also ends it. In every case canFinishAd is
        // then set, so the next dismissal ends the splash.
        if (canFinishAd && hasWindowFocus && background) {
            finishAd();
        } else if (onPaused && !clickedAd) {
            canFinishAd = true;
            finishAd();
        }
        canFinishAd = true;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        hasWindowFocus = hasFocus;
        // hasWindowFocus is updated before this check, so for callbacks within 300 ms of the last
        // handled one only the finish below is skipped.
        if (System.currentTimeMillis() - timeStamp < 300) { // 跳过300毫秒内的重复回调
            return;
        }
        timeStamp = System.currentTimeMillis();
        // Regaining focus after an ad click ends the splash.
        if (hasFocus && clickedAd) {
            finishAd();
        }
    }

    /**
     * onAdFailed reports a load failure; onAdFinished may arrive more than once, since several
     * paths call finishAd.
     */
    public interface SplashCallback {
        void onAdFailed();

        void onAdFinished();
    }
}
