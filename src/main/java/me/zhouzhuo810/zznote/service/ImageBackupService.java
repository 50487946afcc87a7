/*
 * Synchronizes media files between FileKit's local compress directory and a remote folder, either
 * over WebDAV or through AliyunCloudUtils. enqueueWork stores an isUpload flag in the intent, and
 * onHandleWork routes to uploadImage or downloadImage, turning any thrown exception into a toast.
 * In both directions, names on the two sides are compared, so only files whose names are missing
 * on the target side are transferred. WebDAV transfers run synchronously on the job's thread. The
 * cloud-disk path chains callbacks so that one file is handled at a time, and downloads report
 * progress and completion through posted events.
 */
package me.zhouzhuo810.zznote.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.zxy.tiny.core.FileKit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudListResult;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.event.DownloadFinishEvent;
import me.zhouzhuo810.zznote.event.RestoreProgressEvent;
import me.zhouzhuo810.zznote.event.UploadSettingEvent;
import me.zhouzhuo810.zznote.utils.AliyunCloudUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;

import org.greenrobot.eventbus.EventBus;

import webdav.WebDavClient;

/**
 * Copies local media to and from the cloud, using WebDAV when sp_key_of_back_up_cloud_pan_type is
 * 0 and the AliyunCloudUtils cloud-disk calls for any other value.
 */
public class ImageBackupService extends JobIntentService {

    /**
     * One client shared by every call and kept across jobs; getSardine creates it on first use,
     * and the put calls in uploadImage rely on getSardine having already run earlier in that
     * method.
     */
    private static WebDavClient sardine;

    /**
     * Job id passed with every enqueue of this service; JobIntentService expects one id per
     * service class, and this value differs from the 123 that BackupService uses.
     */
    public static final int JOB_ID = 125;

    public static void enqueueWork(Context context, Intent work, boolean isUpload) {
        // putExtra adds the flag to the caller's own intent and returns that same object, so the
        // passed intent is modified before it is queued.
        enqueueWork(context, ImageBackupService.class, JOB_ID, work.putExtra("isUpload", isUpload));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // A missing extra defaults to upload. An exception from either direction ends the rest of
        // that run and becomes a toast ending with the exception's localized message.
        boolean isUpload = intent.getBooleanExtra("isUpload", true);
        if (isUpload) {
            try {
                uploadImage();
            } catch (Exception e) {
                e.printStackTrace();
                showMsgOnMainThread(getString(R.string.upload_failed) + e.getLocalizedMessage());
            }
        } else {
            try {
                downloadImage();
            } catch (Exception e) {
                e.printStackTrace();
                showMsgOnMainThread(getString(R.string.download_failed) + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Any thread may call this, because the message is moved through AsyncUtils.applySchedulers()
     * before ToastHelper shows it; errors in that path are dropped.
     */
    private static void showMsgOnMainThread(String msg) {
        Observable.just(msg).compose(AsyncUtils.applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String msg) throws Exception {
                        ToastHelper.showShortToast(msg);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * The preferences are read on every call, so credentials the user changes apply to the next
     * request, while the client object itself is created once and reused.
     */
    private static WebDavClient getSardine() {
        String webdavUsername = PreferenceUtils.getString2("sp_key_of_webdav_username");
        String webdavPwd = PreferenceUtils.getString2("sp_key_of_webdav_pwd");
        if (sardine == null) {
            sardine = new webdavimpl.WebDavClientImpl();
        }
        sardine.setCredentials(webdavUsername, webdavPwd);
        return sardine;
    }

    public static void uploadImage() throws Exception {
        // Value 0 selects WebDAV; any other value, including whatever getInt2 returns when nothing
        // is stored, goes to the cloud-disk upload.
        int webdavSetting = PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type");
        if (webdavSetting == 0) {
            String webdavUrl = PreferenceUtils.getString2("sp_key_of_webdav_url");
            String webdavUsername = PreferenceUtils.getString2("sp_key_of_webdav_username");
            String webdavPwd = PreferenceUtils.getString2("sp_key_of_webdav_pwd");

            // Missing settings are reported by posting an UploadSettingEvent instead of a toast,
            // and nothing is contacted.
            if (TextUtils.isEmpty(webdavUrl) || TextUtils.isEmpty(webdavUsername) || TextUtils.isEmpty(webdavPwd)) {
                EventBus.getDefault().post(new UploadSettingEvent(ResourceUtils.getString(R.string.setting_error_desc)));
                return;
            }

            try {
                // The URL object is built only to validate the string and is discarded; the later
                // requests use the raw string.
                new URL(webdavUrl);
            } catch (MalformedURLException e) {
                showMsgOnMainThread(ResourceUtils.getString(R.string.malformed_url_error));
                return;
            }

            // Example: a URL ending in dav/ becomes dav/ZzNotePicture, and one ending in dav also
            // becomes dav/ZzNotePicture, so the separator is neither doubled nor lost.
            String remoteFolder = webdavUrl.endsWith("/") ? (webdavUrl + "ZzNotePicture") : (webdavUrl + "/ZzNotePicture");
            File picDir = FileKit.getDefaultFileCompressDirectory();
            // Returns with no message at all when the compress directory is absent or is not a
            // directory.
            if (!picDir.isDirectory()) {
                return;
            }

            File[] fs = picDir.listFiles();
            // listFiles returns null on an I/O error; that case and an empty folder both end with
            // the no_image toast.
            if (fs == null || fs.length == 0) {
                showMsgOnMainThread(ResourceUtils.getString(R.string.no_image));
                return;
            }

            // Creating the remote folder first lets the list call below succeed on the very first
            // upload.
            if (!getSardine().exists(remoteFolder)) {
                getSardine().createDirectory(remoteFolder);
            }

            // Listed once; every local name is checked against this snapshot by an exact match, so
            // a file already present remotely under the same name is not uploaded again.
            List<webdav.DavResource> sardineLists = getSardine().list(remoteFolder);
            List<File> sortedNeedUploadFiles = new ArrayList<>();

            // Only plain files whose names pass the image or voice test are queued; subdirectories
            // are skipped.
            for (File file : fs) {
                if (!file.isDirectory()) {
                    String name = file.getName();
                    if (!hasFileWebDAV(sardineLists, name)) {
                        if (FileUtils.isImageFile(name) || FileUtils.isVoiceFile(name)) {
                            sortedNeedUploadFiles.add(file);
                        }
                    }
                }
            }

            // Set only when a file's extension matches one of the branches below, so a file that
            // passes the image or voice test but has another extension is neither uploaded nor
            // counted toward the success message.
            boolean hasUpload = false;
            for (File f : sortedNeedUploadFiles) {
                // Existence is checked again because a file found by the earlier scan may be gone
                // by now; missing files are skipped.
                if (f.exists()) {
                    String path = remoteFolder + "/" + f.getName();
                    // Extensions are compared in lower case, so PHOTO.JPG and photo.jpg both
                    // match. Each put runs synchronously, and a failure throws out of the loop,
                    // leaving earlier uploads in place and reaching the catch in onHandleWork.
                    if (f.getName().toLowerCase().endsWith(".jpg") || f.getName().toLowerCase().endsWith(".png") || f.getName().toLowerCase().endsWith(".jpeg")) {
                        hasUpload = true;
                        sardine.put(path, f, "image/jpeg");
                    } else if (f.getName().toLowerCase().endsWith(".gif")) {
                        hasUpload = true;
                        sardine.put(path, f, "image/gif");
                    } else if (f.getName().toLowerCase().endsWith(".mp3")) {
                        hasUpload = true;
                        sardine.put(path, f, "audio/mp3");
                    } else if (f.getName().toLowerCase().endsWith(".wav")) {
                        hasUpload = true;
                        sardine.put(path, f, "audio/wav");
                    } else if (f.getName().toLowerCase().endsWith(".mp4")) {
                        hasUpload = true;
                        sardine.put(path, f, "video/mp4");
                    } else if (f.getName().toLowerCase().endsWith(".3gp")) {
                        hasUpload = true;
                        sardine.put(path, f, "video/3gp");
                    }
                }
            }
            if (!hasUpload) {
                showMsgOnMainThread(ResourceUtils.getString(R.string.no_new_image_upload));
            } else {
                showMsgOnMainThread(ResourceUtils.getString(R.string.upload_success));
            }

        } else {
            uploadImagesToAli();
        }
    }


    /**
     * Runs as a series of callbacks: ensureBackupFolders supplies the folder id, listAllFiles
     * returns the remote names, and only then does the sequential upload chain start.
     */
    public static void uploadImagesToAli() {
        File picDir = FileKit.getDefaultFileCompressDirectory();
        if (!picDir.isDirectory()) {
            return;
        }

        File[] fs = picDir.listFiles();
        // A null result from listFiles, meaning an I/O error, is treated the same as an empty
        // folder.
        if (fs == null || fs.length == 0) {
            showMsgOnMainThread(MyApplication.getINSTANCE().getString(R.string.no_image));
            return;
        }
        // onNameError ends the run with a failure toast and no uploads; onFolderIds continues with
        // folderId.
        AliyunCloudUtils.ensureBackupFolders(new AliyunCloudUtils.BackupFoldersCallback() {
            @Override
            public void onNameError(String msg) {
                showMsgOnMainThread(MyApplication.getINSTANCE().getString(R.string.upload_failed) + msg);
            }

            @Override
            public void onFolderIds(String backupsFolderId, String folderId) {
                AliyunCloudUtils.listAllFiles(null, folderId, new AliyunCloudUtils.FileListCallback() {
                    @Override
                    public void onFailure() {
                        showMsgOnMainThread(MyApplication.getINSTANCE().getString(R.string.upload_failed) + "，获取云盘列表失败");
                    }

                    @Override
                    public void onResult(String nextMarker, List<AliyunCloudListResult.ItemsEntity> files) {
                        List<File> sortedNeedUploadFiles = new ArrayList<>();

                        // Unlike the WebDAV path, there is no directory check here; entries are
                        // kept only by the remote-name match and the image or voice name test.
                        for (File file : fs) {
                            String name = file.getName();
                            if (!hasFileAliDisk(files, name)) {
                                if (FileUtils.isImageFile(name) || FileUtils.isVoiceFile(name)) {
                                    sortedNeedUploadFiles.add(file);
                                }
                            }
                        }

                        // The shared flag is reset before the chain starts, so a failure left over
                        // from an earlier run does not turn this run's result into a failure
                        // message.
                        aliUploadFailed = false;
                        // Starting at index 0 with an empty list goes straight to the success
                        // toast.
                        uploadImgAli(sortedNeedUploadFiles, files, folderId, 0);

                    }
                });
            }
        });
    }

    /**
     * @param sortedNeedUploadFiles 需要上传的文件
     * @param sortedCloudFileList   云盘文件
     * @param folderId              云盘文件夹id
     * @param index                 需要上传的下标
     */
    private static void uploadImgAli(List<File> sortedNeedUploadFiles,
                                     List<AliyunCloudListResult.ItemsEntity> sortedCloudFileList,
                                     String folderId, int index) {
        // Whether an upload fails or succeeds, the chain moves on to the next index; the final
        // message reports a failure if any upload failed.
        if (index < sortedNeedUploadFiles.size()) {
            // Each call uploads one file, and its callback starts the next, so uploads never
            // overlap. Example with three files where the second fails: indices 0, 1 and 2 are
            // each tried, index 3 equals the size, and because the flag was set, the upload_failed
            // toast is shown.
            AliyunCloudUtils.uploadFile(null, folderId, sortedNeedUploadFiles.get(index), new AliyunCloudUtils.CreateFolderCallback() {
                @Override
                public void onFailure(String msg) {
                    // Recorded in the static flag because the outcome is only read once the chain
                    // reaches its end.
                    aliUploadFailed = true;
                    uploadImgAli(sortedNeedUploadFiles, sortedCloudFileList, folderId, index + 1);
                }

                @Override
                public void onSuccess(String uploadId) {
                    uploadImgAli(sortedNeedUploadFiles, sortedCloudFileList, folderId, index + 1);
                }
            });
        } else if (aliUploadFailed) {
            showMsgOnMainThread(MyApplication.getINSTANCE().getString(R.string.upload_failed));
        } else {
            showMsgOnMainThread(MyApplication.getINSTANCE().getString(R.string.upload_success));
        }
    }

    /**
     * Written by the upload callbacks and read when the chain ends; volatile makes a write from
     * one thread visible to a read from another.
     */
    private static volatile boolean aliUploadFailed;

    public static void downloadImage() throws Exception {
        // If cloud backup is not enabled, nothing is downloaded and an UploadSettingEvent is
        // posted instead.
        if (VipSyncUtils.isCloudBackupEnabled()) {
            if (PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type") == 0) {
                String webdavUrl = PreferenceUtils.getString2("sp_key_of_webdav_url");


                try {
                    // A malformed URL ends the download with a toast, and no finish or progress
                    // events are posted.
                    new URL(webdavUrl);
                } catch (MalformedURLException e) {
                    showMsgOnMainThread(ResourceUtils.getString(R.string.malformed_url_error));
                    return;
                }

                String remoteFolder = webdavUrl.endsWith("/") ? (webdavUrl + "ZzNotePicture") : (webdavUrl + "/ZzNotePicture");

                // A missing remote folder is created, so a first download lists an empty folder
                // and ends with the success events.
                if (!getSardine().exists(remoteFolder)) {
                    getSardine().createDirectory(remoteFolder);
                }

                List<webdav.DavResource> sardineLists = getSardine().list(remoteFolder);
                // When nothing is listed, no download happens but success is still posted.
                if (!CollectionUtils.isEmpty(sardineLists)) {
                    // Sorts newest first by modification time; null entries and entries without a
                    // time are placed before all others. Example: first modified at 100 and second
                    // at 200 gives Long.compare(200, 100), which is positive, so the entry at 200
                    // comes first.
                    Collections.sort(sardineLists, new Comparator<webdav.DavResource>() {
                        @Override
                        public int compare(webdav.DavResource first, webdav.DavResource second) {
                            if (first == null) {
                                return -1;
                            }
                            if (second == null) {
                                return 1;
                            }

                            if (first.getModified() == null) {
                                return -1;
                            }

                            if (second.getModified() == null) {
                                return 1;
                            }


                            return Long.compare(second.getModified().getTime(), first.getModified().getTime());
                        }
                    });

                    List<webdav.DavResource> needDownloadFiles = new ArrayList<>();
                    for (webdav.DavResource r : sardineLists) {
                        // Remote subfolders are skipped.
                        if (r.isDirectory()) {
                            continue;
                        }

                        File d = FileKit.getDefaultFileCompressDirectory();
                        String absolutePath = d.getAbsolutePath() + File.separator + r.getName();
                        File f = new File(absolutePath);
                        // isInsideFolder rejects names that resolve outside the compress
                        // directory, so a remote name such as ../x.jpg is never written; files
                        // already present locally are not downloaded again.
                        if (!f.exists() && isInsideFolder(d, r.getName())) {
                            if (FileUtils.isImageFile(f.getName()) || FileUtils.isVoiceFile(f.getName())) {
                                needDownloadFiles.add(r);
                            }
                        }
                    }
                    // The progress counter is 1-based and advances for every queued file,
                    // including one skipped because it appeared locally after the scan, so the
                    // last event reads n of n.
                    int index = 1;
                    for (webdav.DavResource r : needDownloadFiles) {
                        String path = remoteFolder + "/" + r.getName();
                        File file = FileKit.getDefaultFileCompressDirectory();
                        String absolutePath = file.getAbsolutePath() + File.separator + r.getName();
                        File f = new File(absolutePath);
                        if (!f.exists()) {
                            EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.downloadMedia, index, needDownloadFiles.size()));
                            // The stream is opened before the try, so if get throws, no local file
                            // has been created and nothing needs deleting.
                            InputStream inputStream = getSardine().get(path);
                            FileOutputStream outputStream = null;
                            // copied stays false if the copy throws; the finally block then
                            // deletes the partly written file, so a later run sees the file as
                            // missing and fetches it again. The exception still propagates to
                            // onHandleWork and ends the loop.
                            boolean copied = false;
                            try {
                                outputStream = new FileOutputStream(absolutePath);
                                FileUtils.copyStream(inputStream, outputStream);
                                copied = true;
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if (outputStream != null) {
                                        outputStream.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (!copied) {
                                    f.delete();
                                }
                            }
                        }
                        index++;
                    }
                }

                // Reached whether or not anything was downloaded; the complete event, given as 1
                // of 1, marks the end of progress for listeners.
                EventBus.getDefault().post(new DownloadFinishEvent(true, ResourceUtils.getString(R.string.success)));
                EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
            } else {
                AliyunCloudUtils.ensureBackupFolders(new AliyunCloudUtils.BackupFoldersCallback() {
                    @Override
                    public void onNameError(String msg) {
                        // The complete event is posted even on this failure, so progress listeners
                        // still see an end.
                        EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
                        showMsgOnMainThread(MyApplication.getINSTANCE().getString(R.string.download_failed) + msg);
                    }

                    @Override
                    public void onFolderIds(String backupsFolderId, String folderId) {
                        // Control continues in downloadImgFromAliYun, which ends either with a
                        // failure toast plus the complete event or with the success events.
                        downloadImgFromAliYun(null, folderId);
                    }
                });
            }
        } else {
            EventBus.getDefault().post(new UploadSettingEvent(ResourceUtils.getString(R.string.setting_error_desc)));
        }
    }


    public static void downloadImgFromAliYun(String markNext, String folderId) {
        // Every page of the folder is listed; markNext is ignored, and nextMarker is only passed
        // along.
        AliyunCloudUtils.listAllFiles(null, folderId, new AliyunCloudUtils.FileListCallback() {
            @Override
            public void onFailure() {
                showMsgOnMainThread(MyApplication.getINSTANCE().getString(R.string.download_failed));
                EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
            }

            @Override
            public void onResult(String nextMarker, List<AliyunCloudListResult.ItemsEntity> files) {
                //下载文件
                List<AliyunCloudListResult.ItemsEntity> needDownloadFiles = new ArrayList<>();
                // Uses the same filter as the WebDAV path: only names missing locally, resolving
                // inside the compress directory and passing the image or voice test are queued.
                for (AliyunCloudListResult.ItemsEntity file : files) {
                    String name = file.getName();
                    String fullPath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + name;
                    File f = new File(fullPath);
                    if (!f.exists() && isInsideFolder(FileKit.getDefaultFileCompressDirectory(), name)) {
                        if (FileUtils.isImageFile(name) || FileUtils.isVoiceFile(name)) {
                            needDownloadFiles.add(file);
                        }
                    }
                }

                String savePath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath();
                // Downloads run one file at a time starting at index 0; an empty list goes
                // straight to the success events.
                downloadSingleImg(nextMarker, folderId, savePath, needDownloadFiles, 0);
            }
        });
    }


    private static void downloadSingleImg(String nextMarker, String folderId, String savePath, List<AliyunCloudListResult.ItemsEntity> needDownloadFiles, int index) {
        if (index < needDownloadFiles.size()) {
            AliyunCloudListResult.ItemsEntity file = needDownloadFiles.get(index);
            // Progress is reported 1-based before each download starts. Example with two files: 1
            // of 2, then 2 of 2, then, after the second callback, the success and complete events.
            EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.downloadMedia, (index + 1), needDownloadFiles.size()));
            AliyunCloudUtils.downloadCloudItem(savePath, file, new AliyunCloudUtils.DownloadCallback() {
                @Override
                public void onFailure() {
                    // A failed download is skipped without any message and the chain continues;
                    // the final events still report success.
                    downloadSingleImg(nextMarker, folderId, savePath, needDownloadFiles, index + 1);
                }

                @Override
                public void onSuccess(String msg) {
                    downloadSingleImg(nextMarker, folderId, savePath, needDownloadFiles, index + 1);
                }
            });
        } else {
            EventBus.getDefault().post(new DownloadFinishEvent(true, MyApplication.getINSTANCE().getString(R.string.success)));
            EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
        }
    }

    /**
     * Exact, case-sensitive name match; an empty list yields false, so every local candidate is
     * then treated as missing remotely.
     */
    public static boolean hasFileAliDisk(List<AliyunCloudListResult.ItemsEntity> files, String name) {
        if (CollectionUtils.isEmpty(files)) {
            return false;
        }
        for (AliyunCloudListResult.ItemsEntity f : files) {
            if (name.equals(f.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan, so with n local files the upload filter compares up to n times the remote
     * list's length of names.
     */
    public static boolean hasFileWebDAV(List<webdav.DavResource> sardineLists, String name) {
        if (CollectionUtils.isEmpty(sardineLists)) {
            return false;
        }
        for (webdav.DavResource f : sardineLists) {
            if (name.equals(f.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both paths are made canonical, which resolves .. segments and symbolic links, and the target
     * must start with the base plus a separator. Example: base /d/pics with a.jpg gives
     * /d/pics/a.jpg and true; ../x.jpg gives /d/x.jpg and false; a sibling /d/pics2 fails because
     * the required prefix is /d/pics/. A base already ending in the separator, such as a root,
     * does not get a second one.
     */
    private static boolean isInsideFolder(File dir, String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
