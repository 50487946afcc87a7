/*
 * Handles the answer to the delete confirmation for a NoteDirSortChildChildBean. Confirming calls
 * the fragment's deleteDir with null first and the bean second, unlike the other two delete
 * callbacks, which pass their bean first. Cancelling does nothing.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class DeleteGrandchildConfirmCallback implements DialogUtils.TextInputListener {
    final DeleteGrandchildConfirmListener deleteGrandchildConfirmListener;

    DeleteGrandchildConfirmCallback(DeleteGrandchildConfirmListener deleteGrandchildConfirmListener2) {
        this.deleteGrandchildConfirmListener = deleteGrandchildConfirmListener2;
    }

    @Override
    public void onConfirm(String text) {
        this.deleteGrandchildConfirmListener.dirLongClickListener.fragment.deleteDir(null, this.deleteGrandchildConfirmListener.bean);
    }

    @Override
    public void onCancel() {
    }
}
