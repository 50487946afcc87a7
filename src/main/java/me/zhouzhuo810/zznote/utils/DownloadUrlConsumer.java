/*
 * Handles the response to a download-url request. A 429 schedules a retry after the server's
 * delay. A 200 with a body downloads the returned url into the target directory. Anything else
 * reports failure. The fields carry what DownloadRetryConsumer needs to restart the whole
 * download.
 */
package me.zhouzhuo810.zznote.utils;

import com.lzy.okgo.model.Progress;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.NumberUtils;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudGetDownloadUrlResult;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudListResult;

import retrofit2.Response;

class DownloadUrlConsumer implements Consumer<Response> {

    final String directoryPath;

    final AliyunCloudListResult.ItemsEntity entity;

    final AliyunCloudUtils.DownloadCallback callback;

    final String fileName;

    DownloadUrlConsumer(String directoryPath, AliyunCloudListResult.ItemsEntity entity, AliyunCloudUtils.DownloadCallback callback, String fileName) {
        this.directoryPath = directoryPath;
        this.entity = entity;
        this.callback = callback;
        this.fileName = fileName;
    }

    @Override
    public void accept(Response response) throws Throwable {
        if (response != null) {
            // Rate limited: retry once the delay given by the server has passed
            if (response.code() == 429) {
                // The header is read as milliseconds. Example: a value of 1500 delays the retry by
                // 1501 ms. A value of 0 or less fails instead of retrying.
                long wait = NumberUtils.parseLong(response.headers().get("x-retry-after"));
                if (wait > 0) {
                    // The retry restarts at downloadCloudItem, so it can be rate limited again and
                    // schedule another delay.
                    AsyncUtils.delay(wait + 1, TimeUnit.MILLISECONDS, new DownloadRetryConsumer(this), throwable -> {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    });
                    return;
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }
            }
            if (response.code() == 200) {
                AliyunCloudGetDownloadUrlResult aliyunCloudGetDownloadUrlResult = (AliyunCloudGetDownloadUrlResult) response.body();
                if (aliyunCloudGetDownloadUrlResult != null) {
                    String url = aliyunCloudGetDownloadUrlResult.getUrl();
                    // Success from downloadFile is passed through with its local path. Its failure
                    // message is dropped because DownloadCallback.onFailure takes none.
                    AliyunCloudUtils.downloadFile(url, directoryPath, fileName, new AliyunCloudUtils.FileDownloadCallback() {
                        @Override
                        public void onSuccess(String localPath) {
                            if (callback != null) {
                                callback.onSuccess(localPath);
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }

                        // Progress is not forwarded to the caller.
                        @Override
                        public void onProgress(Progress progress) {

                        }
                    });

                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            } else {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }
    }
}
