/*
 * Confirm handler for the recycle dialog opened by ItemMenuClickListener: it reads position, host
 * and search box from that listener and performs the same mark-deleted, reload, sync-time and text
 * re-set steps as the menu's no-confirm path.
 */
package me.zhouzhuo810.zznote.view.fragment;

import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;

class RecycleConfirmCallback implements DialogUtils.TextInputListener {

    final ItemMenuClickListener itemListener;
        RecycleConfirmCallback(ItemMenuClickListener listener) {
            this.itemListener = listener;
        }

        @Override
        public void onConfirm(String text) {
            // The note is fetched at confirm time, using the position held by the menu listener.
            NoteSortBean nsb = itemListener.listener.host.noteList.get(itemListener.position);
            NoteRepository.markNoteDeleted(itemListener.listener.host.noteListFragment.getRealm(), nsb.getId());

            itemListener.listener.host.noteListFragment.getNotes();
            VipSyncUtils.updateLastEditTime();
            String t = itemListener.text.getText().toString();
            itemListener.text.setText("");
            itemListener.text.setText(t);
        }

        @Override
        public void onCancel() {

        }
    }
