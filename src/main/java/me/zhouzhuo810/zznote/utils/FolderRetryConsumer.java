/*
 * Repeats AliyunCloudUtils.createFolder with the owner's activity, parent id, folder name and
 * callback after the rate-limit delay, which sends a fresh request.
 */
package me.zhouzhuo810.zznote.utils;

import io.reactivex.rxjava3.functions.Consumer;

class FolderRetryConsumer implements Consumer<Long> {

    final FolderCreateConsumer owner;

    FolderRetryConsumer(FolderCreateConsumer owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Long aLong) throws Throwable {
        FolderCreateConsumer o = owner;
        AliyunCloudUtils.createFolder(o.activity, o.parentFolderId, o.folderName, o.callback);
    }
}
