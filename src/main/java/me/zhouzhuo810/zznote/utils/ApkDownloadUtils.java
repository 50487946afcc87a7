/*
 * Drives an in-app update from a single create() call, which constructs the helper, attaches it to
 * the activity's lifecycle and runs start(). The flow checks the manage-external-storage
 * permission and asks for it when missing. Then it either offers to install an APK that is already
 * fully downloaded or downloads a new one, showing a cancellable progress dialog. Completeness is
 * judged by comparing the file's length with the total size saved in preferences during the
 * download. Every network callback first checks isReleased(), because destroying the activity
 * cancels the tagged request and clears the activity and update-info references.
 */
package me.zhouzhuo810.zznote.utils;

import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.toast.ToastUtils;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.OkGo;
import me.zhouzhuo810.magpiex.ui.dialog.OneBtnProgressDialog;
import me.zhouzhuo810.magpiex.utils.ApkUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.CheckUpdateEntity;
import me.zhouzhuo810.zznote.common.cons.ZzConst;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import com.lzy.okgo.model.Response;

/**
 * App内下载并安装 apk 的工具类。
 * 封装了权限申请、下载进度展示、已下载文件校验、下载完成后的安装弹窗。
 *
 * <p>使用方式：</p>
 * <pre>{@code
 *   ApkDownloadUtils.create(activity, updateInfo, true);
 * }</pre>
 *
 * <p>注意：本工具只和传入的 {@link BaseActivity} 绑定，Activity 销毁时自动取消下载任务；
 * 调用方无需手动处理生命周期。</p>
 */
public class ApkDownloadUtils {

    /**
     * Host activity, which supplies strings, dialogs and the lifecycle. It is set to null on
     * destroy, and isReleased() checks for that.
     */
    private BaseActivity activity;
    /**
     * Provides the download URL, the version name and code used in the file name, the upgrade note
     * and the force-update flag. It is also cleared on destroy.
     */
    private CheckUpdateEntity.DataEntity updateInfo;
    /**
     * When false, no toasts, dialogs or progress UI appear and a missing permission is never
     * requested.
     */
    private boolean showUi;
    /**
     * True from the moment downloadApk starts a request until onSuccess or onError runs.
     * isDownloading() reports it.
     */
    private boolean downloading;
    private boolean released;
    /**
     * Set by the progress dialog's cancel button so the following onError skips cleanup and the
     * failure toast. onError then resets it.
     */
    private boolean cancelledByUser;

    /**
     * 构造方法；此处注册生命周期观察者以便 Activity 销毁时自动释放资源
     *
     * @param activity 宿主 Activity
     * @param updateInfo 更新包信息
     * @param showUi 是否展示提示框和进度条
     */
    private ApkDownloadUtils(BaseActivity activity, CheckUpdateEntity.DataEntity updateInfo, boolean showUi) {
        this.activity = activity;
        this.updateInfo = updateInfo;
        this.showUi = showUi;
        this.released = false;
        // On ON_DESTROY this cancels every request tagged with the class's simple name and drops
        // the references, so callbacks that arrive late stop at isReleased().
        LifecycleObserver observer = new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy() {
                released = true;
                OkGo.getInstance().cancelTag(ApkDownloadUtils.class.getSimpleName());
                ApkDownloadUtils.this.activity = null;
                ApkDownloadUtils.this.updateInfo = null;
            }
        };
        activity.getLifecycle().addObserver(observer);
    }

    /**
     * 判断依赖对象是否已经被释放。任意入口都应该在网络回调进来后先做这一步检查，
     * 避免 Activity 销毁后走到 UI 相关逻辑崩溃。
     *
     * @return 应当停止继续流转则返回 true；否则返回 false
     */
    private boolean isReleased() {
        return released || activity == null;
    }

    /**
     * 申请 MANAGE_EXTERNAL_STORAGE 权限，结果出来后立即进入下载或安装。
     *
     * <p>权限完全拒绝时，配合 {@link XXPermissions#isDoNotAskAgainPermissions} 走去设置页引导。</p>
     */
    private void checkPermissionAndDownload() {
        if (isReleased()) {
            return;
        }

        if (showUi) {
            // Removes the stored time of the last install prompt, which showInstallDialog measures
            // its 12-hour window against.
            PreferenceUtils.remove2("sp_key_of_update_install_window_pop_time");
        }

        // 已经有权限，已下载完整则提示安装，否则下载
        if (XXPermissions.isGrantedPermission(activity, PermissionLists.getManageExternalStoragePermission())) {
            // Records when an update check last got past the permission gate. onSuccess removes
            // this value again.
            PreferenceUtils.putLong2("sp_key_of_last_check_update_time", System.currentTimeMillis());

            // A complete local APK for this version skips the download entirely.
            if (findValidApk() != null) {
                showInstallDialog();
            } else {
                startDownload();
            }

            return;
        }

        // 没有权限，申请权限
        if (showUi) {
            // Permission is requested only with UI enabled. With showUi false and no permission,
            // the method returns having done nothing.
            XXPermissions.with(activity)
                    .permission(PermissionLists.getManageExternalStoragePermission())
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onResult(List granted, List denied) {

                            if (!denied.isEmpty()) {
                                // 权限被永久拒绝
                                if (XXPermissions.isDoNotAskAgainPermissions(activity, denied)) {
                                    String msg = findValidApk() != null
                                            ? activity.getString(R.string.no_permi_install_msg_re)
                                            : activity.getString(R.string.no_permi_down_install_msg_re);
                                    DialogUtils.showSimpleMessageDialog(activity,
                                            activity.isNightMode(),
                                            activity.getString(R.string.tip),
                                            msg,
                                            false,
                                            new DialogUtils.TextInputListener() {
                                                @Override
                                                public void onConfirm(String content) {
                                                    XXPermissions.startPermissionActivity(activity, denied, 136);
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                } else {
                                    String msg = findValidApk() != null
                                            ? activity.getString(R.string.no_permi_install_msg)
                                            : activity.getString(R.string.no_permi_install_down);
                                    // Temporary denial: confirming calls
                                    // checkPermissionAndDownload again, which shows the system
                                    // request once more.
                                    DialogUtils.showSimpleMessageDialog(activity,
                                            activity.isNightMode(),
                                            activity.getString(R.string.request_permi),
                                            msg,
                                            false,
                                            new DialogUtils.TextInputListener() {
                                                @Override
                                                public void onConfirm(String content) {
                                                    checkPermissionAndDownload();
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                }

                            } else {
                                // 有权限了，已下载完整则提示安装，否则下载
                                PreferenceUtils.putLong2("sp_key_of_last_check_update_time", System.currentTimeMillis());

                                if (findValidApk() != null) {
                                    showInstallDialog();
                                } else {
                                    startDownload();
                                }
                            }
                        }
                    });

        }
    }

    /**
     * 下载取消或者失败时的兜底动作：杀掉后台正在跑的下载、清理临时目录、清理对应的 SP 标记
     */
    private void cleanupDownload() {
        // Cancels the tagged request and deletes the whole APK directory. It resets the saved size
        // to -1, so findValidApk rejects every file until a new download records a total.
        OkGo.getInstance().cancelTag(ApkDownloadUtils.class.getSimpleName());
        FileUtils.deleteFile(ZzConst.apkDirPath);
        PreferenceUtils.putLong2("sp_key_of_apk_size", -1L);
    }

    /**
     * 创建应用更新下载工具类实例
     *
     * @param activity 上下文
     * @param dataEntity 更新包信息
     * @param showUi 是否展示提示框和进度条
     * @return 应用更新下载工具类实例
     */
    public static ApkDownloadUtils create(BaseActivity activity, CheckUpdateEntity.DataEntity dataEntity, boolean showUi) {
        // Null arguments throw, and a valid instance starts the flow at once, so callers never
        // call start() themselves.
        if (activity == null || dataEntity == null) {
            throw new IllegalArgumentException("activity and entity could not be null");
        }
        ApkDownloadUtils utils = new ApkDownloadUtils(activity, dataEntity, showUi);
        utils.start();
        return utils;
    }

    /**
     * 开始下载应用升级包
     */
    private void startDownload() {
        if (isReleased()) {
            return;
        }
        // apk下载地址
        String apkDownloadUrl = updateInfo.getDownloadUrl();
        // With an empty URL nothing is downloaded, and a toast appears only when showUi is set.
        if (TextUtils.isEmpty(apkDownloadUrl)) {
            if (showUi) {
                ToastHelper.showShortToast(activity.getString(R.string.apk_url));
            }
        } else {
            File dir = new File(ZzConst.apkDirPath);
            // The download runs only if the directory exists or can be created.
            if (dir.exists() || dir.mkdirs()) {
                downloadApk(apkDownloadUrl, buildApkFileName());
            } else {
                if (showUi) {
                    ToastHelper.showShortToast(activity.getString(R.string.download_dir_error));
                }
            }
        }
    }

    /**
     * 取非空字符串，为空则返回兜底值
     */
    private String firstNonEmpty(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * 统一拼接本地安装包的文件名；命名规则：<code>ZzNote_{versionName}_{versionCode}.apk</code>
     */
    private String buildApkFileName() {
        String versionName = updateInfo.getVersionName();
        int versionCode = updateInfo.getVersionCode();
        // For example, versionName "2.1" with versionCode 21 gives "ZzNote_2.1_21.apk", and a null
        // name gives "ZzNote__21.apk".
        return "ZzNote_" + (versionName == null ? "" : versionName) + "_" + versionCode + ".apk";
    }

    /**
     * 查找本地安装包是否真实存在且与 SP 中记录的大小相比下载完整；不完整或不存在则返回 null
     *
     * @return 完整的安装包绝对路径，否则返回 null
     */
    private String findValidApk() {
        String apkFileName = buildApkFileName();
        File dir = new File(ZzConst.apkDirPath);
        if (!dir.exists()) {
            // If the directory is missing and cannot be created, no valid APK can exist, so null
            // is returned.
            if (!dir.mkdirs()) {
                return null;
            }
        }
        File targetFile = new File(ZzConst.apkDirPath + File.separator + apkFileName);
        long totalBytes = PreferenceUtils.getLongOrDefault("sp_key_of_apk_size", -1L);
        // The saved total must be positive and the file at least that long. For a total of
        // 5,000,000 bytes, a 4,999,000-byte file returns null. A total of -1, written by cleanup
        // or by a download of unknown size, always fails the check.
        if (targetFile.exists() && totalBytes > 0 && targetFile.length() >= totalBytes) {
            return ZzConst.apkDirPath + File.separator + apkFileName;
        }
        return null;
    }

    /**
     * 当安装包已经存在且完整时，提示用户是否立即安装。距离上一次提示必须超过 12 小时才再次提示。
     */
    private void showInstallDialog() {
        String apkFileName = buildApkFileName();
        long lastShowTime = PreferenceUtils.getLong2("sp_key_of_update_install_window_pop_time");
        // 12 小时弹一次
        if (System.currentTimeMillis() - lastShowTime >= TimeUnit.HOURS.toMillis(12)) {
            String localPath = findValidApk();
            String apkTitle = activity.getString(R.string.detected_new_version);
            String versionName = updateInfo.getVersionName();
            if (!TextUtils.isEmpty(versionName)) {
                apkTitle += " v" + versionName;
            }
            String upgradeInfo = firstNonEmpty(
                    updateInfo.getUpgradeNote(),
                    activity.getString(R.string.bug_fixed)
            );
            String leftBtn = activity.getString(R.string.later_on);
            // The dialog appears only for a complete local APK. Otherwise the method returns
            // silently.
            if (localPath != null) {
                apkTitle += activity.getString(R.string.apk_exists);
                String rightBtn = activity.getString(R.string.install);
                DialogUtils.showMessageDialog(activity,
                        FontThemeUtils.isNightMode(),
                        apkTitle,
                        upgradeInfo,
                        leftBtn,
                        rightBtn,
                        !updateInfo.isForceUpdate(),
                        new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String content) {
                                // Installs through the package's FileProvider authority, using the
                                // same directory and file name the download wrote to.
                                ApkUtils.installApk(activity, "me.zhouzhuo810.zznote.fileprovider", ZzConst.apkDirPath, apkFileName);
                            }

                            @Override
                            public void onCancel() {
                                // Choosing "later" stores the current time, which starts a new
                                // 12-hour wait.
                                PreferenceUtils.putLong2("sp_key_of_update_install_window_pop_time", System.currentTimeMillis());
                            }
                        },
                        null
                );
            }
        }
    }

    /**
     * 下载应用升级包。
     *
     * @param apkUrl 应用升级包网络地址
     * @param apkName 应用升级包名称
     */
    private void downloadApk(String apkUrl, String apkName) {
        if (isReleased()) {
            return;
        }
        downloading = true;

        OkGo.getInstance().cancelTag(ApkDownloadUtils.this);

        // The request carries the class's simple name as its tag, which is what cleanupDownload
        // and the destroy observer cancel.
        GetRequest getRequest = (GetRequest) OkGo.get(apkUrl)
                .tag(ApkDownloadUtils.class.getSimpleName());
        // FileCallback writes the response body to apkDirPath/apkName, the same path that
        // findValidApk and installation use.
        getRequest.execute(new FileCallback(ZzConst.apkDirPath, apkName) {
            // The progress views are captured in onViewCreated. They stay null when showUi is
            // false, so progress updates skip the UI.
            private TextView textView;
            private ProgressBar progressBar;
            // APK 总大小只需要写入 SP 一次即可
            private boolean sizeSaved;

            @Override
            public void onError(Response<File> resp) {
                super.onError(resp);
                if (isReleased()) {
                    return;
                }

                sizeSaved = false;
                downloading = false;
                if (showUi) {
                    activity.hideOneBtnProgressDialog();
                }
                // After a user cancel, cleanupDownload has already run in the dialog's onCancel,
                // so only the flag is cleared and no failure toast appears.
                if (cancelledByUser) {
                    cancelledByUser = false;
                    return;
                }
                // A real failure deletes the partial file and the saved size, so the next start
                // downloads again from scratch.
                cleanupDownload();
                if (showUi) {
                    ToastHelper.showShortToast(activity.getString(R.string.download_fail));
                }
            }

            @Override
            public void onSuccess(Response<File> resp) {
                if (isReleased()) {
                    return;
                }

                sizeSaved = false;
                downloading = false;
                // 清除上次检查更新的时间
                PreferenceUtils.remove2("sp_key_of_last_check_update_time");
                // 下载成功
                if (showUi) {
                    activity.hideOneBtnProgressDialog();
                    // Success is checked again against the saved size. If no positive total was
                    // ever recorded, the user is told the download failed. With showUi false,
                    // nothing further happens and the file is found on the next start.
                    String localPath = findValidApk();
                    if (localPath == null) {
                        ToastHelper.showShortToast(activity.getString(R.string.download_fail));
                    } else {
                        showInstallDialog();
                    }
                }
            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
                if (isReleased()) {
                    return;
                }
                long total = progress.totalSize;
                if (total > 0) {
                    // Rounds to the nearest percent. For example, 1,234,567 of 5,000,000 bytes
                    // gives 24.69 + 0.5 = 25.19, which truncates to 25.
                    int progressVal = (int) ((double) progress.currentSize * 100 / total + 0.5);
                    if (progressBar != null) {
                        progressBar.setProgress(progressVal);
                    }
                    if (textView != null) {
                        String msg = activity.getString(R.string.downloading_zz) + progressVal + "%";
                        textView.setText(msg);
                    }
                    // 保存APK文件总大小，用于校验是否下载完整
                    if (!sizeSaved) {
                        PreferenceUtils.putLong2("sp_key_of_apk_size", progress.totalSize);
                        sizeSaved = true;
                    }
                } else {
                    // An unknown total overwrites the saved size with -1, so this file will not be
                    // accepted as complete.
                    PreferenceUtils.putLong2("sp_key_of_apk_size", -1L);
                }
            }

            @Override
            public void onStart(Request request) {
                super.onStart(request);
                if (showUi) {
                    ToastUtils.show(activity.getString(R.string.download_start));
                    // The progress dialog's cancel button sets cancelledByUser and then calls
                    // cleanupDownload, which cancels the request and deletes the directory.
                    activity.showOneBtnProgressDialog(
                            activity.getString(R.string.tip),
                            activity.getString(R.string.downloading_zz) + "0%",
                            activity.getString(R.string.cancel),
                            false,
                            null,
                            new OneBtnProgressDialog.OnProgressListener() {
                                @Override
                                public void onCancel() {
                                    cancelledByUser = true;
                                    cleanupDownload();
                                }

                                @Override
                                public void onViewCreated(ProgressBar pb, TextView txv, TextView tv) {
                                    textView = txv;
                                    progressBar = pb;
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * 启动入口：进入权限申请流程
     */
    public void start() {
        if (isReleased()) {
            return;
        }
        checkPermissionAndDownload();
    }

    /**
     * 返回当前是否正在下载
     *
     * @return 是否正在下载
     */
    public boolean isDownloading() {
        return downloading;
    }
}
