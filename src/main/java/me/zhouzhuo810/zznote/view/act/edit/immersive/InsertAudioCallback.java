/*
 * Receives the URL typed into the online audio dialog and inserts it at the selection range that
 * InsertAudioMenuListener captured. An empty entry only shows a toast, and cancelling does
 * nothing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.text.TextUtils;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class InsertAudioCallback implements DialogUtils.TextInputListener {
    final InsertAudioMenuListener menuListener;

    InsertAudioCallback(InsertAudioMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onConfirm(String text) {
        // TextUtils.isEmpty treats both null and zero length as empty.
        if (TextUtils.isEmpty(text)) {
            ToastHelper.showShortToast("音频链接不能为空～");
        } else {
            menuListener.activity.etContent.insertAudio(menuListener.start, menuListener.end, text);
        }
    }

    @Override
    public void onCancel() {

    }
}
