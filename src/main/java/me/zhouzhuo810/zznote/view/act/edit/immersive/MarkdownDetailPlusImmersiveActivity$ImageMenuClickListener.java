/*
 * Handles the image insert menu of the note editor. Each handled item reports an event label
 * through DialogUtils2.onEvent and then starts its own flow. A local image goes through the
 * file-management permission request first, while an online image opens its dialog at once inside
 * a try block.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.ToastHelper;

import analytics.DialogUtils2;

/**
 * Image menu handler: item 0 inserts a local image, item 1 an online image, and other items do
 * nothing.
 */
class MarkdownDetailPlusImmersiveActivity$ImageMenuClickListener implements DialogInterface.OnClickListener {
    final MarkdownDetailPlusImmersiveActivity activity;

    MarkdownDetailPlusImmersiveActivity$ImageMenuClickListener(MarkdownDetailPlusImmersiveActivity markdownDetailPlusImmersiveActivity) {
        activity = markdownDetailPlusImmersiveActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            // The local image is only inserted from the permission callback, after file access has
            // been requested.
            activity.requestManageFilePermission(() -> {
                // The event is sent inside the callback, so it is only reported once the
                // permission request calls back.
                DialogUtils2.onEvent(activity, "插入本地图片");
                activity.pickImage();
            });
        } else if (i == 1) {

            // An exception from starting the online image flow is logged and turned into a toast,
            // not thrown.
            try {
                DialogUtils2.onEvent(activity, "插入在线图片");
                activity.showInsertOnlineImageDialog();
            } catch (Exception exception) {
                exception.printStackTrace();
                ToastHelper.showShortToast(activity.getString(2131887618));
            }
        }
    }
}
