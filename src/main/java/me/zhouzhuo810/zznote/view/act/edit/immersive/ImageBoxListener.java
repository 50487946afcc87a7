/*
 * Receives the image box's callbacks for the immersive editor and routes them through the
 * activity: add opens a source dialog, a long press on add pastes a file path from the clipboard,
 * a long press on an image opens its action list, a tap previews all images from that one, and
 * delete asks for confirmation first. The dialog handlers get this listener and reach the activity
 * through its field.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

/**
 * Callbacks from the image box: add, paste path, item menu, preview, and delete.
 */
class ImageBoxListener extends ZzImageBox.SimpleImageBoxListener {
  final SpanPicWordDetailImmersiveActivity activity;

  ImageBoxListener(SpanPicWordDetailImmersiveActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onAddClick() {
    // The add button offers camera or picking.
    this.activity.showListDialog(this.activity.getString(2131886508), new String[]{"拍照", "选图"}, new ImageBoxListener$ImageSourceClickListener(this));
  }

  @Override
  public void onAddLongClick() {
    // The superclass handler runs first, then the paste.
    super.onAddLongClick();
    // Pasting expects the clipboard to hold a file path, such as one written by the copy action.
    CharSequence clipboardText = ClipboardUtils.getClipboardText();
    // An empty clipboard gets the same toast as text that is not an existing file.
    if (clipboardText == null) {
      ToastHelper.showShortToast(activity.getString(2131887512));
      return;
    }
    File file = new File(clipboardText.toString());
    // Text that is not an existing file path is rejected with a toast.
    if (file.exists()) {
      // The absolute path is stored, so a relative clipboard path is resolved against the
      // process's working directory.
      String path = file.getAbsolutePath();
      activity.imageBox.addImage(path);
    } else {
      ToastHelper.showShortToast(activity.getString(2131887512));
    }
  }

  @Override
  public void onImageLongClick(int position, String url, ImageView view, Bundle extra) {
    super.onImageLongClick(position, url, view, extra);
    // The action list comes from a string array resource; its order defines the which values
    // handled by ImageActionClickListener.
    this.activity.showListDialog(this.activity.getString(2131886508), ResourceUtils.getStringArray(2130903103), new ImageBoxListener$ImageActionClickListener(this, position, url));
  }

  @Override
  public void onImageClick(int position, String url, ImageView view, Bundle extra) {
    // Negative positions are ignored by both preview and delete.
    if (position < 0){
      return;
    }
    List<String> path = activity.imageBox.getAllImages();
    // The list is copied so the preview gets its own list.
    ArrayList<String> tempList = new ArrayList<>();
    if (path != null) {
      tempList.addAll(path);
    }
    // Preview opens only when the list is not empty.
    if (!CollectionUtils.isEmpty(tempList)) {
      // The tapped position is passed so the preview starts on that image; a null list from the
      // box counts as empty.
      MediaUtils.previewImages(activity, view, new java.util.ArrayList<>(tempList), position);
    }
  }

  @Override
  public void onDeleteClick(ImageView view, int position, String url, Bundle extra) {
    super.onDeleteClick(view, position, url, extra);
    if (position < 0){
      return;
    }
    // The position is handed to the callback now, so the deletion acts on this index once
    // confirmed.
    DialogUtils.showSimpleMessageDialog(this.activity, this.activity.isNightMode(), this.activity.getString(2131886761), this.activity.getString(2131886622), true, new ImageBoxListener$DeleteImageConfirmCallback(this, position));
  }
}
