/*
 * Click handler that calls lockOrUnlockDir on the fragment for a NoteDirSortBean, with null as the
 * second argument, and then closes the view dialog.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class DeleteDirListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean bean;

    DeleteDirListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean noteDirSortBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortBean;
    }

    @Override
    public void onClick(View v) {
        // A Throwable here is only printed, so a failure never keeps the dialog open.
        try {
            this.dirLongClickListener.fragment.lockOrUnlockDir(this.bean, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        DialogUtils.dismissViewDialog();
    }
}
