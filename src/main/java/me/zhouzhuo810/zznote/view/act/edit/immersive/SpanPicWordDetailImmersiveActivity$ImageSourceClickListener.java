/*
 * Handles a three-option dialog for the activity in this$0. Index 0 sets cameraMode 0 and takes a
 * photo after camera permission is confirmed. Index 1 opens DrawBitmapActivity for a result once
 * file permission is granted. Index 2 sets editMode 5 and calls enableEditing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;
import android.content.Intent;

import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.draw.DrawBitmapActivity;

class SpanPicWordDetailImmersiveActivity$ImageSourceClickListener implements DialogInterface.OnClickListener {
  final SpanPicWordDetailImmersiveActivity this$0;

  SpanPicWordDetailImmersiveActivity$ImageSourceClickListener(SpanPicWordDetailImmersiveActivity this$0) {
    this.this$0 = this$0;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
      case 0: {
        this$0.cameraMode = 0;
        this.this$0.requestCameraPermissionConfirm(() -> {
          try {
            this.this$0.takePhoto();
          } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.showShortToast(this.this$0.getString(2131888598));
          }
        });
        break;
      }
      case 1: {
        // Request code 119 is the code under which the drawing screen's result returns to the
        // activity.
        this.this$0.requestManageFilePermission(() -> this$0.startActivityForResult(new Intent(this$0, DrawBitmapActivity.class), 119));
        break;
      }
      case 2: {
        // editMode is assigned before enableEditing runs, so the mode is already in place when
        // editing starts.
        this$0.editMode = 5;
        this$0.enableEditing();
        break;
      }
      default: {
        break;
      }
    }
  }
}
