/*
 * Handles the response to the create-file request of AliyunCloudUtils.uploadFile. A 429 with a
 * positive delay schedules UploadRetryConsumer. A 200 either accepts an existing file or starts
 * the content upload. Other codes report onFailure(null). The stored access token is handed on to
 * uploadPart.
 */
package me.zhouzhuo810.zznote.utils;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.NumberUtils;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudCreateResult;

import retrofit2.Response;

class UploadCreateConsumer implements Consumer<Response> {

    final me.zhouzhuo810.zznote.view.act.BaseActivity activity;

    final String parentFileId;

    final File file;

    final AliyunCloudUtils.CreateFolderCallback callback;

    final String accessToken;

    UploadCreateConsumer(me.zhouzhuo810.zznote.view.act.BaseActivity activity, String parentFileId, File file, AliyunCloudUtils.CreateFolderCallback callback, String accessToken) {
        this.activity = activity;
        this.parentFileId = parentFileId;
        this.file = file;
        this.callback = callback;
        this.accessToken = accessToken;
    }

    @Override
    public void accept(Response response) throws Throwable {
        // Rate limited: retry once the delay given by the server has passed
        if (response.code() == 429) {
            // Example: x-retry-after 300 retries after 301 ms, while a value of 0 or less fails at
            // once.
            long wait = NumberUtils.parseLong(response.headers().get("x-retry-after"));
            if (wait > 0) {
                AsyncUtils.delay(wait + 1, TimeUnit.MILLISECONDS, new UploadRetryConsumer(this), throwable -> {

                    if (callback != null) {
                        callback.onFailure(null);
                    }
                });
                return;
            } else {
                if (callback != null) {
                    callback.onFailure(null);
                }
                return;
            }
        }
        if (response.code() == 200) {
            AliyunCloudCreateResult aliyunCloudCreateResult = (AliyunCloudCreateResult) response.body();
            List<AliyunCloudCreateResult.PartInfo> partInfoList = aliyunCloudCreateResult.getPart_info_list();
            String fileId = aliyunCloudCreateResult.getFile_id();
            String uploadId = aliyunCloudCreateResult.getUpload_id();
            String driveId = aliyunCloudCreateResult.getDrive_id();
            // When the server reports that the file already exists, its id is returned and no
            // content is uploaded.
            if (aliyunCloudCreateResult.isExist()) {
                if (callback != null) {
                    callback.onSuccess(fileId);
                }
            } else {
                if (!CollectionUtils.isEmpty(partInfoList)) {
                    // Only the first part's upload URL is used, so the whole file goes up as one
                    // part. fileId, driveId and uploadId from this response are kept for
                    // completeUpload.
                    AliyunCloudUtils.uploadPart(partInfoList.get(0).getUpload_url(), accessToken, file, fileId, driveId, uploadId, callback);
                }
            }
        } else {
            if (callback != null) {
                callback.onFailure(null);
            }
        }
    }
}
