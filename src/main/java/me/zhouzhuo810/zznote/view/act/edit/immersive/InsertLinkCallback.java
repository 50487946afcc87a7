/*
 * Receives the two fields of the dual-input dialog opened by InsertMenuClickListener and inserts
 * them through etContent.insertVideo at the saved selection. An empty URL shows a toast instead.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.text.TextUtils;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class InsertLinkCallback implements DialogUtils.ValidatedInputListener {
    final InsertMenuClickListener menuListener;

    InsertLinkCallback(InsertMenuClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onConfirm(String text, String url) {
        // Only the URL is checked; the first text is passed on as it is, even if empty.
        if (TextUtils.isEmpty(url)) {
            ToastHelper.showShortToast(menuListener.activity.getString(2131888525));
        } else {
            menuListener.activity.etContent.insertVideo(menuListener.start, menuListener.end, text, url);
        }
    }

    @Override
    public void onCancel() {

    }
}
