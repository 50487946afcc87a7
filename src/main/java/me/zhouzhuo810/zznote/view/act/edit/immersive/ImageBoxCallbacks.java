/*
 * Reacts to gestures on the activity's ZzImageBox. A tap on add opens a source dialog served by
 * ImageAddDialogListener, and a long press on add inserts an image whose file path is on the
 * clipboard. A long press on an image opens an options dialog served by
 * ImageOptionsDialogListener, and a tap previews every image starting from the tapped one. Delete
 * asks for confirmation through ImageDeleteCallback. The position and path are captured into those
 * listeners when each dialog is built, not looked up again later.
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
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class ImageBoxCallbacks extends ZzImageBox.SimpleImageBoxListener {
    final SpanPicWordAddImmersiveActivity activity;

    ImageBoxCallbacks(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAddClick() {
        activity.showListDialog(null,
                ResourceUtils.getStringArray(R.array.image_edit_dialog_add), new ImageAddDialogListener(this));
    }

    @Override
    public void onAddLongClick() {
        super.onAddLongClick();
        CharSequence text = ClipboardUtils.getClipboardText();
        // The clipboard text is treated as a file path; a null clip and a path to a missing file
        // both end in the same pick-failed toast.
        if (text == null) {
            ToastHelper.showShortToast(activity.getString(R.string.pick_picture_failed));
            return;
        }
        File file = new File(text.toString());
        if (file.exists()) {
            // The absolute path is stored, so a relative clip such as img.jpg is resolved against
            // the process working directory.
            activity.imageBox.addImage(file.getAbsolutePath());
        } else {
            ToastHelper.showShortToast(activity.getString(R.string.pick_picture_failed));
        }
    }

    @Override
    public void onImageLongClick(int position, String path, ImageView imageView, Bundle extra) {
        super.onImageLongClick(position, path, imageView, extra);
        activity.showListDialog(activity.getString(R.string.operate),
                ResourceUtils.getStringArray(R.array.image_edit_dialog_options), new ImageOptionsDialogListener(this, position, path));
    }

    @Override
    public void onImageClick(int position, String path, ImageView imageView, Bundle extra) {
        // A negative position is ignored and no preview opens.
        if (position < 0) {
            return;
        }
        List<String> list = activity.imageBox.getAllImages();
        // Copying into a fresh list turns a null getAllImages result into an empty one, which then
        // skips the preview.
        List<String> previewList = new ArrayList<>();
        if (list != null) {
            previewList.addAll(list);
        }
        if (!CollectionUtils.isEmpty(previewList)) {
            // For three images tapped at position 1, the viewer gets all three paths and opens on
            // the second.
            MediaUtils.previewImages(activity, imageView, new java.util.ArrayList<>(previewList), position);
        }
    }

    @Override
    public void onDeleteClick(ImageView imageAdd, int position, String path, Bundle extra) {
        super.onDeleteClick(imageAdd, position, path, extra);
        // A negative position returns after the superclass call and shows no dialog.
        if (position < 0) {
            return;
        }
        // Nothing is removed here; removal happens only in ImageDeleteCallback.onConfirm, using
        // the position captured at this point.
        DialogUtils.showSimpleMessageDialog(activity, activity.isNightMode(),
                activity.getString(R.string.delete_picture_hint),
                activity.getString(R.string.delete_),
                true,
                new ImageDeleteCallback(this, position));
    }
}
