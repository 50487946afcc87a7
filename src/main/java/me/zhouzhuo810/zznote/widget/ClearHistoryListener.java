/*
 * Confirms the clear-history dialog: it wipes stored search history through NoteRepository, gives
 * the view an empty history list, redraws the now empty tag area and hides the history panel.
 * Cancel does nothing.
 */
package me.zhouzhuo810.zznote.widget;

import java.util.ArrayList;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;

class ClearHistoryListener implements DialogUtils.TextInputListener {
    final SearchView searchView;

    ClearHistoryListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onConfirm(String inputStr) {
        NoteRepository.clearSearchHistory();
        this.searchView.mSearchHistories = new ArrayList<>();
        this.searchView.renderSearchHistoryTags();
        this.searchView.updateSearchHistoryVisibility();
    }

    @Override
    public void onCancel() {
    }
}
