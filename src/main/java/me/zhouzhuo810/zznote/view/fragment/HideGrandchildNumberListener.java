/*
 * Click handler that calls the fragment's hideOrShowDirNumber2 with null first and a
 * NoteDirSortChildChildBean second, then closes the view dialog.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class HideGrandchildNumberListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean.NoteDirSortChildChildBean bean;

    HideGrandchildNumberListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean.NoteDirSortChildChildBean noteDirSortChildChildBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortChildChildBean;
    }

    @Override
    public void onClick(View v) {
        // Throwables from this call are printed rather than rethrown, so dismissViewDialog below
        // still runs.
        try {
            this.dirLongClickListener.fragment.hideOrShowDirNumber2(null, this.bean);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        DialogUtils.dismissViewDialog();
    }
}
