/*
 * Handles the HTTP response to a create-folder request sent by AliyunCloudUtils.createFolder. A
 * 429 with a positive delay schedules FolderRetryConsumer, and a 200 reports the created file id.
 * Other outcomes close the dialog and report onFailure(null). The fields keep the original
 * arguments so the retry can repeat the same call.
 */
package me.zhouzhuo810.zznote.utils;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.NumberUtils;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudCreateResult;

import retrofit2.Response;

class FolderCreateConsumer implements Consumer<Response> {

    final me.zhouzhuo810.zznote.view.act.BaseActivity activity;

    final String parentFolderId;

    final String folderName;

    final AliyunCloudUtils.CreateFolderCallback callback;

    FolderCreateConsumer(me.zhouzhuo810.zznote.view.act.BaseActivity activity, String parentFolderId, String folderName, AliyunCloudUtils.CreateFolderCallback callback) {
        this.activity = activity;
        this.parentFolderId = parentFolderId;
        this.folderName = folderName;
        this.callback = callback;
    }

    @Override
    public void accept(Response response) throws Throwable {
        // Rate limited: retry once the delay given by the server has passed
        if (response.code() == 429) {
            // Example: x-retry-after 200 waits 201 ms. During the wait the dialog stays open, and
            // createFolder shows it again on the retry.
            long wait = NumberUtils.parseLong(response.headers().get("x-retry-after"));
            if (wait > 0) {
                AsyncUtils.delay(wait + 1, TimeUnit.MILLISECONDS, new FolderRetryConsumer(this), throwable -> {
                    if (activity != null) {
                        activity.closeDialog();
                    }
                    if (callback != null) {
                        callback.onFailure(null);
                    }
                });
                return;
            } else {
                if (activity != null) {
                    activity.closeDialog();
                }
                if (callback != null) {
                    callback.onFailure(null);
                }
            }
        } else if (response.code() == 200) {
            // A 200 with a body reports its file id even when that id is null.
            if (activity != null) {
                activity.closeDialog();
            }
            AliyunCloudCreateResult aliyunCloudCreateResult = (AliyunCloudCreateResult) response.body();
            if (aliyunCloudCreateResult == null) {
                if (callback != null) {
                    callback.onFailure(null);
                }
            } else {
                String fileId = aliyunCloudCreateResult.getFile_id();
                if (callback != null) {
                    callback.onSuccess(fileId);
                }
            }
        } else {
            if (activity != null) {
                activity.closeDialog();
            }
            if (callback != null) {
                callback.onFailure(null);
            }
        }
    }
}
