/*
 * Confirm handler that cancels the held note's alarm hint by id through the SearchListener's host
 * fragment; the dialog text is ignored and cancelling does nothing.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class CancelHintCallback implements DialogUtils.TextInputListener {

    final NoteSortBean bean;
    final SearchListener listener;
    CancelHintCallback(SearchListener listener, NoteSortBean bean) {
        this.listener = listener;
        this.bean = bean;
    }

    @Override
    public void onConfirm(String text) {
        listener.host.noteListFragment.cancelAlarmHint(bean.getId());
    }

    @Override
    public void onCancel() {

    }
}
