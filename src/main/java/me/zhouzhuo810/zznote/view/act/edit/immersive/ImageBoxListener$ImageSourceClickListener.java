/*
 * Acts on the add dialog's choice: row 0 sets camera mode and takes a photo once camera permission
 * is confirmed, and row 1 sets edit mode and opens the simple picture picker once file permission
 * is granted.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.ToastHelper;

/**
 * Source choice for adding an image from the image box: camera with cameraMode 1, or picking with
 * editMode 0.
 */
class ImageBoxListener$ImageSourceClickListener implements DialogInterface.OnClickListener {
  final ImageBoxListener this$0;

  ImageBoxListener$ImageSourceClickListener(ImageBoxListener this$1) {
    this.this$0 = this$1;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case 0: {
          // camera
          this.this$0.activity.cameraMode = 1;
          // The mode is set before asking for permission, so it is already in place when the
          // callback takes the photo.
          this.this$0.activity.requestCameraPermissionConfirm(() -> {
            try {
              this.this$0.activity.takePhoto();
            } catch (Exception e) {
              e.printStackTrace();
              // A failure to start the camera ends in a toast instead of an exception.
              ToastHelper.showShortToast(this.this$0.activity.getString(2131888598));
            }
          });
          break;
        }
        case 1: {
          // pick
          this.this$0.activity.editMode = 0;
          // No break here, so control falls into default, which only breaks.
          this.this$0.activity.requestManageFilePermission(() -> this.this$0.activity.pickPicturesSimple());
        }
        default: {
          break;
        }
      }
    }
  }
