/*
 * Second step of the Aliyun restore of the newest backup. CloudPickerCallback passes the backups
 * folder's first item here, and onFirstItem starts BackupRestorer.restoreAliyunBackup with the
 * picker's activity and refresh layout. An empty folder only posts the complete event and ends the
 * refresh.
 */
package me.zhouzhuo810.zznote.utils;

import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudListResult;
import me.zhouzhuo810.zznote.event.RestoreProgressEvent;

// 阿里云盘还原 最新备份
class CloudEntryCallback implements AliyunCloudUtils.FirstItemCallback {
    final CloudPickerCallback picker;

    CloudEntryCallback(CloudPickerCallback picker) {
        this.picker = picker;
    }

    @Override
    public void onFirstItem(AliyunCloudListResult.ItemsEntity itemsEntity) {
        BackupRestorer.restoreAliyunBackup(picker.activity, itemsEntity, picker.refreshLayout);
    }

    @Override
    public void onEmpty() {
        EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
        if (picker.refreshLayout != null) {
            picker.refreshLayout.finishRefresh();
        }
    }
}
