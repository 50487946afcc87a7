/*
 * Watches drag and swipe state on the export sort list. Once an item returns to the idle state, it
 * posts a RefreshSortRunnable, which gives the shared list back to the adapter.
 */
package me.zhouzhuo810.zznote.view.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;

import java.util.List;

import me.zhouzhuo810.zznote.view.adapter.ExportSortRvAdapter;

class ExportSortItemClickListener implements OnItemStateChangedListener {

    final NoteListFragment noteListFragment;
    final SwipeRecyclerView recyclerView;
    final ExportSortRvAdapter adapter;
    final List list;

    ExportSortItemClickListener(NoteListFragment noteListFragment, SwipeRecyclerView recyclerView, ExportSortRvAdapter adapter, List list) {
        this.noteListFragment = noteListFragment;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.list = list;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
        // 状态回到空闲（0）时刷新列表
        if (actionState == 0) {
            // Posting defers the adapter update until this touch callback has returned. The
            // runnable reads the adapter and the list through this listener, so both must stay set
            // for its lifetime.
            recyclerView.post(new RefreshSortRunnable(this));
        }
    }
}
