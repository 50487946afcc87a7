/*
 * Handles the answer to the delete confirmation for a NoteDirSortBean. On confirm it passes that
 * bean, with null as the second argument, to the fragment's deleteDir; cancel leaves everything as
 * it was.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class DeleteDirConfirmCallback implements DialogUtils.TextInputListener {
    final DeleteDirConfirmListener deleteDirConfirmListener;

    DeleteDirConfirmCallback(DeleteDirConfirmListener deleteDirConfirmListener2) {
        this.deleteDirConfirmListener = deleteDirConfirmListener2;
    }

    @Override
    public void onConfirm(String text) {
        this.deleteDirConfirmListener.dirLongClickListener.fragment.deleteDir(this.deleteDirConfirmListener.bean, null);
    }

    @Override
    public void onCancel() {
    }
}
