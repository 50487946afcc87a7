/*
 * Text-input dialog handler for an audio link: on confirm it checks the entered text and, if
 * present, has the editor insert audio over the start and end range held by the owning
 * audio-choice listener; cancel does nothing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.text.TextUtils;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class MarkdownDetailPlusImmersiveActivity$InsertAudioUrlListener implements DialogUtils.TextInputListener {
    final MarkdownDetailPlusImmersiveActivity$AudioChoiceListener this$1;

    MarkdownDetailPlusImmersiveActivity$InsertAudioUrlListener(MarkdownDetailPlusImmersiveActivity$AudioChoiceListener insertAudioMenuListener) {
        this$1 = insertAudioMenuListener;
    }

    @Override
    public void onConfirm(String str) {
        // Null or empty input only shows a short toast and leaves the editor unchanged.
        if (TextUtils.isEmpty(str)) {
            ToastHelper.showShortToast("音频链接不能为空～");
        } else {
            this$1.activity.editText.insertAudio(this$1.val$start, this$1.val$end, str);
        }
    }

    @Override
    public void onCancel() {
    }
}
