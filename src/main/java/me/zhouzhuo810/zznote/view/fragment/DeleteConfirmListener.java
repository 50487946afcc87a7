/*
 * Runs when the user confirms the multi-select recycle dialog. Each selected note in the search
 * host's shared list is marked deleted in Realm, then the fragment reloads its notes, the last
 * edit time is bumped and the query text is rewritten so the results are rebuilt.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.widget.EditText;

import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;

class DeleteConfirmListener implements DialogUtils.TextInputListener {

    final MultiSelectActionListener listener;
    final EditText text;

    DeleteConfirmListener(MultiSelectActionListener listener, EditText text) {
        this.listener = listener;
        this.text = text;
    }

    @Override
    public void onConfirm(String input) {
        for (NoteSortBean bean : listener.host.noteList) {
            if (bean.isSelected()) {
                NoteRepository.markNoteDeleted(listener.host.noteListFragment.getRealm(), bean.getId());
            }
        }
        listener.host.noteListFragment.getNotes();
        //刷新EditText
        VipSyncUtils.updateLastEditTime();
        // Clearing and then restoring the same text makes the EditText emit change events while
        // leaving the typed query as it was.
        String text1 = text.getText().toString();
        text.setText("");
        text.setText(text1);
    }

    @Override
    public void onCancel() {

    }
}
