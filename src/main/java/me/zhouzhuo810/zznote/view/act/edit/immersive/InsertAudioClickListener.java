/*
 * Handles the choice in an insert-audio option dialog. Item 0 starts the activity's audio pick
 * flow. Any other item opens a text-input dialog for a link. A non-empty link is inserted into the
 * editor over the start..end range captured at construction.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;
import android.text.TextUtils;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class InsertAudioClickListener implements DialogInterface.OnClickListener {

    private final MarkdownAddImmersiveActivity activity;

    /**
     * Selection bounds in activity.editText taken when the listener is created; they are not read
     * again when the link is confirmed.
     */
    private final int start, end;

    InsertAudioClickListener(MarkdownAddImmersiveActivity activity, int start, int end) {
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Any index other than 0, not only 1, falls through to the link dialog.
        if (which == 0) {
            activity.requestAudioPick();
        } else {
            DialogUtils.showEditDialog(activity, activity.isNightMode(), "插入在线音频", "标准格式为：http(或https)://xxx.mp3", null, true,
                    new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String text) {
                            // TextUtils.isEmpty is true for both null and "", so insertAudio is
                            // never called with an empty link.
                            if (TextUtils.isEmpty(text)) {
                                ToastHelper.showShortToast("音频链接不能为空～");
                                return;
                            }
                            activity.editText.insertAudio(start, end, text);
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
