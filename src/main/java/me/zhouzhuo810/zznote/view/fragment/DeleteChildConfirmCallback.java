/*
 * Handles the answer to the delete confirmation for a NoteDirSortChildBean. Confirming calls the
 * fragment's deleteDir with that bean as the first argument and null as the second; cancelling
 * does nothing.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class DeleteChildConfirmCallback implements DialogUtils.TextInputListener {
    final DeleteChildConfirmListener deleteChildConfirmListener;

    DeleteChildConfirmCallback(DeleteChildConfirmListener deleteChildConfirmListener2) {
        this.deleteChildConfirmListener = deleteChildConfirmListener2;
    }

    @Override
    public void onConfirm(String text) {
        this.deleteChildConfirmListener.dirLongClickListener.fragment.deleteDir(this.deleteChildConfirmListener.bean, null);
    }

    @Override
    public void onCancel() {
    }
}
