/*
 * Checks the user's identity before the caller may continue, using the stored lock password and,
 * when the preference is on, fingerprint. A match by either route sets RESULT_OK and finishes with
 * a fixed transition; the back arrow and back key finish without setting a result, so the caller
 * gets RESULT_CANCELED. Pattern input is handled by a LockController placed in a container view,
 * and its callbacks update the indicator and hint text and post delayed work on a shared Handler.
 * Fingerprint starts once the window is attached on API 23 and above: it uses the system prompt
 * from API 28 and a legacy helper, driven by FingerPrinterView states, below that.
 */
package me.zhouzhuo810.zznote.view.act.other;

import theme.DisposableHolder;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hailong.biometricprompt.fingerprint.FingerprintVerifyManager;
import me.zhouzhuo810.zznote.R;

import fingerprint.FingerprintHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.FingerPrinterView;
import me.zhouzhuo810.zznote.widget.LockController;
import me.zhouzhuo810.zznote.widget.LockIndicatorView;
import me.zhouzhuo810.zznote.widget.LockListener;

import swipeback.SwipeBackSupport;

public class PwdVerifyActivity extends BaseActivity {

    private LockIndicatorView lockIndicator;
    private TextView hintView;
    private RelativeLayout container;
    private LockController passwordController;
    /**
     * Created while the activity is constructed, so the delayed finish and the hint reset run on
     * the main thread.
     */
    Handler handler = new Handler();
    /**
     * Success exit for the lock path: RESULT_OK with no data, then finish with the fixed
     * transition. The fingerprint paths repeat the same three steps.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK, null);
            finish();
            overridePendingTransition(2130772076, 2130772076);
        }
    };

    /**
     * Restores the default hint one second after a wrong entry.
     */
    Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            hintView.setText(getResources().getString(2131887167));
        }
    };

    private void startFingerprintAuth() {
        // From API 28 the builder is given callbacks and built. On success the screen finishes as
        // in the lock path, the error callbacks only show toasts, and onUsepwd and onCancel do
        // nothing, so the lock pattern stays usable. The method returns here and the legacy path
        // below is never reached.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            FingerprintVerifyManager.Builder promptInfo = new FingerprintVerifyManager.Builder(this);
            promptInfo.enableAndroidP(true);
            promptInfo.usepwdVisible(false);
            promptInfo.callback(new com.hailong.biometricprompt.fingerprint.FingerprintCallback() {
                @Override
                public void onUsepwd() {

                }

                @Override
                public void onSucceeded() {
                    setResult(RESULT_OK, null);
                    finish();
                    overridePendingTransition(2130772076, 2130772076);
                }

                @Override
                public void onNoneEnrolled() {
                    ToastHelper.showShortToast("系统未录入指纹，不能识别");
                }

                @Override
                public void onHwUnavailable() {
                    ToastHelper.showShortToast("指纹模块不可用，请检查硬件是否正常");
                }

                @Override
                public void onFailed() {
                    ToastHelper.showShortToast(getString(2131886983));
                }

                @Override
                public void onCancel() {

                }
            }).build();
            return;
        }
        // The legacy helper is created and initialized once, then kept for onPause, onResume and
        // onDestroy; exceptions it reports are only printed.
        if (fingerprintHelper == null) {
            fingerprintHelper = new FingerprintHelper(PwdVerifyActivity.this);
            fingerprintHelper.setCompatMode(true);
            fingerprintHelper.setExceptionListener(new fingerprintbase.FingerprintCallbacks.ExceptionListener() {

                @Override
                public void onException(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
            fingerprintHelper.init();
        }
        // Without hardware support a toast is shown, and the lock pattern is the only way in.
        boolean support = fingerprintHelper.isSupported();
        if (!support) {
            ToastHelper.showShortToast(getString(2131888597));
            return;
        }

        // Moves the view state before identifying: state 3 stays, states 1 and 2 become 0, and any
        // other value becomes 3. For example, after a failed try (state 1) the view goes back to
        // 0.
        if (fingerPrinterView != null) {
            if (fingerPrinterView.getState() != 3) {
                if (fingerPrinterView.getState() == 2 || fingerPrinterView.getState() == 1) {
                    fingerPrinterView.setState(0);
                } else {
                    fingerPrinterView.setState(3);
                }
            }
        }
        // Each failure callback sets state 1, and the listener from initView turns that into
        // another startFingerprintAuth call, so identification restarts after every miss. Success
        // sets state 2, which the same listener turns into RESULT_OK and finish.
        fingerprintHelper.startIdentify(100, new fingerprintbase.FingerprintCallbacks.IdentifyListener() {

            @Override
            public void onFailed(boolean needCallbackUnrecoverableError) {
                fingerPrinterView.setState(1);
                ToastHelper.showShortToast(getString(2131886976));
            }

            @Override
            public void onSucceed() {
                fingerPrinterView.setState(2);
            }

            @Override
            public void onStartFailed() {
                fingerPrinterView.setState(1);
                ToastHelper.showShortToast(getString(2131886977));
            }

            @Override
            public void onNotMatch(int count) {
                fingerPrinterView.setState(1);
                ToastHelper.showShortToast(getString(2131886987));
            }
        });
    }

    /**
     * Stays null on API 28 and above, and until the legacy path first runs; the lifecycle methods
     * check for null before using it.
     */
    private FingerprintHelper fingerprintHelper;
    private FingerPrinterView fingerPrinterView;

    @Override
    public void initView(Bundle savedInstanceState) {
        SwipeBackSupport.getPage(this).setEnabled(false);
        // Fingerprint is off unless the preference was set. The flag picks the title text and
        // decides whether the legacy fingerprint area is shown.
        boolean enableFingerPrinter = PreferenceUtils.getBoolean("sp_key_of_is_enable_finger_printer", false);
        TextView title = findViewById(2131298185);
        fingerPrinterView = findViewById(2131296663);
        if (enableFingerPrinter) {
            title.setText(getString(2131887014));
            // The extra view and the state listener are used only up to API 27; later versions
            // hide the view and rely on the system prompt.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                findViewById(2131296532).setVisibility(View.VISIBLE);
                fingerPrinterView.setOnStateChangedListener(new FingerPrinterView.OnStateChangedListener() {
                    @Override
                    public void onStateChanged(int newState) {
                        if (newState == 2) {
                            setResult(RESULT_OK, null);
                            finish();
                            overridePendingTransition(2130772076, 2130772076);
                        } else if (newState == 1) {
                            startFingerprintAuth();
                        }
                    }
                });
            } else {
                findViewById(2131296532).setVisibility(View.GONE);
            }
        } else {
            title.setText(getString(2131887012));
            findViewById(2131296532).setVisibility(View.GONE);
        }
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
        hintView = findViewById(2131298193);
        container = findViewById(2131296657);
        lockIndicator = findViewById(2131296726);

        // The stored setting password is passed to the controller together with the callbacks
        // below.
        String firstPassword = VipSyncUtils.getSettingPassword();

        LockListener.Callback listener = new LockListener.Callback() {
            @Override
            public void onAnswerChanged(String data) {
                // Every change in the entered pattern is mirrored on the indicator.
                lockIndicator.setAnswer(data);
            }

            @Override
            public void onCleared() {

            }

            @Override
            public void onVerifyFailed() {
                hintView.setText(getResources().getString(2131886881));
                // After a wrong entry the controller gets a 1000 ms interval, and the hint is put
                // back after the same second.
                passwordController.setInterval(1000);
                handler.postDelayed(resetHintRunnable, 1000);
            }

            @Override
            public void onVerifySuccess() {
                // The success text stays visible for one second before finishRunnable returns
                // RESULT_OK.
                hintView.setText(getResources().getString(2131888492));
                //延迟关闭
                handler.postDelayed(finishRunnable, 1000);
            }

            @Override
            public void onLocked() {
                hintView.setText(getResources().getString(2131887794));
            }
        };

        passwordController = new LockController(
                this,
                true,
                firstPassword,
                listener
        );

        // The controller places its input view inside this container.
        passwordController.setParentView(container);

        // The skin holder is built last because switchDayNightMode calls setTheme on it.
        skinHelper = new DisposableHolder.Builder(this)
                .textColor(2131298185, 2130970807)
                .backgroundColor(2131297554, 2130970792)
                .backgroundColor(2131297594, 2130970806)
                .create();
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return 2131492925;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    private DisposableHolder skinHelper;

    @Override
    public void switchDayNightMode() throws Exception {
        // Base switching runs first, then the status bar styling, then this screen's skin.
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            skinHelper.setTheme(2131952037);
        } else {
            skinHelper.setTheme(2131951969);
        }
    }

    @Override
    protected void onSwipeBack() {

    }

    @Override
    public void onBackPressed() {
        // Leaving by back sets no result, so the caller gets RESULT_CANCELED.
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fingerprint starts once the window is attached, only on API 23 and above and only when
        // the preference is on. A SecurityException from starting it becomes a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                boolean enableFingerPrinter = PreferenceUtils.getBoolean("sp_key_of_is_enable_finger_printer", false);
                if (enableFingerPrinter) {
                    startFingerprintAuth();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131888597));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fingerprintHelper != null) {
            try {
                // Stops listening when the screen is destroyed; a failure here is only printed.
                fingerprintHelper.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listening is cancelled while paused and resumed in onResume; both steps apply only once
        // the legacy helper exists.
        if (fingerprintHelper != null) {
            try {
                fingerprintHelper.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fingerprintHelper != null) {
            try {
                fingerprintHelper.resume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
