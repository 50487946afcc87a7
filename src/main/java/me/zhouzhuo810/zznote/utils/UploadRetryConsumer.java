/*
 * Repeats AliyunCloudUtils.uploadFile after the rate-limit delay. That call reads the access token
 * from preferences again instead of using the one stored in the owner.
 */
package me.zhouzhuo810.zznote.utils;

import io.reactivex.rxjava3.functions.Consumer;

class UploadRetryConsumer implements Consumer<Long> {

    final UploadCreateConsumer owner;

    UploadRetryConsumer(UploadCreateConsumer owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Long aLong) throws Throwable {
        UploadCreateConsumer o = owner;
        AliyunCloudUtils.uploadFile(o.activity, o.parentFileId, o.file, o.callback);
    }
}
