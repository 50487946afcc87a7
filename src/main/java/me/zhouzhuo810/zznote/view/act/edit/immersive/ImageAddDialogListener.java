/*
 * Handles the image box's add-image dialog. Choice 0 sets cameraMode to 1 and takes a photo once
 * camera permission is confirmed. Choice 1 resets actionCode and picks several pictures after file
 * permission is granted. Any other index does nothing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class ImageAddDialogListener implements DialogInterface.OnClickListener {
    final ImageBoxCallbacks callbacks;

    ImageAddDialogListener(ImageBoxCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // cameraMode is set before the permission request, so it already holds 1 when
                // takePhoto runs inside the callback.
                callbacks.activity.cameraMode = 1;
                callbacks.activity.requestCameraPermissionConfirm(() -> {
                    try {
                        // A failure to open the camera is caught inside the permission callback
                        // and shown as a toast instead of propagating.
                        callbacks.activity.takePhoto();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast(callbacks.activity.getString(R.string.open_camera_failed_hint));
                    }
                });
                break;
            case 1:
                // actionCode 0 keeps the album result off the forced-crop path used for 15.
                callbacks.activity.actionCode = 0;
                callbacks.activity.requestManageFilePermission(() -> callbacks.activity.pickMultiplePictures());
                break;
            default:
                break;
        }
    }
}
