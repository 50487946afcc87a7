/*
 * Click handler that closes the view dialog and shows a colour-pick dialog filled with the
 * NoteDirSortChildChildBean's current name and background colour. The result is applied only if
 * the user confirms, through RenameGrandchildCallback, which reads the bean and fragment from this
 * listener.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class RenameGrandchildListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean.NoteDirSortChildChildBean bean;

    RenameGrandchildListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean.NoteDirSortChildChildBean noteDirSortChildChildBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortChildChildBean;
    }

    @Override
    public void onClick(View v) {
        DialogUtils.dismissViewDialog();
        DialogUtils.showColorPickDialog(this.dirLongClickListener.fragment.getContext(), this.dirLongClickListener.fragment.isNightMode(), this.bean.getName(), this.bean.getBgColor(), false, new RenameGrandchildCallback(this));
    }
}
