/*
 * Handles the choice made in the video insert menu, keeping the activity and the selection range
 * captured when the menu was built. Item 0 goes to the activity's permission-guarded video picker.
 * Any other index opens a two-field input dialog, and its confirm listener receives this object
 * together with the stored bounds.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.DialogUtils;

/**
 * Video menu handler: item 0 picks a local video, any other item asks for an online video (cover
 * and address) over the stored selection.
 */
class MarkdownDetailPlusImmersiveActivity$VideoChoiceListener implements DialogInterface.OnClickListener {
    final MarkdownDetailPlusImmersiveActivity activity;
    final int val$end;
    final int val$start;

    /**
     * The first int is the selection start and the second the end, the reverse of the field
     * declaration order.
     */
    MarkdownDetailPlusImmersiveActivity$VideoChoiceListener(MarkdownDetailPlusImmersiveActivity markdownDetailPlusImmersiveActivity, int i, int i2) {
        activity = markdownDetailPlusImmersiveActivity;
        val$start = i;
        val$end = i2;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            activity.pickVideoWithPermission();
        } else {
            // The title and hint come from string resources and the dialog follows night mode; its
            // confirm listener gets this object and, through it, the stored start and end.
            DialogUtils.showDualInputDialog(activity, activity.isNightMode(), activity.getString(2131887175), activity.getString(2131888031), null, null, true, new MarkdownDetailPlusImmersiveActivity$InsertLinkTitleListener(this), null);
        }
    }
}
