/*
 * Handles the choice in an option dialog. Item 0 starts the activity's video pick flow. Any other
 * item opens a dialog with two inputs, a name and a link. When the dialog is confirmed with a
 * non-empty link, both values go to insertVideo over the start..end range captured at
 * construction. An empty link shows a toast and inserts nothing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;
import android.text.TextUtils;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class InsertLinkClickListener implements DialogInterface.OnClickListener {

    private final MarkdownAddImmersiveActivity activity;

    /**
     * Range handed to insertVideo, fixed when the listener is created and not rechecked at confirm
     * time.
     */
    private final int start, end;

    InsertLinkClickListener(MarkdownAddImmersiveActivity activity, int start, int end) {
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Index 0 picks a local item; every other index opens the two-field input dialog.
        if (which == 0) {
            activity.requestVideoPick();
        } else {
            DialogUtils.showDualInputDialog(activity, activity.isNightMode(), activity.getString(2131887175), activity.getString(2131888031), null, null, true,
                    new DialogUtils.ValidatedInputListener() {
                        @Override
                        public void onConfirm(String name, String link) {
                            // Only the link is required; an empty or null name is still passed on
                            // to insertVideo.
                            if (TextUtils.isEmpty(link)) {
                                ToastHelper.showShortToast(activity.getString(2131888525));
                                return;
                            }
                            activity.editText.insertVideo(start, end, name, link);
                        }

                        @Override
                        public void onCancel() {
                        }
                    },
                    null
            );
        }
    }
}
