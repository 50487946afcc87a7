/*
 * Handles the two-item image menu. Position 0 runs the activity's manage-file permission request,
 * passing a callback that logs an event and opens the album picker. Position 1 logs an event and
 * opens the online image link dialog. Any other position does nothing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;

import analytics.DialogUtils2;

class InsertImageListener implements DialogInterface.OnClickListener {

    final MarkdownDetailImmersiveActivity activity;

    InsertImageListener(MarkdownDetailImmersiveActivity inner) {
        this.activity = inner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which != 0) {
            if (which == 1) {
                // Exceptions from logging or showing the link dialog are caught. The stack trace
                // is printed and a failure toast is shown.
                try {
                    DialogUtils2.onEvent(activity, "在线图片");
                    activity.showInsertLinkDialog();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(activity.getString(R.string.insert_img_failure));
                    return;
                }
            }
            return;
        }
        // The event is logged and the album opened only inside the callback given to the
        // permission request, not here directly.
        activity.requestManageFilePermission(() -> {
            DialogUtils2.onEvent(activity, "本地图片");
            activity.pickAlbumImages();
        });
    }
}
