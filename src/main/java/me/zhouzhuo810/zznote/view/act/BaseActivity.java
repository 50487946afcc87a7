/*
 * Shared base for the app's activities, built on the magpiex base activity. It connects the
 * lifecycle callbacks to a swipe-back page, an activity tracker and a visibility flag that later
 * decides whether hint dialogs may appear. It opens a Realm instance lazily, tries to recover when
 * opening fails, and deletes LitePal table and mind-map records that Realm no longer references.
 * It builds the app's loading, hint, list and privacy dialogs, each sized to 90% of the screen
 * width and themed for night mode, and keeps them in fields so onStop can dismiss them. Permission
 * requests show an explanatory dialog, then go through XXPermissions and report only success
 * through callbacks; EventBus handlers and empty hook methods let subclasses react to downloads,
 * night-mode changes and WebDAV settings.
 */
package me.zhouzhuo810.zznote.view.act;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;

import io.reactivex.rxjava3.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmConfiguration;

import loading.LoadingDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import guide.HighlightGuide;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.entity.NoteMapNodeTable;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.entity.NoteTableCol;
import me.zhouzhuo810.zznote.entity.NoteTableRow;
import me.zhouzhuo810.zznote.event.DownloadFinishEvent;
import me.zhouzhuo810.zznote.event.NightModeChangeEvent;
import me.zhouzhuo810.zznote.event.WebDavSettingChangeEvent;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.other.OriginalWebActivity;
import me.zhouzhuo810.zznote.view.adapter.ListDialogAdapter;
import me.zhouzhuo810.zznote.view.fragment.BaseFragment;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

import pickerview.TimePickerView;

import swipeback.SwipeBackSupport;
import swipeback.SwipeListener;

import tracker.ActivityTracker;

import webdav.WebDavClient;
import webdavimpl.WebDavClientImpl;

/**
 * Abstract: subclasses must implement onSwipeBack, which runs when the swipe-back gesture finishes
 * closing the page.
 */
public abstract class BaseActivity extends me.zhouzhuo810.magpiex.ui.act.BaseActivity {

    /**
     * Created lazily by showDialog and reused by later calls; closeDialog and onStop dismiss it
     * but keep the instance.
     */
    public LoadingDialog mDialog;
    public AppCompatSpinner mSpDays;
    public AppCompatSpinner mSpUnits;
    public TextView mTvTargetTime;

    public CheckBox mCbRepeat;

    /**
     * Holds the most recent list dialog; showListDialog builds no new one while this one is
     * showing.
     */
    private AlertDialog mListDialog;

    public long selectedHintTime;
    public String hintText;

    /**
     * Holds the most recently built hint dialog; each showHintDialog call replaces it without
     * dismissing the earlier one.
     */
    private AlertDialog mTwoBtnD;
    public TimePickerView pvTime;

    private AlertDialog privacyDialog;
    /**
     * WebDAV client, created on first use by getSardine or updateSardine and reused afterwards.
     */
    private WebDavClient sardine;
    /**
     * Changed only through setDownloading; nothing in this class reads it except isDownloading.
     */
    private boolean isDownloading = false;

    /**
     * Set to true after super.onResume and to false after super.onPause, so it means resumed;
     * showHintDialog checks it.
     */
    private boolean isActVisible;

    public List<ChooseNoteDir> mChooseDirs;
    /**
     * Subclasses assign an async Realm task here so that onStop cancels it when the activity is
     * stopped.
     */
    public RealmAsyncTask mRealmAsyncTaskBase;
    /**
     * Opened lazily in getRealm and handed to NoteRepository.closeRealm on window detach and in
     * onDestroy, so getRealm must reopen it after either.
     */
    Realm mRealm;

    /**
     * Keeps the link's range and flags but routes the click to the in-app OriginalWebActivity,
     * passing the link target as the "url" extra.
     */
    private void replaceUrlSpan(SpannableStringBuilder ssb, final URLSpan span) {
        int spanStart = ssb.getSpanStart(span);
        int spanEnd = ssb.getSpanEnd(span);
        int spanFlags = ssb.getSpanFlags(span);
        // Captures the final span so each replacement opens its own URL, not the last one in the
        // loop.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(BaseActivity.this, OriginalWebActivity.class);
                startActWithIntent(intent.putExtra("url", span.getURL()));
            }
        };
        // Uses the original start, end and flags so the clickable range matches the link text
        // exactly.
        ssb.setSpan(clickableSpan, spanStart, spanEnd, spanFlags);
        ssb.removeSpan(span); // 移除原有的URLSpan
    }

    /**
     * Parses the HTML, copies it into a mutable builder and swaps every URLSpan for an in-app
     * ClickableSpan before showing it.
     */
    private void setHtmlWithLinks(TextView textView, String htmlText) {
        CharSequence parsedText = Html.fromHtml(htmlText);
        SpannableStringBuilder ssb = new SpannableStringBuilder(parsedText);
        // Collects the spans over the whole text; the array is fixed before the loop, so removing
        // spans inside it is fine.
        URLSpan[] urlSpans = ssb.getSpans(0, parsedText.length(), URLSpan.class);

        for (final URLSpan span : urlSpans) {
            replaceUrlSpan(ssb, span);
        }

        textView.setText(ssb);
        // Without a LinkMovementMethod the TextView does not send taps to ClickableSpans, so the
        // links would do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Keeps the RGB and sets alpha to 50 out of 255; for example 0xFF336699 becomes 0x32336699.
     */
    protected int alpha50(int argb) {
        return Color.argb(50, Color.red(argb), Color.green(argb), Color.blue(argb));
    }

    /**
     * The translucency level here comes from FontThemeUtils, not from a constant in this class.
     */
    protected int alpha90(int argb) {
        return FontThemeUtils.getTranslucentColor(argb);
    }

    /**
     * Same as alpha50 but with a caller-chosen alpha: alpha99(0xFF336699, 128) gives 0x80336699.
     * Values of a outside 0–255 are passed unchanged to Color.argb.
     */
    protected int alpha99(int argb, int a) {
        return Color.argb(a, Color.red(argb), Color.green(argb), Color.blue(argb));
    }

    /**
     * Does nothing for null or already-cancelled tasks, so onStop can call it whether or not a
     * task was started.
     */
    public void cancelRealmAsyncTask(RealmAsyncTask t) {
        if (t != null && !t.isCancelled()) {
            t.cancel();
        }
    }

    /**
     * Passes the concrete subclass's simple name, such as "MainActivity", along with the callback
     * to VipSyncUtils.
     */
    public void checkVip(boolean showLoading, final VipCheckCallback callback) {
        VipSyncUtils.checkVipStatus(showLoading, this.getClass().getSimpleName(), callback);
    }

    /**
     * The no-argument form prunes the records and also compacts Realm and shows the done toast.
     */
    public void clearDbCache() {
        clearDbCache(true);
    }

    /**
     * Does nothing when the loading dialog was never created or is already hidden; the instance
     * stays for reuse.
     */
    public void closeDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void closeHintDialog() {
        if (mTwoBtnD != null && mTwoBtnD.isShowing()) {
            mTwoBtnD.dismiss();
        }
    }

    public void closeListDialog() {
        if (mListDialog != null && mListDialog.isShowing()) {
            mListDialog.dismiss();
        }
    }

    public void closePrivacyDialog() {
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
    }

    /**
     * Every touch goes to the activity tracker before normal dispatch; the tracker's call does not
     * change whether the event is consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        ActivityTracker.getInstance().onTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns the cached instance while it is open; otherwise opens the default Realm and, on
     * failure, tries one recovery based on the exception message.
     */
    public Realm getRealm() {
        // mRealm is closed on window detach and in onDestroy, so this check reopens it rather than
        // returning a closed instance.
        if (mRealm == null || mRealm.isClosed()) {
            try {
                // Throwable is caught, so errors as well as exceptions raised while opening reach
                // the recovery branches below.
                mRealm = Realm.getDefaultInstance();
            } catch (Throwable t) {
                String error = t.getMessage();
                // Only "Permission denied" triggers file cleanup and a retry; any other message
                // leaves mRealm as it was, possibly null or closed.
                if (error != null && error.contains("Permission denied")) {
                    RealmConfiguration configuration = Realm.getDefaultConfiguration();
                    if (configuration != null) {
                        // For a Realm file at path P, the cleanup empties the directory
                        // "P.management" and deletes the file "P.note" before reopening.
                        File managerDir = new File(configuration.getPath() + ".management");
                        File lockFile = new File(configuration.getPath() + ".note");
                        File[] files = managerDir.listFiles();
                        // listFiles returns null when the directory is missing or unreadable; in
                        // that case the directory's contents are left alone.
                        if (files != null) {
                            for (File f : files) {
                                f.delete();
                            }
                        }
                        lockFile.delete();
                        // The retry uses the same configuration and is outside the try, so a
                        // second failure propagates to the caller.
                        mRealm = Realm.getInstance(configuration);
                    }
                } else if (error != null && error.contains("No space left")) {
                    // Records the full-storage state in preferences and tells the user; mRealm is
                    // not opened in this case.
                    PreferenceUtils.putBoolean2("sp_key_of_has_no_space_left", true);
                    ToastHelper.showShortToast(getString(R.string.no_space_left));
                }
            }
        }
        return mRealm;
    }

    /**
     * Credentials are read on every call but applied only when the client is first created;
     * updateSardine is the path that applies changed settings.
     */
    public WebDavClient getSardine() {
        String username = PreferenceUtils.getString2("sp_key_of_webdav_username");
        String password = PreferenceUtils.getString2("sp_key_of_webdav_pwd");

        if (sardine == null) {
            sardine = new WebDavClientImpl();
            sardine.setCredentials(username, password);
        }
        return sardine;
    }

    /**
     * Checks only the manage-external-storage permission, the same one requestManageFilePermission
     * asks for.
     */
    public boolean hasStoragePermission() {
        return XXPermissions.isGrantedPermission(this, PermissionLists.getManageExternalStoragePermission());
    }

    /**
     * Returns false when there is no guide, so callers need not null-check first.
     */
    public boolean highlightIsShowing(final HighlightGuide guide) {
        if (guide != null) {
            return guide.isShowing();
        }
        return false;
    }

    /**
     * True once the activity is finishing or destroyed; the permission methods return early on it
     * so no dialog or request starts on a dying activity.
     */
    public boolean invalidStatus() {
        return isFinishing() || isDestroyed();
    }

    public boolean isActVisible() {
        return isActVisible;
    }

    /**
     * API 29 is Android 10 (Q); 30, checked by isAndroidR, is Android 11 (R).
     */
    public boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public boolean isAndroidR() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isNightMode() {
        return FontThemeUtils.isNightMode();
    }

    /**
     * Reports through the listener only: false right away when no question is needed, otherwise
     * the result of the user's pick in a list dialog.
     */
    public void judgeEditListener(final boolean needAsk, final EditJudgeListener listener) {
        if (!needAsk) {
            if (listener != null) {
                listener.onJudged(false);
            }
            return;
        }
        showListDialog(getString(R.string.keep_bg_title), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.keep_bg_options), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The first option (index 0) reports true and any other option reports false;
                    // dismissing the list without a pick never calls the listener.
                    listener.onJudged(which == 0);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The swipe-back page is set up before super.onCreate; its onPostCreate and onDestroy
        // hooks follow in the matching lifecycle methods.
        SwipeBackSupport.onCreate(this);
        // The swipe starts only from an edge strip of 0.2 of the width, with sensitivity 0.5 and
        // scrim color 0 (fully transparent black).
        SwipeBackSupport
                .getPage(this)
                .setEdgePercent(0.2f)
                .setSensitivity(0.5f)
                .setScrimColor(0)
                .addListener(new SwipeListener() {
                    @Override
                    public void onScroll(float fraction, int v) {
                    }

                    @Override
                    public void onScrollToClose() {
                        // When the gesture completes, the subclass decides how to close through
                        // onSwipeBack.
                        onSwipeBack();
                    }

                    @Override
                    public void onEdgeTouch() {

                    }
                }).setEnabled(true);
        super.onCreate(savedInstanceState);
        ActivityTracker.getInstance().onCreate(this);
    }

    @Override
    protected void onDestroy() {
        // Shared dialogs held by DialogUtils are dismissed before super.onDestroy so none stays
        // attached to this activity's window.
        DialogUtils.dismissEditDialog();
        DialogUtils.dismissViewDialog();
        DialogUtils.dismissSecureViewDialog();
        DialogUtils.dismissSecureContentDialog();
        DialogUtils.dismissFingerprintDialog();
        DialogUtils.dismissDualInputDialog();
        DialogUtils.dismissFindReplaceDialog();
        super.onDestroy();
        SwipeBackSupport.onDestroy(this);
        // Closes the Realm opened by getRealm; the tracker hears of the destroy last.
        NoteRepository.closeRealm(mRealm);
        ActivityTracker.getInstance().onDestroy(this);
    }

    /**
     * The Realm is also closed when the window detaches, so a later getRealm call reopens it.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NoteRepository.closeRealm(mRealm);
    }

    /**
     * Runs on the main thread when a DownloadFinishEvent is delivered and forwards its result to
     * the overridable onDownloadOk.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinishEvent(final DownloadFinishEvent event) {
        onDownloadOk(event.isSuccess(), event.getMsg());
    }

    /**
     * Default reaction shows the message as a short toast whatever the success flag; subclasses
     * override it for more.
     */
    public void onDownloadOk(boolean success, String msg) {
        ToastHelper.showShortToast(msg);
    }

    /**
     * Any exception from the subclass's switchDayNightMode is printed and dropped, so a failed
     * theme switch does not crash event delivery.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNightModeChanged(final NightModeChangeEvent event) {
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failure in the superclass's onPause is printed, and the visibility flag and tracker are
     * still updated.
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isActVisible = false;
        ActivityTracker.getInstance().onPause(this);
    }

    protected abstract void onSwipeBack();

    /**
     * A back press goes first to the shown (resumed) fragment; only when it did not use it does the
     * activity's own handling run.
     */
    @Override
    public void onBackPressed() {
        // Only BaseFragment instances are asked, so other fragments never see the back press.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && fragment.isResumed() && ((BaseFragment) fragment).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackSupport.onPostCreate(this);
    }

    /**
     * The flag is set after super.onResume even when that call throws, so hint dialogs are allowed
     * again once the activity resumes.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isActVisible = true;
        ActivityTracker.getInstance().onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Failures in super.onStop are dropped silently so the cleanup steps below always run.
        try {
            super.onStop();
        } catch (Exception e) {
            //ignore
        }
        // Cancels any async Realm task the subclass stored in mRealmAsyncTaskBase.
        cancelRealmAsyncTask(mRealmAsyncTaskBase);
        // Each dialog is closed in its own try, so one failure does not leave the later dialogs on
        // screen.
        try {
            closeDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            closeHintDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            closeListDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread when WebDAV settings change and reapplies the stored username and
     * password to the client.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebDavSettingChangeEvent(WebDavSettingChangeEvent event) {
        updateSardine();
    }

    /**
     * onServerError, onServerStart and onServerStop are empty hooks for subclasses.
     */
    public void onServerError(String msg) {
    }

    public void onServerStart(String ip) {
    }

    public void onServerStop() {
    }

    /**
     * Opens an external viewer for the image at path through a URI from FileUtils, granting the
     * receiver read and write access.
     */
    public void previewImg(String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            Uri uri = FileUtils.getFileUri(file.getPath());
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the item animator but turns off change animations, so item updates don't cross-fade;
     * add and remove animations still run.
     */
    public void removeRecyclerViewItemAnimator(RecyclerView rv) {
        if (rv != null && rv.getItemAnimator() != null) {
            // Requires the animator to be a SimpleItemAnimator; any other type makes this cast
            // throw ClassCastException.
            SimpleItemAnimator animator = (SimpleItemAnimator) rv.getItemAnimator();
            animator.setSupportsChangeAnimations(false);
        }
    }

    /**
     * Asks for calendar read access; the wording comes from string resources, with the permission
     * name put inside 【 】 brackets.
     */
    public void requestCalendarReadPermission(final PermissionCallback callback) {
        requestCommonPermissionConfirm(getString(R.string.read_calendar_desc),
                getString(R.string.permission_prefix) + "【" + getString(R.string.read_calendar) + "】" + getString(R.string.permission_suffix),
                callback, PermissionLists.getReadCalendarPermission());
    }

    /**
     * Asks for calendar write and read together, and the message names both permissions.
     */
    public void requestCalendarWritePermission(final PermissionCallback callback) {
        requestCommonPermissionConfirm(getString(R.string.write_calendar_desc),
                getString(R.string.permission_prefix) + "【" + getString(R.string.write_calendar) + "】和【" +
                        getString(R.string.read_calendar) + "】" + getString(R.string.permission_suffix),
                callback, PermissionLists.getWriteCalendarPermission(), PermissionLists.getReadCalendarPermission());
    }

    /**
     * Shows an explanatory dialog only when the camera permission is missing; if it is already
     * granted the callback runs at once.
     */
    public void requestCameraPermissionConfirm(final PermissionCallback callback) {
        if (invalidStatus()) return;
        if (!XXPermissions.isGrantedPermission(this, PermissionLists.getCameraPermission())) {
            DialogUtils.showHtmlMessageDialog(this, isNightMode(), getString(R.string.permission_request),
                    getString(R.string.camera_permission_desc), getString(R.string.cancel_permission),
                    getString(R.string.authorize), false, true, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String content) {
                            // Pressing authorize starts the system request; cancel does nothing,
                            // so the callback is not called.
                            requestCameraPermissionNoConfirm(callback);
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, null);
        } else {
            if (callback != null) {
                callback.onAllowed();
            }
        }
    }

    /**
     * Asks for the camera permission without first showing an explanation.
     */
    public void requestCameraPermissionNoConfirm(PermissionCallback callback) {
        if (invalidStatus()) return;
        XXPermissions.with(this).permission(PermissionLists.getCameraPermission()).request(new OnPermissionCallback() {
            @Override
            public void onResult(@NonNull List<IPermission> grantedList, @NonNull List<IPermission> deniedList) {
                // On denial the callback is not called; only a do-not-ask-again denial leads to a
                // toast and the app's settings page.
                if (!deniedList.isEmpty()) {
                    boolean doNotAskAgain = XXPermissions.isDoNotAskAgainPermission(BaseActivity.this, deniedList.get(0));
                    if (doNotAskAgain) {
                        ToastHelper.showShortToast(getString(R.string.camera_permission_denied));
                        XXPermissions.startPermissionActivity(BaseActivity.this, deniedList.get(0));
                    }
                } else {
                    if (callback != null) {
                        callback.onAllowed();
                    }
                }
            }
        });
    }

    /**
     * Shared flow for the permission helpers: the first string is the dialog body under a fixed
     * permission-request title, and the second is used only as the toast after a permanent denial.
     */
    public void requestCommonPermissionConfirm(String title, String message, final PermissionCallback callback, final IPermission... permissions) {
        if (invalidStatus()) return;
        // All permissions must be granted to skip the dialog; if even one is missing, all of them
        // are requested again.
        if (!XXPermissions.isGrantedPermissions(this, permissions)) {
            DialogUtils.showHtmlMessageDialog(this, isNightMode(), getString(R.string.permission_request),
                    title,
                    getString(R.string.cancel_permission),
                    getString(R.string.authorize), false, true, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String content) {
                            // Checked again because the user may confirm after the activity has
                            // started finishing.
                            if (invalidStatus()) return;
                            XXPermissions.with(BaseActivity.this).permissions(permissions).request(new OnPermissionCallback() {
                                @Override
                                public void onResult(@NonNull List<IPermission> grantedList, @NonNull List<IPermission> deniedList) {
                                    if (!deniedList.isEmpty()) {
                                        boolean doNotAskAgain = XXPermissions.isDoNotAskAgainPermission(BaseActivity.this, deniedList.get(0));
                                        if (doNotAskAgain) {
                                            // Only the first denied permission is checked for
                                            // do-not-ask-again, and only that one is opened in
                                            // settings.
                                            ToastHelper.showShortToast(message);
                                            XXPermissions.startPermissionActivity(BaseActivity.this, deniedList.get(0));
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onAllowed();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, null);
        } else {
            // All permissions are already granted, so the callback runs at once without a dialog.
            if (callback != null) {
                callback.onAllowed();
            }
        }
    }

    /**
     * Asks for fine and coarse location together; both must be granted before onAllowed runs.
     */
    public void requestLocationPermission(final PermissionCallback callback) {
        requestCommonPermissionConfirm(getString(R.string.location_desc),
                getString(R.string.permission_prefix) + "【" + getString(R.string.location) + "】" + getString(R.string.permission_suffix),
                callback, PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission());
    }

    /**
     * Non-forced form: shows the softer hint text, and a denial reaches no one because onDenied is
     * empty here.
     */
    public void requestManageFilePermission(final PermissionCallback callback) {
        requestManageFilePermission(false, new ManageFileCallback() {
            @Override
            public void onDenied() {

            }

            @Override
            public void onGranted() {
                if (callback != null) {
                    callback.onAllowed();
                }
            }
        });
    }

    /**
     * Asks for manage-external-storage with no explanation; onDenied runs on every denial, before
     * any settings redirect.
     */
    public void requestManageFilePermissionNoConfirm(final ManageFileCallback callback) {
        if (invalidStatus()) return;
        XXPermissions.with(this).permission(PermissionLists.getManageExternalStoragePermission()).request((grantedList, deniedList) -> {
            if (!deniedList.isEmpty()) {
                if (callback != null) {
                    callback.onDenied();
                }
                // The do-not-ask-again check and settings redirect happen only below Android 11;
                // from Android 11 on, a denial stops after onDenied.
                if (!isAndroidR()) {
                    boolean doNotAskAgain = XXPermissions.isDoNotAskAgainPermission(BaseActivity.this, PermissionLists.getManageExternalStoragePermission());
                    if (doNotAskAgain) {
                        ToastHelper.showShortToast(getString(R.string.files_permission_denied));
                        Activity activity = BaseActivity.this;
                        // Here the whole denied list is passed to the settings screen, unlike the
                        // camera and common flows, which pass only the first entry.
                        XXPermissions.startPermissionActivity(activity, deniedList);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onGranted();
                }
            }
        });
    }

    public void requestRecordAudioPermission(final PermissionCallback callback) {
        requestCommonPermissionConfirm(getString(R.string.record_audio_desc),
                getString(R.string.permission_prefix) + "【" + getString(R.string.record_audio) + "】" + getString(R.string.permission_suffix),
                callback, PermissionLists.getRecordAudioPermission());
    }

    /**
     * Only stores the flag for isDownloading; it starts or stops nothing.
     */
    public void setDownloading(boolean downloading) {
        this.isDownloading = downloading;
    }

    /**
     * Tints both the progress track and the thumb with the theme icon color; a null bar is
     * ignored.
     */
    public void setSeekBarIconColor(SeekBar seekBar) {
        if (seekBar == null) {
            return;
        }
        ColorStateList colorStateBlue = ColorStateList.valueOf(DrawableUtils.getThemeIconColor());
        seekBar.setProgressTintList(colorStateBlue);
        seekBar.setThumbTintList(colorStateBlue);
    }

    /**
     * Only the thumb is tinted; the track keeps its current tint.
     */
    public void setSwitchCompatColor(SwitchCompat switchCompat, int color) {
        switchCompat.setThumbTintList(ColorStateList.valueOf(color));
    }

    /**
     * Reuses one loading dialog; FLAG_KEEP_SCREEN_ON keeps the screen awake while it shows.
     */
    public void showDialog() {
        if (mDialog == null) {
            mDialog = new LoadingDialog(this);
        }

        Window window = mDialog.getWindow();
        if (window != null) {
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Avoids showing the same dialog twice; show failures, such as a window that is going
            // away, are printed and dropped.
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hint with no title, default button text and goSetting false, so it appears only while the
     * activity is resumed.
     */
    public void showHintDialog(String msg) {
        showHintDialog(msg, false);
    }

    /**
     * Array form with no confirm button, as a single-column list.
     */
    public void showListDialog(final String title, final CharSequence[] items, final DialogInterface.OnClickListener listener) {
        showListDialog(title, false, items, listener);
    }

    /**
     * Builds a non-cancellable privacy dialog: the user must press continue or exit, and each
     * press dismisses it before calling the matching listener method.
     */
    public void showPrivacyDialog(final PrivacyListener listener) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        // setCancelable(false) plus setCanceledOnTouchOutside(false) below means back and outside
        // taps cannot close it.
        privacyDialog = new AlertDialog.Builder(this, R.style.custom_dialog)
                .setTitle(null)
                .setView(view)
                .setCancelable(false)
                .create();
        privacyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView tvMsg = view.findViewById(R.id.tv_msg);
        // Links in the privacy text open inside the app through setHtmlWithLinks rather than going
        // to an external browser.
        setHtmlWithLinks(tvMsg, getString(R.string.privacy_dialog_msg));
        tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
        tvMsg.setClickable(true);
        TextView tvExit = view.findViewById(R.id.tv_exit);
        TextView tvContinue = view.findViewById(R.id.tv_continue);
        tvContinue.setOnClickListener(v -> {
            privacyDialog.dismiss();
            if (listener != null) {
                listener.onAgree();
            }
        });
        tvExit.setOnClickListener(v -> {
            privacyDialog.dismiss();
            if (listener != null) {
                listener.onReject();
            }
        });

        privacyDialog.setCanceledOnTouchOutside(false);

        try {
            privacyDialog.show();
        } catch (Exception e) {
            //ignore
        }

        // Width is set after show so the window attributes apply; with a 1080 px screen the dialog
        // is 972 px wide and as tall as its content.
        Window window = privacyDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (MediaUtils.getRealScreenWidth(this) * 0.9f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    /**
     * Default form makes both system bars transparent instead of colored.
     */
    protected void transBar(FragmentActivity activity) {
        transBar(activity, false);
    }

    /**
     * Creates the client if needed and always reapplies the current stored credentials, unlike
     * getSardine, which applies them only at creation.
     */
    public WebDavClient updateSardine() {
        String username = PreferenceUtils.getString2("sp_key_of_webdav_username");
        String password = PreferenceUtils.getString2("sp_key_of_webdav_pwd");
        if (sardine == null) {
            sardine = new WebDavClientImpl();
        }
        sardine.setCredentials(username, password);
        return sardine;
    }

    /**
     * Applies window insets to parent first, then, if they are not consumed, hands the same insets
     * object to each listed child.
     */
    public void validChildsFitWindowSystemProperty(final View parent, final View... childs) {
        ViewCompat.setOnApplyWindowInsetsListener(parent,
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        // The parent's own inset handling runs first; if it consumes them, the
                        // children never see them.
                        insets = ViewCompat.onApplyWindowInsets(v, insets);
                        if (insets.isConsumed()) {
                            return insets;
                        }
                        boolean consumed = false;
                        // Every child gets the same full insets, not what an earlier sibling left,
                        // and consumption is read from that shared object.
                        for (View child : childs) {
                            ViewCompat.dispatchApplyWindowInsets(child, insets);
                            if (insets.isConsumed()) {
                                consumed = true;
                            }
                        }
                        // If the check saw consumption, system window insets are reported as
                        // consumed so ancestors do not apply them again.
                        return consumed ? insets.consumeSystemWindowInsets() : insets;
                    }
                });
    }

    /**
     * Same as checkVip(false, callback), so no loading indicator is shown.
     */
    public void checkVip(final VipCheckCallback callback) {
        VipSyncUtils.checkVipStatus(false, this.getClass().getSimpleName(), callback);
    }

    /**
     * Deletes LitePal table and mind-map records that no note in Realm still references, together
     * with their child rows; compaction and the toast happen only when showToast is true.
     */
    public void clearDbCache(boolean showToast) {
        // All rows are loaded into memory at once, and each record below is checked against Realm
        // one at a time.
        List<NoteTable> mDbNoteTables = LitePal.findAll(NoteTable.class);
        List<NoteMapTable> mDbNoteMaps = LitePal.findAll(NoteMapTable.class);
        if (!CollectionUtils.isEmpty(mDbNoteTables)) {
            for (NoteTable table : mDbNoteTables) {
                // getRealm is called for each record, so a Realm closed in the middle is reopened;
                // if getRealm returns null, that is passed on to NoteRepository.
                if (!NoteRepository.isTableReferenced(getRealm(), table.getId())) {
                    LitePal.delete(NoteTable.class, table.getId());
                    // Rows and columns are matched by a string form of the id; for id 42 the
                    // filter becomes tableId = "42".
                    LitePal.deleteAll(NoteTableRow.class, "tableId = ?", table.getId() + "");
                    LitePal.deleteAll(NoteTableCol.class, "tableId = ?", table.getId() + "");
                }
            }
        }

        if (!CollectionUtils.isEmpty(mDbNoteMaps)) {
            for (NoteMapTable map : mDbNoteMaps) {
                if (!NoteRepository.isMindMapReferenced(getRealm(), map.getId())) {
                    LitePal.delete(NoteMapTable.class, map.getId());
                    // Mind-map nodes also use a column named tableId to point at their map.
                    LitePal.deleteAll(NoteMapNodeTable.class, "tableId = ?", map.getId() + "");
                }
            }
        }

        // With showToast false the Realm file is neither compacted nor reported, so
        // clearDbCache(false) only deletes records.
        if (showToast) {
            RealmConfiguration config = Realm.getDefaultConfiguration();
            if (config != null) {
                Realm.compactRealm(config);
            }
            ToastHelper.showShortToast(getString(R.string.clear_cache_done));
        }
    }

    /**
     * When forceNeed is true, stronger wording is shown, with Android 11 specific text, and a
     * cancel leads to a follow-up explanation; if the permission is already granted, onGranted
     * runs at once.
     */
    public void requestManageFilePermission(final boolean forceNeed, final ManageFileCallback callback) {
        if (invalidStatus()) return;
        if (!XXPermissions.isGrantedPermission(this, PermissionLists.getManageExternalStoragePermission())) {
            // With forceNeed the title, message and cancel label change; on Android 11 and later
            // the message is the Android R variant.
            DialogUtils.showHtmlMessageDialog(this, isNightMode(), getString(forceNeed ? R.string.manage_files_permission_required_title : R.string.manage_files_permission_title),
                    getString(forceNeed ? (isAndroidR() ? R.string.manage_files_permission_desc_android_r : R.string.manage_files_permission_desc) : R.string.manage_files_permission_hint),
                    getString(forceNeed ? R.string.no_thanks : R.string.cancel_permission),
                    getString(R.string.authorize), true, true, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String content) {
                            requestManageFilePermissionNoConfirm(callback);
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling the non-forced dialog does nothing and calls no callback.
                            if (forceNeed) {
                                // The follow-up dialog is opened after 300 ms instead of straight
                                // away.
                                AsyncUtils.delay(300L, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) {
                                        DialogUtils.showScrollableMessageDialog(BaseActivity.this, isNightMode(), getString(R.string.cloud_backup_hint_title), getString(R.string.manage_files_denied_msg),
                                                true, true, new DialogUtils.TextInputListener() {
                                                    @Override
                                                    public void onConfirm(String content) {
                                                        // Confirming the follow-up only stores a preference
                                                        // flag; it does not ask for the permission again.
                                                        PreferenceUtils.putBoolean2("sp_key_of_data_permission_cancel", true);
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }
                                                }, null);
                                    }
                                });
                            }
                        }
                    }, null);
        } else {
            if (callback != null) {
                callback.onGranted();
            }
        }
    }

    /**
     * The hint is shown with no title and default button text, and can be cancelled; goSetting
     * true lets it show while the activity is not resumed.
     */
    public void showHintDialog(final String msg, final boolean goSetting) {
        showHintDialog(null, msg, null, goSetting, true, null);
    }

    /**
     * List form with no confirm button, as a single-column list.
     */
    public void showListDialog(final String title, final List<CharSequence> items, final DialogInterface.OnClickListener listener) {
        showListDialog(title, false, false, items, listener);
    }

    /**
     * The try around everything means a failure from the bar library leaves the bars unchanged
     * instead of crashing the caller.
     */
    protected void transBar(FragmentActivity activity, boolean needColor) {
        try {
            boolean isNightMode = isNightMode();
            // Colored mode gives both bars the day or night color resource; light(!isNightMode)
            // picks dark icons in day mode and light icons in night mode.
            if (needColor) {
                UltimateBarX.Companion.with(activity)
                        .light(!isNightMode).colorRes(isNightMode ? R.color.status_bar_night : R.color.status_bar_day)
                        .lvLightColorRes(isNightMode ? R.color.status_bar_night : R.color.status_bar_day)
                        .fitWindow(true)
                        .applyStatusBar();
                UltimateBarX.Companion.with(activity)
                        .light(!isNightMode).colorRes(isNightMode ? R.color.status_bar_night : R.color.status_bar_day)
                        .lvLightColorRes(isNightMode ? R.color.status_bar_night : R.color.status_bar_day)
                        .fitWindow(true)
                        .applyNavigationBar();
            } else {
                // Transparent mode lets the content draw under both bars, with icon contrast still
                // following day or night mode.
                UltimateBarX.Companion.with(activity)
                        .transparent()
                        .light(!isNightMode)
                        .lvLightColor(Color.TRANSPARENT)
                        .applyStatusBar();
                UltimateBarX.Companion.with(activity)
                        .transparent()
                        .light(!isNightMode)
                        .lvLightColor(Color.TRANSPARENT)
                        .applyNavigationBar();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds title, cancellability and a confirm listener, keeping the default button text.
     */
    public void showHintDialog(final String title, final String msg, final boolean goSetting, final boolean hasCancel, final OnConfirmListener listener) {
        showHintDialog(title, msg, null, goSetting, hasCancel, listener);
    }

    /**
     * Converts the array into a list so every array overload ends in the list-based builder.
     */
    public void showListDialog(final String title, final boolean hasBtn, final CharSequence[] items, final DialogInterface.OnClickListener listener) {
        showListDialog(title, hasBtn, false, Arrays.asList(items), listener);
    }

    /**
     * Plain-text form; asHtml is false.
     */
    public void showHintDialog(final String title, final String msg, final String btnText, final boolean goSetting, final boolean hasCancel, final OnConfirmListener listener) {
        showHintDialog(title, msg, btnText, goSetting, false, hasCancel, listener);
    }

    /**
     * Array form that also takes the grid option.
     */
    public void showListDialog(final String title, final boolean hasBtn, final boolean isGrid, final CharSequence[] items, final DialogInterface.OnClickListener listener) {
        showListDialog(title, hasBtn, isGrid, Arrays.asList(items), listener);
    }

    /**
     * Builds and shows a one-button hint dialog; nothing is shown unless the activity is resumed
     * or goSetting is true.
     */
    public void showHintDialog(final String title, final String msg, final String btnText, final boolean goSetting, final boolean asHtml, final boolean hasCancel, final OnConfirmListener listener) {
        // goSetting only bypasses the visibility check; the rest of the dialog does not depend on
        // it.
        if (isActVisible || goSetting) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_hint, null);
            me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
            boolean isNightMode = isNightMode();
            view.findViewById(R.id.left_top_layout).setBackgroundResource(isNightMode ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
            // hasCancel controls both the back key and outside touches (set below), so false
            // forces a press on the confirm button.
            mTwoBtnD = new AlertDialog.Builder(this, R.style.custom_dialog)
                    .setTitle(null)
                    .setView(view)
                    .setCancelable(hasCancel)
                    .create();
            mTwoBtnD.requestWindowFeature(Window.FEATURE_NO_TITLE);
            TextView tvTitle = view.findViewById(R.id.tv_title);
            View dialogTitleDivider = view.findViewById(R.id.two_btn_title_divider);
            // An empty or null title hides both the title view and its divider.
            tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            dialogTitleDivider.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            tvTitle.setText(title);
            Button btnConfirm = view.findViewById(R.id.btn_confirm);
            // A null btnText keeps the label from the layout.
            if (btnText != null) {
                btnConfirm.setText(btnText);
            }
            TextView tvMsg = view.findViewById(R.id.tv_msg);
            // Gravity can only be picked after layout gives a line count, and the listener removes
            // itself so this happens once.
            tvMsg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int lineCount = tvMsg.getLineCount();
                    // One line of text is centered; two or more lines are aligned to the start
                    // edge and centered vertically.
                    tvMsg.setGravity(lineCount > 1 ? (Gravity.START | Gravity.CENTER_VERTICAL) : Gravity.CENTER);
                    tvMsg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            // In HTML mode links become tappable through LinkMovementMethod and open in the
            // default handler; setHtmlWithLinks is not used here.
            if (asHtml) {
                tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
                tvMsg.setText(Html.fromHtml(msg));
                tvMsg.setClickable(true);
            } else {
                tvMsg.setText(msg);
            }
            // The dialog is dismissed before the listener runs, so the listener may open another
            // dialog.
            btnConfirm.setOnClickListener(v -> {
                mTwoBtnD.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            });
            mTwoBtnD.setCanceledOnTouchOutside(hasCancel);

            // Show failures are dropped; the width is still set on the window afterwards.
            try {
                mTwoBtnD.show();
            } catch (Exception e) {
                //ignore
            }
            // Same sizing as the other dialogs: 90% of the real screen width, content height.
            Window window = mTwoBtnD.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = (int) (MediaUtils.getRealScreenWidth(this) * 0.9f);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * Builds the list dialog in a one-column or two-column grid and reports the tapped index; a
     * call while a list dialog is showing, or after the activity is destroyed, is ignored.
     */
    public void showListDialog(final String title, final boolean hasBtn, final boolean isGrid, final List<CharSequence> items, final DialogInterface.OnClickListener listener) {
        if (!me.zhouzhuo810.magpiex.utils.ActivityUtils.isDestroyed(this)) {
            // Only one list dialog at a time: a request made while one is showing is dropped, not
            // queued.
            if (mListDialog == null || !mListDialog.isShowing()) {
                View view = LayoutInflater.from(this).inflate(R.layout.layout_list_dialog, null);
                me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
                mListDialog = new AlertDialog.Builder(this, R.style.custom_dialog)
                        .setTitle(null)
                        .setView(view)
                        .setCancelable(true)
                        .create();
                mListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Button btnConfirm = view.findViewById(R.id.btn_confirm);
                View bottomDivider = view.findViewById(R.id.bottom_divider);
                // The divider under the list is shown only in grid mode.
                bottomDivider.setVisibility(isGrid ? View.VISIBLE : View.GONE);
                bottomDivider.setBackgroundResource(isNightMode() ? R.color.line_night_dark : R.color.line_day_light);

                TextView tvTitle = view.findViewById(R.id.tv_title);
                View dialogTitleDivider = view.findViewById(R.id.two_btn_title_divider);
                RecyclerView rv = view.findViewById(R.id.rv);
                // Without the button, its divider is hidden too, so taps on items or outside are
                // the only ways to close the dialog.
                if (!hasBtn) {
                    btnConfirm.setVisibility(View.GONE);
                    view.findViewById(R.id.v_divider).setVisibility(View.GONE);
                }
                if (isGrid) {
                    rv.setLayoutManager(new FixGridLayoutManager(this, 2));
                } else {
                    rv.setLayoutManager(new FixLinearLayoutManager(this));
                }
                // The adapter gets the list as passed; the position reported on a click is an
                // index into that list.
                ListDialogAdapter adapter = new ListDialogAdapter(this, items);
                adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        // Closed before the listener runs; the listener still receives this dialog
                        // object, now dismissed, as its first argument.
                        closeListDialog();
                        if (listener != null) {
                            listener.onClick(mListDialog, position);
                        }
                    }
                });
                rv.setAdapter(adapter);
                // A null title hides the title bar, but an empty string still shows an empty bar.
                if (title != null) {
                    tvTitle.setText(title);
                } else {
                    dialogTitleDivider.setVisibility(View.GONE);
                    tvTitle.setVisibility(View.GONE);
                }
                // Title, button and divider colors follow night mode; both branches end with
                // reloadConfig on the adapter.
                if (isNightMode()) {
                    tvTitle.setTextColor(ResourceUtils.getResourceInt(R.color.tool_icon_default_night));
                    DrawableUtils.setViewBackgroundColor(tvTitle, Color.parseColor("#222222"));
                    btnConfirm.setBackgroundColor(ResourceUtils.getResourceInt(R.color.dialog_bg_night));
                    dialogTitleDivider.setBackgroundColor(ResourceUtils.getResourceInt(R.color.line_night_dark));
                    adapter.reloadConfig();
                } else {
                    DrawableUtils.setViewBackgroundColor(tvTitle, Color.parseColor("#efefef"));
                    tvTitle.setTextColor(ResourceUtils.getResourceInt(R.color.text_main_day));
                    btnConfirm.setBackgroundColor(ResourceUtils.getResourceInt(R.color.dialog_bg_day));
                    dialogTitleDivider.setBackgroundColor(ResourceUtils.getResourceInt(R.color.line_day_light));
                    adapter.reloadConfig();
                }
                // The optional button only dismisses the dialog; it never calls the listener.
                btnConfirm.setOnClickListener(v -> mListDialog.dismiss());
                mListDialog.setCanceledOnTouchOutside(true);

                try {
                    mListDialog.show();
                } catch (Exception e) {
                    //ignore
                }
                // Sized after show, like the other dialogs: 90% of the real screen width and
                // content height.
                Window window = mListDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = (int) (MediaUtils.getRealScreenWidth(this) * 0.9f);
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                }
            }
        }
    }

    /**
     * chooseFont and switchDayNightMode are empty hooks; switchDayNightMode runs on each
     * NightModeChangeEvent.
     */
    public void chooseFont() {

    }

    /**
     * Returns the activity itself.
     */
    public Activity getContext() {
        return this;
    }

    @Override
    public boolean shouldSupportMultiLanguage() {
        return true;
    }

    public void switchDayNightMode() throws Exception {

    }

    /**
     * Receives the VIP and sync status that VipSyncUtils.checkVipStatus reports for the calling
     * activity.
     */
    public interface VipCheckCallback {
        void onVipChecked(boolean isUnlockAdvanced, boolean isUnlockExport, int maxNoteBookCount, boolean autoAdvancedSync, boolean webConfigOk, boolean isLoginAliyun, boolean hasSyncDir, int maxSchedule, List<String> shareList, long share, String sharePwd, long shareExpireDate);
    }

    /**
     * judgeEditListener passes true when the first list option is picked, and false when no
     * question was asked or another option was picked.
     */
    public interface EditJudgeListener {
        void onJudged(boolean notNeed);
    }

    /**
     * requestManageFilePermissionNoConfirm calls onDenied on every denial and onGranted on
     * success; it is also called directly when the permission is already held.
     */
    public interface ManageFileCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Called only when the requested permissions are granted; there is no denial callback, so
     * callers hear nothing on refusal or cancel.
     */
    public interface PermissionCallback {
        void onAllowed();
    }

    /**
     * Called after the privacy dialog is dismissed: onAgree for continue, onReject for exit.
     */
    public interface PrivacyListener {
        void onAgree();

        void onReject();
    }

    /**
     * Called after the hint dialog's confirm button has dismissed it.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }
}
