/*
 * Dispatches an image-source choice. Item 0 requests the manage-files permission and opens the
 * album picker through the callback. Item 1 opens the online image dialog. Any other index is
 * ignored.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.ToastHelper;

class ManageFilePermissionClickListener implements DialogInterface.OnClickListener {

    private final MarkdownAddImmersiveActivity activity;

    ManageFilePermissionClickListener(MarkdownAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case 0:
                // The album picker is opened from the callback handed to
                // requestManageFilePermission, not directly from this click.
                activity.requestManageFilePermission(() -> {
                    activity.showAlbumPicker();
                });
                break;
            case 1:
                try {
                    activity.showInsertOnlineImageDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(activity.getString(2131887618));
                }
                break;
            default:
                break;
        }
    }
}
