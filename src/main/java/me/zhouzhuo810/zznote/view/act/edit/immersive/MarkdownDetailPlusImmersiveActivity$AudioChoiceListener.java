/*
 * Handles the choice made in the audio insert menu, keeping the activity and the selection range
 * captured when the menu was built. Item 0 goes to the activity's permission-guarded audio picker.
 * Any other index opens an edit dialog that follows night mode, and its confirm listener is given
 * this object, so the stored start and end travel with it.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.DialogUtils;

/**
 * Audio menu handler: item 0 inserts local audio, any other item asks for an online URL.
 */
class MarkdownDetailPlusImmersiveActivity$AudioChoiceListener implements DialogInterface.OnClickListener {
    final MarkdownDetailPlusImmersiveActivity activity;
    final int val$end;
    final int val$start;

    /**
     * The first int is the selection start and the second the end, the reverse of the field
     * declaration order.
     */
    MarkdownDetailPlusImmersiveActivity$AudioChoiceListener(MarkdownDetailPlusImmersiveActivity markdownDetailPlusImmersiveActivity, int i, int i2) {
        activity = markdownDetailPlusImmersiveActivity;
        val$start = i;
        val$end = i2;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            activity.pickAudioWithPermission();
        } else {
            DialogUtils.showEditDialog(activity, activity.isNightMode(), "插入在线音频", "标准格式为：http(或https)://xxx.mp3", null, true, new MarkdownDetailPlusImmersiveActivity$InsertAudioUrlListener(this), null);
        }
    }
}
