/*
 * Handles the search view's multi-select bar: a select-all toggle and four actions on the notes
 * flagged selected in the host's shared list, which SearchListener replaces with each search
 * result. Every action first checks that something is selected and otherwise shows a toast. The
 * first moves the selection to another folder, the second clears the top flag, the fourth sets it,
 * and the third sends the notes to the recycle bin, optionally behind a confirmation handled by
 * DeleteConfirmListener. After a change the fragment reloads its notes and the query text is
 * rewritten so the results are rebuilt.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.widget.SearchView;

class MultiSelectActionListener implements SearchView.OnOptBarClickListener {

    final SearchOpenConsumer host;

    MultiSelectActionListener(SearchOpenConsumer host) {
        this.host = host;
    }

    @Override
    public void onSelectAllChanged(EditText et, boolean selectAll) {
        // With a null list the toggle does nothing, not even a redraw. Otherwise every item gets
        // the same flag and the search view redraws to show it.
        if (host.noteList != null) {
            for (NoteSortBean bean : host.noteList) {
                bean.setSelected(selectAll);
            }
            host.noteListFragment.mSearchView.notifyDataSetChanged();
        }
    }

    @Override
    public void onFirstOptClick(EditText et) {
        if (!TextSearchUtils.hasSelected(host.noteList)) {
            ToastHelper.showShortToast(host.noteListFragment.getString(R.string.no_selected_notes));
            return;
        }
        // Selected ids are collected in list order and unboxed into a long array. For example,
        // selected notes 7 and 9 give {7, 9}, which is passed to the folder move call.
        List<Long> list = new ArrayList<>();
        if (host.noteList != null) {
            for (NoteSortBean bean : host.noteList) {
                if (bean.isSelected()) {
                    list.add(bean.getId());
                }
            }
        }
        if (!list.isEmpty()) {
            long[] selectedIds = new long[list.size()];
            for (int i = 0; i < list.size(); i++) {
                selectedIds[i] = list.get(i);
            }
            host.noteListFragment.changeDirToOther(true, selectedIds);
        }
    }

    @Override
    public void onSecondOptClick(EditText et) {
        if (!TextSearchUtils.hasSelected(host.noteList)) {
            ToastHelper.showShortToast(host.noteListFragment.getString(R.string.no_selected_notes));
            return;
        }
        // false clears the top flag on the selected notes; the fourth option passes true.
        NoteRepository.setSelectedNotesTop(host.noteListFragment.getRealm(), host.noteList, false);
        host.noteListFragment.getNotes();
        //刷新widget
        NoteWidgetHelper.updateAllDirWidgets();
        //刷新EditText
        String text = et.getText().toString();
        // Clearing and restoring the same text emits change events for an unchanged query, so the
        // results reflect the cleared top flags.
        et.setText("");
        et.setText(text);
    }

    @Override
    public void onThirdOptClick(EditText et) {
        if (!TextSearchUtils.hasSelected(host.noteList)) {
            ToastHelper.showShortToast(host.noteListFragment.getString(R.string.no_selected_notes));
            return;
        }
        // The confirmation preference defaults to true, so the dialog appears unless it was turned
        // off. Dismissing any open message dialog first keeps only this one on screen.
        boolean confirm = PreferenceUtils.getBoolean2("sp_key_of_is_recycle_confirm_hint", true);
        if (confirm) {
            DialogUtils.dismissMessageDialog();
            DialogUtils.showSimpleMessageDialog(host.noteListFragment.getContext(), host.noteListFragment.isNightMode(),
                    host.noteListFragment.getString(R.string.recycle_confirm_hint),
                    host.noteListFragment.getString(R.string.multi_delete_confirm_hint),
                    false, new DeleteConfirmListener(this, et));
        } else {
            // These are the same steps DeleteConfirmListener.onConfirm takes, run at once when no
            // confirmation is wanted.
            for (NoteSortBean bean : host.noteList) {
                if (bean.isSelected()) {
                    NoteRepository.markNoteDeleted(host.noteListFragment.getRealm(), bean.getId());
                }
            }
            host.noteListFragment.getNotes();
            VipSyncUtils.updateLastEditTime();
            String text = et.getText().toString();
            et.setText("");
            et.setText(text);
        }
    }

    @Override
    public void onFourthOptClick(EditText et) {
        if (!TextSearchUtils.hasSelected(host.noteList)) {
            ToastHelper.showShortToast(host.noteListFragment.getString(R.string.no_selected_notes));
            return;
        }
        // Passing true sets the top flag on the selected notes. The reload, widget refresh and
        // text rewrite then follow in the same order as for the second option.
        NoteRepository.setSelectedNotesTop(host.noteListFragment.getRealm(), host.noteList, true);
        host.noteListFragment.getNotes();
        //刷新widget
        NoteWidgetHelper.updateAllDirWidgets();
        //刷新EditText
        String text = et.getText().toString();
        et.setText("");
        et.setText(text);
    }

}
