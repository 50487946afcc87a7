/*
 * Click handler for the hide-number entry of a child directory's long-click dialog; it asks the
 * fragment to toggle that node's number display and closes the dialog even if that call throws.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class HideNumberClickListener implements View.OnClickListener {

    final DirLongClickListener listener;
    final NoteDirSortBean.NoteDirSortChildBean bean;

    HideNumberClickListener(DirLongClickListener listener, NoteDirSortBean.NoteDirSortChildBean bean) {

        this.listener = listener;
        this.bean = bean;
    }

    @Override
    public void onClick(View v) {
        try {
            listener.fragment.hideOrShowDirNumber2(bean, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        DialogUtils.dismissViewDialog();
    }
}
