/*
 * Click handler that closes the open dialogs and asks for confirmation before deleting a
 * NoteDirSortBean. The dialog uses the hint title and the delete_dir_confirm_msg text, and follows
 * the fragment's night-mode setting. The deletion itself waits for DeleteDirConfirmCallback, which
 * reaches back into this listener for the fragment and bean.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class DeleteDirConfirmListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean bean;

    DeleteDirConfirmListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean noteDirSortBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortBean;
    }

    @Override
    public void onClick(View v) {
        DialogUtils.dismissViewDialog();
        DialogUtils.dismissMessageDialog();
        DialogUtils.showSimpleMessageDialog(this.dirLongClickListener.fragment.getContext(), this.dirLongClickListener.fragment.isNightMode(), this.dirLongClickListener.fragment.getString(R.string.hint), this.dirLongClickListener.fragment.getString(R.string.delete_dir_confirm_msg), true, new DeleteDirConfirmCallback(this));
    }
}
