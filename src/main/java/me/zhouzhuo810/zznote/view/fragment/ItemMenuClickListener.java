/*
 * Handles a choice from a note's context menu in the search results, where which is the index of
 * the chosen entry. Each branch that needs a note reads it from the host's noteList at the stored
 * position when clicked, then acts through the host's noteListFragment: opening or locating its
 * folder, moving it, sharing or copying its title, toggling pin, handling its reminder, sending it
 * to the recycle bin, or entering multi-select. Branches that change stored data reload notes and
 * re-set the search box text; the reminder-cancel and recycle-confirm dialogs call back into this
 * object through the callbacks it creates.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.content.DialogInterface;
import android.widget.EditText;

import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;

class ItemMenuClickListener implements DialogInterface.OnClickListener {

        /**
         * Index into listener.host.noteList; it must still be in range when an entry is chosen,
         * since each branch that reads a note calls get with it.
         */
        final int position;
        final SearchListener listener;
        /**
         * Search input box; branches that change notes re-set its text so its text-change
         * listeners fire again.
         */
        final EditText text;

        ItemMenuClickListener(SearchListener listener, int pos, EditText text) {
            this.position = pos;
            this.listener = listener;
            this.text = text;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Values of which outside 0 to 8 match no case and do nothing.
            switch (which) {
                case 0:
                    // 查看文件夹
                    NoteSortBean nnn = listener.host.noteList.get(position);
                    long dirId = nnn.getDirId();
                    listener.host.noteListFragment.openDirSearching(dirId,false);
                    break;
                case 1:
                    // 定位于文件夹
                    NoteSortBean nsb = listener.host.noteList.get(position);
                    // Unlike case 0, the note id is stored in locationNoteId before the folder is
                    // opened, and the flag passed is true.
                    listener.host.noteListFragment.locationNoteId = nsb.getId();
                    long dirId2 = nsb.getDirId();
                    listener.host.noteListFragment.openDirSearching(dirId2,true);
                    break;

                case 2:
                    NoteSortBean nsb2 = listener.host.noteList.get(position);
                    // searchNoteId is set first and then passed to changeDirToOther, so the field
                    // and the argument hold the same id.
                    listener.host.noteListFragment.searchNoteId = nsb2.getId();
                    listener.host.noteListFragment.changeDirToOther(true, listener.host.noteListFragment.searchNoteId);
                    break;
                case 3:
                    NoteSortBean noteSortBean = listener.host.noteList.get(position);
                    // Any exception while sharing is caught and printed so the click handler does
                    // not crash.
                    try {
                        ShareUtils.shareText(listener.host.noteListFragment.getContext(), noteSortBean.getTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    NoteSortBean nsb2222 = listener.host.noteList.get(position);
                    // The clipboard call gets a resource string and the note's title; a toast from
                    // another resource string follows.
                    ClipboardUtils.copyToClipboard(listener.host.noteListFragment.getString(2131887569), nsb2222.getTitle());
                    ToastHelper.show(listener.host.noteListFragment.getString(2131887036));
                    break;
                case 5:
                    //置顶
                    NoteSortBean nsb3 = listener.host.noteList.get(position);
                    // Toggles pinning: a pinned note is unpinned, an unpinned one pinned, then
                    // notes are reloaded.
                    if (nsb3.isTop()){
                        NoteRepository.unsetNoteTop(listener.host.noteListFragment.getRealm(),nsb3.getId());
                    } else {
                        NoteRepository.setNoteTop(listener.host.noteListFragment.getRealm(),nsb3.getId());
                    }

                    listener.host.noteListFragment.getNotes();
                    // Clearing and restoring the same text makes the EditText report changes, so
                    // any text-change listener on it runs again with the unchanged query.
                    String t1 = text.getText().toString();
                    text.setText("");
                    text.setText(t1);
                    break;
                case 6:
                    //提醒
                    NoteSortBean nsb4 = listener.host.noteList.get(position);
                    // A note with a reminder gets a confirm dialog whose confirm cancels it
                    // through AlarmCancelCallback; otherwise a reminder is set up from the note's
                    // id and title.
                    if (nsb4.isHint()){
                        DialogUtils.showSimpleMessageDialog(listener.host.noteListFragment.getContext(),
                                listener.host.noteListFragment.isNightMode(),
                                listener.host.noteListFragment.getString(2131886430),
                                listener.host.noteListFragment.getString(2131886615),
                                true,
                                new AlarmCancelCallback(this, nsb4));
                    } else {
                        listener.host.noteListFragment.addAlarmHint(nsb4.getId(), nsb4.getTitle());
                    }
                    break;
                case 7:
                    // The confirm dialog is on by default: the preference is read with true as its
                    // default.
                    boolean isShowRecycleConfirm = PreferenceUtils.getBoolean2("sp_key_of_is_recycle_confirm_hint", true);
                    if (isShowRecycleConfirm) {
                        // Any open message dialog is dismissed first so the confirm dialog takes
                        // its place.
                        DialogUtils.dismissMessageDialog();
                        DialogUtils.showSimpleMessageDialog(listener.host.noteListFragment.getContext(),
                                listener.host.noteListFragment.isNightMode(),
                                listener.host.noteListFragment.getString(2131886136),
                                "确定将该便签加入回收站么？\n（回收站入口在便签夹下方）",
                                false,
                                new RecycleConfirmCallback(this));
                        // Returning here leaves the deletion to RecycleConfirmCallback, which
                        // repeats the steps below on confirm.
                        return;
                    }

                    // 加入回收站
                    NoteSortBean nsb5 = listener.host.noteList.get(position);
                    // Reached only when the confirm preference is off; the note is marked deleted,
                    // notes reload and the sync edit time is updated.
                    NoteRepository.markNoteDeleted(listener.host.noteListFragment.getRealm(), nsb5.getId());

                    listener.host.noteListFragment.getNotes();
                    VipSyncUtils.updateLastEditTime();
                    String t2 = text.getText().toString();
                    text.setText("");
                    text.setText(t2);
                    break;
                case 8:
                    // Multi-select is entered only if the search view exists; each item in
                    // noteList then has its checkbox shown before the adapter redraws.
                    if (listener.host.noteListFragment.mSearchView != null) {
                        listener.host.noteListFragment.mSearchView.setMultiChoose();
                        if (listener.host.noteList != null) {
                            for (NoteSortBean noteSortBean1 : listener.host.noteList) {
                                noteSortBean1.setShowCb(true);
                            }
                        }
                        listener.host.noteListFragment.mSearchView.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }
