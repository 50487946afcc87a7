/*
 * Click handler that passes a NoteDirSortBean, with null as the second argument, to the fragment's
 * hideOrShowDirNumber and then closes the view dialog.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class HideDirNumberListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean bean;

    HideDirNumberListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean noteDirSortBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortBean;
    }

    @Override
    public void onClick(View v) {
        // Whatever hideOrShowDirNumber throws is printed and dropped, so the dialog is closed even
        // on failure.
        try {
            this.dirLongClickListener.fragment.hideOrShowDirNumber(this.bean, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        DialogUtils.dismissViewDialog();
    }
}
