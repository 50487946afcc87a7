/*
 * Re-runs downloadCloudItem with the owning DownloadUrlConsumer's directory, item and callback
 * once the rate-limit delay has elapsed.
 */
package me.zhouzhuo810.zznote.utils;

import io.reactivex.rxjava3.functions.Consumer;

class DownloadRetryConsumer implements Consumer<Long> {

    final DownloadUrlConsumer owner;

    DownloadRetryConsumer(DownloadUrlConsumer owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Long aLong) throws Throwable {
        DownloadUrlConsumer o = owner;
        AliyunCloudUtils.downloadCloudItem(o.directoryPath, o.entity, o.callback);
    }

}
