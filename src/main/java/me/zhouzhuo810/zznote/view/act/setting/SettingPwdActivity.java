/*
 * Lets the user set a lock pattern in two passes: a first entry of at least four characters from
 * LockController, then a matching confirmation. isSettingNewPassword and firstPassword carry the
 * state between the passes. On a match the pattern is stored through PasswordCrypto.encode under a
 * preference key, and the activity finishes with RESULT_OK one second later. Title and input
 * resets run as delayed Runnables on one Handler.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import theme.DisposableHolder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.zhouzhuo810.zznote.R;

import me.zhouzhuo810.zznote.utils.PasswordCrypto;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.LockController;
import me.zhouzhuo810.zznote.widget.LockIndicatorView;
import me.zhouzhuo810.zznote.widget.LockListener;

import swipeback.SwipeBackSupport;

public class SettingPwdActivity extends BaseActivity {

    private LockIndicatorView lockIndicator;
    private TextView titleView;
    private RelativeLayout contentLayout;
    private DisposableHolder loadingDialog;
    private LockController lockController;

    /**
     * Null until the first valid entry; each confirmation attempt is compared with this value.
     */
    private String firstPassword = null;
    /**
     * True during the first pass and set to false once a valid first entry is accepted; nothing in
     * this class sets it back to true.
     */
    private boolean isSettingNewPassword = true;

    @Override
    public int getLayoutId() {
        return 2131492924;
    }


    @Override
    public void initView(Bundle savedInstanceState) {
        // Swipe-back is disabled here and onSwipeBack is empty, so the back button or back key is
        // the only way out.
        SwipeBackSupport.getPage(this).setEnabled(false);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
        titleView = (TextView) findViewById(2131298193);
        contentLayout = (RelativeLayout) findViewById(2131296657);
        lockIndicator = (LockIndicatorView) findViewById(2131296726);

        lockController = new LockController(this, false, "", new LockListener.Callback() {
            @Override
            public void onAnswerChanged(String pwd) {
                if (isSettingNewPassword) {
                    // A first entry shorter than four characters shows a prompt, calls
                    // setInterval(1000) on the controller, and after one second resetTitleRunnable
                    // restores the title. isSettingNewPassword stays true, so the next entry is
                    // again treated as a first entry.
                    if (!isValidPassword(pwd)) {
                        titleView.setText(getResources().getString(2131886882));
                        lockController.setInterval(1000);
                        handler.postDelayed(resetTitleRunnable, 1000);
                    } else {
                        firstPassword = pwd;
                        lockIndicator.setAnswer(pwd);
                        titleView.setText(getResources().getString(2131886873));
                        // The first entry is accepted. setInterval(0) after 1s clears the drawn
                        // pattern so it can be entered again for confirmation.
                        handler.postDelayed(clearInputRunnable, 1000);
                        //切换到确认密码状态
                        isSettingNewPassword = false;
                    }
                } else {
                    if (pwd.equals(firstPassword)) {
                        lockIndicator.setAnswer(pwd);
                        titleView.setText(getResources().getString(2131888593));
                        // firstPassword equals pwd on this branch; the encoded string is written,
                        // not the raw pattern.
                        PreferenceUtils.putString2("sp_key_of_setting_pswd", PasswordCrypto.encode(firstPassword));
                        // The finish is delayed one second so the success title stays visible
                        // before the screen closes.
                        handler.postDelayed(finishRunnable, 1000);
                    } else {
                        // A mismatched confirmation stays in confirmation mode; there is no way
                        // back to the first step. A short entry shows the generic prompt, while a
                        // valid but different entry says the patterns differ, then the confirm
                        // prompt returns.
                        if (!isValidPassword(pwd)) {
                            titleView.setText(getResources().getString(2131886882));
                            lockController.setInterval(1000);
                            handler.postDelayed(resetTitleRunnable, 1000);
                        } else {
                            titleView.setText(getResources().getString(2131886880));
                            lockController.setInterval(1000);
                            handler.postDelayed(resetTitleNewRunnable, 1000);
                        }
                    }
                }
            }

            @Override
            public void onCleared() {

            }

            @Override
            public void onVerifyFailed() {

            }

            @Override
            public void onVerifySuccess() {

            }

            @Override
            public void onLocked() {
                // Only updates the title; no state in this class changes when the controller
                // reports locked.
                titleView.setText(getResources().getString(2131887794));
            }
        });
        lockController.setParentView(contentLayout);

        loadingDialog = new DisposableHolder.Builder(this)
                .textColor(2131298185, 2130970807)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131297554, 2130970792)
                .create();

        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created during field initialization without a Looper argument, so it posts to the thread
     * that constructs the activity. All four Runnables below are posted through it.
     */
    Handler handler = new Handler();
    Runnable clearInputRunnable = new Runnable() {
        @Override
        public void run() {
            // Calls setInterval(0) on the controller one second after a valid first entry,
            // clearing it for the confirmation pass.
            lockController.setInterval(0);
        }
    };
    Runnable resetTitleRunnable = new Runnable() {
        @Override
        public void run() {
            // Restores the generic title after a too-short entry in either pass.
            titleView.setText(getResources().getString(2131887935));
        }
    };
    /**
     * Posted only after a confirmed match and the write, so RESULT_OK always means a pattern was
     * just stored.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            setResult(Activity.RESULT_OK, null);
            finish();
            overridePendingTransition(2130772076, 2130772076);
        }
    };
    Runnable resetTitleNewRunnable = new Runnable() {
        @Override
        public void run() {
            // Restores the confirmation prompt after a valid but mismatched confirmation, keeping
            // the user in confirmation mode.
            titleView.setText(getResources().getString(2131886873));
        }
    };

    /**
     * Rejects null, empty and anything shorter than four characters: "123" fails, "1234" passes.
     */
    private boolean isValidPassword(String pwd) {
        return !TextUtils.isEmpty(pwd) && pwd.length() >= 4;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvent() {
    }

    @Override
    public void onBackPressed() {
        // Leaves without calling setResult, unlike the success path, so the caller gets the
        // default result rather than RESULT_OK.
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }


    @Override
    protected void onSwipeBack() {
    }

    @Override
    public void switchDayNightMode() throws Exception {
        // Besides the base switch and transBar, only the themed holder changes, taking one theme
        // for night mode and another for day mode.
        super.switchDayNightMode();
        transBar(this);

        //根据mode切换主题
        if (isNightMode()) {
            loadingDialog.setTheme(2131952037);
        } else {
            loadingDialog.setTheme(2131951969);
        }
    }
}
