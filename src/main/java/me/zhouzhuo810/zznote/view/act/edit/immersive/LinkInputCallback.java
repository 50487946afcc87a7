/*
 * Validates the two-field link dialog and inserts a video reference into the editor over the
 * owner's saved range. Only the second field, the link, is required. The first field, the name,
 * may be empty or null.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.text.TextUtils;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class LinkInputCallback implements DialogUtils.ValidatedInputListener {

    final InsertLinkListener owner;

    LinkInputCallback(InsertLinkListener inner) {
        this.owner = inner;
    }

    @Override
    public void onConfirm(String text1, String text2) {
        // Only text2 is checked; an empty link stops with a toast and changes nothing.
        if (TextUtils.isEmpty(text2)) {
            ToastHelper.showShortToast(owner.activity.getString(R.string.m_png_must_not_empty));
            return;
        }
        owner.activity.editor.insertVideo(owner.start, owner.end, text1, text2);
    }

    @Override
    public void onCancel() {
    }
}
