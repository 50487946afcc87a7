/*
 * Runs after the note list is shown. It first tries the first-visit home page hint, then, when a
 * position was given, scrolls the note list to it and highlights that row with a guide overlay.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

import guide.HighlightGuide;

import guideposition.GuidePositionCallback;

import guideanim.GuideHideAnimator;

class ScrollToPositionRunnable implements Runnable {

    final NoteListFragment noteListFragment;
    final Integer position;

    ScrollToPositionRunnable(NoteListFragment noteListFragment, Integer position) {
        this.noteListFragment = noteListFragment;
        this.position = position;
    }

    @Override
    public void run() {
        try {
            // Any failure in the hint is printed and the first-enter preference is stored as
            // false, and the scrolling below still goes ahead.
            noteListFragment.hintFirstEnterHomePage();
        } catch (Throwable e) {
            e.printStackTrace();
            PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_home_page", false);
        }

        if (position != null) {
            // locationNoteId is reset to 0 before scrolling, as the search handlers also do.
            noteListFragment.locationNoteId = 0L;
            RecyclerView.LayoutManager layoutManager = noteListFragment.rvNote.getLayoutManager();
            if (layoutManager != null && noteListFragment.noteRvAdapter != null) {
                // Positions past the end are ignored. For example, with 5 items, position 5
                // returns without scrolling.
                if (noteListFragment.noteRvAdapter.getItemCount() <= position) {
                    return;
                }
                layoutManager.scrollToPosition(position);
                // scrollToPosition only takes effect on a later layout pass, so the row view is
                // looked up in a posted task that runs after it. The highlight is added only when
                // that view exists and is still attached to a parent.
                noteListFragment.rvNote.post(() -> {
                    noteListFragment.mHighLight = new HighlightGuide(noteListFragment.getContext())
                            .autoRemove(true)
                            .intercept(true);
                    View targetView = layoutManager.findViewByPosition(position);
                    if (null != targetView && targetView.getParent() != null) {
                        noteListFragment.mHighLight.addHighLight(targetView, R.layout.toast_note_time,
                                new GuidePositionCallback(), new GuideHideAnimator());
                        noteListFragment.mHighLight.show();
                    }
                });
            }
        }
    }
}
