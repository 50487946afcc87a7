/*
 * Forwards the confirmed name and colour for a NoteDirSortBean to the fragment's doRename, with
 * the bean first and null second. A cancelled pick leaves the directory as it was.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class RenameDirCallback implements DialogUtils.ColorPickListener {
    final RenameDirListener renameDirListener;

    RenameDirCallback(RenameDirListener renameDirListener2) {
        this.renameDirListener = renameDirListener2;
    }

    @Override
    public void onConfirm(String name, int bgColor) {
        this.renameDirListener.dirLongClickListener.fragment.doRename(this.renameDirListener.bean, null, name, bgColor);
    }

    @Override
    public void onCancel() {
    }
}
