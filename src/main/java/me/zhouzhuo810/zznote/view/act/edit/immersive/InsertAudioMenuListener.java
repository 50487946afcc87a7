/*
 * Handles the audio choice list: item 0 opens the local audio picker, and any other item opens a
 * one-line input dialog for an online audio URL. start and end hold the editor selection from when
 * the list was built; InsertAudioCallback reads them later to place the insert.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class InsertAudioMenuListener implements DialogInterface.OnClickListener {
    final MarkdownAddPlusImmersiveActivity activity;
    final int start;
    final int end;

    InsertAudioMenuListener(MarkdownAddPlusImmersiveActivity activity, int start, int end) {
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any index other than 0 falls through to the online dialog.
        if (which == 0) {
            activity.pickAudio();
        } else {
            DialogUtils.showEditDialog(activity, activity.isNightMode(), "插入在线音频",
                    "标准格式为：http(或https)://xxx.mp3",
                    null, true, new InsertAudioCallback(this), null);
        }
    }
}
