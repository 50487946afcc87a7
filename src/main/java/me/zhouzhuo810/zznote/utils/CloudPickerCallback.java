/*
 * First step of the Aliyun restore of the newest backup, created by
 * BackupRestorer.restoreFromCloud. Once AliyunCloudUtils.ensureBackupFolders supplies the folder
 * ids, it asks findFirstFile for the backups folder's first item and hands the answer to a
 * CloudEntryCallback that holds this object. A folder name error posts complete, ends the refresh
 * and shows the message when there is one.
 */
package me.zhouzhuo810.zznote.utils;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.zznote.event.RestoreProgressEvent;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

// 阿里云盘还原 最新备份
class CloudPickerCallback implements AliyunCloudUtils.BackupFoldersCallback {
    final BaseActivity activity;
    final SmartRefreshLayout refreshLayout;

    CloudPickerCallback(BaseActivity activity, SmartRefreshLayout refreshLayout) {
        this.activity = activity;
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void onFolderIds(String backupsFolderId, String picturesFolderId) {
        AliyunCloudUtils.findFirstFile(null, backupsFolderId, null, new CloudEntryCallback(this));
    }

    @Override
    public void onNameError(String message) {
        EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
        }
        if (message != null) {
            ToastHelper.showShortToast(message);
        }
    }
}
