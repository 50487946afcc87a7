package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.text.TextUtils;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

/**
 * Handles the cover and address dialog for an online video, inserting over the selection range
 * held by the menu listener.
 */
class MarkdownDetailPlusImmersiveActivity$InsertLinkTitleListener implements DialogUtils.ValidatedInputListener {
    final MarkdownDetailPlusImmersiveActivity$VideoChoiceListener this$1;

    MarkdownDetailPlusImmersiveActivity$InsertLinkTitleListener(MarkdownDetailPlusImmersiveActivity$VideoChoiceListener insertLinkMenuListener) {
        this$1 = insertLinkMenuListener;
    }

    @Override
    public void onConfirm(String str, String str2) {
        // Only the second input is required; the first may be empty and is passed through
        // unchanged.
        if (TextUtils.isEmpty(str2)) {
            ToastHelper.showShortToast(this$1.activity.getString(2131888525));
            return;
        }
        this$1.activity.editText.insertVideo(this$1.val$start, this$1.val$end, str, str2);
    }

    @Override
    public void onCancel() {
    }
}
