/*
 * Passes the folder picked in the import chooser to TxtManageFragment.importToDir, giving the
 * folder's id and its name for the confirmation message.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.NoteDirUtils;

class ImportDirCallback implements NoteDirUtils.OnChooseDirListener {
    final TxtManageFragment fragment;

    ImportDirCallback(TxtManageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDirSelected(long dirId, String dirName, String dirPath) {
        fragment.importToDir(dirId, dirName);
    }
}
