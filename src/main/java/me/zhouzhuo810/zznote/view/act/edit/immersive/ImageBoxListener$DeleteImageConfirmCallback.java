/*
 * Confirmation handler for deleting the image at a stored index: it looks up the path, deletes the
 * file when it exists, shows a result toast, then removes the entry and clears isSaved on every
 * path through onConfirm.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import java.io.File;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

/**
 * Runs after the user confirms deleting one image; the entry is always removed from the box and
 * the note marked unsaved.
 */
class ImageBoxListener$DeleteImageConfirmCallback implements DialogUtils.TextInputListener {
  final ImageBoxListener this$0;
  /**
   * Index captured when the confirm dialog opened; it is used as is, without checking that the box
   * still holds the same image.
   */
  final int val$position;

  ImageBoxListener$DeleteImageConfirmCallback(ImageBoxListener this$1, int val$position) {
    this.this$0 = this$1;
    this.val$position = val$position;
  }

  @Override
  public void onConfirm(String inputText) {
    // inputText is ignored; only the captured position matters.
    String path = null;
    try {
      // Lookup failures leave path null and fall through to removing the entry only.
      path = this.this$0.activity.imageBox.getImagePathAt(val$position);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // With no file path there is nothing to delete on disk, so only the list entry is removed.
    if (path == null) {
      ToastHelper.showShortToast(this.this$0.activity.getString(2131886762));
      try {
        this.this$0.activity.imageBox.removeImage(val$position);
      } catch (Exception e) {
        e.printStackTrace();
      }
      this.this$0.activity.isSaved = false;
      return;
    }
    File file = new File(path);
    // A missing file shows the same failure toast as a failed delete, but the entry is still
    // removed.
    if(file.exists()) {
      // File.delete returns false rather than throwing when the file cannot be removed.
      if (file.delete()) {
        ToastHelper.showShortToast(this.this$0.activity.getString(2131886762));
      } else {
        ToastHelper.showShortToast(this.this$0.activity.getString(2131887153));
      }
    }else{
      ToastHelper.showShortToast(this.this$0.activity.getString(2131887153));
    }
    try {
      this.this$0.activity.imageBox.removeImage(val$position);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Marks the note dirty so the removal is saved.
    this.this$0.activity.isSaved = false;
  }

  /**
   * Cancelling keeps both the file and the entry.
   */
  @Override
  public void onCancel() {
  }

}
