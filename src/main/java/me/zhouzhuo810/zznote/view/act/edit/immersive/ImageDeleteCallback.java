/*
 * Runs when the user confirms deleting an image from the box. It looks up the path at the captured
 * position, deletes that file from disk if it exists, removes the entry from the image box and
 * clears the activity's isEditing flag. Exceptions from the image box calls are printed and
 * swallowed, so onConfirm does not throw from them.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import java.io.File;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class ImageDeleteCallback implements DialogUtils.TextInputListener {
    final ImageBoxCallbacks callbacks;

    /**
     * Index into the image box captured when the delete was requested; if the box has changed
     * since, it can refer to a different entry or be out of range.
     */
    final int position;

    ImageDeleteCallback(ImageBoxCallbacks callbacks, int position) {
        this.callbacks = callbacks;
        this.position = position;
    }

    @Override
    public void onConfirm(String text) {
        String path = null;
        try {
            path = callbacks.activity.imageBox.getImagePathAt(position);
        }catch (Exception e){
            e.printStackTrace();
        }
        // When there is no path, either because the lookup threw or because it returned null, the
        // entry is still removed and isEditing is cleared, and the method returns before any file
        // work.
        if (path == null) {
            ToastHelper.showShortToast(callbacks.activity.getString(R.string.delete_image_success));
            try {
                callbacks.activity.imageBox.removeImage(position);
            }catch (Exception e){
                e.printStackTrace();
            }
            callbacks.activity.isEditing = false;
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            if (file.delete()) {
                ToastHelper.showShortToast(callbacks.activity.getString(R.string.delete_image_success));
            } else {
                ToastHelper.showShortToast(callbacks.activity.getString(R.string.file_not_exist));
            }
        } else {
            ToastHelper.showShortToast(callbacks.activity.getString(R.string.file_not_exist));
        }
        // The box entry is removed whether or not the file existed or was deleted.
        try {
            callbacks.activity.imageBox.removeImage(position);
        }catch (Exception e){
            e.printStackTrace();
        }
        callbacks.activity.isEditing = false;
    }

    @Override
    public void onCancel() {

    }
}
