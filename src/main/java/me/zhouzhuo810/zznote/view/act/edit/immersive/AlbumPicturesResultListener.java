/*
 * Receives the album picker's selection and, when it holds at least one image, passes the list to
 * the activity's processSelectedImages with 0 as the second argument.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.Action;

import java.util.ArrayList;

import me.zhouzhuo810.magpiex.utils.CollectionUtils;

class AlbumPicturesResultListener implements Action {
    final SpanPicWordDetailImmersiveActivity activity;

    AlbumPicturesResultListener(SpanPicWordDetailImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(Object selectedImages) {
        onPicturesSelected((ArrayList<AlbumFile>) selectedImages);
    }

    public void onPicturesSelected(ArrayList<AlbumFile> selectedImages) {
        // Null or empty lists stop here, so the activity is never called with nothing.
        if (CollectionUtils.isEmpty(selectedImages)) {
            return;
        }
        activity.processSelectedImages(selectedImages, 0);
    }
}
