/*
 * The app's home screen: a two-page pager with the directory list on page 0 and the note list on
 * page 1, and the lifecycle hooks that drive background work. On start it checks the app
 * signature, then signs in and checks for updates, which leads into the storage-permission and
 * data-restore flow. On resume it checks whether a backup or cloud restore is due. Exporting
 * selected notes or connecting a PC starts a local transfer server; its start callback turns the
 * stored QR paths into URLs shown in a QR dialog. EventBus events from other screens come back in
 * through the MAIN-thread subscribers to trigger backup, restore checks, re-creation and list
 * refreshes.
 */
package me.zhouzhuo810.zznote.view.act;

import theme.DisposableHolder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.google.zxing.WriterException;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.NumberUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.CheckUpdateEntity;
import me.zhouzhuo810.zznote.api.entity.SignResultEntity;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.ChooseBackup;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.BackupEvent;
import me.zhouzhuo810.zznote.event.CheckRestoreEvent;
import me.zhouzhuo810.zznote.event.DataRestoreOkEvent;
import me.zhouzhuo810.zznote.event.DefDirEvent;
import me.zhouzhuo810.zznote.event.NewNoteEvent;
import me.zhouzhuo810.zznote.event.ReCreateEvent;
import me.zhouzhuo810.zznote.event.RestoreEvent;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.ApkDownloadUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.BackupRestorer;
import me.zhouzhuo810.zznote.utils.AliyunCloudUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.BackupUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.BackupUtils2;
import me.zhouzhuo810.zznote.utils.ScanResultHandler;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.other.CaptureActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingActivity;
import me.zhouzhuo810.zznote.view.fragment.NoteDirFragment;
import me.zhouzhuo810.zznote.view.fragment.NoteListFragment;
import me.zhouzhuo810.zznote.widget.ZzViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import swipeback.SwipeBackSupport;
import cloudapi.AliyunCloudApi;
import net.TransferServer;
import popup.PopupManager;

public class MainViewPagerActivity extends BaseActivity {
    /**
     * Loading-style holder built in initView; switchDayNightMode re-themes it, so it must exist
     * before that call.
     */
    private DisposableHolder loadingDialog;
    /**
     * Local transfer server, created lazily in onResume and reused; onServerStart, onServerStop
     * and onServerError are its callbacks back into this activity.
     */
    private TransferServer transferServer;


    private ZzViewPager viewPager;
    /**
     * Time of the last back press that only showed the exit toast; a second press within 2000 ms
     * of it finishes the activity.
     */
    private long lastBackPressTime;

    /**
     * Server-relative path of the main QR target for the next onServerStart. When it is empty,
     * onServerStart shows only the IP address instead of a QR dialog.
     */
    private String pcQrPath;
    /**
     * Optional second QR target; when set, onServerStart shows a two-tab dialog instead of a
     * single QR.
     */
    private String pcQrPathAlt;

    /**
     * Update downloader kept across update checks so a repeated check restarts it only when it is
     * not already downloading.
     */
    private ApkDownloadUtils apkDownloader;

    static {
        // Loads the native library that provides checkSign, which getLayoutId calls before any
        // layout is returned.
        System.loadLibrary("zznote");
    }

    public native boolean checkSign(Context context);

    private void recheckDataPermission() {
        checkDataPermission(false);
    }

    /**
     * Runs the storage-permission step unless permission is missing and the user has already
     * declined it once. A device id that parses to a time within the last 480000 ms skips the step
     * unless checkUpdateAfter forces it. For example, an id created 300000 ms ago gives 300000 <=
     * 480000 and returns early. On grant, legacy backups are copied off the main thread, and
     * prepareNoteData runs after that completes.
     */
    private void checkDataPermission(boolean checkUpdateAfter) {
        if (hasStoragePermission() || !PreferenceUtils.getBoolean2("sp_key_of_data_permission_cancel", false)) {
            String deviceId = DeviceUtils.getDeviceId();
            if (MagpieStrings.isEmpty(deviceId)) {
                // With no device id, the current time in milliseconds becomes the id and is
                // stored, so the 480000 ms window below counts from this first run.
                deviceId = "" + System.currentTimeMillis();
                PreferenceUtils.putString2("sp_key_of_device_id", deviceId);
            }
            long hash = NumberUtils.parseLong(deviceId);
            if (System.currentTimeMillis() - hash <= 480000 && !checkUpdateAfter) {
                return;
            }

            requestManageFilePermission(true, new ManageFileCallback() {
                @Override
                public void onDenied() {
                    // Remembers the refusal so later calls here and in onBackupEvent stop asking
                    // while the permission is still missing.
                    PreferenceUtils.putBoolean2("sp_key_of_data_permission_cancel", true);
                }

                @Override
                public void onGranted() {
                    AsyncUtils.runAsync(1, (i -> {
                        FileUtils.copyLegacyBackups();
                        return true;
                    }), s -> {
                        prepareNoteData();
                    }, s -> {});
                }
            });
        }
    }

    /**
     * Runs only after the first visit to the home page. If a backup is in progress it goes on to
     * the update check; otherwise it prompts a backup unless the only note is the welcome note.
     */
    private void checkHomeEntryState() {
        boolean isFirstEnter = PreferenceUtils.getBoolean2("sp_key_of_is_fist_enter_home_page", true);
        if (!isFirstEnter) {
            boolean isDataRestoring = MyApplication.isIsBackuping();
            if (isDataRestoring) {
                checkUpdateOnStart();
            } else {
                Realm realm = getRealm();
                long noteCount = NoteRepository.countNotes(realm);
                if (noteCount != 1 || !NoteRepository.hasWelcomeNote(realm)) {
                    //检查备份
                    promptBackup();
                }
            }
        }
    }

    /**
     * Forces the fixed dir id 123 as the selected directory when the current directory is
     * password-protected or the reset-on-exit preference is on. Otherwise it leaves the selection
     * alone. DefDirEvent is posted only when syncSetSelect is false: at once if no change is
     * needed, or after the async transaction commits. With syncSetSelect true, as in onDestroy,
     * nothing is posted.
     */
    private void selectDefaultDir(boolean syncSetSelect) {
        boolean secOpen = isDirPasswordProtected();
        long defDirId = 123;
        if (secOpen || PreferenceUtils.getBoolean2("sp_key_of_is_enable_exit_def_dir", false)) {
            PreferenceUtils.putLong2("sp_key_of_selected_dir_id_new", defDirId);
            // Drops any stored directory password along with the reset, so the forced directory is
            // not treated as unlocked.
            PreferenceUtils.removeValue("sp_key_of_selected_dir_pwd");
        } else {
            if (!syncSetSelect) {
                EventBus.getDefault().post(new DefDirEvent());
            }
            return;
        }
        getRealm().executeTransactionAsync(realm -> {
            RealmResults<NoteDir> results = realm.where(NoteDir.class)
                    .sort("sortNum", Sort.ASCENDING)
                    .findAll();
            if (results != null) {
                for (int i = 0; i < results.size(); i++) {
                    NoteDir noteDir = results.get(i);
                    if (noteDir != null) {
                        // Clears the flag on every other directory so that exactly one row, the
                        // one with id 123 if it exists, ends up selected.
                        noteDir.setSelected(noteDir.getId() == defDirId);
                        if (noteDir.getId() == defDirId) {
                            PreferenceUtils.putString2("sp_key_of_selected_dir_name", noteDir.getName());
                        }
                    }
                }
            }
        }, () -> {
            if (!syncSetSelect) {
                EventBus.getDefault().post(new DefDirEvent());
            }
        });
    }

    /**
     * Sends a sign-in with device id, version and channel when a server address is configured,
     * bound to this activity's lifecycle. A code of 0 shows the server message, and a data entry
     * marked closed finishes the activity. Failures are ignored.
     */
    private void doSignIn() {
        String serverAddress = DeviceUtils.getServerAddress();
        if (TextUtils.isEmpty(serverAddress)) {
            return;
        }
        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
        String ver = DeviceUtils.getVersionName();
        String channel = DeviceUtils.getChannel();
        AliyunCloudApi.getInstance().signIn(serverAddress, deviceId, ver, channel)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(
                    AndroidLifecycleScopeProvider.from(this)
                )).subscribe(signResultEntity -> {
            if (signResultEntity != null) {
                if(signResultEntity.getCode() == 0){
                    ToastHelper.showShortToast(signResultEntity.getMsg());
                    SignResultEntity.DataEntity data = signResultEntity.getData();
                    if (data != null && data.isClose()) {
                        finish();
                    }
                }
            }
        }, s -> {});
    }

    private void checkUpdateOnStart() {
        checkUpdate(false);
    }

    /**
     * Queries for an update at most once per 0.5 * 60 * 60 * 1000 = 1800000 ms since the stored
     * last-check time. Every path that does not start an automatic download falls through to
     * checkDataPermission. These paths are a skipped check, a non-1 code, an update that is not
     * automatic, and a network error. A reply with code 1 and null data does nothing further.
     */
    private void checkUpdate(boolean checkUpdateAfter) {
        long lastCheckUpdateTime = PreferenceUtils.getLongOrDefault("sp_key_of_last_check_update_time", 0L);
        if (System.currentTimeMillis() - lastCheckUpdateTime > 0.5 * 60 * 60 * 1000) { //半小时检查一次更新
            AliyunCloudApi.getInstance().checkUpdate(false, Build.BRAND)
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(
                        AndroidLifecycleScopeProvider.from(this)
                    )).subscribe(checkUpdateEntity -> {
                if (checkUpdateEntity.getCode() == 1) {
                    CheckUpdateEntity.DataEntity data = checkUpdateEntity.getData();
                    if (data != null) {
                        if (data.isNeedAuto()) {
                            if (apkDownloader == null) {
                                // The first automatic update creates the downloader; later checks
                                // reuse it and restart it only when idle.
                                apkDownloader = ApkDownloadUtils.create(this, data, false);
                            } else {
                                if (!apkDownloader.isDownloading()) {
                                    apkDownloader.start();
                                }
                            }
                        } else {
                            checkDataPermission(checkUpdateAfter);
                        }
                    }
                } else {
                    checkDataPermission(checkUpdateAfter);
                }
            }, (throwable -> checkDataPermission(checkUpdateAfter)));
        } else {
            checkDataPermission(checkUpdateAfter);
        }
    }

    /**
     * Stop and release are guarded separately so a failure in stop still lets release run; the
     * field is kept, and onResume resumes it.
     */
    private void stopPcConnection() {
        if (transferServer != null) {
            try {
                transferServer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                transferServer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the UTF-8 bytes to an ISO-8859-1 string so each byte becomes one character. This
     * keeps the QR payload byte-for-byte equal to the UTF-8 text when the encoder writes Latin-1.
     * The output is an 800 by 800 pixel bitmap.
     */
    private Bitmap createQrBitmap(String codeContent) throws WriterException {
        com.journeyapps.barcodescanner.BarcodeEncoder encoder = new com.journeyapps.barcodescanner.BarcodeEncoder();
        return encoder.encodeBitmap(new String(codeContent.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1")),
                com.google.zxing.BarcodeFormat.QR_CODE, 800, 800);
    }

    /**
     * Builds the QR bitmap off the main thread and sets it on the view only while this activity's
     * lifecycle scope is active; encoding errors are printed, not shown.
     */
    private void loadQrImage(String url, ImageView imageView) {
        Observable.just(url)
                .map(this::createQrBitmap)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(
                        AndroidLifecycleScopeProvider.from(this)
                ))
                .subscribe(bitmap -> {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * True only when the password feature is on and the selected directory (default id 123) exists
     * and has a non-null password.
     */
    private boolean isDirPasswordProtected() {
        boolean enablePwd = PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false);
        if (enablePwd) {
            long defDirId = PreferenceUtils.getLongOrDefault("sp_key_of_selected_dir_id_new", 123);
            NoteDir defDir = NoteRepository.findDirById(getRealm(), defDirId);
            return defDir != null && defDir.getPassword() != null;
        }
        return false;
    }

    /**
     * Called from onResume and only with storage permission. Without the auto-sync preference it
     * just prompts a backup when one is due. With auto-sync and cloud backup enabled, it looks up
     * the newest backup. If that backup's name is not found by BackupUtils.backupExists, a
     * RestoreEvent is posted, but only while no restore or backup is running. If it is found, a
     * backup is prompted when due. With auto-sync on but cloud backup off, nothing happens.
     */
    private void checkAutoBackup() {
        if (hasStoragePermission()) {
            if (!PreferenceUtils.getBoolean2("SP_KEY_OF_IS_AUTO_SYNC", false)) {
                if (shouldBackupNow()) {
                    promptBackup();
                }
                return;
            }
            if (VipSyncUtils.isCloudBackupEnabled()) {
                BackupRestorer.chooseLatestBackup(this, new BackupRestorer.ChooseCallback() {
                    @Override
                    public void onNoBackup() {
                        if (shouldBackupNow()) {
                            promptBackup();
                        }
                    }

                    @Override
                    public void onBackupChosen(ChooseBackup chooseBackup) {
                        boolean backupExists = BackupUtils.backupExists(chooseBackup.getName());
                        if (!backupExists) {
                            boolean isNeedSync = !MyApplication.isIsRestoring() && !MyApplication.isIsBackuping();
                            if (isNeedSync) {
                                EventUtils.post(new RestoreEvent());
                            }
                        } else if (shouldBackupNow()) {
                            promptBackup();
                        }
                    }
                });
            }
        }
    }

    /**
     * Needs storage permission. A database holding only the welcome note counts as fresh. If
     * backup files exist, the user is offered the settings screen, opened with the fromRemark
     * extra, to restore them. For any other database, the latest image backup is restored off the
     * main thread, bound to ON_DESTROY, with results and errors ignored.
     */
    private void prepareNoteData() {
        if (!hasStoragePermission()) {
            return;
        }
        Realm realm = getRealm();
        long noteCount = NoteRepository.countNotes(realm);
        if (noteCount == 1 && NoteRepository.hasWelcomeNote(realm)) {
            int count = FileUtils.countBackupFiles();
            if (count > 0) {
                DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(R.string.remark),
                        getString(R.string.restore_detected_hint_comment), false, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String text) {
                                startActivity(new Intent(MainViewPagerActivity.this, SettingActivity.class).putExtra("fromRemark", true));
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        } else {
            Observable.just("")
                    .map(s -> {
                        FileUtils.restoreLatestImageBackup();
                        return true;
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(
                            AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)
                    ))
                    .subscribe(s -> {
                    }, s -> {
                    });
        }

    }

    /**
     * Decides whether a backup is due from the interval choice stored under
     * sp_key_of_back_up_time. The choices are 0 for 5 days, 1 for 10, 2 for 20, 3 for 30, 4 for 2
     * days, 5 for 1 day, 6 for 12 hours and 7 for 6 hours. When the interval has not passed, the
     * choice is unknown, or hints are off, the answer falls back to VipSyncUtils.needsAutoSync().
     * With no stored backup time the last time is 0, so any interval has passed.
     */
    private boolean shouldBackupNow() {
        boolean hintEnabled = PreferenceUtils.getBoolean2("sp_key_of_is_backup_hint", true);
        if (hintEnabled) {
            long lastBackupTime = PreferenceUtils.getLongOrDefault("sp_key_of_last_back_up_time", 0L);

            switch (PreferenceUtils.getIntOrDefault("sp_key_of_back_up_time", 0)) {
                case 0:
                    if (System.currentTimeMillis() - lastBackupTime > 1000 * 60 * 60 * 24 * 5) {
                        return true;
                    }
                    break;
                case 1:
                    if (System.currentTimeMillis() - lastBackupTime > 1000 * 60 * 60 * 24 * 10) {
                        return true;
                    }
                    break;
                case 2:
                    if (System.currentTimeMillis() - lastBackupTime > 1000 * 60 * 60 * 24 * 20) {
                        return true;
                    }
                    break;
                case 3:
                    // The 30-day product, 2592000000 ms, exceeds the int maximum of 2147483647, so
                    // the long literal is needed here. The shorter intervals, up to 1728000000 for
                    // 20 days, still fit in int.
                    if (System.currentTimeMillis() - lastBackupTime > 1000L * 60 * 60 * 24 * 30) {
                        return true;
                    }
                    break;
                case 4:
                    if (System.currentTimeMillis() - lastBackupTime > 1000 * 60 * 60 * 24 * 2) {
                        return true;
                    }
                    break;
                case 5:
                    if (System.currentTimeMillis() - lastBackupTime > 1000 * 60 * 60 * 24) {
                        return true;
                    }
                    break;
                case 6:
                    if (System.currentTimeMillis() - lastBackupTime > 1000 * 60 * 60 * 12) {
                        return true;
                    }
                    break;
                case 7:
                    if (System.currentTimeMillis() - lastBackupTime > 1000 * 60 * 60 * 6) {
                        return true;
                    }
                    break;
            }
            return VipSyncUtils.needsAutoSync();
        }
        return VipSyncUtils.needsAutoSync();
    }

    /**
     * Starts a non-interactive backup with a toast unless one is already running or the database
     * holds only the welcome note, so an empty install never overwrites a real backup.
     */
    private void promptBackup() {
        boolean isBackuping = MyApplication.isIsBackuping();
        if (!isBackuping && (NoteRepository.countNotes(getRealm()) != 1 || !NoteRepository.hasWelcomeNote(getRealm()))) {
            ToastHelper.showToast(getString(R.string.start_backup_autoly));
            BackupUtils.backup(this, false);
        }
    }

    /**
     * Opens the scanner with the back camera, a beep and no saved barcode image; the result comes
     * back through onActivityResult.
     */
    private void startScanCapture() {
        // The served IntentIntegrator takes no screen title and no scan-line drawable.
        com.google.zxing.integration.android.IntentIntegrator ig = new com.google.zxing.integration.android.IntentIntegrator(this);
        ig.setCaptureActivity(CaptureActivity.class);
        ig.setPrompt(getString(R.string.align_qr_code_hint));
        ig.setCameraId(0);
        ig.setBeepEnabled(true);
        ig.setBarcodeImageEnabled(false);
        ig.initiateScan();
    }

    private void showQrDialog(String url) {
        showDualQrDialog(url, null);
    }

    /**
     * Shows the QR dialog only when no secure-view dialog is already open, so repeated server
     * starts do not stack dialogs. Tab 1 shows the first image and tab 2 the second. The tab bar
     * is hidden when there is no alternate URL. The loading dialog is closed first. Dismissing the
     * dialog rescans the share directory and stops the transfer server.
     */
    private void showDualQrDialog(String primaryUrl, String alternateUrl) {
        boolean visible = DialogUtils.isSecureViewDialogShowing();
        if (!visible) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_qr, null);
            ResourceUtils.scaleView(view);

            ImageView imageView1 = view.findViewById(R.id.iv_qr_1);
            ImageView imageView2 = view.findViewById(R.id.iv_qr_2);
            RadioGroup radioGroup =  view.findViewById(R.id.tab_of_qr);
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.tab_2) {
                    imageView1.setVisibility(View.GONE);
                    imageView2.setVisibility(View.VISIBLE);
                } else {
                    imageView1.setVisibility(View.VISIBLE);
                    imageView2.setVisibility(View.GONE);
                }
            });
            radioGroup.check(R.id.tab_1);
            view.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
                DialogUtils.dismissSecureViewDialog();
            });
            if (primaryUrl != null) {
                loadQrImage(primaryUrl, imageView1);
            }
            if (alternateUrl != null) {
                loadQrImage(alternateUrl, imageView2);
            } else {
                radioGroup.setVisibility(View.GONE);
            }
            closeDialog();
            DialogUtils.showSecureViewDialog(this, view, true, null, (dialog) -> {
                FileUtils.scanFile(FileUtils.getShareDir().getAbsolutePath());
                if (transferServer != null) {
                    transferServer.stop();
                }
            });
        }
    }

    /**
     * Page 0 is the directory fragment, per the adapter in initView.
     */
    public void selectFirstTab() {
        viewPager.setCurrentItem(0);
    }

    /**
     * Moves to the note list page and posts UpdateNoteListEvent so the list reloads for the
     * current directory.
     */
    public void selectNoteTab(boolean needAnim) {
        viewPager.setCurrentItem(1, needAnim);
        EventBus.getDefault().post(new UpdateNoteListEvent());
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Ctrl+N without Shift is consumed here to start a new note; any other shortcut goes to
        // the default handling.
        if (event.isCtrlPressed() && event.getKeyCode() == KeyEvent.KEYCODE_N) {
            if (!event.isShiftPressed()) {
                EventUtils.post(new NewNoteEvent());
                return true;
            }
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    /**
     * Starting a connection clears both QR paths. As a result onServerStart finds pcQrPath empty
     * and shows the IP address hint instead of a QR. Stopping asks for confirmation first, and
     * onServerStop resets the flag.
     */
    public void toggleConnectPc() {
        boolean isConnectPc = MyApplication.isIsConnectPc();
        if (!isConnectPc) {
            MyApplication.setIsConnectPc(true);
            pcQrPath = null;
            pcQrPathAlt = null;
            if (transferServer != null) {
                transferServer.start();
            }
        } else {
            DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(R.string.menu), getString(R.string.cancel_connect_hint), true, new DialogUtils.TextInputListener() {
                @Override
                public void onConfirm(String text) {
                    if (transferServer != null) {
                        transferServer.stop();
                    }

                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        transBar(this);
        try {
            if (Debug.isDebuggerConnected()) {
                finish();
                return 0;
            }
        } catch (Exception e) {
        }
        if (!checkSign(this)) {
            finish();
            return 0;
        }
        return R.layout.activity_vpager_main_home;
    }

    /**
     * Expects a list of NoteSortBean; any other element type fails the cast. The ids of selected
     * items are exported into an archive named after the current time to the second. With nothing
     * selected, it shows a toast and closes the loading dialog. On success the QR paths are set
     * and the connect flag is cleared before the server starts. That lets onServerStart build the
     * QR dialog rather than the IP hint.
     */
    public void backupSelectedNotes(List list) {
        if (list != null) {
            showDialog();
             List<Long> ids = new ArrayList<>();
            for (Object obj : list) {
                NoteSortBean bean = (NoteSortBean) obj;
                if (bean.isSelected()) {
                    ids.add(bean.getId());
                }
            }
            if (ids.size() == 0) {
                ToastHelper.showShortToast(getString(R.string.title_not_null_of_post));
                closeDialog();
                 return;
             }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
            Long[] finalIds = new Long[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                finalIds[i] = ids.get(i);
            }
            BackupUtils2.exportNotesZip(sdf.format(new Date()), finalIds, new BackupUtils2.ZipExportCallback() {
                @Override
                public void onStart() {
                    // Clears stale paths so a failed or partial export cannot show the previous
                    // export's QR codes.
                    pcQrPathAlt = null;
                    pcQrPath = null;
                }

                @Override
                public void onSuccessWithZip(String zipFileName, String qPath, String qJsonPath, String qTxtPath) {
                    if (transferServer != null) {
                        pcQrPath = qPath;
                        pcQrPathAlt = qTxtPath;
                        MyApplication.setIsConnectPc(false);
                        transferServer.start();
                    } else {
                        // With no server, nothing will call onServerStart to close the dialog, so
                        // it is closed here.
                        closeDialog();
                    }
                }

                @Override
                public void onSuccess(String fileName, String qJsonPath) {
                    if (transferServer != null) {
                        pcQrPath = qJsonPath;
                        pcQrPathAlt = null;
                        MyApplication.setIsConnectPc(false);
                        transferServer.start();
                    } else {
                        closeDialog();
                    }
                }

                @Override
                public void onFail(String error) {
                    if (error != null) {
                        ToastHelper.showShortToast(error);
                    }
                    closeDialog();
                }
            });
        }
    }

    @Override
    public void initEvent() {
        // Sign-in runs first; the login-expiry check follows independently, as both are
        // asynchronous.
        doSignIn();
        AliyunCloudUtils.checkLoginExpired(this);
    }


    @Override
    public void initView(Bundle savedInstanceState) {
        SwipeBackSupport.getPage(this).setEnabled(false);
        // the second argument is a theme attribute id
        loadingDialog = new DisposableHolder.Builder(this)
                .backgroundColor(R.id.vp_fragment, 2130970806)
                .create();
        long defDirId = PreferenceUtils.getLongOrDefault("sp_key_of_selected_dir_id_new", 123L);
        // A selected directory of 123 has its stored password key removed on every launch.
        boolean encryptDir = defDirId == 123;
        if (encryptDir) {
            PreferenceUtils.remove2("sp_key_of_selected_dir_pwd");
        }
        viewPager = (ZzViewPager) findViewById(R.id.vp_fragment);
        // Only the visible fragment is resumed; the two pages are created on demand by position.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return NoteDirFragment.newInstance();
                }
                return NoteListFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }
        };

        // Keeps both pages alive while switching, so the directory and list fragments keep their
        // state.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        if (PreferenceUtils.getBoolean2("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false)) {
            viewPager.setCurrentItem(0, false);
        } else {
            viewPager.setCurrentItem(1, false);
        }

        // Run inside catch blocks so a failure in restoring the default directory or theming does
        // not stop the activity from starting.
        try {
            selectDefaultDir(false);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            switchDayNightMode();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Widget launches open the editor with request code 1. A directory widget needs a real
        // widget id, while -1 means none. A note widget opens the editor only when no note is
        // bound to that widget id yet.
        boolean fromWidget = getIntent().getBooleanExtra("fromWidget", false);
        if (fromWidget) {
            //小部件数据添加
            boolean fromDir = getIntent().getBooleanExtra("fromDir", false);
            int appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
            if (fromDir) {
                if (appWidgetId != -1) {
                    Intent intent = new Intent(this, SpanPicWordAddImmersiveActivity.class);
                    intent.putExtra("dirId", defDirId);
                    intent.putExtra("appWidgetId", appWidgetId);
                    intent.putExtra("fromWidget", true);
                    intent.putExtra("fromDir", true);
                    startActivityForResult(intent, 1);
                }
            } else {
                try {
                    Realm realm = getRealm();
                    // Cancels any transaction left open on this Realm before querying, so the
                    // lookup reads committed data.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    Note note = realm.where(Note.class)
                            .equalTo("appWidgetId", appWidgetId)
                            .findFirst();
                    if (note == null) {
                        Intent intent = new Intent(this, SpanPicWordAddImmersiveActivity.class);
                        intent.putExtra("dirId", defDirId);
                        intent.putExtra("appWidgetId", appWidgetId);
                        intent.putExtra("fromWidget", true);
                        startActivityForResult(intent, 1);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } else {
            boolean fromQuickSetting = getIntent().getBooleanExtra("fromQuickSetting", false);
            if (fromQuickSetting) {
                //下拉快捷键数据添加
                Intent intent = new Intent(this, SpanPicWordAddImmersiveActivity.class);
                intent.putExtra("dirId", defDirId);
                intent.putExtra("fromQuickSetting", true);
                startActivityForResult(intent, 1);
            }
        }

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // First press, or a press more than 2000 ms after the last, only shows the exit
                // hint and records the time. A press within 2000 ms closes every popup and
                // finishes.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    ToastHelper.showShortToast(getString(R.string.exit_tips));
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    PopupManager.dismissAll();
                    finish();
                }
            }
        });
    }

    @Override
    public void initData() {

    }

    public void requestCameraAndScan() {
        // The camera permission is confirmed first; the scanner opens only after the callback
        // runs.
        requestCameraPermissionConfirm(this::startScanCapture);
    }

    /**
     * Page 0 is the directory page.
     */
    public boolean isDirTabSelected() {
        return viewPager.getCurrentItem() == 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            long defDirId = PreferenceUtils.getLongOrDefault("sp_key_of_selected_dir_id_new", 123L);
            ScanResultHandler.handleScanResult(this, requestCode, resultCode, data, isNightMode(), defDirId, new ScanResultHandler.DoneCallback() {
                @Override
                public void onDone() {
                    // 同步更新笔记列表
                    EventBus.getDefault().post(new UpdateNoteListEvent());
                }
            });
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes every list widget each time the screen is attached.
        NoteWidgetHelper.updateAllListWidgets();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackupEvent(BackupEvent event) {
        if(!hasStoragePermission()) {
            boolean dropped = PreferenceUtils.getBoolean2("sp_key_of_data_permission_cancel", false);
            if (dropped) {
                return;
            }
        }

        requestManageFilePermission(true, new ManageFileCallback() {
            @Override
            public void onDenied() {
                boolean shouldHint = shouldBackupNow();
                if (shouldHint) {
                    showHintDialog(null, getString(R.string.cloud_backup_tips_of_error), getString(R.string.approve), false, true, new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            XXPermissions.startPermissionActivity(MainViewPagerActivity.this,
                                    new IPermission[]{PermissionLists.getManageExternalStoragePermission()});
                        }
                    });
                }
            }

            @Override
            public void onGranted() {
                AsyncUtils.delay(1L, TimeUnit.SECONDS, new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        checkUpdate(true);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckRestoreEvent(CheckRestoreEvent event) {
        // Runs the permission step with checkUpdateAfter false, so a device id from the last
        // 480000 ms still skips it.
        recheckDataPermission();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataRestoreOkEvent(DataRestoreOkEvent event) {
        // The home-entry check runs after a restore only when a backup is due.
        if(shouldBackupNow()) {
            checkHomeEntryState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Passing true resets the default directory without posting DefDirEvent while the
            // screen is going away.
            selectDefaultDir(true);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Dialogs are released and the transfer server stopped and released here, not in
        // onDestroy.
        super.onDetachedFromWindow();

        try {
            DialogUtils.releaseDialogs();
        } catch (Exception ignore) {
        }
        stopPcConnection();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean fromWidget = intent.getBooleanExtra("fromWidget", false);
        if (fromWidget) {
            //小部件数据添加
            int appWidgetId = intent.getIntExtra("appWidgetId", -1);
            boolean fromDir = intent.getBooleanExtra("fromDir", false);
            long defDirId = PreferenceUtils.getLongOrDefault("sp_key_of_selected_dir_id_new", 123L);
            if (fromDir) {
                if (appWidgetId != -1) {
                    Intent newIntent = new Intent(this, SpanPicWordAddImmersiveActivity.class);
                    newIntent.putExtra("dirId", defDirId);
                    newIntent.putExtra("appWidgetId", appWidgetId);
                    newIntent.putExtra("fromWidget", true);
                    newIntent.putExtra("fromDir", true);
                    startActivityForResult(newIntent, 1);
                }
            } else {
                try {
                    Realm realm = getRealm();
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    Note note = realm.where(Note.class)
                            .equalTo("appWidgetId", appWidgetId)
                            .findFirst();
                    if (note == null) {
                        Intent newIntent = new Intent(this, SpanPicWordAddImmersiveActivity.class);
                        newIntent.putExtra("dirId", defDirId);
                        newIntent.putExtra("appWidgetId", appWidgetId);
                        newIntent.putExtra("fromWidget", true);
                        startActivityForResult(newIntent, 1);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } else {
            boolean fromQuickSetting = intent.getBooleanExtra("fromQuickSetting", false);
            if (fromQuickSetting) {
                //下拉快捷键数据添加
                long defDirId = PreferenceUtils.getLongOrDefault("sp_key_of_selected_dir_id_new", 123L);
                Intent newIntent = new Intent(this, SpanPicWordAddImmersiveActivity.class);
                newIntent.putExtra("dirId", defDirId);
                newIntent.putExtra("fromQuickSetting", true);
                startActivityForResult(newIntent, 1);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReCreateEvent(ReCreateEvent event) {
        // Rebuilds the activity, for example after a theme or font change; initView then runs
        // again.
        recreate();
    }

    @Override
    protected void onSwipeBack() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.setIsSharing(false);
        try {
            if (transferServer == null) {
                transferServer = new TransferServer(this);
            }
            transferServer.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkAutoBackup();
    }

    @Override
    public void onServerError(String msg) {
        MyApplication.setIsConnectPc(false);
        if (msg != null) {
            ToastHelper.showShortToast(msg);
        }
        closeDialog();
    }

    @Override
    public void onServerStart(String ipAddr) {
        closeDialog();
        if (!TextUtils.isEmpty(ipAddr) && !TextUtils.isEmpty(pcQrPath)) {
            if (!TextUtils.isEmpty(pcQrPathAlt)) {
                showDualQrDialog("http://" + ipAddr + ":8080/transferMac/qrcode/" + pcQrPath,
                        "http://" + ipAddr + ":8080/transferMac/qrcode/" + pcQrPathAlt);
                return;
            }
            String url = "http://" + ipAddr + ":8080/transferMac/qrcode/" + pcQrPath;
            showQrDialog(url);
        } else {
            if (TextUtils.isEmpty(ipAddr)) {
                ToastHelper.showShortToast(getString(R.string.ip_addr_error));
            } else if (MyApplication.isIsConnectPc()) {
                closeHintDialog();
                showHintDialog(getString(R.string.ip_addrs) + ipAddr);
            }
        }
    }

    @Override
    public void onServerStop() {
        if (MyApplication.isIsConnectPc()) {
            ToastHelper.showShortToast(getString(R.string.already_cancel_connect));
        }
        MyApplication.setIsConnectPc(false);
        closeDialog();
    }

    public void setViewPagerScroll(boolean enable) {
        // Guards calls made before initView has assigned the pager.
        if (viewPager != null) {
            viewPager.setScanScroll(enable);
        }
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();

        transBar(this);

        // Depends on loadingDialog being built earlier in initView, before this method is first
        // called.
        loadingDialog.setTheme(FontThemeUtils.getDialogThemeRes(isNightMode()));
    }
}
