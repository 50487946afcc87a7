/*
 * Album picker callback that ignores a null or empty result and otherwise passes the whole list,
 * with 0 as the second argument, to activity.processAlbumFiles.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import com.yanzhenjie.album.Action;

import java.util.ArrayList;

import me.zhouzhuo810.magpiex.utils.CollectionUtils;

class PickedImagesCallback implements Action {
    final SpanPicWordAddImmersiveActivity activity;

    PickedImagesCallback(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(Object result) {
        // The unchecked cast means a result that is not an ArrayList throws ClassCastException.
        onImagesPicked((ArrayList) result);
    }

    public void onImagesPicked(ArrayList result) {
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        activity.processAlbumFiles(result, 0);
    }
}
