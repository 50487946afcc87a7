/*
 * Moves the entries chosen in the fragment's adapter into a picked top-level folder by passing the
 * fragment, its adapter and the folder id and name to FileMoveUtils.moveToDir.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.utils.FileMoveUtils;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;

class FolderChoiceCallback implements NoteDirUtils.OnTopDirSelectListener {
    final MdManageFragment fragment;

    FolderChoiceCallback(MdManageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDirSelected(long topDirId, String topDirName, int position) {
        FileMoveUtils.moveToDir(fragment, fragment.mAdapter, topDirId, topDirName, true);
    }
}
