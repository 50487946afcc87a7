/*
 * Handles the two-item video menu. Position 0 asks the activity to pick a local video. Any other
 * position opens a dialog with two inputs, a name and a link. LinkInputCallback then inserts the
 * result over the held start and end offsets.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class InsertLinkListener implements DialogInterface.OnClickListener {

    final MarkdownDetailImmersiveActivity activity;
    final int start;
    final int end;

    InsertLinkListener(MarkdownDetailImmersiveActivity activity, int start, int end) {
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            activity.requestVideoPick();
            return;
        }
        // The first hint is for the name and the second for the link. The confirm callback
        // receives them in the same order as text1 and text2.
        DialogUtils.showDualInputDialog(
                (BaseActivity) activity,
                activity.isNightMode(),
                activity.getString(R.string.m_txt_input_link_name_hint),
                activity.getString(R.string.m_txt_input_link_hint),
                null,
                null,
                true,
                new LinkInputCallback(this),
                null
        );
    }
}
