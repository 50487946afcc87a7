/*
 * Handles the image source choice list. Item 0 asks for file-management permission, handing over
 * pickImages as the action for that request. Item 1 opens the online image dialog. Other indexes
 * are ignored.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.ToastHelper;

class SaveOrManageFileClickListener implements DialogInterface.OnClickListener {
    final MarkdownAddPlusImmersiveActivity activity;

    SaveOrManageFileClickListener(MarkdownAddPlusImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // pickImages is passed as a callback rather than called here, so it waits on the
                // permission request.
                activity.requestManageFilePermission(() -> activity.pickImages());
                break;
            case 1:
                // Exceptions from opening the online dialog are caught, printed as a stack trace
                // and turned into a short toast.
                try {
                    activity.showOnlineImageDialog();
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
