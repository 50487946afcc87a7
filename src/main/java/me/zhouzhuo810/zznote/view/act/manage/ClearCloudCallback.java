/*
 * Confirmation listener for the clear-old-backups dialog: confirming calls the activity's
 * clearOldBackups, and cancelling does nothing.
 */
package me.zhouzhuo810.zznote.view.act.manage;

import me.zhouzhuo810.zznote.utils.DialogUtils;

/**
 * 清理旧云备份回调
 */
class ClearCloudCallback implements DialogUtils.TextInputListener {

    final BackupManageCloudActivity activity;

    ClearCloudCallback(BackupManageCloudActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(String text) {
        activity.clearOldBackups();
    }

    @Override
    public void onCancel() {
    }
}
