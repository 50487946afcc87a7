/*
 * Handles the two-item audio menu in the immersive Markdown editor. Position 0 asks the activity
 * to pick a local audio file. Any other position opens a text dialog for an online audio link. The
 * start and end offsets are held so AudioLinkInputCallback can insert the link over that range
 * once it is confirmed.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class InsertAudioListener implements DialogInterface.OnClickListener {

    final MarkdownDetailImmersiveActivity activity;
    /**
     * Selection bounds from when the menu was shown; AudioLinkInputCallback reads them later.
     */
    final int start;
    final int end;

    InsertAudioListener(MarkdownDetailImmersiveActivity activity, int start, int end) {
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            activity.requestAudioPick();
            return;
        }
        // Every position other than 0 lands here; the dialog's confirm callback receives this
        // listener as its owner.
        DialogUtils.showInputDialog(
                (BaseActivity) activity,
                activity.isNightMode(),
                "插入在线音频",
                null,
                "标准格式为：http(或https)://xxx.mp3",
                true,
                new AudioLinkInputCallback(this),
                null
        );
    }
}
