/*
 * A launch screen that decides whether to ask for privacy consent, skip ads or show a splash ad
 * before it opens MainViewPagerActivity. initView reads the widget extras and starts
 * checkPrivacyAgreement. That leads to the consent dialog, to a direct jump on first use, or to a
 * checkVip callback whose ad config picks CsjSplashManager, or one of two splash managers with the
 * other as fallback. Those paths end in goToMainActivity, where the jumped flag lets only the
 * first call start the main screen. On Android 12 and later, drawing is held until readyToProceed
 * is true, and lifecycle events are forwarded to all three ad managers.
 */
package me.zhouzhuo810.zznote.view.act;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import ad.AdIds;
import app.ad.SplashAdManager;
import app.ad.SplashAdManager2;

import privacy.PrivacyHelper;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import csj.CsjSplashManager;

import java.lang.reflect.Method;

import me.zhouzhuo810.magpiex.utils.DateUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.AndroidVersionUtils;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import statusbar.StatusBarHelper;

/**
 * 启动页面
 */
public class QiDongActivity extends BaseActivity {

    /**
     * Set by the first goToMainActivity call that gets past the onlyShow check; later calls from
     * other callbacks start nothing.
     */
    private boolean jumped;

    /**
     * When true, goToMainActivity only finishes this screen and does not open the main screen. It
     * is read from the intent in onCreate, before super.onCreate, and again in onNewIntent.
     */
    private boolean onlyShow = false;

    /**
     * Checked by the Android 12+ pre-draw listener; frames are skipped until a branch of the
     * consent or ad flow sets it.
     */
    private boolean readyToProceed;

    /**
     * Copied from the launch intent in initView and forwarded to MainViewPagerActivity by
     * goToMainActivity; an appWidgetId of -1 means the extra was absent.
     */
    private boolean fromWidget;
    private boolean fromDirectory;
    private int appWidgetId;

    /**
     * Returning true consumes Back and Home, so those keys can't leave the splash; all other keys
     * get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onSwipeBack() {

    }

    /**
     * When this instance is reused for a new intent, it opens the main screen at once, with no
     * consent, ad or jumped check, and forwards the widget extras if fromWidget is set. The extras
     * go into locals that shadow the fields, so the fields set in initView keep their values; the
     * new onlyShow is stored but not used here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        onlyShow = intent.getBooleanExtra("onlyShow", false);

        boolean fromWidget = intent.getBooleanExtra("fromWidget", false);

        if (fromWidget) {
            boolean fromDirectory = intent.getBooleanExtra("fromDir", false);
            int appWidgetId = intent.getIntExtra("appWidgetId", -1);

            try {
                Intent mainIntent = new Intent(this, MainViewPagerActivity.class);
                mainIntent.putExtra("appWidgetId", appWidgetId);
                mainIntent.putExtra("fromWidget", true);
                mainIntent.putExtra("fromDir", fromDirectory);
                startActivity(mainIntent);
                closeActWithOutAnim();
            } catch (Exception e) {
                ToastHelper.showShortToast(getString(R.string.go_to_main_failed) + e.getMessage());
            }

        } else {
            try {
                startActivity(new Intent(this, MainViewPagerActivity.class));
                closeActWithOutAnim();
            } catch (Exception e) {
                ToastHelper.showShortToast(getString(R.string.go_to_main_failed) + e.getMessage());
            }
        }

    }

    /**
     * If the system brought an existing instance to the front and the intent did not come from a
     * widget, the screen finishes at once and returns 0 instead of the splash layout.
     */
    @Override
    public int getLayoutId() {
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            boolean fromWidget = getIntent().getBooleanExtra("fromWidget", false);
            if (!fromWidget) {
                finish();
                return 0;
            }
        }
        return R.layout.activity_qi_dong;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        StatusBarHelper.with(this)
                .setLightStatusBar(false);

        fromWidget = getIntent().getBooleanExtra("fromWidget", false);
        fromDirectory = getIntent().getBooleanExtra("fromDir", false);
        appWidgetId = getIntent().getIntExtra("appWidgetId", -1);

        checkPrivacyAgreement();

    }

    /**
     * 检查是否已同意隐私协议
     */
    private void checkPrivacyAgreement() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_agree_privacy", false)) {
            checkFirstUseAndVip(); // 是否首次使用应用
        } else {
            // Set before the dialog, so that on Android 12+ the pre-draw hold releases and the
            // dialog can be drawn.
            readyToProceed = true;
            requestPrivacyConsent(); // 显示隐私协议弹窗
        }
    }

    /**
     * 检查是否第一次使用应用
     */
    private void checkFirstUseAndVip() {
        // The first launch after consent skips ads. Agreeing to the dialog calls goToMainActivity
        // without clearing this flag, so the launch after agreeing still counts as first use, and
        // ads can appear only from the launch after that.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_first_use", true)) {
            readyToProceed = true;
            PreferenceUtils.putBoolean2("sp_key_of_is_first_use", false);
            goToMainActivity();
        } else {
            // readyToProceed is set before any branch, so drawing resumes whether or not an ad
            // follows.
            checkVip(true, (hasError, clubExpire, vipExpire, csjEnabled, splashAdEnabled, splashAdCanSkip, splashAdCanClick, splashAdType, adConfigIds, adShowTimeLimit, adGroupId, allPlatform) -> {
                readyToProceed = true;
                // With fewer than two ids, for example a single entry, there aren't enough to fill
                // both app keys, so the main screen opens without an ad.
                if (hasError || adConfigIds == null || adConfigIds.size() <= 1) {
                    goToMainActivity();
                } else {
                    // The ids map by position: index 0 to appKey1, index 1 to appKey2, and index
                    // 2, when present, to csjSlotId; adGroupId fills adUnitId. Any exception while
                    // applying the config falls back to the main screen.
                    AdConfig config = new AdConfig(
                            csjEnabled,
                            splashAdCanSkip,
                            splashAdCanClick,
                            splashAdType,
                            adConfigIds.get(0),
                            adConfigIds.get(1),
                            adConfigIds.size() > 2 ? adConfigIds.get(2) : null,
                            adShowTimeLimit,
                            adGroupId
                    );
                    try {
                        applyAdConfig(config);
                    } catch (Exception e) {
                        goToMainActivity();
                    }
                }
            });

        }
    }

    /**
     * Reads the qemu.hw.mainkeys system property by reflection on the hidden SystemProperties
     * class; any failure, including a missing class or method, returns null.
     */
    private static String getQemuMainKeysProperty() {
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            return (String) get.invoke(null, "qemu.hw.mainkeys");
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static boolean hasNavigationBar(Context context) {
        final Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            // 通过标准资源标识符，获取系统中是否有导航栏的定义
            boolean hasNav = res.getBoolean(resourceId);
            // qemu.hw.mainkeys 可覆盖上面的定义
            String sNavBarOverride = getQemuMainKeysProperty();
            // A value of 1 forces false and 0 forces true; any other value, including null, keeps
            // the resource value.
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else {
            // 没有物理菜单键时认为有虚拟按键
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * 应用广告配置
     */
    private void applyAdConfig(AdConfig config) {
        AdIds.splashId = "YOUR_SPLASH_ID";
        AdIds.splashId2 = "YOUR_SPLASH_ID_2";

        AdIds.bannerId = "YOUR_BANNER_ID";
        showSplashAd(config);
    }

    private void showSplashAd(AdConfig config) {
        // The flag is stored below from whether the current config has a csj slot id, so the
        // direct CsjSplashManager branch needs an earlier ad launch that stored true.
        boolean csjUsedBefore = PreferenceUtils.getBoolean2("sp_key_of_csj_enabled", false);

        // All three conditions must hold; otherwise the flow falls through to the two-manager path
        // even when csjSlotId is set. The CsjSplashManager request returns from here with no
        // fallback to the other managers.
        if (!MagpieStrings.isEmpty(config.csjSlotId) && csjUsedBefore && TTAdSdk.isSdkReady()) {
            // 上次已启用穿山甲,直接显示穿山甲
            CsjSplashManager.getInstance().init(this);
            AdIds.csjSplashId = MagpieStrings.isEmpty(config.csjSlotId) ? "YOUR_CSJ_SPLASH_ID" : config.csjSlotId;
            CsjSplashManager.getInstance().requestAd(config, this::goToMainActivity);
            return;
        }

        // 初始化
        SplashAdManager2.getInstance().init(this, null, true);
        SplashAdManager.getInstance().init(this, null, false);
        AdIds.appKey1 = config.appKey1;
        AdIds.appKey2 = config.appKey2;

        PreferenceUtils.putBoolean2("sp_key_of_csj_enabled", !MagpieStrings.isEmpty(config.csjSlotId));

        long installTime = DeviceUtils.getInstallTime();
        long showGap = DateUtils.getElapsed(installTime);
        // A showTimeLimit of 0 means no limit. When csjEnabled is set and the time since install
        // is under the limit, SplashAdManager goes first and SplashAdManager2 is the fallback;
        // otherwise the order is reversed. Either way, a finish or the second failure ends in
        // goToMainActivity.
        if (config.csjEnabled && (config.showTimeLimit == 0 || showGap < config.showTimeLimit)) {
            // 穿山甲开启
            SplashAdManager.getInstance().requestAd(!config.skipDisabled, config.adType, new SplashAdManager.AdCallback() {
                @Override
                public void onFinish() {
                    goToMainActivity();
                }

                @Override
                public void onAdFailed() {
                    SplashAdManager2.getInstance().requestAd(!config.skipDisabled, config.adType, config.clickable, new SplashAdManager2.SplashCallback() {
                        @Override
                        public void onAdFinished() {
                            goToMainActivity();
                        }

                        @Override
                        public void onAdFailed() {
                            goToMainActivity();
                        }
                    });
                }
            });
        } else {
            // 广点通开启
            SplashAdManager2.getInstance().requestAd(!config.skipDisabled, config.adType, config.clickable, new SplashAdManager2.SplashCallback() {
                @Override
                public void onAdFinished() {
                    goToMainActivity();
                }

                @Override
                public void onAdFailed() {
                    SplashAdManager.getInstance().requestAd(!config.skipDisabled, config.adType, new SplashAdManager.AdCallback() {
                        @Override
                        public void onFinish() {
                            goToMainActivity();
                        }

                        @Override
                        public void onAdFailed() {
                            goToMainActivity();
                        }
                    });
                }
            });
        }
    }

    /**
     * 显示隐私协议弹窗
     */
    private void requestPrivacyConsent() {
        // Shows the dialog on the UI thread. If showing it throws, consent is stored as given and
        // the main screen opens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showPrivacyDialog(new PrivacyListener() {
                        @Override
                        public void onReject() {
                            QiDongActivity.this.finish();
                        }

                        @Override
                        public void onAgree() {
                            // Consent is stored first. Each of the three setup steps after it is
                            // wrapped on its own, so a failure in one is logged and the next still
                            // runs.
                            PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);

                            try {
                                PrivacyHelper.configWebViewProcessSuffix(MyApplication.getINSTANCE());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                MyApplication.getINSTANCE().regToWx();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                MyApplication.getINSTANCE().initCrashUtil();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // 初始化广告平台
                            MyApplication.getINSTANCE().initCsj();

                            goToMainActivity();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
                    goToMainActivity();
                }
            }
        });
    }

    /**
     * 设置沉浸式全屏
     */
    protected void applyImmersiveMode() {
        // With a navigation bar, that bar is hidden and made translucent while the status bar
        // stays; without one, the status bar is hidden as well.
        if (hasNavigationBar(this)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY//2048 滑动可获取
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE//256 保持布局稳定
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN//1024 布局延伸到StatusBar下
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION//512 布局延伸到NavigationBar下
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); //2 隐藏NavigationBar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY//2048 滑动可获取
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE//256 保持布局稳定
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN//1024 布局延伸到StatusBar下
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION//512 布局延伸到NavigationBar下
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION//2 隐藏NavigationBar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN); //4 隐藏StatusBar
        }
    }


    @Override
    public void initEvent() {

    }

    public void goToMainActivity() {
        // With onlyShow set, the screen ends without opening the main screen and without setting
        // jumped.
        if (onlyShow) {
            finish();
            return;
        }

        try {
            // Only the first call gets here; the splash callbacks, the consent path and the
            // first-use path can each call this method.
            if (!jumped) {
                jumped = true;
                // For a widget launch, the stored directory password is removed. The directory
                // name is rewritten with its stored value, or R.string.dir_all_note when none is
                // stored, and the directory id is set to the fixed value 123.
                if (fromWidget) {
                    //以下几句与主界面有关联
                    PreferenceUtils.removeValue("sp_key_of_selected_dir_pwd");
                    PreferenceUtils.putString2("sp_key_of_selected_dir_name", PreferenceUtils.getStringOrDefault("sp_key_of_selected_dir_name", ResourceUtils.getString(R.string.dir_all_note)));
                    PreferenceUtils.putLong2("sp_key_of_selected_dir_id_new", 123L);

                    Intent mainIntent = new Intent(this, MainViewPagerActivity.class);
                    mainIntent.putExtra("appWidgetId", appWidgetId);
                    mainIntent.putExtra("fromWidget", fromWidget);
                    mainIntent.putExtra("fromDir", fromDirectory);
                    startActivity(mainIntent);
                } else {
                    startActivity(new Intent(this, MainViewPagerActivity.class));
                }

                closeActWithOutAnim();
            }
        } catch (Exception e) {
            // If starting the activity fails, a toast shows the error message. jumped is already
            // true by then, so later calls don't retry.
            ToastHelper.showShortToast(getString(R.string.go_to_main_failed) + e.getMessage());
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            applyImmersiveMode();
        } catch (Exception ignored) {
        }
        onlyShow = getIntent().getBooleanExtra("onlyShow", false);
        super.onCreate(savedInstanceState);
        // 准备好之前阻止绘制
        waitForFirstDraw();
    }

    /**
     * On Android 12 and later only, a pre-draw listener on the content view returns false, which
     * cancels each frame, until readyToProceed is true. Then it removes itself and lets drawing go
     * on, so the check stops running on later frames.
     */
    private void waitForFirstDraw() {
        if (!AndroidVersionUtils.isAndroid12OrLater()) {
            return;
        }
        // 获取 content view
        View contentView = findViewById(android.R.id.content);

        ViewTreeObserver.OnPreDrawListener drawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 检查是否满足继续的条件
                if (isReadyToProceed()) {
                    contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                return false;
            }
        };

        contentView.getViewTreeObserver().addOnPreDrawListener(drawListener);
    }

    // 检查是否满足继续的条件
    private boolean isReadyToProceed() {
        return readyToProceed;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes go to all three managers, whichever one is showing an ad.
        SplashAdManager.getInstance().onWindowFocusChanged(hasFocus);
        SplashAdManager2.getInstance().onWindowFocusChanged(hasFocus);
        CsjSplashManager.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SplashAdManager.getInstance().onExit(true);
        SplashAdManager2.getInstance().onResumeFromBackground(true);
        CsjSplashManager.getInstance().onResume(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SplashAdManager.getInstance().onStop();
        SplashAdManager2.getInstance().onPause();
        CsjSplashManager.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the application-wide ad-click flag and releases all three managers before the
        // base teardown.
        MyApplication.setIsClickEnterAd(false);
        SplashAdManager.getInstance().reset();
        SplashAdManager2.getInstance().reset();
        CsjSplashManager.getInstance().destroy();
        super.onDestroy();
    }

    /**
     * Splash ad settings built from the checkVip callback. The fields are public and set once in
     * the package-private constructor, whose parameter order differs from the field order.
     */
    public static class AdConfig {
        public boolean csjEnabled;
        public boolean skipDisabled;
        public boolean clickable;
        public int adType;
        public String appKey1;
        public String appKey2;
        public String adUnitId;

        public String csjSlotId;
        public long showTimeLimit;

        AdConfig(boolean csjEnabled, boolean skipDisabled, boolean clickable, int adType, String appKey1, String appKey2, String csjSlotId, long showTimeLimit, String adUnitId) {
            this.csjEnabled = csjEnabled;
            this.skipDisabled = skipDisabled;
            this.clickable = clickable;
            this.adUnitId = adUnitId;
            this.adType = adType;
            this.appKey1 = appKey1;
            this.appKey2 = appKey2;
            this.csjSlotId = csjSlotId;
            this.showTimeLimit = showTimeLimit;
        }
    }
}
