/*
 * Wraps the cloud drive's token, listing, folder, upload, download and delete requests as static,
 * callback-style helpers over the observables of AliyunCloudApi. authorize is the entry point. It
 * exchanges a code or refreshes the tokens, then chains into fetchDefaultDriveId, which stores the
 * drive id and the refresh time that later freshness checks read. Every other request needs that
 * stored access token and drive id first. Uploads run from uploadFile through UploadCreateConsumer
 * and uploadPart to completeUpload. Downloads run from downloadCloudItem through
 * DownloadUrlConsumer to downloadFile. A rate-limited response goes to one of the retry consumer
 * classes, which re-enter these helpers after the server's delay.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.FileUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudAuthResult;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudListResult;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingBackupActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONObject;

import cloudapi.AliyunCloudApi;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Response;
import threadpool.AppExecutors;

/**
 * Static helpers for the cloud drive backup. Tokens, drive id and folder ids live in PreferenceUtils
 * under the sp_key_of_aliyun_cloud_* keys, and every request reads them from there when it is
 * built.
 */
public abstract class AliyunCloudUtils {

    /**
     * Result of authorize or fetchDefaultDriveId. onFailure carries either a server message or the
     * request-error text followed by the exception message.
     */
    public interface LoginCallback {
        void onSuccess();

        void onFailure(String error);
    }

    /**
     * Used both for folder creation and for the upload chain, where onSuccess receives the created
     * or existing file id. Every onFailure call in these files passes null.
     */
    public interface CreateFolderCallback {
        void onSuccess(String fileId);

        void onFailure(String error);
    }

    /**
     * marker is the next-page marker from the server. listAllFiles reports the last page's marker,
     * which is empty or null once paging stops. onFailure carries no detail.
     */
    public interface FileListCallback {
        void onResult(String marker, List<AliyunCloudListResult.ItemsEntity> items);

        void onFailure();
    }

    /**
     * onSuccess receives the local path, including when the file was already present and nothing
     * was downloaded.
     */
    public interface DownloadCallback {
        void onSuccess(String localPath);

        void onFailure();
    }

    /**
     * Used by downloadFile. onProgress is forwarded on each progress update from the download
     * library, and the onFailure message may be null.
     */
    public interface FileDownloadCallback {
        void onSuccess(String localPath);

        void onFailure(String message);

        void onProgress(Progress progress);
    }

    /**
     * findFirstFile reports a missing parent, a missing token, an empty page and a request error
     * all through onEmpty, so onEmpty does not prove that the folder is empty.
     */
    public interface FirstItemCallback {
        void onFirstItem(AliyunCloudListResult.ItemsEntity item);

        void onEmpty();
    }

    /**
     * deleteFile calls onFailure without detail, either on a missing token or on a request error.
     */
    public interface DeleteCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * onNameError receives every failure of ensureBackupFolders, including login errors, not only
     * problems with folder names.
     */
    public interface BackupFoldersCallback {
        void onFolderIds(String backupsFolderId, String picturesFolderId);

        void onNameError(String message);
    }

    /**
     * Uses the stored tokens while they are fresh. Otherwise it sends a token request and, on
     * success, stores the new tokens and continues into fetchDefaultDriveId, which is what finally
     * calls callback.onSuccess. force skips the freshness check.
     */
    public static void authorize(BaseActivity activity, String authCode, boolean force, LoginCallback callback) {
        long refreshTokenTime = PreferenceUtils.getLong2("sp_key_of_aliyun_cloud_refresh_token_time");
        String refreshToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_refresh_token");
        long loginTime = PreferenceUtils.getLong2("sp_key_of_aliyun_cloud_login_time");

        // Reuse the current token while it is still fresh and the login has not expired
        if (refreshToken != null && System.currentTimeMillis() - refreshTokenTime < 7000000 && !force && System.currentTimeMillis() - loginTime < 7689600000L) {
            // Example: with the refresh time set 6000000 ms ago and the login 1000 ms ago, the
            // call returns here without any request. With the refresh time 7000001 ms ago it goes
            // to the network.
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // The dialog is shown only for an activity caller, and it is closed in both result
        // branches of the activity path below.
        if (activity != null) {
            activity.showDialog();
        }

        // A non-null authCode selects the authorization_code grant. Otherwise the stored refresh
        // token is sent with the refresh_token grant.
        String grantType = authCode == null ? "refresh_token" : "authorization_code";
        // Without an activity there is no lifecycle to bind to, so the request runs until it
        // completes, and messages come from ResourceUtils instead of the activity.
        if (activity == null) {
            AliyunCloudApi.getAuthApi()
                    .getToken(grantType, authCode, refreshToken)
                    .compose(AsyncUtils.applySchedulers())
                    .subscribe(aliyunCloudAuthResult -> {
                                if (aliyunCloudAuthResult != null) {
                                    // A code of 1 marks an accepted token response. Any other code
                                    // only shows the server's msg as a toast, and the callback is
                                    // not called.
                                    if (aliyunCloudAuthResult.getCode() == 1) {
                                        AliyunCloudAuthResult.DataEntity data = aliyunCloudAuthResult.getData();
                                        if (data != null) {
                                            String newAccessToken = data.getAccess_token();
                                            String newRefreshToken = data.getRefresh_token();
                                            // Both tokens are written together, and only when an
                                            // access token came back. The refresh token is stored
                                            // as returned.
                                            if (newAccessToken != null) {
                                                PreferenceUtils.putString2("sp_key_of_aliyun_cloud_access_token", newAccessToken);
                                                PreferenceUtils.putString2("sp_key_of_aliyun_cloud_refresh_token", newRefreshToken);

                                                // Only a code login resets the login time, so
                                                // refreshes never extend the 7689600000 ms limit
                                                // used by the cache test and by checkLoginExpired.
                                                if (authCode != null) {
                                                    PreferenceUtils.putLong2("sp_key_of_aliyun_cloud_login_time", System.currentTimeMillis());
                                                }
                                                // The refresh time is written later, by
                                                // fetchDefaultDriveId, so the cached token counts as
                                                // fresh only once the drive id has also been
                                                // fetched.
                                                fetchDefaultDriveId(null, callback);
                                            } else {
                                                // No access token came back. The server message, if
                                                // any, goes to the callback. An InvalidCode error
                                                // wipes all stored cloud settings, so the next call
                                                // fails the cache test instead of reusing the
                                                // rejected tokens.
                                                String message = data.getMessage();
                                                if (message != null && callback != null) {
                                                    callback.onFailure(message);
                                                }

                                                String code = data.getCode();
                                                if (code != null) {
                                                    if ("InvalidCode".equals(code)) {
                                                        clearCloudSettings();
                                                    }
                                                }

                                            }
                                        }
                                    } else {
                                        ToastHelper.showShortToast(aliyunCloudAuthResult.getMsg());
                                    }
                                }
                            }
                            , throwable -> {
                                // Network or parse errors report the localized request-error text
                                // followed by the exception message.
                                if (callback != null) {
                                    callback.onFailure(ResourceUtils.getString(R.string.request_err_tip) + throwable.getMessage());
                                }
                            });
        } else {
            // Bound to ON_DESTROY through AutoDispose, so a result that arrives after the activity
            // is destroyed is dropped instead of touching the dialog or the callback.
            AliyunCloudApi.getAuthApi()
                    .getToken(grantType, authCode, refreshToken)
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(aliyunCloudAuthResult -> {
                        // Closed before any branch, so every outcome, a null result included,
                        // hides the dialog.
                        activity.closeDialog();
                        if (aliyunCloudAuthResult != null) {
                            if (aliyunCloudAuthResult.getCode() == 1) {
                                AliyunCloudAuthResult.DataEntity data = aliyunCloudAuthResult.getData();
                                if (data != null) {
                                    String newAccessToken = data.getAccess_token();
                                    String newRefreshToken = data.getRefresh_token();
                                    if (newAccessToken != null) {
                                        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_access_token", newAccessToken);
                                        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_refresh_token", newRefreshToken);

                                        if (authCode != null) {
                                            PreferenceUtils.putLong2("sp_key_of_aliyun_cloud_login_time", System.currentTimeMillis());
                                        }
                                        // A null activity is passed on, so fetchDefaultDriveId
                                        // shows no second dialog and no login toast.
                                        fetchDefaultDriveId(null, callback);
                                    } else {
                                        String message = data.getMessage();
                                        if (message != null && callback != null) {
                                            callback.onFailure(message);
                                        }

                                        String code = data.getCode();
                                        if (code != null) {
                                            if ("InvalidCode".equals(code)) {
                                                clearCloudSettings();
                                            }
                                        }

                                    }
                                }
                            } else {
                                ToastHelper.showShortToast(aliyunCloudAuthResult.getMsg());
                            }
                        }
                    }
                            , throwable -> {
                                activity.closeDialog();
                                if (callback != null) {
                                    callback.onFailure(activity.getString(R.string.request_err_tip) + throwable.getMessage());
                                }
                            });
        }
    }

    /**
     * Signs the user out when cloud type 1 is selected and the last code login is older than
     * 7689600000 ms. It clears the stored settings, shows a toast and opens SettingBackupActivity
     * to log in again. A login time of 0 is skipped.
     */
    public static void checkLoginExpired(BaseActivity activity) {
        long loginTime = PreferenceUtils.getLong2("sp_key_of_aliyun_cloud_login_time");
        int cloudType = PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type");
        if (cloudType == 1) {
            if (loginTime != 0) {
                // Example: a login time 7689600001 ms in the past triggers the sign-out, while
                // exactly 7689600000 ms does not.
                if (System.currentTimeMillis() - loginTime > 7689600000L) {
                    AliyunCloudUtils.clearCloudSettings();
                    ToastHelper.showShortToast(MyApplication.getINSTANCE().getString(R.string.aliyun_account_expired));
                    activity.startActWithIntent(new Intent(activity, SettingBackupActivity.class));
                }
            }
        }
    }

    /**
     * Prunes one folder to its newest files. It lists one page of at most 50 files, newest first,
     * and sends a delete for each item from index 30 on. Only that first page is examined. A null
     * parent or a missing token returns without any request.
     */
    public static void trimCloudFiles(BaseActivity activity, String parentFileId, String marker) {
        if (parentFileId == null) {
            return;
        }
        String accessToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token");
        if (MagpieStrings.isEmpty(accessToken)) {
            return;
        }
        String driveId = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_drive_id");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("drive_id", driveId);
        paramMap.put("parent_file_id", parentFileId);
        paramMap.put("limit", 50);
        paramMap.put("type", "file");
        // marker continues a previous listing, and null starts from the first page.
        if (marker != null) {
            paramMap.put("marker", marker);
        }
        // Files are sorted by created_at descending, so the oldest files of the page come last and
        // are the ones past index 30.
        paramMap.put("order_by", "created_at");
        paramMap.put("order_direction", "DESC");
        if (activity != null) {
            activity.showDialog();
        }

        JSONObject jsonObject = new JSONObject(paramMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("Content-Type, application/json"), jsonStr);
        AliyunCloudApi.getDriveApi()
                .listFiles(accessToken, requestBody)
                .compose(AsyncUtils.applySchedulers())
                .subscribe(aliyunCloudListResult -> {
                    // The dialog is closed as soon as the listing arrives, and the deletes that
                    // follow run without it.
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    List<AliyunCloudListResult.ItemsEntity> items = aliyunCloudListResult.getItems();
                    if (items != null) {
                        int size = items.size();
                        // Keep the 30 newest files and delete the rest of this page
                        if (size > 30) {
                            // Example: a page of 50 files deletes indices 30 to 49, which is 20
                            // files. A page of 30 or fewer deletes nothing.
                            for (int i = 30; i < items.size(); i++) {
                                AliyunCloudListResult.ItemsEntity itemsEntity = items.get(i);
                                Map<String, Object> paramMap2 = new HashMap<>();
                                // Each delete uses the drive id and file id of the listed item
                                // rather than the stored drive id.
                                paramMap2.put("drive_id", itemsEntity.getDrive_id());
                                paramMap2.put("file_id", itemsEntity.getFile_id());
                                JSONObject jsonObject2 = new JSONObject(paramMap2);
                                String jsonStr2 = jsonObject2.toString();
                                RequestBody requestBody2 = RequestBody.create(MediaType.parse("Content-Type, application/json"), jsonStr2);
                                AliyunCloudApi.getDriveApi()
                                        .delete(accessToken, requestBody2)
                                        .compose(AsyncUtils.applySchedulers())
                                        .subscribe(aliyunCloudDeleteResult -> {

                                        }, throwable -> {

                                        });
                            }
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (activity != null) {
                        activity.closeDialog();
                    }
                });
    }

    /**
     * Finishes a multipart upload. On success it reports fileId through the CreateFolderCallback,
     * on error onFailure. On a missing token the callback is never called.
     */
    public static void completeUpload(BaseActivity activity, String driveId, String fileId, String uploadId, CreateFolderCallback callback) {
        String accessToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token");
        if (MagpieStrings.isEmpty(accessToken)) {
            return;
        }
        // upload_id ties this call to the id returned when the file entry was created in
        // UploadCreateConsumer.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("drive_id", driveId);
        paramMap.put("file_id", fileId);
        paramMap.put("upload_id", uploadId);
        if (activity != null) {
            activity.showDialog();
        }

        JSONObject jsonObject = new JSONObject(paramMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("Content-Type, application/json"), jsonStr);
        AliyunCloudApi.getDriveApi()
                .completeUpload(accessToken, requestBody)
                .compose(AsyncUtils.applySchedulers())
                .subscribe(aliyunCloudCompleteResult -> {
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    // The callback receives the fileId argument, not anything read from the
                    // response.
                    if (callback != null) {
                        callback.onSuccess(fileId);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    if (callback != null) {
                        callback.onFailure(null);
                    }
                });
    }

    /**
     * Returns the backups and pictures folder ids, creating them on first use. After a non-forced
     * authorize it uses the cached ids when both exist. Otherwise it creates ZzNote under root,
     * then backups and pictures inside it, one request after another. The ids are cached only
     * after all three creations succeed.
     */
    public static void ensureBackupFolders(BackupFoldersCallback callback) {
        authorize(null, null, false, new LoginCallback() {
            @Override
            public void onSuccess() {
                String backupsFolderId = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_backups_folder_id");
                String picturesFolderId = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_pictures_folder_id");
                // Both ids must be cached. If either is missing, the whole folder chain is
                // requested again.
                if (!MagpieStrings.isEmpty(backupsFolderId) && !MagpieStrings.isEmpty(picturesFolderId)) {
                    if (callback != null) {
                        callback.onFolderIds(backupsFolderId, picturesFolderId);
                        return;
                    }
                }
                // The file id returned for ZzNote becomes the parent of the two subfolders.
                createFolder(null, "root", "ZzNote", new CreateFolderCallback() {
                    @Override
                    public void onSuccess(String fileId) {
                        createFolder(null, fileId, "backups", new CreateFolderCallback() {
                            @Override
                            public void onSuccess(String backupsId) {
                                // pictures is created only after backups has succeeded, and both
                                // use the ZzNote folder id as their parent.
                                createFolder(null, fileId, "pictures", new CreateFolderCallback() {
                                    @Override
                                    public void onSuccess(String picturesId) {
                                        // The two ids are written together, which keeps the
                                        // both-present test above consistent.
                                        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_backups_folder_id", backupsId);
                                        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_pictures_folder_id", picturesId);
                                        if (callback != null) {
                                            callback.onFolderIds(backupsId, picturesId);
                                        }
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        if (callback != null) {
                                            // Each failure message names the folder that failed
                                            // and appends the error text when one is given.
                                            callback.onNameError("pictures 文件夹创建失败" + (error == null ? "" : error));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(String error) {
                                if (callback != null) {
                                    callback.onNameError("backups 文件夹创建失败" + (error == null ? "" : error));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        if (callback != null) {
                            callback.onNameError("ZzNote 文件夹创建失败" + (error == null ? "" : error));
                        }
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                // A login failure passes authorize's message through unchanged.
                if (callback != null) {
                    callback.onNameError(error);
                }
            }
        });
    }

    /**
     * Sends a create-folder request and hands the HTTP response to FolderCreateConsumer. That
     * consumer closes the dialog, reports the new file id and, on rate limiting, retries by
     * calling this method again. A missing token fails at once with onFailure(null).
     */
    static void createFolder(BaseActivity activity, String parentFileId, String folderName, CreateFolderCallback callback) {
        String accessToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token");
        if (MagpieStrings.isEmpty(accessToken)) {
            if (callback != null) {
                callback.onFailure(null);
            }
            return;
        }
        String driveId = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_drive_id");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("drive_id", driveId);
        paramMap.put("parent_file_id", parentFileId);
        paramMap.put("name", folderName);
        paramMap.put("type", "folder");
        // The same check_name_mode value is used for file entries in uploadFile.
        paramMap.put("check_name_mode", "refuse");
        if (activity != null) {
            activity.showDialog();
        }

        JSONObject jsonObject = new JSONObject(paramMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("Content-Type, application/json"), jsonStr);
        AliyunCloudApi.getDriveApi()
                .createFolder(accessToken, requestBody)
                .compose(AsyncUtils.applySchedulers())
                .subscribe(new FolderCreateConsumer(activity, parentFileId, folderName, callback), throwable -> {
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    if (callback != null) {
                        callback.onFailure(null);
                    }
                });
    }

    /**
     * Deletes one listed item using its own drive id and file id. The callback gets success on any
     * response, and failure on a missing token or a request error.
     */
    public static void deleteFile(AliyunCloudListResult.ItemsEntity itemsEntity, DeleteCallback callback) {
        String accessToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token");
        if (MagpieStrings.isEmpty(accessToken)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        Map<String, Object> paramMap2 = new HashMap<>();
        paramMap2.put("drive_id", itemsEntity.getDrive_id());
        paramMap2.put("file_id", itemsEntity.getFile_id());
        JSONObject jsonObject2 = new JSONObject(paramMap2);
        String jsonStr2 = jsonObject2.toString();
        RequestBody requestBody2 = RequestBody.create(MediaType.parse("Content-Type, application/json"), jsonStr2);
        AliyunCloudApi.getDriveApi()
                .delete(accessToken, requestBody2)
                .compose(AsyncUtils.applySchedulers())
                .subscribe(aliyunCloudDeleteResult -> {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }, throwable -> {
                    if (callback != null) {
                        callback.onFailure();
                    }
                });
    }

    /**
     * Downloads url into directory/fileName after checking that the name cannot leave directory.
     * Any existing file is deleted first, so a stale copy is never reported as the result.
     * Requests are tagged with the class's simple name.
     */
    public static void downloadFile(String url, String directory, String fileName, FileDownloadCallback callback) {
        if (!isInsideDirectory(directory, fileName)) {
            if (callback != null) {
                callback.onFailure(null);
            }
            return;
        }
        OkGo.getInstance().cancelTag(url);
        // The directory is created before the download library writes into it.
        me.zhouzhuo810.zznote.utils.FileUtils.ensureDir(directory);
        String file = directory + File.separator + fileName;
        me.zhouzhuo810.zznote.utils.FileUtils.deleteFile(file);
        ((GetRequest) OkGo.get(url).tag(AliyunCloudUtils.class.getSimpleName())).execute(new FileCallback(directory, fileName) {
            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                if (callback != null) {
                    // response may be null here, in which case the failure message is null.
                    callback.onFailure(response == null ? null : response.message());
                }
            }

            @Override
            public void onSuccess(Response<File> response) {
                if (callback != null) {
                    // Reports the path built above.
                    callback.onSuccess(file);
                }
            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onStart(Request request) {
                // Only the library's default start handling runs.
                super.onStart(request);
            }
        });
    }

    /**
     * Brings a cloud item into directory under its cloud name. An existing local file is returned
     * at once with no download. An item without a url first asks for a download url through
     * DownloadUrlConsumer. Otherwise the url is downloaded directly. A name that would resolve
     * outside directory fails without any request.
     */
    public static void downloadCloudItem(String directory, AliyunCloudListResult.ItemsEntity itemsEntity, DownloadCallback callback) {
        String fileName = itemsEntity.getName();
        if (!isInsideDirectory(directory, fileName)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        String filePath = directory + File.separator + fileName;
        // Only existence is checked. Size and content are not compared with the cloud item.
        if (FileUtils.exists(filePath)) {
            if (callback != null) {
                callback.onSuccess(filePath);
            }
            return;
        }
        String url = itemsEntity.getUrl();
        // Without a url the server is asked for one. The response goes to DownloadUrlConsumer,
        // which retries on 429 and then calls downloadFile.
        if (MagpieStrings.isEmpty(url)) {
            String accessToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token");
            Map<String, Object> paramMap2 = new HashMap<>();
            paramMap2.put("drive_id", itemsEntity.getDrive_id());
            paramMap2.put("file_id", itemsEntity.getFile_id());
            JSONObject jsonObject2 = new JSONObject(paramMap2);
            String jsonStr2 = jsonObject2.toString();
            RequestBody requestBody2 = RequestBody.create(MediaType.parse("Content-Type, application/json"), jsonStr2);
            AliyunCloudApi.getDriveApi()
                    .getDownloadUrl(accessToken, requestBody2)
                    .compose(AsyncUtils.applySchedulers())
                    .subscribe(new DownloadUrlConsumer(directory, itemsEntity, callback, fileName), throwable -> {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    });

            // Returns so that the direct download below does not start with an empty url.
            return;
        }
        OkGo.getInstance().cancelTag(url);
        ((GetRequest) OkGo.get(url).tag(AliyunCloudUtils.class.getSimpleName())).execute(new FileCallback(directory, fileName) {
            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onSuccess(Response<File> response) {
                if (callback != null) {
                    callback.onSuccess(filePath);
                }
            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
            }

            @Override
            public void onStart(Request request) {
                super.onStart(request);
            }
        });
    }

    /**
     * Resolves both paths canonically, so .. segments and symbolic links are followed, and
     * requires the target to start with the base plus a separator. Example: directory /data/notes
     * with fileName ../x.txt resolves to /data/x.txt and is rejected, while a.txt gives
     * /data/notes/a.txt and passes. Any IOException while resolving rejects the name.
     */
    private static boolean isInsideDirectory(String directory, String fileName) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(directory + File.separator + fileName).getCanonicalPath();
            // The appended separator stops a sibling such as /data/notes2 from matching
            // /data/notes. A base that already ends in a separator, like /, is used as is.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts a full listing with a fresh accumulator, so each call collects its own list.
     */
    public static void listAllFiles(BaseActivity activity, String parentFileId, FileListCallback callback) {
        if (parentFileId == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        List<AliyunCloudListResult.ItemsEntity> files = new ArrayList<>();
        listFilesRecursive(activity, files, parentFileId, null, callback);
    }

    /**
     * Reads the user info for the stored access token, then saves the default drive id together
     * with the current time as the refresh token time. Success is reported only when a drive id
     * came back. A missing token, a null result or a null drive id calls no callback method.
     */
    public static void fetchDefaultDriveId(BaseActivity activity, LoginCallback callback) {
        String accessToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token");
        if (MagpieStrings.isEmpty(accessToken)) {
            return;
        }

        if (activity != null) {
            activity.showDialog();
        }

        if (activity == null) {
            AliyunCloudApi.getDriveApi()
                    .getUserInfo(accessToken)
                    .compose(AsyncUtils.applySchedulers())
                    .subscribe(aliyunCloudUserResult -> {
                        if (aliyunCloudUserResult != null) {
                            String defaultDriveId = aliyunCloudUserResult.getDefault_drive_id();
                            if (defaultDriveId != null) {
                                PreferenceUtils.putString2("sp_key_of_aliyun_cloud_drive_id", defaultDriveId);
                                // Setting the refresh time here, once the drive id is known, is
                                // what lets authorize reuse the tokens for the next 7000000 ms.
                                PreferenceUtils.putLong2("sp_key_of_aliyun_cloud_refresh_token_time", System.currentTimeMillis());
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        }
                    }, throwable -> {
                        if (callback != null) {
                            callback.onFailure(ResourceUtils.getString(R.string.request_err_tip) + throwable.getMessage());
                        }
                    });
        } else {
            AliyunCloudApi.getDriveApi()
                    .getUserInfo(accessToken)
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(aliyunCloudUserResult -> {
                        activity.closeDialog();
                        if (aliyunCloudUserResult != null) {
                            String defaultDriveId = aliyunCloudUserResult.getDefault_drive_id();
                            if (defaultDriveId != null) {
                                PreferenceUtils.putString2("sp_key_of_aliyun_cloud_drive_id", defaultDriveId);
                                PreferenceUtils.putLong2("sp_key_of_aliyun_cloud_refresh_token_time", System.currentTimeMillis());
                                // Only the activity path shows the login success toast.
                                ToastHelper.showShortToast(activity.getString(R.string.aliyun_login_success));
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        }
                    }, throwable -> {
                        activity.closeDialog();
                        if (callback != null) {
                            callback.onFailure(activity.getString(R.string.request_err_tip) + throwable.getMessage());
                        }
                    });
        }
    }

    /**
     * Collects every file in a folder. It requests pages of 100, newest first, appends each page
     * to files, and calls itself with the returned marker until the server gives none. Example:
     * 250 files take three requests of 100, 100 and 50, then onResult gets the list of 250. A
     * failure on any page calls onFailure, and the pages gathered so far are not reported.
     */
    public static void listFilesRecursive(BaseActivity activity, List<AliyunCloudListResult.ItemsEntity> files, String parentFileId, String marker, FileListCallback callback) {
        if (parentFileId == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        String accessToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token");
        if (MagpieStrings.isEmpty(accessToken)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        String driveId = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_drive_id");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("drive_id", driveId);
        paramMap.put("parent_file_id", parentFileId);
        paramMap.put("limit", 100);
        paramMap.put("type", "file");
        if (marker != null) {
            paramMap.put("marker", marker);
        }
        paramMap.put("order_by", "created_at");
        paramMap.put("order_direction", "DESC");
        if (activity != null) {
            // With an activity, the dialog is shown and closed once per page.
            activity.showDialog();
        }

        JSONObject jsonObject = new JSONObject(paramMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("Content-Type, application/json"), jsonStr);
        AliyunCloudApi.getDriveApi()
                .listFiles(accessToken, requestBody)
                .compose(AsyncUtils.applySchedulers())
                .subscribe(aliyunCloudListResult -> {
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    String nextMarker = aliyunCloudListResult.getNext_marker();
                    List<AliyunCloudListResult.ItemsEntity> items = aliyunCloudListResult.getItems();
                    if (!CollectionUtils.isEmpty(items)) {
                        // files is the same list across all recursive calls, so pages are appended
                        // in server order.
                        files.addAll(items);
                    }
                    // Keep paging until the server returns no further marker
                    if (!MagpieStrings.isEmpty(nextMarker)) {
                        listFilesRecursive(activity, files, parentFileId, nextMarker, callback);
                    } else {
                        if (callback != null) {
                            callback.onResult(nextMarker, files);
                        }
                    }
                }, throwable -> {
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    if (callback != null) {
                        callback.onFailure();
                    }
                    throwable.printStackTrace();
                });
    }

    /**
     * Asks for a single file, newest first, so onFirstItem gets the most recently created file of
     * the folder, starting after marker when one is given.
     */
    public static void findFirstFile(BaseActivity activity, String parentFileId, String marker, FirstItemCallback callback) {
        if (parentFileId == null) {
            if (callback != null) {
                callback.onEmpty();
            }
            return;
        }
        String accessToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token");
        if (MagpieStrings.isEmpty(accessToken)) {
            if (callback != null) {
                callback.onEmpty();
            }
            return;
        }
        String driveId = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_drive_id");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("drive_id", driveId);
        paramMap.put("parent_file_id", parentFileId);
        paramMap.put("limit", 1);
        paramMap.put("type", "file");
        if (marker != null) {
            paramMap.put("marker", marker);
        }
        paramMap.put("order_by", "created_at");
        paramMap.put("order_direction", "DESC");
        if (activity != null) {
            activity.showDialog();
        }

        JSONObject jsonObject = new JSONObject(paramMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("Content-Type, application/json"), jsonStr);
        AliyunCloudApi.getDriveApi()
                .listFiles(accessToken, requestBody)
                .compose(AsyncUtils.applySchedulers())
                .subscribe(aliyunCloudListResult -> {
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    List<AliyunCloudListResult.ItemsEntity> items = aliyunCloudListResult.getItems();
                    if (!CollectionUtils.isEmpty(items)) {
                        AliyunCloudListResult.ItemsEntity entity = items.get(0);
                        if (callback != null) {
                            callback.onFirstItem(entity);
                        }
                    } else {
                        if (callback != null) {
                            callback.onEmpty();
                        }
                    }
                }, throwable -> {
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    if (callback != null) {
                        callback.onEmpty();
                    }
                    throwable.printStackTrace();
                });
    }

    /**
     * Fetches one page of up to limit files. The caller passes the returned marker back in to get
     * the next page. items may be null and is passed on as received.
     */
    public static void listFilesPage(BaseActivity activity, String parentFileId, String marker, int limit, FileListCallback callback) {
        if (parentFileId == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        String accessToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token");
        if (MagpieStrings.isEmpty(accessToken)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        String driveId = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_drive_id");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("drive_id", driveId);
        paramMap.put("parent_file_id", parentFileId);
        paramMap.put("limit", limit);
        paramMap.put("type", "file");
        if (marker != null) {
            paramMap.put("marker", marker);
        }
        paramMap.put("order_by", "created_at");
        paramMap.put("order_direction", "DESC");
        if (activity != null) {
            activity.showDialog();
        }

        JSONObject jsonObject = new JSONObject(paramMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("Content-Type, application/json"), jsonStr);
        AliyunCloudApi.getDriveApi()
                .listFiles(accessToken, requestBody)
                .compose(AsyncUtils.applySchedulers())
                .subscribe(aliyunCloudListResult -> {
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    String nextMarker = aliyunCloudListResult.getNext_marker();
                    List<AliyunCloudListResult.ItemsEntity> items = aliyunCloudListResult.getItems();
                    if (callback != null) {
                        callback.onResult(nextMarker, items);
                    }
                }, throwable -> {
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    if (callback != null) {
                        callback.onFailure();
                    }
                    throwable.printStackTrace();
                });
    }

    // Uploads the file content to the part URL, then completes the upload
    public static void uploadPart(String uploadUrl, String accessToken, File file, String fileId, String driveId, String uploadId, CreateFolderCallback callback) {
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();

        AppExecutors.getExecutor()
                .execute(() -> {
                    // A null media type means OkHttp sends no Content-Type header for the body.
                    RequestBody requestBody = RequestBody.create(null, file);
                    okhttp3.Request request = new okhttp3.Request.Builder()
                            .url(uploadUrl)
                            .header("Content-Length", String.valueOf(file.length()))
                            .put(requestBody)
                            .build();
                    try {
                        okhttp3.Response upLoadResponse = okHttpClient.newCall(request).execute();
                        // A response that is not 2xx, or an IOException, reports onFailure.
                        if (upLoadResponse.isSuccessful()) {
                            // completeUpload gets a null activity, so no dialog is shown, and it
                            // reports to the same callback.
                            completeUpload(null, driveId, fileId, uploadId, callback);
                        } else if (callback != null) {
                            callback.onFailure(null);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailure(null);
                        }
                    }
                });
    }

    /**
     * Removes every stored cloud key. After this the next authorize fails its cache test, and the
     * next ensureBackupFolders creates the folder ids again.
     */
    public static void clearCloudSettings() {
        PreferenceUtils.remove2("sp_key_of_aliyun_cloud_access_token");
        PreferenceUtils.remove2("sp_key_of_aliyun_cloud_drive_id");
        PreferenceUtils.remove2("sp_key_of_aliyun_cloud_refresh_token");
        PreferenceUtils.remove2("sp_key_of_aliyun_cloud_refresh_token_time");
        PreferenceUtils.remove2("sp_key_of_aliyun_cloud_login_time");
        PreferenceUtils.remove2("sp_key_of_aliyun_cloud_backups_folder_id");
        PreferenceUtils.remove2("sp_key_of_aliyun_cloud_pictures_folder_id");
    }

    /**
     * Creates a file entry under parentFileId named after the local file. The response goes to
     * UploadCreateConsumer, which either accepts an existing file or uploads the content and
     * completes the upload. The access token read here is passed along for the part upload.
     */
    public static void uploadFile(BaseActivity activity, String parentFileId, File file, CreateFolderCallback callback) {
        if (file == null) {
            if (callback != null) {
                callback.onFailure(null);
            }
            return;
        }
        String accessToken = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token");
        if (MagpieStrings.isEmpty(accessToken)) {
            if (callback != null) {
                callback.onFailure(null);
            }
            return;
        }
        String driveId = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_drive_id");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("drive_id", driveId);
        paramMap.put("parent_file_id", parentFileId);
        paramMap.put("name", file.getName());
        paramMap.put("type", "file");
        paramMap.put("check_name_mode", "refuse");
        if (activity != null) {
            activity.showDialog();
        }

        JSONObject jsonObject = new JSONObject(paramMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("Content-Type, application/json"), jsonStr);
        AliyunCloudApi.getDriveApi()
                .createFile(accessToken, requestBody)
                .compose(AsyncUtils.applySchedulers())
                .subscribe(new UploadCreateConsumer(activity, parentFileId, file, callback, accessToken), throwable -> {
                    if (callback != null) {
                        callback.onFailure(null);
                    }
                });
    }

}
