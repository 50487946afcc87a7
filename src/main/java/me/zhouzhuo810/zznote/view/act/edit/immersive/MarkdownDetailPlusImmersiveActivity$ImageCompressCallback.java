/*
 * Completion callback for one compressed image in a chained insert: it adds the image at the
 * returned file path to the editor, then hands the next list index back to the activity, so images
 * go in one at a time.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.graphics.Bitmap;

import com.zxy.tiny.callback.FileWithBitmapCallback;

class MarkdownDetailPlusImmersiveActivity$ImageCompressCallback implements FileWithBitmapCallback {
    final MarkdownDetailPlusImmersiveActivity$InsertImageConsumer this$1;

    MarkdownDetailPlusImmersiveActivity$ImageCompressCallback(MarkdownDetailPlusImmersiveActivity$InsertImageConsumer imagePathConsumer) {
        this$1 = imagePathConsumer;
    }

    @Override
    public void callback(boolean z, Bitmap bitmap, String str, Throwable th) {
        // The success flag, bitmap and throwable are ignored; str is taken as the image path, with
        // a string resource as the second argument.
        this$1.activity.editText.insertImage(str, this$1.activity.getString(2131887904));
        // go on with the next image of the list
        this$1.activity.insertImagesFrom(this$1.val$list, this$1.val$index + 1);
    }
}
