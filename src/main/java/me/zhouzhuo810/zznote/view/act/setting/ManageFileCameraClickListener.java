/*
 * A click chains two permission requests: manage-files first, then camera with no confirm step,
 * and onCameraAndStorageGranted runs only from the innermost callback.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.view.View;

class ManageFileCameraClickListener implements View.OnClickListener {
    final SettingActivity activity;

    ManageFileCameraClickListener(SettingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.requestManageFilePermission(() ->
                activity.requestCameraPermissionNoConfirm(() ->
                        activity.onCameraAndStorageGranted()));
    }
}
