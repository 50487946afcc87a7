/*
 * Takes one resolved image path from an Rx stream and starts compressing it. It keeps the whole
 * list and the current index so that ImageLoadCallback can continue at index + 1. A null path or
 * missing editor shows a toast and ends the chain there.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.ArrayList;

import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.BitmapUtils;

class ImagePathConsumer implements Consumer<String> {
    final MarkdownAddPlusImmersiveActivity activity;
    /**
     * The full list being inserted, passed back unchanged to insertImages.
     */
    final ArrayList images;
    final int index;

    ImagePathConsumer(MarkdownAddPlusImmersiveActivity activity, ArrayList images, int index) {
        this.activity = activity;
        this.images = images;
        this.index = index;
    }

    @Override
    public void accept(String imagePath) {
        // Returning here stops the chain, since only the completion callback requests the next
        // image.
        if (activity.etContent == null || imagePath == null) {
            ToastHelper.showShortToast(activity.getString(2131887176) + "可能是该图片没有访问权限");
            return;
        }
        File file = new File(imagePath);
        BitmapUtils.compressPicture(file, new ImageLoadCallback(this));
    }

}
