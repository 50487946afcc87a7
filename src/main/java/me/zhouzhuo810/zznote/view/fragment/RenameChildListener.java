/*
 * Click handler that swaps the view dialog for a colour-pick dialog prefilled with the
 * NoteDirSortChildBean's current name and background colour. The new values reach the fragment
 * later through RenameChildCallback, which reads this listener's fields.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class RenameChildListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean.NoteDirSortChildBean bean;

    RenameChildListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean.NoteDirSortChildBean noteDirSortChildBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortChildBean;
    }

    @Override
    public void onClick(View v) {
        DialogUtils.dismissViewDialog();
        DialogUtils.showColorPickDialog(this.dirLongClickListener.fragment.getContext(), this.dirLongClickListener.fragment.isNightMode(), this.bean.getName(), this.bean.getBgColor(), false, new RenameChildCallback(this));
    }
}
