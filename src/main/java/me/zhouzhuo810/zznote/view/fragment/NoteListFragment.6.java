package me.zhouzhuo810.zznote.view.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import java.util.List;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.view.act.MainViewPagerActivity;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvDefAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvGridAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvImgAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvOneLineAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvStaggerAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvTimeLineAdapter;
import me.zhouzhuo810.zznote.widget.FastSwipeRecyclerView;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixStaggerLayoutManager;

/**
 * Hosts the note list and swaps its adapter and layout manager to match the chosen display mode.
 * Every mode wires the same touch, long-press and click behaviour.
 */
public class NoteListFragment extends BaseFragment {

    long dirId = 123;
    private List<NoteSortBean> sortNotes;
    FastSwipeRecyclerView rvNote;
    RvBaseAdapter<NoteSortBean> noteRvAdapter;
    private View btnBackup;
    private View btnAdd;
    private RelativeLayout rlNoteTitle;
    private RelativeLayout rlSelectNoteTitle;
    private boolean selecting;
    private ViewGroup llDelete;
    private ImageView ivShowMode;
    private SmartRefreshLayout mRefreshLayout;

    /**
     * Builds the one-line adapter. It is the only mode that sets zero list padding; the other
     * modes use 4dp on every side.
     */
    private void showOneLineMode() {
        noteRvAdapter = new SortNoteRvOneLineAdapter(getContext(), sortNotes);
        // The global sort style defaults to 1 and is then passed to the repository together with
        // dirId. The value the repository returns for this directory wins.
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        // Touching an item closes that item's open swipe menu before anything else happens.
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                // The position is checked against sortNotes, so stale or out-of-range positions
                // from the adapter do nothing. The handler still returns true.
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    // Enters selection mode. Because selecting is now true, the calls below pass
                    // false, which turns off pager swiping and the swipe item menus while
                    // selecting.
                    selecting = true;
                    if (getActivity() != null) {
                        ((MainViewPagerActivity) getActivity()).setViewPagerScroll(!selecting);
                    }
                    mRefreshLayout.C(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    // Swaps the normal title for the selection title and hides the add, backup and
                    // floating buttons, so only the delete bar acts on the selection.
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    // Runs before selectAt, so the pressed item is applied last and is not
                    // overridden by the bulk call.
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // While selecting, a tap changes the selection instead of opening the note. The
                // same bounds check applies as for long press.
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        // The adapter is attached only after its listeners and sort style are set, so the first
        // bind already sees them.
        rvNote.setPadding(0, 0, 0, 0);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Builds the grid adapter with the same sort, touch and selection wiring as the other modes,
     * plus 4dp padding.
     */
    private void showGridMode() {
        noteRvAdapter = new SortNoteRvGridAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    if (getActivity() != null) {
                        ((MainViewPagerActivity) getActivity()).setViewPagerScroll(!selecting);
                    }
                    mRefreshLayout.C(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        // dpToPxInt converts 4dp to pixels for the current screen density, so the gap looks the
        // same on every device.
        int padding = UiUtils.dpToPxInt(4);
        rvNote.setPadding(padding, padding, padding, padding);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Builds the default list adapter. It is used for mode 0 and for any mode value that is not
     * recognised.
     */
    private void showDefMode() {
        noteRvAdapter = new SortNoteRvDefAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    if (getActivity() != null) {
                        ((MainViewPagerActivity) getActivity()).setViewPagerScroll(!selecting);
                    }
                    mRefreshLayout.C(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        int padding = UiUtils.dpToPxInt(4);
        rvNote.setPadding(padding, padding, padding, padding);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * The hint is posted to the list so it runs after the current touch event and layout pass, not
     * in the middle of them.
     */
    private void showHintLongPress(int position) {
        rvNote.post(new Runnable() {
            @Override
            public void run() {
                try {
                    hintFirstLongPressNoteList(position);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // skip the first-long-press hint from now on if it cannot be shown
                    PreferenceUtils.putBoolean("sp_key_of_is_fist_long_press_home_page", false);
                }
            }
        });
    }

    /**
     * Builds the image adapter with the shared wiring and 4dp padding.
     */
    private void showImgMode() {
        noteRvAdapter = new SortNoteRvImgAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    if (getActivity() != null) {
                        ((MainViewPagerActivity) getActivity()).setViewPagerScroll(!selecting);
                    }
                    mRefreshLayout.C(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        int padding = UiUtils.dpToPxInt(4);
        rvNote.setPadding(padding, padding, padding, padding);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Builds the staggered adapter with the shared wiring and 4dp padding. The sort value goes
     * into setStaggerMode in every mode, not only this one.
     */
    private void showStaggerMode() {
        noteRvAdapter = new SortNoteRvStaggerAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    if (getActivity() != null) {
                        ((MainViewPagerActivity) getActivity()).setViewPagerScroll(!selecting);
                    }
                    mRefreshLayout.C(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        int padding = UiUtils.dpToPxInt(4);
        rvNote.setPadding(padding, padding, padding, padding);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Builds the time-line adapter. Unlike the others, its long press gets the activity through
     * getZzBaseAct rather than getActivity.
     */
    private void showTimeLineMode() {
        noteRvAdapter = new SortNoteRvTimeLineAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    ((MainViewPagerActivity) getZzBaseAct()).setViewPagerScroll(!selecting);
                    mRefreshLayout.C(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        int padding = UiUtils.dpToPxInt(4);
        rvNote.setPadding(padding, padding, padding, padding);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Starts at -1, which matches no mode, so the first updateLayoutMode call always builds the
     * list.
     */
    int mCurLayoutMode = -1;
    /**
     * Rebuilds the list only when the mode differs from the last one applied, or when the list has
     * no layout manager yet.
     */
    private void updateLayoutMode() {
        int layoutMode = PreferenceUtils.getIntOrDefault("sp_key_of_selected_layout_mode", 0);
        int noteShowMode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
        // A stored layout mode of 0 means the note show mode is used instead. Any other value is
        // shifted down by one, so a layout mode of 3 gives showMode 2 (stagger).
        int showMode = layoutMode != 0 ? layoutMode - 1 : noteShowMode;

        // An unchanged mode with a layout manager already set returns early, so repeated calls
        // keep the current adapter and scroll state.
        if (mCurLayoutMode != showMode || rvNote.getLayoutManager() == null) {
            mCurLayoutMode = showMode;
        } else {
            return;
        }

        if (showMode == 0) {
            ivShowMode.setImageResource(R.drawable.ic_cover_default);
            // The linear modes (0, 3, 4, 5) always get a new layout manager and adapter, because
            // they share FixLinearLayoutManager and an instanceof check could not tell them apart.
            rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
            showDefMode();
        } else if (showMode == 1) {
            ivShowMode.setImageResource(R.drawable.ic_cover_grid);
            // Grid is rebuilt only if the current manager is not already a grid, so an existing
            // grid adapter stays in place.
            if (!(rvNote.getLayoutManager() instanceof FixGridLayoutManager)) {
                rvNote.setLayoutManager(new FixGridLayoutManager(getContext(), 2));
                showGridMode();
            }
        } else if (showMode == 2) {
            ivShowMode.setImageResource(R.drawable.ic_cover_stagger);
            // Stagger is rebuilt only if the current manager is not already staggered. The grid
            // here has 2 columns and the stagger has 2 spans.
            if (!(rvNote.getLayoutManager() instanceof FixStaggerLayoutManager)) {
                rvNote.setLayoutManager(new FixStaggerLayoutManager(2, 1));
                showStaggerMode();
            }
        } else if (showMode == 3) {
            ivShowMode.setImageResource(R.drawable.ic_cover_img);
            rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
            showImgMode();
        } else if (showMode == 4) {
            ivShowMode.setImageResource(R.drawable.ic_cover_time_line);
            rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
            showTimeLineMode();
        } else if (showMode == 5) {
            ivShowMode.setImageResource(R.drawable.ic_cover_one_line);
            rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
            showOneLineMode();
        } else {
            // 其他默认成列表样式
            ivShowMode.setImageResource(R.drawable.ic_cover_one_line);
            rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
            showDefMode();
        }
    }
}
