/*
 * Click handler that closes the view dialog and opens a colour-pick dialog seeded with the
 * NoteDirSortBean's name and background colour. Confirming there calls RenameDirCallback, which
 * pulls the fragment and bean back out of this listener to run doRename.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class RenameDirListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean bean;

    RenameDirListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean noteDirSortBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortBean;
    }

    @Override
    public void onClick(View v) {
        DialogUtils.dismissViewDialog();
        DialogUtils.showColorPickDialog(this.dirLongClickListener.fragment.getContext(), this.dirLongClickListener.fragment.isNightMode(), this.bean.getName(), this.bean.getBgColor(), false, new RenameDirCallback(this));
    }
}
