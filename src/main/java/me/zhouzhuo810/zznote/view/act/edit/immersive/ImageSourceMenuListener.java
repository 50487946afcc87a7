/*
 * Handles a three-entry menu. Entry 0 sets cameraMode to 0 and takes a photo after camera
 * permission is confirmed. Entry 1 starts DrawBitmapActivity for a result with request code 119
 * once file permission is granted. Entry 2 sets actionCode to 5 and picks from the gallery, and
 * other indices fall through the switch with no effect.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;
import android.content.Intent;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.draw.DrawBitmapActivity;

class ImageSourceMenuListener implements DialogInterface.OnClickListener {
    final SpanPicWordAddImmersiveActivity activity;

    ImageSourceMenuListener(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // cameraMode is 0 here, while ImageAddDialogListener uses 1 and
                // ImageSourceDialogListener uses 4, each set before takePhoto.
                activity.cameraMode = 0;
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
                // Android hands request code 119 back to the activity's onActivityResult together
                // with the drawing screen's result.
                activity.requestManageFilePermission(() -> activity.startActivityForResult(
                        new Intent(activity, DrawBitmapActivity.class),
                        119));
                break;
            case 2:
                // actionCode is set to 5 before pickPictureFromGallery so the pick can read it.
                activity.actionCode = 5;
                activity.pickPictureFromGallery();
                break;
        }
    }
}
