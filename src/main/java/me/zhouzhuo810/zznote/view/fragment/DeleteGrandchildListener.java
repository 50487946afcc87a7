/*
 * Click handler for a NoteDirSortChildChildBean that calls the fragment's lockOrUnlockDir with
 * null first and the bean second, then closes the view dialog.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class DeleteGrandchildListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean.NoteDirSortChildChildBean bean;

    DeleteGrandchildListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean.NoteDirSortChildChildBean noteDirSortChildChildBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortChildChildBean;
    }

    @Override
    public void onClick(View v) {
        // Failures in lockOrUnlockDir are caught as Throwable and printed, so dismissViewDialog
        // below runs either way.
        try {
            this.dirLongClickListener.fragment.lockOrUnlockDir(null, this.bean);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        DialogUtils.dismissViewDialog();
    }
}
