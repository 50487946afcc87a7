/*
 * Handles the text typed into the online-audio dialog. Empty or null text only shows a toast. Any
 * other text is inserted into the owner's editor between the owner's start and end offsets, which
 * were captured when the insert-audio menu was opened.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.text.TextUtils;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class AudioLinkInputCallback implements DialogUtils.TextInputListener {

    final InsertAudioListener owner;

    AudioLinkInputCallback(InsertAudioListener inner) {
        this.owner = inner;
    }

    @Override
    public void onConfirm(String text) {
        if (TextUtils.isEmpty(text)) {
            ToastHelper.showShortToast("音频链接不能为空～");
            return;
        }
        // Takes the activity and the range from the owning InsertAudioListener, so the range is
        // the one saved when the menu was clicked.
        owner.activity.editor.insertAudio(owner.start, owner.end, text);
    }

    @Override
    public void onCancel() {
    }
}
