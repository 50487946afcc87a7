/*
 * Restores notes, directories, tables, mind maps, text styles and settings from a JSON backup,
 * optionally with an image zip, taken from local storage, a WebDAV folder or Aliyun cloud storage.
 * The cloud entry points find or receive a backup, download it into the local backup folders, and
 * pass the local JSON path (and zip path, if any) to restoreFromJson. restoreFromJson unzips and
 * reads the file and hands the text to applyBackupData, which does the database writes.
 * MyApplication's restoring flag and RestoreProgressEvent posts (prepare, download, save,
 * complete) mark each stage for the rest of the app. The list methods build ChooseBackup lists for
 * pickers, newest first, with the first item preselected.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.lifecycle.LifecycleOwner;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.yanzhenjie.andserver.util.Executors;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.magpiex.utils.IoUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudListResult;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.BackupEntity;
import me.zhouzhuo810.zznote.common.bean.ChooseBackup;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.entity.NoteHistoryColor;
import me.zhouzhuo810.zznote.entity.NoteMapNodeTable;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteSearchWord;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.entity.NoteTableCol;
import me.zhouzhuo810.zznote.entity.NoteTableRow;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.entity.NoteTheme;
import me.zhouzhuo810.zznote.event.DataRestoreOkEvent;
import me.zhouzhuo810.zznote.event.NightModeChangeEvent;
import me.zhouzhuo810.zznote.event.RestoreProgressEvent;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingActivity;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Declared abstract and holding only static members, so it is used through the class and not
 * through instances; the package-level callback and task classes call back into
 * restoreAliyunBackup, restoreWebDavFiles and hasZipNamed.
 */
public abstract class BackupRestorer {

    /**
     * Restores one Aliyun cloud item. AliyunCloudUtils.downloadCloudItem saves it under
     * FileUtils.getBackupPath(); on success the local JSON path goes to restoreFromJson, and on
     * failure the progress and refresh state is wound down here.
     */
    public static void restoreAliyunBackup(BaseActivity activity, AliyunCloudListResult.ItemsEntity entity, SmartRefreshLayout refreshLayout) {
        // The blocking dialog is used only when no pull-to-refresh layout is showing progress;
        // each end of the flow mirrors this choice when it finishes the refresh or closes the
        // dialog.
        if (refreshLayout == null) {
            activity.showDialog();
        }
        // The restoring flag is raised before the download starts, so a download failure must
        // clear it again, as onFailure does.
        MyApplication.setIsRestoring(true);
        EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.downloadText, 1, 1));

        AliyunCloudUtils.downloadCloudItem(FileUtils.getBackupPath(), entity, new AliyunCloudUtils.DownloadCallback() {
            @Override
            public void onSuccess(String jsonPath) {
                // The zip path is null, so restoreFromJson takes its plain-read branch and does
                // not unzip anything for an Aliyun restore started here.
                restoreFromJson(activity, jsonPath, null, refreshLayout);
            }

            @Override
            public void onFailure() {
                // On failure the complete event is posted, the flag is cleared and both the
                // refresh and the dialog are ended, whichever of them was started.
                EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
                MyApplication.setIsRestoring(false);
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
                if (activity != null) {
                    activity.closeDialog();
                }
            }
        });
    }

    /**
     * Downloads a WebDAV backup and restores it. path and imagePath are remote paths for the JSON
     * and the image zip, turned into URLs by WebDavUtils.buildWebDavUrl. name and imageName are
     * the local file names under the backup and image backup folders, and they alone decide what
     * the consumer restores afterwards. The network and file work runs in the map step.
     * AutoDispose ties the subscription to the activity's lifecycle.
     */
    public static void restoreWebDavFiles(BaseActivity activity, String path, String imagePath, String name, String imageName, SmartRefreshLayout refreshLayout) {
        if (refreshLayout == null) {
            activity.showDialog();
        }
        EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.downloadText, 1, 1));
        // The empty string only triggers the chain; the map step ignores its input and does the
        // downloads.
        Observable.just("")
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String s) throws IOException {
                        // The flag is set inside the map step, so it goes up only once the
                        // subscription actually runs; the error consumer clears it on failure.
                        MyApplication.setIsRestoring(true);
                        // 下载文本
                        if (path != null) {
                            // name comes from a remote listing, so the resolved local file is
                            // checked against the backup folder before anything is written. A name
                            // such as ../x.json resolves outside the folder, and the IOException
                            // ends the chain in the error consumer.
                            String jsonPath = FileUtils.getBackupPath() + name;
                            File jsonFile = new File(jsonPath);
                            if (!isInsideDir(FileUtils.getBackupPath(), jsonFile)) {
                                throw new IOException("Invalid backup file name: " + name);
                            }
                            // An existing local copy is not downloaded again; the image download
                            // below still runs.
                            if (!jsonFile.exists()) {
                            webdav.WebDavClient sardine = activity.getSardine();
                            String downloadUrl = WebDavUtils.buildWebDavUrl(path);
                            // A null URL ends the map step with false before the image step. The
                            // consumer below still runs and builds its paths from name and
                            // imageName.
                            if (downloadUrl == null) {
                                return false;
                            }
                            // sardine.get opens the remote file as a stream; it is copied straight
                            // into the local JSON file.
                            InputStream is = sardine.get(downloadUrl);
                            // Both streams are closed even if copyStream throws; a partial file is
                            // deleted so that the next restore downloads it again, and the
                            // exception reaches the error consumer.
                            FileOutputStream fos = new FileOutputStream(jsonPath);
                            // The catch closes fos before deleting the partial file. On some
                            // platforms, Windows among them, an open file cannot be deleted; the
                            // finally block closes both streams again.
                            try {
                                FileUtils.copyStream(is, fos);
                            } catch (IOException e) {
                                IoUtils.closeQuietly(fos);
                                jsonFile.delete();
                                throw e;
                            } finally {
                                IoUtils.closeQuietly(is);
                                IoUtils.closeQuietly(fos);
                            }
                            }
                        }

                        //下载图片
                        if (imagePath != null) {
                            // The same containment check is applied to the zip name against the
                            // image backup folder, so a crafted imageName cannot write elsewhere.
                            String imgPath = FileUtils.getImageBackupPath() + imageName;
                            File imgFile = new File(imgPath);
                            if (!isInsideDir(FileUtils.getImageBackupPath(), imgFile)) {
                                throw new IOException("Invalid backup file name: " + imageName);
                            }
                            // An existing local zip ends the step with false and no download. The
                            // consumer still passes that local zip to restoreFromJson, because it
                            // derives imgPath from imageName alone.
                            if (imgFile.exists()) {
                                return false;
                            }
                            String downloadUrl = WebDavUtils.buildWebDavUrl(imagePath);
                            if (downloadUrl == null) {
                                return false;
                            }
                            // A fresh client is taken from the activity for the zip download, as
                            // for the JSON download.
                            InputStream is = activity.getSardine().get(downloadUrl);
                            FileOutputStream fos = new FileOutputStream(imgPath);
                            try {
                                FileUtils.copyStream(is, fos);
                            } catch (IOException e) {
                                IoUtils.closeQuietly(fos);
                                imgFile.delete();
                                throw e;
                            } finally {
                                IoUtils.closeQuietly(is);
                                IoUtils.closeQuietly(fos);
                            }
                        }

                        // true is reached when each requested download either finished or was
                        // skipped because the JSON already existed locally.
                        return true;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) {
                        // The local paths are rebuilt from the names and not taken from the map
                        // step. A file that already existed locally is therefore restored the same
                        // way as a fresh download. Example: name backup_1.json gives
                        // FileUtils.getBackupPath() + "backup_1.json".
                        String jsonPath = null;
                        if (name != null) {
                            jsonPath = FileUtils.getBackupPath() + name;
                        }

                        String imgPath = null;
                        if (imageName != null) {
                            imgPath = FileUtils.getImageBackupPath() + imageName;
                        }
                        // The dialog shown at the start is closed here; restoreFromJson shows its
                        // own dialog again when there is no refresh layout.
                        if (refreshLayout == null) {
                            activity.closeDialog();
                        }

                        // With a JSON name the restore continues, with the zip path or null.
                        // Without one there is nothing to restore, so only the refresh is
                        // finished.
                        if (jsonPath != null) {
                            restoreFromJson(activity, jsonPath, imgPath, refreshLayout);
                        } else if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // The error consumer covers download errors, failed containment checks and
                        // stream copy failures alike: it clears the flag, prints the trace, shows
                        // one generic netdisk failure toast and posts complete.
                        MyApplication.setIsRestoring(false);
                        throwable.printStackTrace();
                        ToastHelper.showShortToast(activity.getString(R.string.restore_netdisk_backup_failed));
                        EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                        } else {
                            activity.closeDialog();
                        }
                    }
                });
    }


    /**
     * 默认查找最新的
     */
    public static void restoreFromCloud(BaseActivity activity, SmartRefreshLayout refreshLayout) {
        // A restore is refused while a backup upload runs, so a restore does not start in the
        // middle of a backup; the refresh is ended and a toast gives the reason.
        if (MyApplication.isIsBackuping()) {
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }
            ToastHelper.showShortToast(activity.getString(R.string.now_backuping_cloud_data_cant_restore));
            return;
        }

        // The cloud type preference picks the backend: 0 means WebDAV, any other value means
        // Aliyun.
        int type = PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type");
        // The prepare stage is posted before either backend starts, so listeners see progress even
        // while the listing is still running.
        EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.prepare, 1, 1));
        if (type == 0) {
            // WebDav 还原
            Executors.getInstance().execute(new WebDavLoadTask(activity, refreshLayout));
        } else {
            // The Aliyun path is callback based: CloudPickerCallback receives the folder ids and
            // chains to CloudEntryCallback, which restores the first file found.
            AliyunCloudUtils.ensureBackupFolders(new CloudPickerCallback(activity, refreshLayout));
        }
    }


    /**
     * Resolves both paths with getCanonicalPath, which removes . and .. segments and resolves
     * symbolic links where they exist, then tests a prefix. The separator is appended so a sibling
     * whose name only starts with the base fails. With base /sdcard/backup, /sdcard/backup2/a.json
     * fails because /sdcard/backup/ is not its prefix, and /sdcard/backup/a.json passes.
     * getCanonicalPath may throw IOException, which propagates to the caller.
     */
    private static boolean isInsideDir(String base, File file) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns true if any listed entry's name contains name as a substring, not only when it is an
     * exact match. Entries with a null name are skipped. The raw list is cast to webdav.DavResource entries
     * unchecked.
     */
    static boolean hasZipNamed(String name, List filesList) {
        boolean hasZip = false;
        // The three WebDAV listings call this with a JSON backup's derived zip name to decide
        // whether the same listing holds its image archive.
        for (webdav.DavResource fev : (List<webdav.DavResource>) filesList) {
            String fName = fev.getName();
            if (fName != null && fName.contains(name)) {
                hasZip = true;
                break;
            }
        }
        return hasZip;
    }

    /**
     * Resolves the backup folder ids, then lists one page of up to 10 items from the backups
     * folder with a null cursor and passes at most six of them on. A folder name error and a
     * listing failure both reach callback.onFailure. A null callback drops the result.
     */
    public static void listAliyunBackups(BaseActivity activity, AliyunCloudUtils.FileListCallback callback) {
        AliyunCloudUtils.ensureBackupFolders(new AliyunCloudUtils.BackupFoldersCallback() {
            @Override
            public void onNameError(String message) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFolderIds(String backupsFolderId, String picturesFolderId) {
                AliyunCloudUtils.listFilesPage(activity, backupsFolderId, null, 10, new AliyunCloudUtils.FileListCallback() {
                    @Override
                    public void onResult(String cursor, List files) {
                        if (callback != null) {
                            // subList returns a view backed by files, not a copy. The cursor is
                            // passed on unchanged even though only six of the page's items are.
                            if (files.size() > 6) {
                                callback.onResult(cursor, files.subList(0, 6));
                            } else {
                                callback.onResult(cursor, files);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists the ZzNote folder under the configured WebDAV URL in the map step and emits up to six
     * JSON backups as ChooseBackup items, newest first, with the first marked chosen. onNext
     * receives the raw List, and onError receives any exception thrown by the client calls. The
     * returned Disposable is also bound to owner's lifecycle through AutoDispose.
     */
    public static Disposable listWebDavBackups(LifecycleOwner owner, webdav.WebDavClient sardine,
                                               Consumer onNext, Consumer onError) {
        return Observable.just("")
                .map(new Function<String, List>() {
                    @Override
                    public List apply(String s) {
                        // The folder name is appended with exactly one slash: a URL ending in /
                        // gets ZzNote, any other gets /ZzNote, so both forms end in /ZzNote.
                        String url = PreferenceUtils.getString2("sp_key_of_webdav_url");
                        if (url.endsWith("/")) {
                            url = url + "ZzNote";
                        } else {
                            url = url + "/ZzNote";
                        }

                        // The folder is created on first use, before it is listed.
                        if (!sardine.exists(url)) {
                            sardine.createDirectory(url);
                        }

                        List<ChooseBackup> chooseBackups = new ArrayList<>();
                        List<webdav.DavResource> list = sardine.list(url);
                        if (list != null) {
                            // Sorts by modified time, newest first, because o2 is compared with
                            // o1. Null entries and entries without a modified date are ordered
                            // before dated ones. Example: dates 10, 30, 20 sort to 30, 20, 10.
                            Collections.sort(list, new Comparator<webdav.DavResource>() {
                                @Override
                                public int compare(webdav.DavResource o1, webdav.DavResource o2) {
                                    if (o1 == null) return -1;
                                    if (o2 == null) return 1;
                                    if (o1.getModified() == null) return -1;
                                    if (o2.getModified() == null) return 1;
                                    return Long.compare(o2.getModified().getTime(), o1.getModified().getTime());
                                }
                            });
                            // Directories and non-JSON files are passed over. The loop stops at
                            // the first JSON file met after six have been collected, which yields
                            // the six newest because the list is already sorted.
                            for (webdav.DavResource file : list) {
                                if (!file.isDirectory()) {
                                    ChooseBackup backup = new ChooseBackup();
                                    String fName = file.getName();
                                    if (fName.endsWith(".json")) {
                                        if (chooseBackups.size() < 6) {
                                            String fPath = file.getPath();
                                            // folder is the remote path up to its last separator.
                                            // The zip name is the JSON name up to its first dot
                                            // plus .zip. Example: /dav/ZzNote/backup_1.json gives
                                            // /dav/ZzNote/backup_1.zip, and a name a.b.json gives
                                            // a.zip.
                                            String folder = fPath.substring(0, fPath.lastIndexOf(File.separator));
                                            String endName = fName.substring(0, fName.indexOf(".")) + ".zip";
                                            String dirPath = folder + File.separator + endName;
                                            // The image fields are set only when the listing holds
                                            // a match. A null imagePath later makes
                                            // restoreWebDavFiles skip the image download.
                                            if (hasZipNamed(endName, list)) {
                                                backup.setImageName(endName);
                                                backup.setImagePath(dirPath);
                                            }

                                            backup.setName(fName);
                                            backup.setPath(fPath);
                                            // Only the first, newest entry is preselected for the
                                            // picker.
                                            if (chooseBackups.isEmpty()) {
                                                backup.setChoosed(true);
                                            }
                                            chooseBackups.add(backup);
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        return chooseBackups;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner)))
                .subscribe(onNext, onError);
    }

    /**
     * Scans dir in the map step and builds a ChooseBackup for each entry listFiles returns that
     * still exists, with no extension filter and no limit on count. The list is sorted by name,
     * descending, and its first item is marked chosen. Errors are only printed, so onNext is not
     * called when the scan fails.
     */
    public static Disposable listLocalBackups(LifecycleOwner owner, File dir,
                                              Consumer<List<ChooseBackup>> onNext) {
        return Observable.just(dir)
                .map(new Function<File, List<ChooseBackup>>() {
                    @Override
                    public List<ChooseBackup> apply(File dir) {
                        List<ChooseBackup> chooseBackups = new ArrayList<>();
                        // listFiles returns null when dir is not a directory or cannot be read;
                        // the list then stays empty and onNext receives an empty list.
                        File[] filesFolds = dir.listFiles();
                        if (filesFolds != null) {
                            for (File file : filesFolds) {
                                if (file.exists()) {
                                    ChooseBackup backup = new ChooseBackup();
                                    String fName = file.getName();
                                    // Names without a dot get no zip lookup. Example:
                                    // backup_1.json looks for FileUtils.getImageBackupPath() +
                                    // "backup_1.zip" and records it only if it exists.
                                    if (fName.contains(".")) {
                                        String name = fName.substring(0, fName.indexOf(".")) + ".zip";
                                        String folder = FileUtils.getImageBackupPath();
                                        File imgFile = new File(folder + name);
                                        if (imgFile.exists()) {
                                            backup.setImageName(imgFile.getName());
                                            backup.setImagePath(imgFile.getAbsolutePath());
                                        }
                                    }

                                    backup.setName(file.getName());
                                    backup.setPath(file.getAbsolutePath());
                                    chooseBackups.add(backup);
                                }
                            }
                        }

                        // If the comparator throws, the exception is printed and the list is
                        // returned as it stands, so the picker still receives every entry.
                        try {
                            Collections.sort(chooseBackups, new Comparator<ChooseBackup>() {
                                @Override
                                public int compare(ChooseBackup o1, ChooseBackup o2) {
                                    if (o1 == null) {
                                        return o2 == null ? 0 : -1;
                                    }
                                    if (o2 == null) {
                                        return 1;
                                    }
                                    // Names are compared in reverse order. Example: backup_2.json
                                    // comes before backup_1.json.
                                    return o2.getName().compareTo(o1.getName());
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The first item after sorting is preselected; an empty list marks
                        // nothing.
                        if (chooseBackups.size() > 0) {
                            chooseBackups.get(0).setChoosed(true);
                        }
                        return chooseBackups;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner)))
                .subscribe(onNext, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }


    /**
     * Finds the newest backup for the configured backend without restoring it and reports it
     * through callback, which may be null. For WebDAV it reads the same ZzNote folder as
     * listWebDavBackups, but it does not create the folder and keeps at most four entries, of
     * which only the first is used. For Aliyun it asks findFirstFile for the first item of the
     * backups folder.
     */
    public static void chooseLatestBackup(BaseActivity activity, ChooseCallback callback) {
        int type = PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type");
        if (type == 0) {
            // WebDav 还原
            Observable.just("")
                    .map(new Function<String, List>() {
                        @Override
                        public List apply(String s) {
                            String url = PreferenceUtils.getString2("sp_key_of_webdav_url");
                            webdav.WebDavClient sardine = activity.getSardine();
                            if (url.endsWith("/")) {
                                url = url + "ZzNote";
                            } else {
                                url = url + "/ZzNote";
                            }
                            List<ChooseBackup> chooseBackups = new ArrayList<>();
                            // Any exception from the listing, including a missing folder, goes to
                            // the error consumer and ends in onNoBackup.
                            List<webdav.DavResource> list = sardine.list(url);
                            if (list != null) {
                                Collections.sort(list, new Comparator<webdav.DavResource>() {
                                    @Override
                                    public int compare(webdav.DavResource o1, webdav.DavResource o2) {
                                        if (o1 == null) return -1;
                                        if (o2 == null) return 1;
                                        if (o1.getModified() == null) return -1;
                                        if (o2.getModified() == null) return 1;
                                        return Long.compare(o2.getModified().getTime(), o1.getModified().getTime());
                                    }
                                });
                                for (webdav.DavResource file : list) {
                                    if (!file.isDirectory()) {
                                        ChooseBackup backup = new ChooseBackup();
                                        String fName = file.getName();
                                        if (fName.endsWith(".json")) {
                                            // Four entries are collected, but only list.get(0) is
                                            // read; the cap only decides where the loop stops.
                                            if (chooseBackups.size() < 4) {
                                                String fPath = file.getPath();
                                                String folder = fPath.substring(0, fPath.lastIndexOf(File.separator));
                                                String endName = fName.substring(0, fName.indexOf(".")) + ".zip";
                                                String dirPath = folder + File.separator + endName;
                                                if (hasZipNamed(endName, list)) {
                                                    backup.setImageName(endName);
                                                    backup.setImagePath(dirPath);
                                                }

                                                backup.setName(fName);
                                                backup.setPath(fPath);
                                                if (chooseBackups.isEmpty()) {
                                                    backup.setChoosed(true);
                                                }
                                                chooseBackups.add(backup);
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            return chooseBackups;
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
                    .subscribe(new Consumer<List>() {
                                   @Override
                                   public void accept(List list) {
                                       // The first item is the newest by modified time and is
                                       // already marked chosen.
                                       if (list != null && !list.isEmpty()) {
                                           ChooseBackup b = (ChooseBackup) list.get(0);
                                           if (callback != null) {
                                               callback.onBackupChosen(b);
                                           }
                                       } else {
                                           if (callback != null) {
                                               callback.onNoBackup();
                                           }
                                       }
                                   }
                               }
                            , new Consumer<Throwable>() {
                                // Errors map to onNoBackup, so to the caller a failed listing
                                // looks the same as an empty folder.
                                @Override
                                public void accept(Throwable throwable) {
                                    if (callback != null) {
                                        callback.onNoBackup();
                                    }
                                }
                            });
        } else {
            // In the Aliyun branch both a folder name error and an empty folder end in onNoBackup.
            AliyunCloudUtils.ensureBackupFolders(new AliyunCloudUtils.BackupFoldersCallback() {
                @Override
                public void onNameError(String message) {
                    if (callback != null) {
                        callback.onNoBackup();
                    }
                }

                @Override
                public void onFolderIds(String backupsFolderId, String picturesFolderId) {
                    AliyunCloudUtils.findFirstFile(null, backupsFolderId, null, new AliyunCloudUtils.FirstItemCallback() {
                        @Override
                        public void onFirstItem(AliyunCloudListResult.ItemsEntity itemsEntity) {
                            if (callback != null) {
                                // Only entity and name are filled here; the path and image fields
                                // stay unset, and the cloud entity is the one other field this
                                // branch supplies.
                                ChooseBackup backup = new ChooseBackup();
                                backup.setEntity(itemsEntity);
                                backup.setName(itemsEntity.getName());
                                callback.onBackupChosen(backup);
                            }
                        }

                        @Override
                        public void onEmpty() {
                            if (callback != null) {
                                callback.onNoBackup();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Saves a subtree of mind-map nodes depth first. Each node is saved with pid set to its
     * parent's new local id, then its own children are saved with the node's id as their pid.
     * Every node gets oldTableId, which callers pass as the local map id. Example: with a root
     * saved as id 40, its children get pid 40 and their children get the child's id. Recursion
     * depth equals tree depth.
     */
    private static void restoreMindMapNodes(List<BackupEntity.NoteMindMapEntity.NoteMindMapNodeEntity> nodes,
                                            long oldTableId, long pid, boolean isIos) {
        if (!CollectionUtils.isEmpty(nodes)) {
            for (BackupEntity.NoteMindMapEntity.NoteMindMapNodeEntity nodeEntity : nodes) {
                NoteMapNodeTable nodeTable = new NoteMapNodeTable();
                nodeTable.setContent(nodeEntity.getContent());
                nodeTable.setTextColor(nodeEntity.getTextColor());
                // iOS backups store text sizes in dp, so they are converted to pixels with
                // UiUtils.dpToPxInt; Android sizes are kept as stored.
                int textSize = nodeEntity.getTextSize();
                if (isIos) {
                    textSize = UiUtils.dpToPxInt(textSize);
                }
                nodeTable.setTextSize(textSize);
                nodeTable.setPosition(nodeEntity.getPosition());
                nodeTable.setLineColor(nodeEntity.getLineColor());
                nodeTable.setBorderColor(nodeEntity.getBorderColor());
                nodeTable.setBgColor(nodeEntity.getBgColor());
                nodeTable.setPid(pid);
                nodeTable.setNoteId(nodeEntity.getNoteId());
                nodeTable.setTableId(oldTableId);
                nodeTable.setCreateTime(nodeEntity.getCreateTime());
                // Children are visited only when their parent saved, so a failed save drops that
                // whole branch instead of attaching it to a missing parent.
                if (nodeTable.save()) {
                    restoreMindMapNodes(nodeEntity.getNodes(), oldTableId, nodeTable.getId(), isIos);
                }
            }
        }
    }

    /**
     * @param activity    context
     * @param jsonPath    json文件
     * @param zipPath 解压zip文件路径
     */
    public static void restoreFromJson(BaseActivity activity, String jsonPath,
                                       String zipPath,
                                       SmartRefreshLayout refreshLayout) {
        // restoreFromJson is public, so it sets the flag itself and does not rely on a download
        // step having set it.
        MyApplication.setIsRestoring(true);
        ToastHelper.showShortToast(activity.getString(R.string.data_restoring_hint_2));
        EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.saveText, 1, 1));

        // A backup counts as coming from iOS when its path contains _ios anywhere, folders
        // included. That switch changes text-size units, path handling and content rebuilding in
        // applyBackupData, and it skips settings and word lists. Example: backup_ios_1.json is
        // treated as iOS.
        boolean isIos = jsonPath.contains("_ios");
        // A non-empty zip path takes the unzip branch; null or empty only reads the JSON. Both
        // branches read the file in the map step and end in applyBackupData, passing the exception
        // text in place of the JSON on failure.
        if (!MagpieStrings.isEmpty(zipPath)) {
            if (refreshLayout == null) {
                activity.showDialog();
            }
            Observable.just(zipPath)
                    .map(new Function<String, String>() {
                        @Override
                        public String apply(String s) throws IOException {
                            // The zip is extracted into Tiny's compress folder, where the note images
                            // live.
                            File unzipPath = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory();

                            // A missing zip is skipped and the JSON is still read, so notes are
                            // restored without their images.
                            File zipFile = new File(zipPath);
                            if (zipFile.exists()) {
                                BackupZipWriter.unzip(zipFile, unzipPath);
                            }
                            // RxJava 3 does not allow a map step to return null. If the read
                            // yields null, a NullPointerException goes to the error consumer, and
                            // its text is what applyBackupData shows.
                            return FileUtils.readTextFileByPath(jsonPath);
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String json) {
                            applyBackupData(activity, json, zipPath, null, isIos, refreshLayout);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // The error path hands applyBackupData a null json with the throwable
                            // text, which it shows as a toast before resetting the flag and UI.
                            applyBackupData(activity, null, zipPath, throwable.toString(), isIos, refreshLayout);
                        }
                    });
        } else {
            if (refreshLayout == null) {
                activity.showDialog();
            }
            Observable.just("1")
                    .map(new Function<String, String>() {
                        @Override
                        public String apply(String s) {
                            // The plain branch uses the same read as the zip branch; its failures
                            // also end in applyBackupData.
                            return FileUtils.readTextFileByPath(jsonPath);
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String json) {
                            applyBackupData(activity, json, zipPath, null, isIos, refreshLayout);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            applyBackupData(activity, null, zipPath, throwable.toString(), isIos, refreshLayout);
                        }
                    });
        }
    }

    /**
     * Writes a parsed backup into the local stores, then reports the result. Tables and mind maps
     * go into LitePal first and record backup-to-local id pairs. Notes and directories then go
     * into Realm, with note content rewritten from those pairs. Settings and the word, theme and
     * colour lists follow for non-iOS backups. A null json skips all of this and reports
     * errorMessage, or a generic failure text when that is null.
     */
    private static void applyBackupData(BaseActivity activity, String json, String zipPath,
                                        String errorMessage, boolean isIos, SmartRefreshLayout refreshLayout) {
        // This is one of the ends of the restore flow: it must clear the flag, post complete and
        // end the refresh and dialog, as the consumers below also do.
        if (json == null) {
            if (errorMessage != null) {
                ToastHelper.showShortToast(errorMessage);
            } else {
                ToastHelper.showShortToast(activity.getString(R.string.restore_data_text_failed));
            }
            MyApplication.setIsRestoring(false);
            EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }
            if (activity != null) {
                activity.closeDialog();
            }
            return;
        }
        // All writes run in one map step under AsyncUtils.applySchedulers; the consumer only
        // reports the Boolean result and winds down the UI.
        Observable.just(json)
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String json) {
                        // Gson.fromJson returns null for empty input, which leads to false and the
                        // JSON error toast. Malformed JSON throws and reaches the error consumer
                        // instead.
                        BackupEntity backupEntity = new Gson().fromJson(json, BackupEntity.class);
                        if (backupEntity != null) {
                            // imgFolder is a one-slot array so the anonymous Realm transactions
                            // can fill it in later. It starts as the backup's original image
                            // folder; when that is null, the first note restored supplies a folder
                            // through NoteRepository.getImageDirPath.
                            final String[] imgFolder = new String[]{backupEntity.getOriginImgPath()};
                            List<BackupEntity.DirEntity> dirs = backupEntity.getDir();
                            // A backup that has the lock enabled turns it on locally, but a backup
                            // without it never turns an existing lock off.
                            if (backupEntity.isEnablePwd()) {
                                PreferenceUtils.putBoolean2("sp_key_of_is_enable_pwd", true);
                            }
                            // dirPwd is the current local setting password, not one taken from the
                            // backup. The backup's per-directory password is only checked for
                            // null, and protected directories and their notes receive this value.
                            final String dirPwd = VipSyncUtils.getSettingPassword();

                            // A backup without a dir list restores nothing at all, tables, mind
                            // maps and settings included, and the method returns false.
                            if (dirs != null) {
                                List<BackupEntity.NoteTableEntity> tables = backupEntity.getTables();
                                // backupTableIds and localTableIds, and the two mind-map lists,
                                // are paired by index. They record how backup ids relate to local
                                // ids, and the content rewriters use that to fix references inside
                                // notes.
                                // Both branches add (backup id, local id).
                                List<Long> backupTableIds = new ArrayList<>();
                                List<Long> localTableIds = new ArrayList<>();
                                List<Long> backupMindMapIds = new ArrayList<>();
                                List<Long> localMindMapIds = new ArrayList<>();
                                // Tables are matched to local ones by createTime. A local table is
                                // replaced only when its updateTime is older than the backup's; an
                                // equal or newer local table is left alone and gets no id pair.
                                // Example: local updateTime 100 and backup 150 means rows and cols
                                // are deleted and rebuilt under the local id, and (backup id,
                                // local id) is recorded.
                                if (!CollectionUtils.isEmpty(tables)) {
                                    for (BackupEntity.NoteTableEntity tableEntity : tables) {
                                        NoteTable oldTable = NoteRepository.findTableByTime(tableEntity.getCreateTime());
                                        if (oldTable != null) {
                                            if (oldTable.getUpdateTime() < tableEntity.getUpdateTime()) {
                                                backupTableIds.add(tableEntity.getId());
                                                localTableIds.add(oldTable.getId());
                                                // 清除原来的旧的
                                                NoteRepository.deleteTableRowsAndCols(oldTable.getId());
                                                List<BackupEntity.NoteTableEntity.NoteTableRowEntity> rows =
                                                        tableEntity.getRows();
                                                if (!CollectionUtils.isEmpty(rows)) {
                                                    for (BackupEntity.NoteTableEntity.NoteTableRowEntity rowEntity : rows) {
                                                        // The skip check is keyed by the table's createTime,
                                                        // not the row's; when NoteRepository.hasTableRows
                                                        // reports a match, this row and its columns are not
                                                        // inserted.
                                                        if (NoteRepository.hasTableRows(tableEntity.getCreateTime())) {
                                                            continue;
                                                        }
                                                        NoteTableRow tableRow = new NoteTableRow();
                                                        tableRow.setRowIndex(rowEntity.getRowIndex());
                                                        // Rows of an updated table are saved under the local
                                                        // table id.
                                                        tableRow.setTableId(oldTable.getId());
                                                        tableRow.setCreateTime(rowEntity.getCreateTime());
                                                        tableRow.setUpdateTime(rowEntity.getUpdateTime());
                                                        tableRow.setRowHeight(rowEntity.getRowHeight());
                                                        tableRow.setNoteId(rowEntity.getNoteId());
                                                        // Columns are inserted only after their row has
                                                        // saved, because each column stores the row's new
                                                        // local id as rowId.
                                                        if (tableRow.save()) {
                                                            List<BackupEntity.NoteTableEntity.NoteTableRowEntity.NoteTableColEntity> cols =
                                                                    rowEntity.getCols();
                                                            if (!CollectionUtils.isEmpty(cols)) {
                                                                for (BackupEntity.NoteTableEntity.NoteTableRowEntity.NoteTableColEntity colEntity : cols) {
                                                                    // Columns use the same table-level createTime check,
                                                                    // through NoteRepository.hasTableCols.
                                                                    if (NoteRepository.hasTableCols(tableEntity.getCreateTime())) {
                                                                        continue;
                                                                    }
                                                                    NoteTableCol tableCol = new NoteTableCol();
                                                                    tableCol.setCreateTime(colEntity.getCreateTime());
                                                                    tableCol.setUpdateTime(colEntity.getUpdateTime());
                                                                    // Cell text sizes from iOS backups are converted
                                                                    // from dp to pixels, as for mind-map nodes.
                                                                    int textSize = colEntity.getTextSize();
                                                                    if (isIos) {
                                                                        textSize = UiUtils.dpToPxInt(textSize);
                                                                    }
                                                                    tableCol.setTextSize(textSize);
                                                                    tableCol.setColWidth(colEntity.getColWidth());
                                                                    tableCol.setTableId(oldTable.getId());
                                                                    tableCol.setTextColor(colEntity.getTextColor());
                                                                    tableCol.setText(colEntity.getText());
                                                                    tableCol.setItalic(colEntity.isItalic());
                                                                    tableCol.setBold(colEntity.isBold());
                                                                    // A gravity of 0, the value a missing int field
                                                                    // keeps after Gson parsing, becomes Gravity.CENTER;
                                                                    // any other value is kept.
                                                                    tableCol.setGravity(colEntity.getGravity() == 0 ? (Gravity.CENTER) : colEntity.getGravity());
                                                                    tableCol.setBorderWidth(colEntity.getBorderWidth());
                                                                    tableCol.setBorderColor(colEntity.getBorderColor());
                                                                    tableCol.setBgColor(colEntity.getBgColor());
                                                                    tableCol.setColIndex(colEntity.getColIndex());
                                                                    tableCol.setNoteId(colEntity.getNoteId());
                                                                    tableCol.setRowId(tableRow.getId());
                                                                    tableCol.save();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // 新的
                                            NoteTable table = new NoteTable();
                                            // A table absent locally is created with the backup's
                                            // times, so a later restore of the same backup finds
                                            // it by createTime.
                                            table.setUpdateTime(tableEntity.getUpdateTime());
                                            table.setCreateTime(tableEntity.getCreateTime());
                                            table.setHandWH(tableEntity.isHandWH());
                                            table.setNoteId(tableEntity.getNoteId());
                                            // Only a table that saves gets an id pair and its
                                            // rows; a failed save leaves note references to it
                                            // unmapped.
                                            if (table.save()) {
                                                backupTableIds.add(tableEntity.getId());
                                                localTableIds.add(table.getId());
                                                List<BackupEntity.NoteTableEntity.NoteTableRowEntity> rows = tableEntity.getRows();
                                                if (!CollectionUtils.isEmpty(rows)) {
                                                    for (BackupEntity.NoteTableEntity.NoteTableRowEntity rowEntity : rows) {
                                                        if (NoteRepository.hasTableRows(tableEntity.getCreateTime())) {
                                                            continue;
                                                        }
                                                        NoteTableRow tableRow = new NoteTableRow();
                                                        tableRow.setRowIndex(rowEntity.getRowIndex());
                                                        // Rows and columns of a new table use its new local
                                                        // id, never the backup's table id.
                                                        tableRow.setTableId(table.getId());
                                                        tableRow.setCreateTime(rowEntity.getCreateTime());
                                                        tableRow.setUpdateTime(rowEntity.getUpdateTime());
                                                        tableRow.setRowHeight(rowEntity.getRowHeight());
                                                        tableRow.setNoteId(rowEntity.getNoteId());
                                                        if (tableRow.save()) {
                                                            List<BackupEntity.NoteTableEntity.NoteTableRowEntity.NoteTableColEntity> cols =
                                                                    rowEntity.getCols();
                                                            if (!CollectionUtils.isEmpty(cols)) {
                                                                for (BackupEntity.NoteTableEntity.NoteTableRowEntity.NoteTableColEntity colEntity : cols) {
                                                                    if (NoteRepository.hasTableCols(tableEntity.getCreateTime())) {
                                                                        continue;
                                                                    }
                                                                    NoteTableCol tableCol = new NoteTableCol();
                                                                    tableCol.setCreateTime(colEntity.getCreateTime());
                                                                    tableCol.setUpdateTime(colEntity.getUpdateTime());
                                                                    int textSize = colEntity.getTextSize();
                                                                    if (isIos) {
                                                                        textSize = UiUtils.dpToPxInt(textSize);
                                                                    }
                                                                    tableCol.setTextSize(textSize);
                                                                    tableCol.setColWidth(colEntity.getColWidth());
                                                                    tableCol.setTableId(table.getId());
                                                                    tableCol.setTextColor(colEntity.getTextColor());
                                                                    tableCol.setText(colEntity.getText());
                                                                    tableCol.setItalic(colEntity.isItalic());
                                                                    tableCol.setBold(colEntity.isBold());
                                                                    tableCol.setGravity(colEntity.getGravity() == 0 ? (Gravity.CENTER) : colEntity.getGravity());
                                                                    tableCol.setBorderWidth(colEntity.getBorderWidth());
                                                                    tableCol.setBorderColor(colEntity.getBorderColor());
                                                                    tableCol.setBgColor(colEntity.getBgColor());
                                                                    tableCol.setColIndex(colEntity.getColIndex());
                                                                    tableCol.setNoteId(colEntity.getNoteId());
                                                                    tableCol.setRowId(tableRow.getId());
                                                                    tableCol.save();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // 导图
                                List<BackupEntity.NoteMindMapEntity> mindMaps = backupEntity.getMindMaps();
                                // Mind maps follow the same rules as tables: matched by
                                // createTime, replaced only when the local map's updateTime is
                                // older, and created when absent, with (backup id, local id)
                                // recorded in both write cases.
                                if (!CollectionUtils.isEmpty(mindMaps)) {
                                    for (BackupEntity.NoteMindMapEntity mindMapEntity : mindMaps) {
                                        NoteMapTable oldMindMap = NoteRepository.findMindMapTable(mindMapEntity.getCreateTime());
                                        if (oldMindMap != null) {
                                            if (oldMindMap.getUpdateTime() < mindMapEntity.getUpdateTime()) {

                                                backupMindMapIds.add(mindMapEntity.getId());
                                                localMindMapIds.add(oldMindMap.getId());
                                                // 清除原来的旧的
                                                NoteRepository.deleteMapNodesByTable(oldMindMap.getId());
                                                BackupEntity.NoteMindMapEntity.NoteMindMapNodeEntity nodeEntity =
                                                        mindMapEntity.getNode();
                                                if (nodeEntity != null) {
                                                    // If a root node with this createTime already
                                                    // exists, continue moves on to the next mind map, so
                                                    // none of this map's nodes are rebuilt; its id pair
                                                    // is already recorded.
                                                    if (NoteRepository.hasMapNodeTable(nodeEntity.getCreateTime())) {
                                                        continue;
                                                    }
                                                    NoteMapNodeTable nodeTable = new NoteMapNodeTable();
                                                    nodeTable.setContent(nodeEntity.getContent());
                                                    nodeTable.setTextColor(nodeEntity.getTextColor());
                                                    int textSize = nodeEntity.getTextSize();
                                                    if (isIos) {
                                                        textSize = UiUtils.dpToPxInt(textSize);
                                                    }
                                                    nodeTable.setTextSize(textSize);
                                                    nodeTable.setPosition(nodeEntity.getPosition());
                                                    nodeTable.setLineColor(nodeEntity.getLineColor());
                                                    nodeTable.setBorderColor(nodeEntity.getBorderColor());
                                                    nodeTable.setBgColor(nodeEntity.getBgColor());
                                                    // The root gets pid 0; restoreMindMapNodes then
                                                    // gives each descendant its parent's new local id.
                                                    nodeTable.setPid(0L);
                                                    nodeTable.setTableId(oldMindMap.getId());
                                                    nodeTable.setCreateTime(nodeEntity.getCreateTime());
                                                    nodeTable.setUpdateTime(nodeEntity.getUpdateTime());
                                                    nodeTable.setNoteId(nodeEntity.getNoteId());
                                                    if (nodeTable.save()) {
                                                        restoreMindMapNodes(nodeEntity.getNodes(), oldMindMap.getId(),
                                                                nodeTable.getId(), isIos);
                                                    }
                                                }
                                            }
                                        } else {
                                            // 新的
                                            NoteMapTable mindMap = new NoteMapTable();
                                            mindMap.setUpdateTime(mindMapEntity.getUpdateTime());
                                            mindMap.setCreateTime(mindMapEntity.getCreateTime());
                                            mindMap.setNoteId(mindMapEntity.getNoteId());
                                            // A map that fails to save gets no id pair and no
                                            // nodes.
                                            if (mindMap.save()) {
                                                backupMindMapIds.add(mindMapEntity.getId());
                                                localMindMapIds.add(mindMap.getId());
                                                BackupEntity.NoteMindMapEntity.NoteMindMapNodeEntity nodeEntity = mindMapEntity.getNode();
                                                if (nodeEntity != null) {
                                                    // The same root-node check as for a replaced map; a
                                                    // match skips the node tree of this new map.
                                                    if (NoteRepository.hasMapNodeTable(nodeEntity.getCreateTime())) {
                                                        continue;
                                                    }
                                                    NoteMapNodeTable nodeTable = new NoteMapNodeTable();
                                                    nodeTable.setContent(nodeEntity.getContent());
                                                    nodeTable.setTextColor(nodeEntity.getTextColor());
                                                    int textSize = nodeEntity.getTextSize();
                                                    if (isIos) {
                                                        textSize = UiUtils.dpToPxInt(textSize);
                                                    }
                                                    nodeTable.setTextSize(textSize);
                                                    nodeTable.setPosition(nodeEntity.getPosition());
                                                    nodeTable.setLineColor(nodeEntity.getLineColor());
                                                    nodeTable.setBorderColor(nodeEntity.getBorderColor());
                                                    nodeTable.setBgColor(nodeEntity.getBgColor());
                                                    nodeTable.setPid(0L);
                                                    nodeTable.setTableId(mindMap.getId());
                                                    nodeTable.setCreateTime(nodeEntity.getCreateTime());
                                                    nodeTable.setUpdateTime(nodeEntity.getUpdateTime());
                                                    nodeTable.setNoteId(nodeEntity.getNoteId());
                                                    if (nodeTable.save()) {
                                                        restoreMindMapNodes(nodeEntity.getNodes(), mindMap.getId(),
                                                                nodeTable.getId(), isIos);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // One default Realm instance serves every directory transaction
                                // and is closed after the loop. Each directory runs in its own
                                // executeTransaction, so an exception rolls back only that
                                // directory's Realm writes. LitePal writes made inside the
                                // transaction are not part of it.
                                Realm realm = Realm.getDefaultInstance();
                                for (int i = 0; i < dirs.size(); i++) {
                                    final BackupEntity.DirEntity dirEntity = dirs.get(i);
                                    // Directory id 123 is handled on its own: it is updated only
                                    // if it already exists locally and never created. Its notes
                                    // get no password and are stored with dirId 123.
                                    if (dirEntity.getId() == 123L) {
                                        final List<BackupEntity.DirEntity.NoteEntity> notes = dirEntity.getNotes();
                                        if (notes != null) {
                                            // size is captured in a final local because the
                                            // anonymous transaction can only read effectively
                                            // final variables.
                                            final int size = notes.size();
                                            realm.executeTransaction(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    NoteDir dir = NoteRepository.findDirById(realm, dirEntity.getId());
                                                    if (dir != null) {
                                                        dir.setName(dirEntity.getName());
                                                        dir.setBgColor(dirEntity.getBgColor());
                                                        dir.setLayoutMode(dirEntity.getLayoutMode());
                                                        dir.setSortStyle(dirEntity.getSortStyle());
                                                    }

                                                    // Notes are restored one by one inside this
                                                    // directory's single transaction.
                                                    for (int j = 0; j < size; j++) {
                                                        BackupEntity.DirEntity.NoteEntity noteEntity = notes.get(j);
                                                        // The first note restored with imgFolder still null
                                                        // fixes the image folder for all later notes and
                                                        // settings.
                                                        if (imgFolder[0] == null) {
                                                            imgFolder[0] = NoteRepository.getImageDirPath(noteEntity.getContent(),
                                                                    noteEntity.getPicFilePath());
                                                        }
                                                        // 如果新的没有，可以继续还原
                                                        // 如果新的和老的都有，但是旧的更新，才可以还原
                                                        Note old;
                                                        // When NoteRepository.rewriteNotePaths returns
                                                        // false, the note is treated as absent locally and a
                                                        // new Note keeps the backup's id. Otherwise the
                                                        // local note is loaded and overwritten only when
                                                        // NoteRepository.isNoteOlderThan returns true for
                                                        // the backup's timeMills; in every other case the
                                                        // note is skipped.
                                                        if (!NoteRepository.rewriteNotePaths(realm, imgFolder[0], noteEntity.getId())) {
                                                            // 新的没有
                                                            old = new Note();
                                                            // 以backup为主
                                                            old.setId(noteEntity.getId());
                                                        } else {
                                                            // 如果新的和老的都有，比较更新时间
                                                            if (!NoteRepository.isNoteOlderThan(realm, noteEntity.getTimeMills(),
                                                                    noteEntity.getId())) {
                                                                // A skipped note also skips its styles and the
                                                                // noteId updates below, so its tables and maps keep
                                                                // the ids set earlier.
                                                                continue;
                                                            } else {
                                                                old = NoteRepository.getNote(realm, noteEntity.getId());
                                                            }
                                                        }
                                                        // Every field below is overwritten from the backup;
                                                        // checkbox and selection state is reset to false.
                                                        old.setTimeMills(noteEntity.getTimeMills());
                                                        old.setCreateTimeMills(noteEntity.getCreateTimeMills());
                                                        old.setTime(noteEntity.getTime());
                                                        old.setDate(noteEntity.getDate());
                                                        // For Android backups convertImgPath moves the path
                                                        // into imgFolder. For iOS backups null is passed as
                                                        // the folder, and the background and first-image
                                                        // paths go through toAbsolutePath instead.
                                                        old.setPicFilePath(NoteRepository.convertImgPath(noteEntity.getPicFilePath(),
                                                                isIos ? null : imgFolder[0]));
                                                        old.setShowCb(false);
                                                        old.setDelete(noteEntity.isDelete());
                                                        old.setPassword(null);
                                                        old.setSelected(false);
                                                        old.setLevel(noteEntity.getLevel());
                                                        old.setDirId(123L);
                                                        // iOS titles are passed through
                                                        // NoteRepository.removeObjectChars; Android titles
                                                        // are kept as they are.
                                                        old.setTitle(isIos ? NoteRepository.removeObjectChars(noteEntity.getTitle()) : noteEntity.getTitle());
                                                        // Rebuilding the content needs the table and
                                                        // mind-map id pairs, which is why tables and maps
                                                        // are restored before any note. iOS content is built
                                                        // from the text plus its styles; Android content has
                                                        // its block ids remapped.
                                                        old.setContent(isIos ? NoteRepository.buildContentFromStyles(noteEntity.getContent(),
                                                                noteEntity.getStyles(), backupTableIds, localTableIds, backupMindMapIds, localMindMapIds) :
                                                                NoteRepository.remapBlockIds(noteEntity.getContent(),
                                                                        imgFolder[0], backupTableIds,
                                                                        localTableIds, backupMindMapIds, localMindMapIds));
                                                        // A backup without preview text gets one built from
                                                        // the title.
                                                        old.setPreviewContent(noteEntity.getPreviewContent() == null ?
                                                                NoteRepository.buildPreviewText(noteEntity.getTitle()) :
                                                                noteEntity.getPreviewContent());
                                                        old.setHint(noteEntity.isHint());
                                                        old.setTop(noteEntity.isTop());
                                                        old.setHintTime(noteEntity.getHintTime());
                                                        old.setVoiceFilePath(NoteRepository.convertImgPath(noteEntity.getVoiceFilePath(),
                                                                isIos ? null
                                                                        : imgFolder[0]));
                                                        old.setVoiceDuration(noteEntity.getVoiceDuration());
                                                        old.setFirstLetter(noteEntity.getFirstLetter());
                                                        old.setColorCode(noteEntity.getColorCode());
                                                        old.setCustomColor(noteEntity.getCustomColor());
                                                        old.setBgFilePath(isIos ?
                                                                NoteRepository.toAbsolutePath(noteEntity.getBgFilePath()) :
                                                                NoteRepository.convertImgPath(noteEntity.getBgFilePath(),
                                                                        imgFolder[0]));
                                                        old.setMarkdown(noteEntity.isMarkdown());
                                                        old.setLastSelection(noteEntity.getLastSelection());
                                                        old.setLastScrollY(noteEntity.getLastScrollY());
                                                        old.setLastWebScrollY(noteEntity.getLastWebScrollY());
                                                        old.setFirstImgPath(isIos ? NoteRepository.toAbsolutePath(noteEntity.getFirstImgPath()) : NoteRepository.convertImgPath(noteEntity.getFirstImgPath(), imgFolder[0]));
                                                        realm.insert(old);
                                                        List<BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity> styles =
                                                                noteEntity.getStyles();
                                                        if (!CollectionUtils.isEmpty(styles)) {
                                                            // The note's existing styles are deleted first, so
                                                            // restoring the same backup twice does not duplicate
                                                            // spans. A note whose backup has no styles keeps its
                                                            // local ones.
                                                            LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", old.getId() + "");
                                                            for (BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity styleEntity : styles) {
                                                                NoteTextStyle textStyle = new NoteTextStyle();
                                                                textStyle.setSpanStart(styleEntity.getSpanStart());
                                                                textStyle.setSpanEnd(styleEntity.getSpanEnd());
                                                                textStyle.setSpanType(styleEntity.getSpanType());
                                                                textStyle.setAlignType(styleEntity.getAlignType());
                                                                // A missing createTime of 0 becomes
                                                                // System.nanoTime(). That is a monotonic counter,
                                                                // not wall-clock time, so such styles carry a value
                                                                // from a different clock than the others.
                                                                textStyle.setCreateTime(styleEntity.getCreateTime() == 0 ? System.nanoTime() :
                                                                        styleEntity.getCreateTime());
                                                                textStyle.setTextSize(styleEntity.getTextSize());
                                                                textStyle.setImgPath(styleEntity.getImgPath());
                                                                textStyle.setTextColor(styleEntity.getTextColor());
                                                                textStyle.setRelativeId(styleEntity.getRelativeId());
                                                                textStyle.setNoteId(old.getId());
                                                                textStyle.save();
                                                            }
                                                        }

                                                        // 图片和表格导图要替换
                                                        ContentValues values = new ContentValues();
                                                        // These updates move tables, rows, columns, mind
                                                        // maps and nodes that carry the backup's note id
                                                        // over to old.getId(). They run after the table and
                                                        // map sections, so the rows restored above are
                                                        // included.
                                                        values.put("noteId", old.getId());
                                                        LitePal.updateAll(NoteTable.class, values, "noteId = ?", noteEntity.getId() + "");
                                                        LitePal.updateAll(NoteTableRow.class, values, "noteId = ?", noteEntity.getId() + "");
                                                        LitePal.updateAll(NoteTableCol.class, values, "noteId = ?", noteEntity.getId() + "");
                                                        LitePal.updateAll(NoteMapTable.class, values, "noteId = ?", noteEntity.getId() + "");
                                                        LitePal.updateAll(NoteMapNodeTable.class, values, "noteId = ?", noteEntity.getId() + "");
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                // Other directories are created when absent and
                                                // updated in place when present, in both cases from
                                                // the backup's fields.
                                                NoteDir dir = NoteRepository.findDirById(realm, dirEntity.getId());
                                                if (dir == null) {
                                                    dir = new NoteDir();
                                                    dir.setId(dirEntity.getId());
                                                    dir.setName(dirEntity.getName());
                                                    dir.setSortNum(dirEntity.getSortNum());
                                                    dir.setNumber(dirEntity.getNumber());
                                                    dir.setHideNumber(dirEntity.isHideNumber());
                                                    dir.setBgColor(dirEntity.getBgColor());
                                                    // A parent id is kept only when that parent exists
                                                    // locally: a new directory falls back to pid 0, and
                                                    // an existing one keeps its current pid. Directories
                                                    // are handled in backup order, so a child listed
                                                    // before its parent is created with pid 0. Example:
                                                    // directory 5 with pid 9, listed before directory 9,
                                                    // gets pid 0.
                                                    if (NoteRepository.isDirExists(realm, dirEntity.getPid())) {
                                                        dir.setPid(dirEntity.getPid());
                                                    } else {
                                                        dir.setPid(0L);
                                                    }
                                                    dir.setExpand(dirEntity.isExpand());
                                                    dir.setDirCount(dirEntity.getDirCount());
                                                    dir.setLayoutMode(dirEntity.getLayoutMode());
                                                    dir.setSortStyle(dirEntity.getSortStyle());
                                                    // A directory is protected with the local password
                                                    // when the backup recorded any password, and
                                                    // unprotected when it recorded none; its notes
                                                    // follow the same rule.
                                                    dir.setPassword(dirEntity.getPwd() == null ? null : dirPwd);
                                                    realm.insert(dir);
                                                } else {
                                                    dir.setName(dirEntity.getName());
                                                    dir.setSortNum(dirEntity.getSortNum());
                                                    dir.setNumber(dirEntity.getNumber());
                                                    dir.setHideNumber(dirEntity.isHideNumber());
                                                    dir.setBgColor(dirEntity.getBgColor());
                                                    if (NoteRepository.isDirExists(realm, dirEntity.getPid())) {
                                                        dir.setPid(dirEntity.getPid());
                                                    }
                                                    dir.setExpand(dirEntity.isExpand());
                                                    dir.setDirCount(dirEntity.getDirCount());
                                                    dir.setLayoutMode(dirEntity.getLayoutMode());
                                                    dir.setSortStyle(dirEntity.getSortStyle());
                                                    dir.setPassword(dirEntity.getPwd() == null ? null : dirPwd);
                                                }
                                                // oldId is the local directory's id, which equals
                                                // the backup id for a new directory, and each
                                                // restored note is filed under it.
                                                long oldId = dir.getId();

                                                List<BackupEntity.DirEntity.NoteEntity> notes = dirEntity.getNotes();
                                                if (notes != null) {
                                                    int size = notes.size();
                                                    for (int j = 0; j < size; j++) {
                                                        BackupEntity.DirEntity.NoteEntity noteEntity = notes.get(j);
                                                        if (imgFolder[0] == null) {
                                                            imgFolder[0] = NoteRepository.getImageDirPath(noteEntity.getContent(),
                                                                    noteEntity.getPicFilePath());
                                                        }
                                                        // 如果新的没有，可以继续还原
                                                        // 如果新的和老的都有，但是旧的更新，才可以还原
                                                        Note old;
                                                        if (!NoteRepository.rewriteNotePaths(realm, imgFolder[0], noteEntity.getId())) {
                                                            // 新的没有
                                                            old = new Note();
                                                            // 以backup为主
                                                            old.setId(noteEntity.getId());
                                                        } else {
                                                            // 如果新的和老的都有，比较更新时间
                                                            if (!NoteRepository.isNoteOlderThan(realm, noteEntity.getTimeMills(), noteEntity.getId())) {
                                                                continue;
                                                            } else {
                                                                old = NoteRepository.getNote(realm, noteEntity.getId());
                                                            }
                                                        }
                                                        old.setTimeMills(noteEntity.getTimeMills());
                                                        old.setCreateTimeMills(noteEntity.getCreateTimeMills());
                                                        old.setTime(noteEntity.getTime());
                                                        old.setDate(noteEntity.getDate());
                                                        // Unlike the notes of directory 123, these notes
                                                        // take the directory's protection state.
                                                        old.setPassword(dirEntity.getPwd() == null ? null : dirPwd);
                                                        old.setPicFilePath(NoteRepository.convertImgPath(noteEntity.getPicFilePath(),
                                                                isIos ? null : imgFolder[0]));
                                                        old.setShowCb(false);
                                                        old.setSelected(false);
                                                        old.setDelete(noteEntity.isDelete());
                                                        old.setLevel(noteEntity.getLevel());
                                                        old.setDirId(oldId);
                                                        old.setTitle(isIos ? NoteRepository.removeObjectChars(noteEntity.getTitle()) : noteEntity.getTitle());
                                                        old.setContent(isIos ? NoteRepository.buildContentFromStyles(noteEntity.getContent(),
                                                                noteEntity.getStyles(), backupTableIds, localTableIds, backupMindMapIds, localMindMapIds) : NoteRepository.remapBlockIds(noteEntity.getContent(),
                                                                imgFolder[0], backupTableIds,
                                                                localTableIds, backupMindMapIds, localMindMapIds));
                                                        old.setPreviewContent(noteEntity.getPreviewContent() == null ?
                                                                NoteRepository.buildPreviewText(noteEntity.getTitle()) :
                                                                noteEntity.getPreviewContent());
                                                        old.setHint(noteEntity.isHint());
                                                        old.setTop(noteEntity.isTop());
                                                        old.setHintTime(noteEntity.getHintTime());
                                                        old.setVoiceFilePath(NoteRepository.convertImgPath(noteEntity.getVoiceFilePath(),
                                                                isIos ? null : imgFolder[0]));
                                                        old.setVoiceDuration(noteEntity.getVoiceDuration());
                                                        old.setFirstLetter(noteEntity.getFirstLetter());
                                                        old.setColorCode(noteEntity.getColorCode());
                                                        old.setCustomColor(noteEntity.getCustomColor());
                                                        old.setBgFilePath(isIos ? NoteRepository.toAbsolutePath(noteEntity.getBgFilePath())
                                                                : NoteRepository.convertImgPath(noteEntity.getBgFilePath(),
                                                                imgFolder[0]));
                                                        old.setMarkdown(noteEntity.isMarkdown());
                                                        old.setLastSelection(noteEntity.getLastSelection());
                                                        old.setLastScrollY(noteEntity.getLastScrollY());
                                                        old.setLastWebScrollY(noteEntity.getLastWebScrollY());
                                                        old.setFirstImgPath(isIos ? NoteRepository.toAbsolutePath(noteEntity.getFirstImgPath()) : NoteRepository.convertImgPath(noteEntity.getFirstImgPath(), imgFolder[0]));
                                                        // The same style, path and noteId handling as for
                                                        // directory 123 follows for each note written here.
                                                        realm.insert(old);

                                                        List<BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity> styles =
                                                                noteEntity.getStyles();
                                                        if (!CollectionUtils.isEmpty(styles)) {
                                                            // Deleting by the local id before inserting keeps
                                                            // one set of spans per note, as in the branch above.
                                                            LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", old.getId() + "");
                                                            for (BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity styleEntity : styles) {
                                                                NoteTextStyle textStyle = new NoteTextStyle();
                                                                textStyle.setSpanStart(styleEntity.getSpanStart());
                                                                textStyle.setSpanEnd(styleEntity.getSpanEnd());
                                                                textStyle.setSpanType(styleEntity.getSpanType());
                                                                textStyle.setAlignType(styleEntity.getAlignType());
                                                                textStyle.setCreateTime(styleEntity.getCreateTime() == 0 ? System.nanoTime() : styleEntity.getCreateTime());
                                                                textStyle.setTextSize(styleEntity.getTextSize());
                                                                textStyle.setImgPath(styleEntity.getImgPath());
                                                                textStyle.setTextColor(styleEntity.getTextColor());
                                                                textStyle.setRelativeId(styleEntity.getRelativeId());
                                                                textStyle.setNoteId(old.getId());
                                                                textStyle.save();
                                                            }
                                                        }

                                                        // 图片和表格导图要替换
                                                        ContentValues values = new ContentValues();
                                                        // As above, rows tagged with the backup's note id
                                                        // are moved to the local note id.
                                                        values.put("noteId", old.getId());
                                                        LitePal.updateAll(NoteTable.class, values, "noteId = ?", noteEntity.getId() + "");
                                                        LitePal.updateAll(NoteTableRow.class, values, "noteId = ?", noteEntity.getId() + "");
                                                        LitePal.updateAll(NoteTableCol.class, values, "noteId = ?", noteEntity.getId() + "");
                                                        LitePal.updateAll(NoteMapTable.class, values, "noteId = ?", noteEntity.getId() + "");
                                                        LitePal.updateAll(NoteMapNodeTable.class, values, "noteId = ?", noteEntity.getId() + "");
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }

                                // The instance is closed only after every directory's transaction
                                // has finished; the settings below do not use Realm.
                                if (realm != null && !realm.isClosed()) {
                                    realm.close();
                                }

                                // Settings and the word, theme and colour lists are restored only
                                // from non-iOS backups.
                                if (!isIos) {
                                    List<BackupEntity.SettingEntity> settings = backupEntity.getSettings();
                                    if (!CollectionUtils.isEmpty(settings)) {
                                        for (BackupEntity.SettingEntity settingEntity : settings) {
                                            // The setting type picks the preference kind: 0 int, 1
                                            // string, 2 boolean, and other types are ignored. Gson
                                            // parses any JSON number in an untyped value as
                                            // Double, so type 0 casts to Double and takes
                                            // intValue, e.g. 3.0 gives 3. String values go through
                                            // convertImgPath so stored image paths point at
                                            // imgFolder.
                                            switch (settingEntity.getType()) {
                                                case 0:
                                                    PreferenceUtils.putInt2(settingEntity.getKey(), ((Double) settingEntity.getValue()).intValue());
                                                    break;
                                                case 1:
                                                    PreferenceUtils.putString2(settingEntity.getKey(), NoteRepository.convertImgPath((String) settingEntity.getValue(), imgFolder[0]));
                                                    break;
                                                case 2:
                                                    PreferenceUtils.putBoolean2(settingEntity.getKey(), (Boolean) settingEntity.getValue());
                                                    break;
                                            }
                                        }
                                    }

                                    List<BackupEntity.NoteFastWordEntity> fastWords = backupEntity.getFastWords();
                                    if (!CollectionUtils.isEmpty(fastWords)) {
                                        for (BackupEntity.NoteFastWordEntity fastWordEntity : fastWords) {
                                            // Fast words with a createTime are deduplicated by
                                            // that time. Those without one are deduplicated by
                                            // title, content and markdown flag, with the boolean
                                            // passed as 1 or 0 in the query. Existing matches are
                                            // never updated.
                                            if (fastWordEntity.getCreateTime() != 0) {
                                                int matchCount = LitePal.where("createTime = ?",
                                                        fastWordEntity.getCreateTime() + "").count(NoteFastWord.class);
                                                if (matchCount == 0) {
                                                    NoteFastWord fastWord = new NoteFastWord();
                                                    fastWord.setTitle(fastWordEntity.getTitle());
                                                    fastWord.setContent(fastWordEntity.getContent());
                                                    fastWord.setMarkdown(fastWordEntity.isMarkdown());
                                                    fastWord.setCreateTime(fastWordEntity.getCreateTime());
                                                    fastWord.setSortIndex(fastWordEntity.getSortIndex());
                                                    fastWord.setIndex(fastWordEntity.getIndex());
                                                    fastWord.save();
                                                }
                                            } else {
                                                int matchCount = LitePal.where("title = ? AND content = ? AND markdown = ?",
                                                        fastWordEntity.getTitle(),
                                                        fastWordEntity.getContent(),
                                                        fastWordEntity.isMarkdown() ? "1" : "0").count(NoteFastWord.class);
                                                if (matchCount == 0) {
                                                    NoteFastWord fastWord = new NoteFastWord();
                                                    fastWord.setTitle(fastWordEntity.getTitle());
                                                    fastWord.setContent(fastWordEntity.getContent());
                                                    fastWord.setMarkdown(fastWordEntity.isMarkdown());
                                                    fastWord.setCreateTime(fastWordEntity.getCreateTime());
                                                    fastWord.setSortIndex(fastWordEntity.getSortIndex());
                                                    fastWord.setIndex(fastWordEntity.getIndex());
                                                    fastWord.save();
                                                }
                                            }
                                        }
                                    }

                                    // Search words use the same two-way check, by createTime when
                                    // set and otherwise by title and content.
                                    List<BackupEntity.NoteSearchWordEntity> searchWords = backupEntity.getSearchWords();
                                    if (!CollectionUtils.isEmpty(searchWords)) {
                                        for (BackupEntity.NoteSearchWordEntity searchWordEntity : searchWords) {
                                            if (searchWordEntity.getCreateTime() != 0) {
                                                int matchCount = LitePal.where("createTime = ?",
                                                        searchWordEntity.getCreateTime() + "").count(NoteSearchWord.class);
                                                if (matchCount == 0) {
                                                    NoteSearchWord searchWord = new NoteSearchWord();
                                                    searchWord.setTitle(searchWordEntity.getTitle());
                                                    searchWord.setContent(searchWordEntity.getContent());
                                                    searchWord.setCreateTime(searchWordEntity.getCreateTime());
                                                    searchWord.setSortIndex(searchWordEntity.getSortIndex());
                                                    searchWord.save();
                                                }
                                            } else {
                                                int matchCount = LitePal.where("title = ? AND content = ?",
                                                        searchWordEntity.getTitle(),
                                                        searchWordEntity.getContent()).count(NoteSearchWord.class);
                                                if (matchCount == 0) {
                                                    NoteSearchWord searchWord = new NoteSearchWord();
                                                    searchWord.setTitle(searchWordEntity.getTitle());
                                                    searchWord.setContent(searchWordEntity.getContent());
                                                    searchWord.setCreateTime(searchWordEntity.getCreateTime());
                                                    searchWord.setSortIndex(searchWordEntity.getSortIndex());
                                                    searchWord.save();
                                                }
                                            }
                                        }
                                    }

                                    List<BackupEntity.NoteThemeEntity> themes = backupEntity.getThemes();
                                    if (!CollectionUtils.isEmpty(themes)) {
                                        for (BackupEntity.NoteThemeEntity themeEntity : themes) {
                                            // Themes are deduplicated by createTime only, so a
                                            // theme with createTime 0 is skipped once any local
                                            // theme has 0.
                                            int matchCount = LitePal.where("createTime = ?",
                                                    themeEntity.getCreateTime() + "").count(NoteTheme.class);
                                            if (matchCount == 0) {
                                                NoteTheme theme = new NoteTheme();
                                                theme.setName(themeEntity.getName());
                                                theme.setNote(themeEntity.getNote());
                                                theme.setContent(themeEntity.getContent());
                                                theme.setCreateTime(themeEntity.getCreateTime());
                                                theme.setUpdateTime(themeEntity.getUpdateTime());
                                                theme.setSortIndex(themeEntity.getSortIndex());
                                                theme.save();
                                            }
                                        }
                                    }

                                    List<BackupEntity.NoteHistoryColorEntity> historyColors = backupEntity.getHistoryColors();
                                    if (!CollectionUtils.isEmpty(historyColors)) {
                                        // History colours are matched by colour value and colour
                                        // type. An existing match keeps its own use count and last
                                        // use time.
                                        for (BackupEntity.NoteHistoryColorEntity searchWordEntity : historyColors) {
                                            int matchCount = LitePal.where("color = ? and colorType = ?",
                                                    searchWordEntity.getColor() + "",
                                                    searchWordEntity.getColorType() + "").count(NoteHistoryColor.class);
                                            if (matchCount == 0) {
                                                NoteHistoryColor historyColor = new NoteHistoryColor();
                                                historyColor.setColor(searchWordEntity.getColor());
                                                historyColor.setUseTimes(searchWordEntity.getUseTimes());
                                                historyColor.setLastUseTime(searchWordEntity.getLastUseTime());
                                                historyColor.setCreateTime(searchWordEntity.getCreateTime());
                                                historyColor.setColorType(searchWordEntity.getColorType());
                                                historyColor.save();
                                            }
                                        }
                                    }
                                }
                                // true is returned whenever the entity and its dir list are
                                // present, even if individual rows were skipped or failed to save.
                                return true;
                            }
                        }
                        return false;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        // On success DataRestoreOkEvent and NightModeChangeEvent are posted on the
                        // default EventBus for subscribers elsewhere, before any message is shown.
                        if (aBoolean) {
                            EventBus.getDefault().post(new DataRestoreOkEvent());
                            EventBus.getDefault().post(new NightModeChangeEvent());
                            // A restore that came with a zip ends with a toast and the complete
                            // event.
                            if (!TextUtils.isEmpty(zipPath)) {
                                ToastHelper.showShortToast(activity.getString(R.string.restore_data_success));
                                EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
                            } else if (VipSyncUtils.isCloudBackupEnabled()) {
                                try {
                                    DuplicateFileHelper.runSync(false);
                                    // The settings screen shows a dialog; other screens get a
                                    // toast with the same text.
                                    if (activity instanceof SettingActivity) {
                                        activity.showHintDialog(activity.getString(R.string.restore_data_hint_with_no_list));
                                    } else {
                                        ToastHelper.showShortToast(activity.getString(R.string.restore_data_hint_with_no_list));
                                    }
                                } catch (Exception e) {
                                    activity.showHintDialog(activity.getString(R.string.restore_data_hint_with_no_list_fail_2));
                                    EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
                                }
                            } else {
                                // The remaining case shows a success dialog and posts complete.
                                activity.showHintDialog(activity.getString(R.string.restore_data_success));
                                EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
                            }
                        } else {
                            // false means the JSON parsed to null or had no dir list.
                            ToastHelper.showShortToast(activity.getString(R.string.restore_data_json_error));
                            EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
                        }
                        // The flag is cleared and the refresh or dialog ended for both results.
                        MyApplication.setIsRestoring(false);
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                        } else {
                            activity.closeDialog();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Reached when a write in the map step throws, malformed JSON included;
                        // the message is appended to the failure text.
                        throwable.printStackTrace();
                        ToastHelper.showShortToast(activity.getString(R.string.restore_data_failed) + throwable.getMessage());
                        EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
                        MyApplication.setIsRestoring(false);
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                        } else {
                            activity.closeDialog();
                        }
                    }
                });
    }


    /**
     * Result of chooseLatestBackup: onBackupChosen receives the newest backup, and onNoBackup
     * covers an empty folder, a folder error and a failed listing alike.
     */
    public interface ChooseCallback {
        void onBackupChosen(ChooseBackup backup);

        void onNoBackup();
    }
}
