/*
 * Click handler that replaces the open dialogs with a delete confirmation for a
 * NoteDirSortChildBean. The answer goes to a DeleteChildConfirmCallback built around this
 * listener, which reads back its dirLongClickListener and bean. The deletion therefore happens
 * only after this second step.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class DeleteChildConfirmListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean.NoteDirSortChildBean bean;

    DeleteChildConfirmListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean.NoteDirSortChildBean noteDirSortChildBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortChildBean;
    }

    @Override
    public void onClick(View v) {
        // Both kinds of dialog are closed first, so neither the menu nor an older message stays
        // under the confirmation.
        DialogUtils.dismissViewDialog();
        DialogUtils.dismissMessageDialog();
        DialogUtils.showSimpleMessageDialog(this.dirLongClickListener.fragment.getContext(), this.dirLongClickListener.fragment.isNightMode(), this.dirLongClickListener.fragment.getString(R.string.hint), this.dirLongClickListener.fragment.getString(R.string.delete_dir_confirm_msg), true, new DeleteChildConfirmCallback(this));
    }
}
