/*
 * Forwards the note folder picked in the directory dialog to the fragment's importChooseFile,
 * passing only its id and name and ignoring the third argument.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.NoteDirUtils;

class ImportChoiceCallback implements NoteDirUtils.OnChooseDirListener {
    final MdManageFragment fragment;

    ImportChoiceCallback(MdManageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDirSelected(long dirId, String dirName, String priority) {
        fragment.importChooseFile(dirId, dirName);
    }
}
