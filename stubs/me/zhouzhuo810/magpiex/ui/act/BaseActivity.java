/* Stand-in for the maker's library magpiex (not served): activity base that runs the getLayoutId -> initView -> initData -> initEvent template and offers start/close and progress-dialog helpers. */
package me.zhouzhuo810.magpiex.ui.act;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.disposables.Disposable;
import me.zhouzhuo810.magpiex.ui.dialog.OneBtnProgressDialog;
import me.zhouzhuo810.magpiex.utils.ConfigPrefs;
import me.zhouzhuo810.magpiex.utils.LocaleUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;

public abstract class BaseActivity extends AppCompatActivity {

    private static final List<Activity> LIVING = new ArrayList<>();

    private OneBtnProgressDialog mProgressDialog;
    private Dialog mLoadingDialog;
    private Context mOriginalContext;

    /**
     * Activities created and not yet destroyed, oldest first.
     */
    public static List<Activity> getLivingActivities() {
        return new ArrayList<>(LIVING);
    }

    public abstract int getLayoutId();

    public abstract void initView(@Nullable Bundle savedInstanceState);

    public abstract void initData();

    public abstract void initEvent();

    /**
     * When true the activity shows the language chosen in the app (see LocaleUtils).
     */
    public boolean shouldSupportMultiLanguage() {
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        mOriginalContext = newBase;
        Context base = newBase;
        if (shouldSupportMultiLanguage()) {
            Locale locale = LocaleUtils.getLocale(ConfigPrefs.getInt("sp_key_of_choosed_language", -1));
            if (locale != null) {
                Configuration config = new Configuration(newBase.getResources().getConfiguration());
                config.setLocale(locale);
                base = newBase.createConfigurationContext(config);
            }
        }
        super.attachBaseContext(base);
    }

    /**
     * Sets the layout from getLayoutId() and then calls initView, initData and initEvent. A layout
     * id of 0 (the activity refused to start, e.g. it is finishing) sets no content and stops there.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LIVING.add(this);
        // subclasses receive their @Subscribe events while alive (a class without any is skipped)
        if (!EventBus.getDefault().isRegistered(this)) {
            try {
                EventBus.getDefault().register(this);
            } catch (EventBusException ignored) {
            }
        }
        int layoutId = getLayoutId();
        if (layoutId == 0) {
            return;
        }
        setContentView(layoutId);
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            ResourceUtils.scaleView(content.getChildAt(0));
        }
        initView(savedInstanceState);
        initData();
        initEvent();
    }

    /**
     * The context the system gave this activity, before the language wrapping of attachBaseContext
     * (system services such as printing need it).
     */
    public Context getOriginalContext() {
        return mOriginalContext != null ? mOriginalContext : this;
    }

    @Override
    protected void onDestroy() {
        hideOneBtnProgressDialog();
        hideLoadingDialog();
        LIVING.remove(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void startAct(Class<? extends Activity> cls) {
        startActivity(new Intent(this, cls));
    }

    public void startActWithIntent(Intent intent) {
        startActivity(intent);
    }

    public void closeAct() {
        finish();
    }

    public void closeActWithOutAnim() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Disposes a subscription if it is still running (null is ignored).
     */
    public void cancelDisposable(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Shows a non-cancelable dialog with a spinner and {@code msg} until hideLoadingDialog().
     */
    public void showLoadingDialog(String msg) {
        hideLoadingDialog();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(this));
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setPadding(pad, 0, 0, 0);
        root.addView(tv);
        mLoadingDialog = new Dialog(this);
        mLoadingDialog.setContentView(root);
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
    }

    public void showOneBtnProgressDialog(String title, String msg, OneBtnProgressDialog.OnProgressListener listener) {
        showOneBtnProgressDialog(title, msg, null, false, null, listener);
    }

    /**
     * Shows a dialog with a title, a progress bar with its text and one (cancel) button; the views
     * are handed to {@code listener.onViewCreated} so the caller can update the progress.
     */
    public void showOneBtnProgressDialog(String title, String msg, String btnText, boolean cancelable,
                                         DialogInterface.OnDismissListener onDismissListener,
                                         OneBtnProgressDialog.OnProgressListener listener) {
        hideOneBtnProgressDialog();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mProgressDialog = new OneBtnProgressDialog(this, title, msg, btnText, listener);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setCanceledOnTouchOutside(cancelable);
        mProgressDialog.setOnDismissListener(onDismissListener);
        mProgressDialog.show();
    }

    public void hideOneBtnProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }
}
