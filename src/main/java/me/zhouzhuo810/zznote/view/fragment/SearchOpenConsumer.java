/*
 * An RxJava Consumer that opens a new SearchView each time it receives a Unit event. It holds
 * noteList, the list that SearchListener fills with search results and that
 * MultiSelectActionListener, the swipe menu creator and the dialog callbacks reach through this
 * host.
 */
package me.zhouzhuo810.zznote.view.fragment;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.widget.SearchView;

class SearchOpenConsumer implements Consumer {

    final NoteListFragment noteListFragment;
    List<NoteSortBean> noteList;

    SearchOpenConsumer(NoteListFragment noteListFragment) {
        this.noteListFragment = noteListFragment;
    }

    public void showSearchView(Unit o) {
        // Each opening starts with an empty list, so no selection or result carries over from an
        // earlier search. The new view replaces the fragment's previous mSearchView reference.
        noteList = new ArrayList<>();
        noteListFragment.locationNoteId = 0L;

        // 创建菜单：
        NoteSwipeMenuCreator swipeMenuCreator = new NoteSwipeMenuCreator(this);

        if (noteListFragment.mSearchView != null) {
            noteListFragment.mSearchView = null;
        }
        noteListFragment.mSearchView = SearchView.newInstance(noteListFragment.dirId,
                noteListFragment.mCurLayoutMode, swipeMenuCreator, new SearchListener(this), new MultiSelectActionListener(this));
        noteListFragment.mSearchView.show(noteListFragment.getChildFragmentManager(), SearchView.class.getSimpleName());
    }

    @Override
    public void accept(Object o) {
        // Any value other than Unit fails this cast with a ClassCastException.
        showSearchView((Unit) o);
    }
}
