/*
 * Handles a two-entry image source dialog. Choice 0 sets cameraMode to 4 and takes a photo once
 * camera permission is confirmed. Choice 1 sets actionCode to 15 and calls pickPicture(false). Any
 * other index is ignored.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class ImageSourceDialogListener implements DialogInterface.OnClickListener {
    final SpanPicWordAddImmersiveActivity activity;

    ImageSourceDialogListener(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // The value 4 is set before the permission request, so it is already in place when
                // takePhoto runs.
                activity.cameraMode = 4;
                activity.requestCameraPermissionConfirm(() -> {
                    try {
                        activity.takePhoto();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast(activity.getString(R.string.open_camera_failed_hint));
                    }
                });
                break;
            case 1:
                // 15 is the value AlbumResultHandler tests for when it saves with cropIndex 5
                // instead of reading the crop preference.
                activity.actionCode = 15;
                activity.pickPicture(false);
                break;
            default:
                break;
        }
    }
}
