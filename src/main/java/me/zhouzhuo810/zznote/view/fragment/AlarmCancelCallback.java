/*
 * Dialog callback whose confirm cancels one note's alarm hint by id, reaching the fragment through
 * the item menu listener's chain; the typed text is ignored and cancel does nothing.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;

class AlarmCancelCallback implements DialogUtils.TextInputListener {

    final ItemMenuClickListener itemListener;

    final NoteSortBean bean;
    AlarmCancelCallback(ItemMenuClickListener listener, NoteSortBean bean) {this.itemListener = listener;
        this.bean = bean;
    }

    @Override
    public void onConfirm(String text) {
        itemListener.listener.host.noteListFragment.cancelAlarmHint(bean.getId());
    }

    @Override
    public void onCancel() {

    }
}
