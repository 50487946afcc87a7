/*
 * Passes the name and colour confirmed for a NoteDirSortChildChildBean to doRename with null first
 * and the bean second, the reverse of the other rename callbacks. Cancelling renames nothing.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class RenameGrandchildCallback implements DialogUtils.ColorPickListener {
    final RenameGrandchildListener renameGrandchildListener;

    RenameGrandchildCallback(RenameGrandchildListener renameGrandchildListener2) {
        this.renameGrandchildListener = renameGrandchildListener2;
    }

    @Override
    public void onConfirm(String name, int bgColor) {
        this.renameGrandchildListener.dirLongClickListener.fragment.doRename(null, this.renameGrandchildListener.bean, name, bgColor);
    }

    @Override
    public void onCancel() {
    }
}
