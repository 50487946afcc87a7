/*
 * Sends a scanned code's text to one action chosen by its pattern: import a backup, import a
 * theme, download a note or image zip, transfer VIP, or approve an auth login through the cloud
 * API. handleScanResult is the entry point and takes the raw activity result. Download branches
 * create the target folder, show the activity's dialog, and pass the URL to a private helper. Each
 * helper downloads through AliyunCloudUtils.downloadFile and closes the dialog in its success and
 * failure callbacks. Zip branches first run through requestManageFilePermission. Network calls are
 * bound to the activity lifecycle with AutoDispose.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lzy.okgo.model.Progress;
import com.zxy.tiny.core.FileKit;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.BaseResult;
import me.zhouzhuo810.zznote.api.entity.SimpleResult;
import me.zhouzhuo810.zznote.common.bean.BackupEntity;
import me.zhouzhuo810.zznote.common.bean.ThemeShareEntity;
import me.zhouzhuo810.zznote.event.DirBgChangeEvent;
import me.zhouzhuo810.zznote.event.ListBgChangeEvent;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.donate.DonateActivity;

import org.greenrobot.eventbus.EventBus;

public abstract class ScanResultHandler {

    /**
     * Downloads the file and only reports the outcome. The file stays where it was downloaded, and
     * progress updates are ignored.
     */
    private static void downloadNoteOrImage(final BaseActivity activity, final String url, String destDirPath, String filename, final String successMessage) {
        AliyunCloudUtils.downloadFile(url, destDirPath, filename, new AliyunCloudUtils.FileDownloadCallback() {
            @Override
            public void onProgress(Progress progress) {

            }

            @Override
            public void onSuccess(String absolutePath) {
                ToastHelper.showShortToast(successMessage);
                activity.closeDialog();
            }

            @Override
            public void onFailure(String msg) {
                ToastHelper.showShortToast(activity.getString(R.string.failed_to_download_file));
                activity.closeDialog();
            }
        });
    }

    /**
     * After download, isZip selects unzipping into FileKit's default compress directory or parsing
     * the file as ThemeShareEntity JSON and writing each setting into preferences. When the file
     * exists, the given objects are posted to the default EventBus and a finish toast names which
     * kind was imported.
     */
    private static void importThemeShare(final BaseActivity activity, String url, String destDirPath, String filename, final boolean isZip, final Object... postMessagesAfterDataChanged) {
        boolean isIosTheme = url.contains("_ios");
        AliyunCloudUtils.downloadFile(url, destDirPath, filename, new AliyunCloudUtils.FileDownloadCallback() {
            @Override
            public void onProgress(Progress progress) {

            }

            @Override
            public void onSuccess(String absolutePath) {
                File file = new File(absolutePath);
                if (file.exists()) {
                    // In the zip branch the theme folder is scanned and the export toast shown
                    // before unzipping. An IOException adds a failure toast and closes the dialog.
                    if (isZip) {
                        File tempDir = FileKit.getDefaultFileCompressDirectory();
                        FileUtils.scanFile(FileUtils.getTempThemeDir().getAbsolutePath());
                        ToastHelper.showShortToast(activity.getString(R.string.backup_pic_export_to));
                        try {
                            BackupZipWriter.unzip(file, tempDir);
                        } catch (IOException e) {
                            ToastHelper.showShortToast(activity.getString(R.string.backup_and_share_failed));
                            activity.closeDialog();
                        }
                    } else {
                        String json = FileUtils.readTextFile(file);
                        Gson gson = new Gson();
                        ThemeShareEntity entity = null;
                        try {
                            entity = gson.fromJson(json, ThemeShareEntity.class);
                        } catch (JsonSyntaxException e) {
                            // On malformed JSON the method returns here. Nothing is written and no
                            // events are posted.
                            e.printStackTrace();
                            ToastHelper.showShortToast(activity.getString(R.string.import_failed_format_error) + e.getMessage());
                            activity.closeDialog();
                            return;
                        }
                        String oldPath = entity.getOriginImgPath();
                        List<BackupEntity.SettingEntity> settings = entity.getSettings();
                        if (!CollectionUtils.isEmpty(settings)) {
                            for (BackupEntity.SettingEntity setting : settings) {
                                switch (setting.getType()) {
                                    case 0:
                                        // Type 0 holds integers. The value arrives as a Double,
                                        // Gson's type for untyped JSON numbers, so it is cast
                                        // through double: 3.0 becomes 3.
                                        PreferenceUtils.putInt2(setting.getKey(), (int) ((double) setting.getValue()));
                                        break;
                                    case 1:
                                        // Type 1 holds paths. Each value goes through
                                        // NoteRepository.convertImgPath together with the entity's
                                        // originImgPath before it is stored.
                                        String newPath = NoteRepository.convertImgPath((String) setting.getValue(), oldPath);
                                        PreferenceUtils.putString2(setting.getKey(), newPath);
                                        break;
                                    case 2:
                                        PreferenceUtils.putBoolean2(setting.getKey(), (Boolean) setting.getValue());
                                        break;
                                    // Setting types other than 0, 1 and 2 are skipped.
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // Events are posted only when the downloaded file exists, and after the
                    // settings or unzip step has run.
                    if (postMessagesAfterDataChanged != null) {
                        for (Object message : postMessagesAfterDataChanged) {
                            EventBus.getDefault().post(message);
                        }
                    }
                    ToastHelper.showShortToast((isZip ? activity.getString(R.string.theme_menu_bg_img) : activity.getString(R.string.theme_content)) + activity.getString(R.string.import_finish));
                }
                // Runs whether or not the downloaded file was found.
                activity.closeDialog();
            }

            @Override
            public void onFailure(String msg) {
                ToastHelper.showShortToast(activity.getString(R.string.failed_to_download_file));
                activity.closeDialog();
            }
        });
    }

    /**
     * After download, isZip selects unzipping into FileKit's compress directory or handing the
     * file to NoteRepository.importBackup with the activity's Realm. needBackup, ownerId and the
     * "_ios" flag are used only by that import. The callback fires only when the import finishes,
     * not on download failure or in the zip branch.
     */
    private static void importBackupZip(final BaseActivity activity, String url, String destDirPath, String filename, final boolean isZip, final boolean needBackup, final long ownerId, final DoneCallback callback) {
        // The URL containing "_ios" is what marks the backup as an iOS one for the import.
        boolean isIosBackup = url.contains("_ios");
        AliyunCloudUtils.downloadFile(url, destDirPath, filename, new AliyunCloudUtils.FileDownloadCallback() {
            @Override
            public void onProgress(Progress progress) {

            }

            @Override
            public void onSuccess(String absolutePath) {
                File file = new File(absolutePath);
                if (file.exists()) {
                    if (isZip) {
                        File tempDir = FileKit.getDefaultFileCompressDirectory();
                        try {
                            BackupZipWriter.unzip(file, tempDir);
                            FileUtils.scanFile(FileUtils.getBackupPath());
                            ToastHelper.showShortToast(activity.getString(R.string.backup_pic_export_to));
                        } catch (IOException e) {
                            ToastHelper.showShortToast(activity.getString(R.string.backup_and_share_failed));
                            activity.closeDialog();
                        }
                    } else {
                        NoteRepository.importBackup(activity.getRealm(), file, isIosBackup, needBackup, ownerId, new NoteRepository.ImportCallback() {
                            @Override
                            public void onImportSuccess() {
                                // onDone is called on both import success and import error, so the
                                // caller is notified either way.
                                if (callback != null) {
                                    callback.onDone();
                                }
                                activity.closeDialog();
                            }

                            @Override
                            public void onImportError(String msg) {
                                if (callback != null) {
                                    callback.onDone();
                                }
                                ToastHelper.showShortToast(msg);
                                activity.closeDialog();
                            }
                        });
                    }
                }
                // Runs as soon as onSuccess reaches its end, whatever branch was taken. The import
                // callbacks call closeDialog again when they finish.
                activity.closeDialog();
            }

            @Override
            public void onFailure(String msg) {
                ToastHelper.showShortToast(activity.getString(R.string.failed_to_download_file));
                activity.closeDialog();
            }
        });
    }

    /**
     * Notified only after a JSON backup import ends, whether it succeeded or failed.
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * parseActivityResult yields null for request codes that are not the scanner's, and
     * getContents is null when the scan was cancelled; both cases do nothing. The patterns are
     * tested in order ("/qrcode/", "/theme/", "transferMac/", "transVIP:", "ZzNoteAuthCode:"), so
     * text containing several markers takes the first branch that matches. cancelable affects only
     * the backup prompt.
     */
    public static void handleScanResult(BaseActivity activity, int requestCode, int resultCode, Intent data, boolean cancelable, long ownerId, DoneCallback callback) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String content = result.getContents();
            if (content != null) {
                if (content.contains("/qrcode/")) {
                    // 备份
                    if (content.endsWith(".json")) {
                        // Asks whether to back up first. onConfirm imports with needBackup true,
                        // and onCancel imports with needBackup false.
                        DialogUtils.showMessageDialog(activity, cancelable, ResourceUtils.getString(R.string.hint), activity.getString(R.string.import_backup_nake_sure),
                                activity.getString(R.string.backup_first), activity.getString(R.string.import_directly), true, new DialogUtils.TextInputListener() {
                                    @Override
                                    public void onConfirm(String inputText) {
                                        String destDirPath = FileUtils.getBackupPath();
                                        File destDir = new File(destDirPath);
                                        if (!destDir.exists()) {
                                            destDir.mkdirs();
                                        }
                                        String filename = content.substring(content.lastIndexOf("/"));
                                        activity.showDialog();
                                        importBackupZip(activity, content, destDirPath, filename, false, true, ownerId, callback);
                                    }

                                    @Override
                                    public void onCancel() {
                                        String destDirPath = FileUtils.getBackupPath();
                                        File destDir = new File(destDirPath);
                                        if (!destDir.exists()) {
                                            destDir.mkdirs();
                                        }
                                        String filename = content.substring(content.lastIndexOf("/"));
                                        activity.showDialog();
                                        importBackupZip(activity, content, destDirPath, filename, false, false, ownerId, callback);
                                    }
                                }, null);
                    } else if (content.endsWith(".zip")) {
                        // A zip backup gets no prompt. needBackup is passed as true, but the zip
                        // branch of importBackupZip never reads it.
                        activity.requestManageFilePermission(() -> {
                            String destDirPath = FileUtils.getBackupPath();
                            File destDir = new File(destDirPath);
                            if (!destDir.exists()) {
                                destDir.mkdirs();
                            }
                            String filename = content.substring(content.lastIndexOf("/"));
                            activity.showDialog();
                            importBackupZip(activity, content, destDirPath, filename, true, true, ownerId, callback);
                        });
                    }
                } else if (content.contains("/theme/")) {
                    if (content.endsWith(".json")) {
                        // A JSON theme goes to the temp theme folder without a permission request
                        // and posts no events.
                        String destDirPath = FileUtils.getTempThemeDir().getAbsolutePath();
                        File destDir = new File(destDirPath);
                        if (!destDir.exists()) {
                            destDir.mkdirs();
                        }
                        String filename = content.substring(content.lastIndexOf("/"));
                        activity.showDialog();
                        importThemeShare(activity, content, destDirPath, filename, false);
                    } else if (content.endsWith(".zip")) {
                        activity.requestManageFilePermission(() -> {
                            String destDirPath = FileUtils.getTempThemeDir().getAbsolutePath();
                            File destDir = new File(destDirPath);
                            if (!destDir.exists()) {
                                destDir.mkdirs();
                            }
                            String filename = content.substring(content.lastIndexOf("/"));
                            activity.showDialog();
                            // A zip theme posts ListBgChangeEvent and DirBgChangeEvent after the
                            // download completes.
                            importThemeShare(activity, content, destDirPath, filename, true, new ListBgChangeEvent(), new DirBgChangeEvent());
                        });
                    }
                } else if (content.contains("transferMac/")) {
                    // 笔记或图片
                    if (content.endsWith(".json") && content.contains("/note/")) {
                        // A JSON file needs both ".json" and "/note/" to be fetched. Other
                        // "transferMac/" text matches neither inner branch and ends with no toast.
                        String destDirPath = FileUtils.getBackupPath();
                        File destDir = new File(destDirPath);
                        if (!destDir.exists()) {
                            destDir.mkdirs();
                        }
                        String filename = content.substring(content.lastIndexOf("/"));
                        activity.showDialog();
                        downloadNoteOrImage(activity, content, destDirPath, filename, activity.getString(R.string.import_ok));
                    } else if (content.endsWith(".zip") && content.contains("/img/")) {
                        activity.requestManageFilePermission(() -> {
                            String destDirPath = FileUtils.getImageBackupPath();
                            File destDir = new File(destDirPath);
                            if (!destDir.exists()) {
                                destDir.mkdirs();
                            }
                            String filename = content.substring(content.lastIndexOf("/"));
                            activity.showDialog();
                            downloadNoteOrImage(activity, content, destDirPath, filename, activity.getString(R.string.download_img_saved));
                        });
                    }
                } else if (content.startsWith("transVIP:")) {
                    // Removes every occurrence of the prefix, then splits on "#".
                    // "transVIP:AB#1#T" gives code "AB" and token "T". parts[1] is ignored, and
                    // with fewer than three parts the token is null.
                    String vipContent = content.replace("transVIP:", "");
                    if (vipContent.contains("#")) {
                        String[] parts = vipContent.split("#");
                        transferVip(activity, parts[0], parts.length > 2 ? parts[2] : null);
                    } else {
                        ToastHelper.showShortToast(activity.getString(R.string.not_support_qrcode));
                    }
                } else if (content.startsWith("ZzNoteAuthCode:")) {
                    // Approving a login requires a stored open id. Without one the user is sent to
                    // DonateActivity and no request is made.
                    if (MagpieStrings.isEmpty(DeviceUtils.getOpenId())) {
                        activity.startAct(DonateActivity.class);
                        ToastHelper.showShortToast("请先QQ登录");
                        return;
                    }
                    activity.showDialog();
                    // The open id fills both of the first two arguments, and the full scanned
                    // text, prefix included, is sent as the code. The server's message is toasted
                    // whatever the result.
                    cloudapi.AliyunCloudApi.getAuthApi().authLogin(DeviceUtils.getOpenId(), DeviceUtils.getOpenId(), content)
                            .compose(AsyncUtils.applySchedulers())
                            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)))
                            .subscribe(new Consumer<SimpleResult>() {
                                @Override
                                public void accept(SimpleResult result) {
                                    activity.closeDialog();
                                    ToastHelper.showShortToast(result.getMsg());
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    activity.closeDialog();
                                    ToastHelper.showShortToast("授权登录失败，错误信息：" + throwable.getLocalizedMessage());
                                }
                            });
                } else {
                    ToastHelper.showShortToast(activity.getString(R.string.not_support_qrcode));
                }
            }
        }
    }

    /**
     * Sends the code, target token, locally stored device id and access key.
     * AndroidLifecycleScopeProvider.from(activity) with no event disposes at the lifecycle event
     * that matches the current one, rather than at ON_DESTROY as elsewhere.
     */
    private static void transferVip(BaseActivity activity, String code, String toDeviceToken) {
        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
        activity.showDialog();
        cloudapi.AliyunCloudApi.getApi().transferVip(code, toDeviceToken, deviceId, DeviceUtils.getAccessKey())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
                .subscribe(new Consumer<BaseResult>() {
                    @Override
                    public void accept(BaseResult result) {
                        ToastHelper.showShortToast(result.getMsg());
                        activity.closeDialog();
                    }
                }, throwable -> {
                    // Shows the throwable's toString, which includes its class name, rather than a
                    // string resource.
                    ToastHelper.showShortToast(throwable.toString());
                    activity.closeDialog();
                });
    }
}
