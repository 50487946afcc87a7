/*
 * Handles the choice from an image-source dialog for the activity in this$0. Index 0 sets
 * cameraMode 4 and takes a photo once camera permission is confirmed. Index 1 sets editMode 15 and
 * starts picture picking. Any other index does nothing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.ToastHelper;

class SpanPicWordDetailImmersiveActivity$ImagePickOptionClickListener implements DialogInterface.OnClickListener {
  final SpanPicWordDetailImmersiveActivity this$0;

  SpanPicWordDetailImmersiveActivity$ImagePickOptionClickListener(SpanPicWordDetailImmersiveActivity this$0) {
    this.this$0 = this$0;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
      case 0: {
        this$0.cameraMode = 4;
        this.this$0.requestCameraPermissionConfirm(() -> {
          try {
            this.this$0.takePhoto();
          } catch (Exception e) {
            e.printStackTrace();
            // A failure in takePhoto is caught inside the permission callback and shown to the
            // user as a short toast instead of escaping.
            ToastHelper.showShortToast(this.this$0.getString(2131888598));
          }
        });
        break;
      }
      case 1: {
        this$0.editMode = 15;
        this$0.pickPictures(false);
        break;
      }
      default: {
        break;
      }
    }
  }
}
