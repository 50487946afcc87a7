/*
 * Click handler that deletes a NoteDirSortChildChildBean and asks first only when the directory
 * holds notes. Both open dialogs are closed up front. A bean whose number is zero then goes
 * straight to deleteDir. Any other count shows the confirmation dialog, whose
 * DeleteGrandchildConfirmCallback makes the same deleteDir call.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class DeleteGrandchildConfirmListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean.NoteDirSortChildChildBean bean;

    DeleteGrandchildConfirmListener(DirLongClickListener dirLongClickListener2, NoteDirSortBean.NoteDirSortChildChildBean noteDirSortChildChildBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortChildChildBean;
    }

    @Override
    public void onClick(View v) {
        DialogUtils.dismissViewDialog();
        DialogUtils.dismissMessageDialog();
        // A directory without notes is deleted without asking
        if (this.bean.getNumber() == 0L) {
            this.dirLongClickListener.fragment.deleteDir(null, this.bean);
            return;
        }
        // For example, a bean with number 3 lands here, and nothing is deleted until the user
        // confirms.
        DialogUtils.showSimpleMessageDialog(this.dirLongClickListener.fragment.getContext(), this.dirLongClickListener.fragment.isNightMode(), this.dirLongClickListener.fragment.getString(R.string.hint), this.dirLongClickListener.fragment.getString(R.string.delete_dir_confirm_msg), true, new DeleteGrandchildConfirmCallback(this));
    }
}
