/*
 * Backs up and restores the image and video files of the FileKit compress directory against a
 * cloud store chosen by an integer preference: 0 selects WebDAV, any other value the
 * AliyunCloudUtils path. runSync moves the work to a background executor and turns any exception
 * into a toast. The WebDAV branches run synchronously and match remote and local files only by
 * name, while the AliyunCloudUtils branches chain callbacks, one file per callback. Shared state
 * is a lazily created WebDAV client and a failure flag for the upload chain; progress and
 * completion leave as EventBus events and toasts.
 */
package me.zhouzhuo810.zznote.utils;

import android.text.TextUtils;

import com.yanzhenjie.andserver.util.Executors;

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
import java.util.Date;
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
import me.zhouzhuo810.zznote.event.RestoreProgressEvent.RestoreFileType;
import me.zhouzhuo810.zznote.event.UploadSettingEvent;

import com.zxy.tiny.core.FileKit;

import org.greenrobot.eventbus.EventBus;

import webdav.WebDavClient;
import webdav.DavResource;
import webdavimpl.WebDavClientImpl;

public abstract class DuplicateFileHelper {

    /**
     * true runs a backup and false a restore, either on the andserver Executors pool, so the
     * caller returns at once and learns the outcome only through toasts and events. Exceptions are
     * shown as the failure string followed by the exception's localized message.
     */
    public static void runSync(final boolean isSync) {
        Executors.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (isSync) {
                    try {
                        backupToWebDav();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(ResourceUtils.getString(R.string.backup_failed_) + e.getLocalizedMessage());
                    }
                } else {
                    try {
                        restoreFromCloud();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(ResourceUtils.getString(R.string.load_failed) + e.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * Uploads to WebDAV every local image or video whose name is not already in the remote
     * listing, each into a folder named after the year of its last-modified time. A missing URL,
     * user name or password posts an UploadSettingEvent instead; a malformed URL or an empty local
     * directory ends with a toast. A non-zero cloud type delegates to backupToAliyun.
     */
    public static void backupToWebDav() {
        int backupCloudPanType = PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type");
        if (backupCloudPanType == 0) {
            // WebDav
            String usr = PreferenceUtils.getString2("sp_key_of_webdav_url");
            String uname = PreferenceUtils.getString2("sp_key_of_webdav_username");
            String pwd = PreferenceUtils.getString2("sp_key_of_webdav_pwd");
            if (TextUtils.isEmpty(usr) || TextUtils.isEmpty(uname) || TextUtils.isEmpty(pwd)) {
                EventBus.getDefault().post(new UploadSettingEvent(ResourceUtils.getString(R.string.tip_backup_cloud)));
                return;
            }
            try {
                // The URL object is built only to check the format; a MalformedURLException ends
                // the backup with a toast before any network call.
                new URL(usr);
            } catch (MalformedURLException e) {
                showToast(ResourceUtils.getString(R.string.url_format_error));
                return;
            }
            String folderUrl;
            // Appends the fixed folder name with exactly one separator: a setting ending in "/dav"
            // and one ending in "/dav/" both give ".../dav/ZzNotePicture".
            if (usr.endsWith("/")) {
                folderUrl = usr + "ZzNotePicture";
            } else {
                folderUrl = usr + "/ZzNotePicture";
            }

            File file = FileKit.getDefaultFileCompressDirectory();

            // If the path is not a directory, the method ends without any toast.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    showToast(ResourceUtils.getString(R.string.no_file_need_sync));
                    return;
                }
                // The remote root folder must exist before PhotoArchiver works inside it; every
                // getWebDavClient call returns the same client with freshly read credentials.
                if (!getWebDavClient().exists(folderUrl)) {
                    getWebDavClient().createDirectory(folderUrl);
                }
                PhotoArchiver photoArchiver = new PhotoArchiver(getWebDavClient(), folderUrl);
                // A failure while reorganizing is ignored so that listing and uploading still run.
                try {
                    photoArchiver.organizeByYear();
                } catch (Exception ignored) {
                }
                // The listing is read once, so the name check below does not see files uploaded
                // during this run.
                List<DavResource> webDavResources = photoArchiver.listFilesRecursive("");

                List<File> uploadFiles = new ArrayList<>();
                // Subdirectories are skipped, and a local file is queued only if no remote entry
                // has exactly the same name, in whatever folder it sits, and its name marks an
                // image or video.
                for (File sf : files) {
                    if (sf.isDirectory()) {
                        continue;
                    }

                    String name = sf.getName();
                    if (!containsWebDavItem(webDavResources, name)) {
                        if (FileUtils.isImageFile(name) || FileUtils.isVideoFile(name)) {
                            uploadFiles.add(sf);
                        }
                    }
                }
                // 创建年份目录
                List<String> years = new ArrayList<>();
                // Collects each distinct year string of the queued files so every year folder is
                // ensured once before any upload; ten files from the same year add a single entry.
                for (File it : uploadFiles) {
                    long time = it.lastModified();
                    String format = DateFormatUtils2.format2(new Date(time), "yyyy");
                    if (!years.contains(format)) {
                        years.add(format);
                    }
                }
                for (String year : years) {
                    photoArchiver.ensureFolder(year);
                }

                // 逐个上传
                boolean canBackup = false;

                // Existence is checked again because a queued file may have been removed since it
                // was listed. canBackup becomes true once any upload is attempted and picks the
                // no-need or finished toast; an upload exception leaves the loop and reaches
                // runSync.
                for (final File uploadFile : uploadFiles) {
                    if (uploadFile.exists()) {
                        canBackup = true;
                        photoArchiver.uploadToYearFolder(uploadFile.getAbsolutePath(), uploadFile.getName(), new Date(uploadFile.lastModified()));
                    }
                }
                if (!canBackup) {
                    showToast(ResourceUtils.getString(R.string.no_need_backup));
                } else {
                    showToast(ResourceUtils.getString(R.string.backup_finish));
                }
            }
        } else {
            // 阿里云盘
            backupToAliyun();
        }
    }

    /**
     * Linear match on the name alone; a null or empty list means nothing is present.
     */
    public static boolean containsWebDavItem(List<DavResource> items, String name) {
        if (CollectionUtils.isEmpty(items)) {
            return false;
        }
        for (DavResource it : items) {
            if (name.equals(it.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same name-only match as containsWebDavItem, for AliyunCloudUtils list items.
     */
    public static boolean containsCloudItem(List<AliyunCloudListResult.ItemsEntity> items, String name) {
        if (CollectionUtils.isEmpty(items)) {
            return false;
        }
        for (AliyunCloudListResult.ItemsEntity it : items) {
            if (name.equals(it.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the AliyunCloudUtils upload chain: ensureBackupFolders reports the picture folder id,
     * that folder is listed, and local images and videos whose names are absent are uploaded one
     * at a time. Files go flat into the picture folder, without year folders, and a non-directory
     * path ends without a toast.
     */
    public static void backupToAliyun() {
        File file = FileKit.getDefaultFileCompressDirectory();

        if (!file.isDirectory()) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            showToast(MyApplication.getINSTANCE().getString(R.string.no_file_need_sync));
            return;
        }

        AliyunCloudUtils.BackupFoldersCallback callback = new AliyunCloudUtils.BackupFoldersCallback() {
            @Override
            public void onNameError(String msg) {
                showMessage(MyApplication.getINSTANCE().getString(R.string.error_back_up_name) + msg);
            }

            @Override
            public void onFolderIds(String zzFolderId, final String picFolderId) {
                AliyunCloudUtils.listAllFiles(null, picFolderId, new AliyunCloudUtils.FileListCallback() {
                    @Override
                    public void onFailure() {
                        showMessage(MyApplication.getINSTANCE().getString(R.string.error_back_up_name) + "，获取云盘列表失败");
                    }

                    @Override
                    public void onResult(String parentFileId, List<AliyunCloudListResult.ItemsEntity> items) {
                        List<File> uploadFiles = new ArrayList<>();
                        for (File sf : files) {
                            String name = sf.getName();
                            if (!containsCloudItem(items, name)) {
                                if (FileUtils.isImageFile(name) || FileUtils.isVideoFile(name)) {
                                    uploadFiles.add(sf);
                                }
                            }
                        }
                        // The flag is shared static state, so it is reset right before each chain
                        // starts; otherwise a failure from an earlier run would turn this run's
                        // result into a failure toast.
                        aliyunUploadFailed = false;
                        uploadAliyunFiles(uploadFiles, items, picFolderId, 0);
                    }
                });
            }
        };

        AliyunCloudUtils.ensureBackupFolders(callback);
    }

    /**
     * Uploads files[index] and calls itself with index + 1 from the callback, so uploads run
     * strictly one after another and the chain ends only after the last callback. A failure sets
     * aliyunUploadFailed and carries on with the next file. With three files the calls run for
     * index 0, 1 and 2, and index 3 shows the toast; an empty list shows the finish toast at once.
     */
    private static void uploadAliyunFiles(final List<File> files, final List<AliyunCloudListResult.ItemsEntity> items, final String picFolderId, final int index) {
        if (index < files.size()) {
            AliyunCloudUtils.uploadFile(null, picFolderId, files.get(index), new AliyunCloudUtils.CreateFolderCallback() {
                @Override
                public void onFailure(String msg) {
                    aliyunUploadFailed = true;
                    uploadAliyunFiles(files, items, picFolderId, index + 1);
                }

                @Override
                public void onSuccess(String fileId) {
                    uploadAliyunFiles(files, items, picFolderId, index + 1);
                }
            });
        } else if (aliyunUploadFailed) {
            showToast(MyApplication.getINSTANCE().getString(R.string.backup_failed_));
        } else {
            showToast(MyApplication.getINSTANCE().getString(R.string.backup_finish));
        }
    }

    /**
     * Records whether any upload in the current chain failed; volatile makes a write from one
     * callback visible to the thread that runs the final check.
     */
    private static volatile boolean aliyunUploadFailed;

    /**
     * Restores media into the local compress directory only if VipSyncUtils reports cloud backup
     * enabled; otherwise an UploadSettingEvent asks for setup. The WebDAV branch downloads
     * synchronously and lets IOExceptions reach runSync, while the other branch returns at once
     * and finishes in callbacks.
     */
    public static void restoreFromCloud() throws IOException {
        if (VipSyncUtils.isCloudBackupEnabled()) {
            int backupCloudPanType = PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type");
            if (backupCloudPanType == 0) {
                // WebDav
                String usr = PreferenceUtils.getString2("sp_key_of_webdav_url");
                // A malformed URL ends the restore with a toast, before any progress or finish
                // event is posted.
                try {
                    new URL(usr);
                } catch (MalformedURLException e) {
                    showToast(ResourceUtils.getString(R.string.url_format_error));
                    return;
                }
                String folderUrl;
                if (usr.endsWith("/")) {
                    folderUrl = usr + "ZzNotePicture";
                } else {
                    folderUrl = usr + "/ZzNotePicture";
                }

                // The folder is created if missing so the listing below runs against an existing
                // path, as in backup.
                if (!getWebDavClient().exists(folderUrl)) {
                    getWebDavClient().createDirectory(folderUrl);
                }
                PhotoArchiver photoArchiver = new PhotoArchiver(getWebDavClient(), folderUrl);
                try {
                    photoArchiver.organizeByYear();
                } catch (Exception ignored) {
                }
                List<DavResource> webDavResources = photoArchiver.listFilesRecursive("");

                if (!CollectionUtils.isEmpty(webDavResources)) {
                    // Orders the listing newest first, so downloads and their progress numbers
                    // follow descending modified time: for times 100 and 200, compare(100-entry,
                    // 200-entry) returns Long.compare(200, 100) = 1, placing the 200 entry first.
                    // Null entries and entries without a modified time go before dated ones.
                    Collections.sort(webDavResources, new Comparator<DavResource>() {
                        private int compareResources(DavResource s1, DavResource s2) {
                            if (s1 == null) {
                                return -1;
                            }
                            if (s2 == null) {
                                return 1;
                            }
                            if (s1.getModified() == null) {
                                return -1;
                            }
                            if (s2.getModified() == null) {
                                return 1;
                            }
                            return Long.compare(s2.getModified().getTime(), s1.getModified().getTime());
                        }
                        @Override
                        public int compare(DavResource o1, DavResource o2) {
                            return compareResources(o1, o2);
                        }
                    });

                    List<DavResource> toDownloads = new ArrayList<>();
                    // Queues only non-directory entries whose local counterpart does not exist yet
                    // and whose name marks an image or video; a name that resolves outside the
                    // compress directory is skipped by isInsideFolder.
                    for (DavResource it : webDavResources) {
                        if (it.isDirectory()) {
                            continue;
                        }
                        String name = it.getName();
                        String path = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + name;
                        File file = new File(path);
                        if (!isInsideFolder(FileKit.getDefaultFileCompressDirectory(), file)) {
                            continue;
                        }
                        if (!file.exists()) {
                            if (FileUtils.isImageFile(file.getName()) || FileUtils.isVideoFile(file.getName())) {
                                toDownloads.add(it);
                            }
                        }
                    }

                    // total counts the queued files and index starts at 1, so events read 1 of N
                    // up to N of N; index also advances for an entry skipped at download time,
                    // keeping positions aligned with the queue.
                    int total = toDownloads.size();
                    int index = 1;

                    // 下载文件
                    for (DavResource it : toDownloads) {
                        // The href from the listing is turned into a full URL by
                        // WebDavUtils.buildWebDavUrl.
                        String subFileUrl = WebDavUtils.buildWebDavUrl(it.getHref());
                        String path = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + it.getName();
                        File file = new File(path);
                        // Both checks are repeated right before writing, so a file that appeared
                        // after the queue was built is not overwritten.
                        if (isInsideFolder(FileKit.getDefaultFileCompressDirectory(), file) && !file.exists()) {
                            EventUtils.post(new RestoreProgressEvent(RestoreFileType.downloadMedia, index, total));
                            InputStream inputStream = getWebDavClient().get(subFileUrl);
                            FileOutputStream fileOutputStream = null;
                            // copied becomes true only after the whole stream was written; the
                            // finally block closes both streams and deletes the local file when
                            // copying or closing the output failed, since a partial file would
                            // otherwise pass the exists check and be skipped on the next restore.
                            boolean copied = false;
                            try {
                                fileOutputStream = new FileOutputStream(path);
                                FileUtils.copyStream(inputStream, fileOutputStream);
                                copied = true;
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        copied = false;
                                    }
                                }
                                if (!copied) {
                                    file.delete();
                                }
                            }
                        }
                        index++;
                    }
                }
                // Both completion events are posted even when nothing was downloaded or the
                // listing was empty.
                EventBus.getDefault().post(new DownloadFinishEvent(true, ResourceUtils.getString(R.string.restore_finish)));
                EventUtils.post(new RestoreProgressEvent(RestoreFileType.complete, 1,1));
            } else {
                // 阿里云盘
                AliyunCloudUtils.BackupFoldersCallback callback = new AliyunCloudUtils.BackupFoldersCallback() {
                    @Override
                    public void onNameError(String msg) {
                        EventUtils.post(new RestoreProgressEvent(RestoreFileType.complete, 1,1));
                        showMessage(MyApplication.getINSTANCE().getString(R.string.load_failed) + msg);
                    }

                    @Override
                    public void onFolderIds(String zzFolderId, final String picFolderId) {
                        restoreAliyunMedia(null, picFolderId);
                    }
                };

                AliyunCloudUtils.ensureBackupFolders(callback);
            }
        } else {
            EventBus.getDefault().post(new UploadSettingEvent(ResourceUtils.getString(R.string.tip_backup_cloud)));
        }
    }

    /**
     * Lists the remote picture folder, queues every item whose name is not yet a local file in the
     * compress directory and marks an image or video, then downloads them one by one through
     * downloadAliyunItems. A listing failure shows a toast and posts the complete event so
     * progress display can close. The listing's parentFileId is passed on as driveId.
     */
    public static void restoreAliyunMedia(final String zzNoteFolderId, final String picFolderId) {
        AliyunCloudUtils.listAllFiles(null, picFolderId, new AliyunCloudUtils.FileListCallback() {
            @Override
            public void onFailure() {
                showMessage(MyApplication.getINSTANCE().getString(R.string.load_failed));
                EventUtils.post(new RestoreProgressEvent(RestoreFileType.complete, 1, 1));
            }

            @Override
            public void onResult(String parentFileId, List<AliyunCloudListResult.ItemsEntity> items) {
                List<AliyunCloudListResult.ItemsEntity> toDownloads = new ArrayList<>();
                for (AliyunCloudListResult.ItemsEntity it : items) {
                    String name = it.getName();
                    String path = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + name;
                    File file = new File(path);
                    if (!file.exists()) {
                        if (FileUtils.isImageFile(name) || FileUtils.isVideoFile(name)) {
                            toDownloads.add(it);
                        }
                    }
                }
                String localPath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath();
                downloadAliyunItems(parentFileId, picFolderId, localPath, toDownloads, 0);
            }
        });
    }

    /**
     * Downloads items[index] and continues with index + 1 from its callback, so downloads run one
     * after another and a failed item is skipped without stopping the rest. Progress is reported
     * as index + 1 of size, 1 of 3 before the first of three items. When index reaches the size,
     * at once for an empty list, the finish and complete events are posted; driveId and
     * picFolderId are only passed along.
     */
    private static void downloadAliyunItems(final String driveId, final String picFolderId, final String localPath, final List<AliyunCloudListResult.ItemsEntity> items, final int index) {
        if (index < items.size()) {
            AliyunCloudListResult.ItemsEntity it = items.get(index);
            EventUtils.post(new RestoreProgressEvent(RestoreFileType.downloadMedia, index + 1, items.size()));
            AliyunCloudUtils.downloadCloudItem(localPath, it, new AliyunCloudUtils.DownloadCallback() {
                @Override
                public void onFailure() {
                    downloadAliyunItems(driveId, picFolderId, localPath, items, index + 1);
                }

                @Override
                public void onSuccess(String absolutePath) {
                    downloadAliyunItems(driveId, picFolderId, localPath, items, index + 1);
                }
            });
        } else {
            EventBus.getDefault().post(new DownloadFinishEvent(true, MyApplication.getINSTANCE().getString(R.string.restore_finish)));
            EventUtils.post(new RestoreProgressEvent(RestoreFileType.complete, 1, 1));
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the prefix test. Adding the
     * separator keeps a sibling with a longer name from matching: base "/data/pic" accepts
     * "/data/pic/a.jpg" but rejects "/data/pictures/a.jpg", and the folder itself is rejected too.
     * An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Single shared client, created on first use by getWebDavClient.
     */
    private static WebDavClient webDavClient;

    /**
     * Reads user name and password from preferences on every call and sets them on the shared
     * client, so changed settings take effect on the next request without rebuilding it.
     */
    private static WebDavClient getWebDavClient() {
        String usr = PreferenceUtils.getString2("sp_key_of_webdav_username");
        String pwd = PreferenceUtils.getString2("sp_key_of_webdav_pwd");

        if (webDavClient == null) {
            webDavClient = new WebDavClientImpl();
        }
        webDavClient.setCredentials(usr, pwd);
        return webDavClient;
    }

    /**
     * Package-visible alias of showToast, used for failure messages.
     */
    static void showMessage(String msg) {
        showToast(msg);
    }


    private static void showToast(final String msg) {
        // Wraps the message in an Observable with AsyncUtils.applySchedulers, so the toast runs on
        // the schedulers that transformer sets rather than necessarily on the caller's worker
        // thread; errors go to the empty consumer.
        Observable.just(msg).compose(AsyncUtils.applySchedulers()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String msg) {
                ToastHelper.showShortToast(msg);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
            }
        });
    }
}
