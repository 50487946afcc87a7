/*
 * Hands the folder picked in the top-level folder dialog to FileMoveUtils.moveToDir, along with
 * the fragment's adapter and the picked folder's id and name.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.FileMoveUtils;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;

class FolderSelectCallback implements NoteDirUtils.OnTopDirSelectListener {
    final TxtManageFragment fragment;

    FolderSelectCallback(TxtManageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDirSelected(long dirId, String dirName, int depth) {
        FileMoveUtils.moveToDir(fragment, fragment.mAdapter, dirId, dirName, false);
    }
}
