/*
 * Sends the confirmed name and colour for a NoteDirSortBean to the fragment's doRename as bean,
 * null, name, colour. onCancel is empty, so dismissing the pick changes nothing.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class RenameTopDirCallback implements DialogUtils.ColorPickListener {
    final RenameTopDirListener renameTopDirListener;

    RenameTopDirCallback(RenameTopDirListener renameTopDirListener2) {
        this.renameTopDirListener = renameTopDirListener2;
    }

    @Override
    public void onConfirm(String name, int bgColor) {
        this.renameTopDirListener.dirLongClickListener.fragment.doRename(this.renameTopDirListener.bean, null, name, bgColor);
    }

    @Override
    public void onCancel() {
    }
}
