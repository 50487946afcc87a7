/*
 * Handles the video choice list: item 0 opens the local video picker, and any other item opens a
 * two-field input dialog in the current night-mode style. The selection bounds start and end are
 * kept here for InsertLinkCallback, which performs the insert.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class InsertMenuClickListener implements DialogInterface.OnClickListener {
    final MarkdownAddPlusImmersiveActivity activity;
    final int start;
    final int end;

    InsertMenuClickListener(MarkdownAddPlusImmersiveActivity activity, int start, int end) {
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any index other than 0, not only 1, falls through to the dialog.
        if (which == 0) {
            activity.pickVideo();
        } else {
            DialogUtils.showDualInputDialog(activity, activity.isNightMode(), activity.getString(2131887175),
                    activity.getString(2131888031),
                    null, null, true, new InsertLinkCallback(this), null);
        }
    }
}
