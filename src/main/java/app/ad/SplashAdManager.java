/*
 * Drives a splash-screen native ad. init binds the shared instance to an Activity's views and can
 * start the ad SDK; requestAd then loads one ad and arms a 6 s timeout. When data arrives,
 * showIfReady binds it to the image or video view, shows the skip button and starts a countdown; a
 * failed load reports onAdFailed instead. The Activity must forward onWindowFocusChanged, onStop
 * and onExit, because the finished, focused and clicked flags they set decide when
 * AdCallback.onFinish fires, for example when focus returns after the user tapped the ad. All
 * state lives in one instance, so each requestAd resets the per-request flags of the previous one.
 */
package app.ad;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import me.zhouzhuo810.zznote.R;

import com.androidquery.AQuery;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.listeners.NegativeFeedbackListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.widget.CustomSkipView;

public class SplashAdManager {

    /**
     * Set once bindAndShowAd starts, so a later timeout or load callback does not bind the same ad
     * twice; cleared by requestAd and reset.
     */
    private boolean adShown = false;

    /**
     * Set when the ad or its video is clicked; it stops the countdown from finishing and makes the
     * next handled focus gain call onFinish.
     */
    private boolean clicked = false;

    // 页面跳转逻辑是否执行过
    private boolean finished = false;

    // 是否正拿着焦点
    private boolean focused = false;

    // 广告是否加载完毕
    private boolean adLoadFinished = false;

    private boolean loadingFlag = false;

    /**
     * Receives the outcome of requestAd: onAdFailed when the SDK returns no ad, onFinish when the
     * splash should end, including when no ad id is configured.
     */
    public static interface AdCallback {
        void onFinish();

        void onAdFailed();
    }

    /**
     * Created on the first getInstance call and never cleared, so it keeps the views of the last
     * Activity passed to init.
     */
    private static SplashAdManager instance;
    private Activity activity;
    private MediaView mediaView;
    private View maskView;
    private ImageView imageView;
    private CustomSkipView skipView;
    private NativeAdContainer adContainer;
    private FrameLayout container;

    /**
     * Calls showNativeAd 6 s after requestAd; cancelled on load failure, click, skip and onStop.
     */
    private Disposable timeoutTimer;

    /**
     * Updates the skip label and ends the splash when the countdown completes.
     */
    private Disposable countdownTimer;

    private AdCallback callback;

    private AQuery query;

    private NativeUnifiedAD nativeAd;

    /**
     * Null until onADLoaded delivers an ad; reset destroys it before setting it back to null.
     */
    public NativeUnifiedADData adData;

    private TextView buttonView;

    private int showMode;

    private SplashAdManager() {
    }

    public static SplashAdManager getInstance() {
        if (instance == null) {
            instance = new SplashAdManager();
        }
        return instance;
    }

    /**
     * Creates the SDK loader only on the first call, so a later call reuses the first posId; each
     * call then clears the previous ad through reset and requests one ad.
     */
    private void loadNativeAd(String posId) {
        if (nativeAd == null) {
            nativeAd = new NativeUnifiedAD(activity, posId, new NativeADUnifiedListener() {
                @Override
                public void onNoAD(AdError adError) {
                    // Cancelling the timeout here keeps it from calling onFinish after onAdFailed
                    // has already been reported.
                    adLoadFinished = true;
                    adData = null;
                    disposeTimer(timeoutTimer);
                    if (callback != null) {
                        callback.onAdFailed();
                    }
                }

                @Override
                public void onADLoaded(List<NativeUnifiedADData> dataList) {
                    // Only the first ad of the list is used; a null or empty list takes the same
                    // path as a failed load.
                    if (dataList != null && dataList.size() > 0) {
                        NativeUnifiedADData data = dataList.get(0);
                        NativeUnifiedADAppMiitInfo appMiitInfo = data.getAppMiitInfo();
                        if (appMiitInfo != null) {
                            String appName = appMiitInfo.getAppName();
                            String authorName = appMiitInfo.getAuthorName();
                            long packageSizeBytes = appMiitInfo.getPackageSizeBytes();
                            String permissionsUrl = appMiitInfo.getPermissionsUrl();
                            String privacyAgreement = appMiitInfo.getPrivacyAgreement();
                            String versionName = appMiitInfo.getVersionName();
                        }
                        // adLoadFinished must be set before showIfReady, because isAdReady checks
                        // it.
                        adLoadFinished = true;
                        adData = data;
                        showIfReady();
                    } else {
                        this.onNoAD(null);
                    }
                }
            });
        }
        nativeAd.setMinVideoDuration(5);
        nativeAd.setMaxVideoDuration(20);
        // reset runs before loadData so the old ad data is destroyed and the flags are cleared
        // before new callbacks arrive.
        reset();
        nativeAd.loadData(1);
    }

    /**
     * Shows the ad only when both ids are configured and loading has finished.
     */
    private void showIfReady() {
        if (isAdReady()) {
            showNativeAd();
        }
    }

    /**
     * Binds at most once per request; a missing ad or any exception during binding ends the splash
     * through onFinish instead.
     */
    private void showNativeAd() {
        if (!adShown) {
            if (adData != null) {
                try {
                    bindAndShowAd();
                } catch (Exception e) {
                    notifyFinish();
                }
            } else {
                notifyFinish();
            }
        }
    }

    /**
     * Pattern types 1 and 2 make the image view visible, and type 4 clears it through AQuery;
     * other types leave it unchanged.
     */
    private void applyAdPattern(NativeUnifiedADData adData) {
        int patternType = adData.getAdPatternType();
        if (patternType == 1 || patternType == 2) {
            imageView.setVisibility(View.VISIBLE);
        } else if (patternType == 4) {
            query.id(R.id.img_logo).clear();
        }
    }

    /**
     * Switches the layout to the ad, binds the ad through the SDK, then registers the status,
     * error and click listeners.
     */
    private void bindAndShowAd() {
        if (adData == null) {
            notifyFinish();
            return;
        }
        // Set before any view work, so a later showNativeAd call returns without binding again.
        adShown = true;

        skipView.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);

        // 开始自动跳过计时器
        startCountdown();

        // For type 2 this makes imageView visible, but the video branch below hides it again.
        applyAdPattern(adData);

        List<View> clickableViews = new ArrayList<>();
        List<View> customViews = new ArrayList<>();
        customViews.add(buttonView);
        List<ImageView> imageViews = new ArrayList<>();
        // Types 1 and 4 register imageView as clickable and as the image target; for type 2 both
        // lists stay empty and the video branch runs.
        if (adData.getAdPatternType() == 1 || adData.getAdPatternType() == 4) {
            clickableViews.add(imageView);
            imageViews.add(imageView);
        }
        adData.bindAdToView(activity, adContainer, null, clickableViews, customViews);

        if (!imageViews.isEmpty()) {
            // 图片广告
            adData.bindImageViews(imageViews, 0);
        } else {
            // 视频广告
            if (adData.getAdPatternType() == 2) {
                // Type 2: the image is hidden and the media view plays the video.
                imageView.setVisibility(View.GONE);
                mediaView.setVisibility(View.VISIBLE);
                showVideoAd(adData);
            } else if (adData.getAdPatternType() == 1 || adData.getAdPatternType() == 4) {
                clickableViews.add(imageView);
            }
        }

        // 注册广告行为监听器
        adData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
            }

            @Override
            public void onADStatusChanged() {
                if (adData != null) {
                    updateButtonText(buttonView, adData);
                }
            }

            @Override
            public void onADError(AdError error) {
                notifyFinish();
            }

            // A click stops both timers, so neither the countdown nor the timeout ends the splash;
            // finishing waits until onWindowFocusChanged sees focus return with clicked set.
            @Override
            public void onADClicked() {
                MyApplication.setIsClickEnterAd(true);
                clicked = true;
                finished = true;
                disposeTimer(countdownTimer);
                disposeTimer(timeoutTimer);
            }
        });
        // Sets the button text once now; onADStatusChanged refreshes it later.
        updateButtonText(buttonView, adData);
        // 广告关闭反馈
        adData.setNegativeFeedbackListener(new NegativeFeedbackListener() {
            @Override
            public void onComplainSuccess() {
            }
        });
    }

    /**
     * Any earlier countdown is disposed first, so only one timer updates the label.
     */
    private void startCountdown() {
        disposeTimer(countdownTimer);
        countdownTimer = RxTimers.countdown(6, new Consumer<Long>() {
            @Override
            public void accept(Long countdown) {
                // The label shows 5 minus the tick value, so a tick of 0 reads 5 and a tick of 5
                // reads 0.
                skipView.setText("跳过 " + (5 - countdown));
            }
        }, new Action() {
            @Override
            public void run() {
                // After a click the completion does nothing, since finishing is left to the focus
                // return.
                if (!clicked) {
                    notifyFinish();
                }
            }
        });
    }

    /**
     * Makes the view visible even when ad is null; an exception from getButtonText is ignored and
     * the previous text stays.
     */
    static void updateButtonText(TextView textView, NativeUnifiedADData ad) {
        textView.setVisibility(View.VISIBLE);
        try {
            if (ad != null) {
                textView.setText(ad.getButtonText());
            }
        } catch (Exception ignore) {
        }
    }


    /**
     * Only an error or a click acts: an error ends the splash, and a click is handled like
     * onADClicked except that the application-wide click flag is not set.
     */
    private void showVideoAd(NativeUnifiedADData ad) {
        VideoOption vOption = buildVideoOption();
        mediaView.setVisibility(View.VISIBLE);
        ad.bindMediaView(mediaView, vOption, new NativeADMediaListener() {
            @Override
            public void onVideoInit() {
            }

            @Override
            public void onVideoLoading() {
            }

            @Override
            public void onVideoReady() {
            }

            @Override
            public void onVideoLoaded(int videoDuration) {
            }

            @Override
            public void onVideoStart() {
            }

            @Override
            public void onVideoPause() {
            }

            @Override
            public void onVideoResume() {
            }

            @Override
            public void onVideoCompleted() {
            }

            @Override
            public void onVideoError(AdError error) {
                notifyFinish();
            }

            @Override
            public void onVideoStop() {
            }

            @Override
            public void onVideoClicked() {
                clicked = true;
                finished = true;
                disposeTimer(countdownTimer);
                disposeTimer(timeoutTimer);
            }

        });
    }

    /**
     * Accepts null and skips timers that are already disposed, so callers can pass fields that
     * were never started.
     */
    private void disposeTimer(Disposable timer) {
        if (timer != null && !timer.isDisposed()) {
            timer.dispose();
        }
    }

    /**
     * User controls are turned off, while the detail page is enabled and plays with sound.
     */
    public static VideoOption buildVideoOption() {
        return new VideoOption.Builder()
                .setAutoPlayPolicy(1)
                .setAutoPlayMuted(true) // 自动播放时为静音
                .setNeedCoverImage(true) // 需要封面图
                .setNeedProgressBar(true) // 需要显示视频进度条
                .setEnableUserControl(false)
                .setEnableDetailPage(true)
                .setDetailPageMuted(false)
                .build();

    }

    /**
     * Hides the status and navigation bars and lays the window out beneath them; on API 28 and up
     * it also extends the layout into the display cutout.
     */
    private void setImmersiveMode() {
        int version = Build.VERSION.SDK_INT;

        // 隐藏状态栏和导航栏
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        Window window = activity.getWindow();
        window.getDecorView().setSystemUiVisibility(option);
        // Any system UI visibility change, such as the bars reappearing, applies the flags again;
        // errors there are ignored.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            try {
                SplashAdManager.this.setImmersiveMode();
            } catch (Exception ignore) {
            }
        });
        if (version >= 28) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    /**
     * Precondition: init has run, since the mask and the loader use the views and Activity it
     * stores.
     */
    public void requestAd(boolean showMask, int mode, AdCallback listener) {
        adShown = false;
        adLoadFinished = false;
        adData = null;
        clicked = false;

        callback = listener;
        showMode = mode;

        // Without both ids the splash ends at once, with no load and no timeout.
        if (AdConfig.appId == null || AdConfig.posId == null) {
            notifyFinish();
            return;
        }

        if (showMask) {
            maskView.setVisibility(View.VISIBLE);
            // The empty click listener makes the mask consume taps, so they do not reach the views
            // beneath it.
            maskView.setOnClickListener(v -> {
            });
        }

        // Extra user data for the SDK: the location keys go in only when lng is non-empty, and lat
        // and loc_time are added with whatever values they hold.
        Map<String, String> poiData = new HashMap<>();
        String lng = PreferenceUtils.getString2("lng");
        String lat = PreferenceUtils.getString2("lat");
        String locTime = PreferenceUtils.getString2("loc_time");
        String wxOpenId = PreferenceUtils.getString2("wxopenid");
        if (!MagpieStrings.isEmpty(lng)) {
            poiData.put("lng", lng);
            poiData.put("lat", lat);
            poiData.put("loc_time", locTime);
        }
        if (!MagpieStrings.isEmpty(wxOpenId)) {
            poiData.put("wxopenid", wxOpenId);
        }
        GlobalSetting.setExtraUserData(poiData);

        if (AdConfig.appId != null && AdConfig.posId != null) {
            loadNativeAd(AdConfig.posId);
        }

        // Cancels the timeout of any earlier request before arming a new one.
        disposeTimer(timeoutTimer);
        // The delay is 6000 in milliseconds; by then showNativeAd either shows the ready ad or
        // finishes, because adData is null.
        timeoutTimer = RxTimers.delay(6000, TimeUnit.MILLISECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                showNativeAd();
            }
        });
    }

    /**
     * Used by the skip button: after the delay, onFinish fires only if the page is both finished
     * and focused, and the error path applies the same check.
     */
    private void delayedFinish(long period) {
        RxTimers.delayWithError(period, TimeUnit.MILLISECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long ignored) {
                if (finished && focused) {
                    notifyFinish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ignored) {
                if (finished && focused) {
                    notifyFinish();
                }
            }
        });
    }

    /**
     * Reached from the timeout, countdown end, errors, skip and focus return; it keeps no flag of
     * its own, so the callback decides how to treat repeated calls.
     */
    public void notifyFinish() {
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Marks the splash finished and stops the timeout, so no ad is shown while the Activity is
     * stopped.
     */
    public void onStop() {
        finished = true;
        disposeTimer(timeoutTimer);
    }

    /**
     * Calls onFinish only when finished was already set and the window is focused and resumed;
     * either way it leaves finished set, so a first call with finished false only prepares a later
     * one.
     */
    public void onExit(boolean resumed) {
        if (finished && focused) {
            if (resumed) {
                notifyFinish();
            }
        }
        finished = true;
    }

    /**
     * Time of the last handled focus change, used to ignore changes that come within 300 ms of it.
     */
    private long lastFocusTime = 0L;

    /**
     * focused is stored before the debounce check, so delayedFinish and onExit always see the
     * latest value.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        this.focused  = hasFocus;
        // Example: a change at 1000 ms after one handled at 800 ms is dropped, since 200 is under
        // 300.
        if (System.currentTimeMillis() - lastFocusTime < 300) return;
        lastFocusTime = System.currentTimeMillis();
        // Regaining focus after a click ends the splash.
        if (hasFocus && clicked) {
            notifyFinish();
        }
    }

    /**
     * True after any finished load, including one that found no ad, as long as both ids are set.
     */
    public boolean isAdReady() {
        return (AdConfig.appId != null && AdConfig.posId != null && adLoadFinished);
    }

    /**
     * Clears the per-ad flags, destroys the current ad data and empties container; finished and
     * focused keep their values.
     */
    public void reset() {
        adShown = false;
        clicked = false;
        adLoadFinished = false;
        if (adData != null) {
            adData.destroy();
            adData = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Must run before requestAd: it stores the Activity, applies immersive mode, looks up the
     * views by id and can start the SDK.
     */
    public void init(Activity activity, GDTAdSdk.OnStartListener listener, boolean startSdk) {
        this.activity = activity;

        try {
            setImmersiveMode();
        } catch (Exception ignore) {
        }

        // AQuery is rooted at rootView, so applyAdPattern can clear img_logo by id.
        query = new AQuery(activity.findViewById(R.id.rootView));
        skipView = activity.findViewById(R.id.skip_bt);
        buttonView = activity.findViewById(R.id.ad_button);
        mediaView = activity.findViewById(R.id.ad_media);
        imageView = activity.findViewById(R.id.img_logo);
        adContainer = activity.findViewById(R.id.ad_container);
        container = activity.findViewById(R.id.container);
        maskView = activity.findViewById(R.id.mask_view);

        // Skip stops both timers and ends the splash after 300 ms through delayedFinish, subject
        // to its finished and focused check.
        skipView.setOnClickListener((view) -> {
            disposeTimer(countdownTimer);
            disposeTimer(timeoutTimer);
            delayedFinish(300);
        });

        // The SDK starts only with an app id and when the caller asks; the global settings are
        // applied before initWithoutStart and start, which reports to listener.
        if (AdConfig.appId != null && startSdk) {
            GlobalSetting.setEnableCollectAppInstallStatus(true);
            GlobalSetting.setAgreePrivacyStrategy(true);
            GlobalSetting.setEnableMediationTool(true);
            GlobalSetting.setPersonalizedState(0);

            GDTAdSdk.initWithoutStart(activity, AdConfig.appId);
            GDTAdSdk.start(listener);
        }
    }

}
