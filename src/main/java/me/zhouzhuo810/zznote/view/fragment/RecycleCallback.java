/*
 * Confirm handler that sends the note at a stored position of the search host's list to the
 * recycle bin, then reloads notes, updates the sync edit time and re-sets the search text so its
 * listeners rerun; cancel does nothing.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.widget.EditText;

import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;

class RecycleCallback implements DialogUtils.TextInputListener {

    final EditText text;
    final int position;
    final  SearchListener listener;

    RecycleCallback(SearchListener listener, int position, EditText text) {this.listener = listener;
        this.position = position;
        this.text = text;
    }

    @Override
    public void onConfirm(String text) {

        // The note is looked up only on confirm, so position must still index noteList then.
        NoteSortBean nsb = listener.host.noteList.get(position);
        NoteRepository.markNoteDeleted(listener.host.noteListFragment.getRealm(), nsb.getId());

        listener.host.noteListFragment.getNotes();
        VipSyncUtils.updateLastEditTime();
        String t = this.text.getText().toString();
        this.text.setText("");
        this.text.setText(t);
    }

    @Override
    public void onCancel() {

    }
}
