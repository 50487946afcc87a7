/*
 * Click handler for a NoteDirSortChildBean that calls the fragment's lockOrUnlockDir with that
 * bean and null, then closes the view dialog.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class DeleteChildListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean.NoteDirSortChildBean bean;

    DeleteChildListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean.NoteDirSortChildBean noteDirSortChildBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortChildBean;
    }

    @Override
    public void onClick(View v) {
        // Any Throwable from lockOrUnlockDir is printed and swallowed, so the dialog below is
        // still closed.
        try {
            this.dirLongClickListener.fragment.lockOrUnlockDir(this.bean, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        DialogUtils.dismissViewDialog();
    }
}
