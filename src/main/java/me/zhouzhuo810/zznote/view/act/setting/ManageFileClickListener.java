/*
 * A click asks for the manage-files permission, and its callback starts BackupUtils.backup for the
 * activity with true as the flag.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.view.View;

import me.zhouzhuo810.zznote.utils.BackupUtils;

class ManageFileClickListener implements View.OnClickListener {
    final SettingActivity activity;

    ManageFileClickListener(SettingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
            activity.requestManageFilePermission(() -> BackupUtils.backup(activity, true));
    }
}
