/*
 * Receives the name and colour confirmed in the colour-pick dialog for a NoteDirSortChildBean and
 * forwards them to the fragment's doRename, with that bean first and null second. Cancelling
 * changes nothing.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class RenameChildCallback implements DialogUtils.ColorPickListener {
    final RenameChildListener renameChildListener;

    RenameChildCallback(RenameChildListener renameChildListener2) {
        this.renameChildListener = renameChildListener2;
    }

    @Override
    public void onConfirm(String name, int bgColor) {
        this.renameChildListener.dirLongClickListener.fragment.doRename(this.renameChildListener.bean, null, name, bgColor);
    }

    @Override
    public void onCancel() {
    }
}
