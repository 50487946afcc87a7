/*
 * Click handler that does nothing but close the view dialog through DialogUtils.dismissViewDialog,
 * leaving all directory data untouched.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class DismissDialogListener implements View.OnClickListener {
    final DirLongClickListener dirLongClickListener;

    DismissDialogListener(DirLongClickListener dirLongClickListener2) {
        this.dirLongClickListener = dirLongClickListener2;
    }

    @Override
    public void onClick(View v) {
        DialogUtils.dismissViewDialog();
    }
}
