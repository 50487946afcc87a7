/*
 * Completion callback for compressing one image. It inserts the reported path into the editor,
 * then asks the activity to handle the image at the next index, so a list is inserted one item at
 * a time.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.graphics.Bitmap;

import com.zxy.tiny.callback.FileWithBitmapCallback;

class ImageLoadCallback implements FileWithBitmapCallback {
    final ImagePathConsumer parent;

    ImageLoadCallback(ImagePathConsumer parent) {
        this.parent = parent;
    }

    @Override
    public void callback(boolean isSuccess, Bitmap bitmap, String path, Throwable e) {
        // The insert happens before the next step is requested, which keeps the images in list
        // order.
        parent.activity.etContent.insertLocalImage(path, parent.activity.getString(2131887904));
        // continue with the next image in the list
        parent.activity.insertImages(parent.images, parent.index + 1);
    }
}
