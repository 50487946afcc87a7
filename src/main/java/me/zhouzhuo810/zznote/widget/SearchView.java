/*
 * Full-screen search dialog over notes. Each edit of the search field is debounced and passed to
 * the host's OnSearchListener.search, and the returned Realm results become NoteSortBean rows in
 * an adapter chosen by layout mode. The host also supplies item and swipe-menu actions and
 * directory names through OnSearchListener, and multi-select bar actions through
 * OnOptBarClickListener. The setters that newInstance calls must run before onCreate and
 * onCreateView, because both read those fields. Beside the results it keeps a tag cloud of search
 * history via NoteRepository and a draggable row of quick-insert words stored with LitePal, whose
 * order is saved as sortIndex. A keyboard listener shows the quick-word bar only while the soft
 * keyboard is open, and lastClickPosition lets the host step to the next or previous result.
 */
package me.zhouzhuo810.zznote.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.yanzhenjie.recyclerview.OnItemLongClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.ui.widget.SimpleStringSpinner;
import me.zhouzhuo810.magpiex.utils.ConfigPrefs;
import me.zhouzhuo810.magpiex.utils.LocaleUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteSearchWord;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DateFormatUtils2;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.LogUtils2;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.view.adapter.SearchWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvDefAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvGridAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvImgAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvOneLineAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvStaggerAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvTimeLineAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixStaggerLayoutManager;

import org.litepal.LitePal;
import org.reactivestreams.Publisher;

import rxtext.TextChangeSource;

/**
 * 搜索界面布局，以DialogFragment全屏显示
 */
public class SearchView extends DialogFragment {

    private EditText mEtSearch;
    /**
     * Adapter for the current layout mode. It is null until onCreateView calls updateLayoutMode
     * and is replaced on each later call.
     */
    RvBaseAdapter<NoteSortBean> mAdapter = null;
    private SwipeRecyclerView mRv;
    /**
     * Whether the search-type spinner is shown. newInstance sets it false only when dirId is 123.
     */
    private boolean mShowFilter;

    private TextView mTvSelAll;
    private TextView mTvSearchCount;

    private OnSearchListener mOnSearchListener;
    SwipeMenuCreator menuCreator;
    private OnOptBarClickListener mOnOptBarClickListener;

    /**
     * Toggle state behind the select-all text, flipped on each click. Neither setMultiChoose nor a
     * new search resets it.
     */
    private boolean isSelAll = false;

    private LinearLayout mLlOptBar;

    private LinearLayout mLlSearchCount;
    private View mRootView;
    /**
     * Position last opened by an item click or by the next/previous helpers. -1 means none yet, so
     * the first performNextItemClick opens position 0.
     */
    private int lastClickPosition = -1;
    private SimpleStringSpinner mSpinner;
    private LinearLayout mLlSearchHistory;
    private FlowLayout mFlSearchHistory;
    private ImageView mIvClearAll;
    /**
     * Package-visible so ClearHistoryListener can swap in an empty list. Null until
     * loadSearchHistory runs, which turns a null repository result into an empty list.
     */
    List<String> mSearchHistories;

    /**
     * Status bar color captured in setStatusBarView before the bar is recolored. It is handed back
     * through onDismiss2 so the host can restore it.
     */
    private int beforeColor;
    private View statusBarView;
    /**
     * Directory the search was opened from. A value of 123 hides the filter spinner and lets
     * results show directory names.
     */
    private long dirId;

    /**
     * Dialog height taken from the real screen height. onActivityCreated treats 0 as unknown and
     * uses MATCH_PARENT instead.
     */
    private int getContextRect(Activity activity) {
        return MediaUtils.getRealScreenHeight(activity);
    }

    /**
     * Settings are written into fields through setters rather than into the argument Bundle, which
     * stays empty.
     */
    public static SearchView newInstance(long dirId, int mode, SwipeMenuCreator menuCreator, OnSearchListener onSearchListener, OnOptBarClickListener clickListener) {
        Bundle args = new Bundle();
        final SearchView fragment = new SearchView();
        fragment.setArguments(args);
        fragment.setDirId(dirId);
        fragment.setCurLayoutMode(mode);
        // The spinner is hidden only for dirId 123; any other directory shows it.
        fragment.setShowFilter(dirId != 123L);
        fragment.setMenuCreator(menuCreator);
        fragment.setOnSearchListener(onSearchListener);
        fragment.setOnOptBarClickListener(clickListener);
        return fragment;
    }

    /**
     * Layout mode index, 0 to 5 as named in getCurLayoutMaxCharCount. It selects the adapter, the
     * preview length and whether directory names are shown.
     */
    private int mCurLayoutMode;

    /**
     * Read once in onCreate. When false, result rows keep the stored preview instead of a window
     * cut around the keyword.
     */
    private boolean enableWordLocation;

    /**
     * Preview window length and line count for the current mode, both computed in onCreate.
     */
    private int curMaxCharCount;
    private int curLayoutLines;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SearchDialogTheme);
        // Both values depend on mCurLayoutMode, so it must already be set by this point. With mode
        // 0 and the default of one line this gives 20 characters and 1 line.
        curMaxCharCount = getCurLayoutMaxCharCount();
        curLayoutLines = getCurLayoutMaxLines();
        enableWordLocation = PreferenceUtils.getBoolean2("sp_key_of_is_enable_home_search_word_location", false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a dialog there is no window to size or style, so nothing else runs.
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        if (window != null) {
            int screenY = getContextRect(getActivity());
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the list and the
            // quick-word bar stay above it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, screenY == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : screenY);

            // Day mode gets dark status bar icons on a white bar and night mode light icons on a
            // black bar. Any exception from these window calls is ignored and leaves the default
            // look.
            try {
                androidx.core.view.WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(!isNightMode());
                window.setStatusBarColor(isNightMode() ? Color.BLACK : Color.WHITE);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports the saved status bar color on every dismissal, whether it came from cancel, the
        // outside space or the system.
        if (mOnSearchListener != null) {
            mOnSearchListener.onDismiss2(beforeColor);
        }
    }

    /**
     * Empty keywords are skipped. Otherwise the word is recorded and the whole history is
     * reloaded, so the tags show the repository's current list.
     */
    private void saveSearchHistory(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        NoteRepository.recordSearchWord(keyword);
        loadSearchHistory();
    }

    /**
     * 监听键盘高度，键盘弹出时显示快捷搜索栏，收起时隐藏
     */
    private void registerKeyboard() {
        // A missing dialog, window or root view aborts registration silently. onResume calls this,
        // and onPause, onDetach and both close clicks undo it.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        if (mRootView == null) {
            return;
        }
        KeyboardUtils2.addKeyboardListener(window, mRootView, new KeyboardUtils2.KeyboardListener() {
            @Override
            public void onHeightChanged(int softKeyBoardHeight) {
                // Heights above 200 count as an open keyboard and show the quick-word bar.
                // Anything smaller, including 0 after the keyboard closes, hides it.
                if (softKeyBoardHeight > 200) {
                    if (mSearchView != null) {
                        mSearchView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mSearchView != null) {
                        mSearchView.setVisibility(View.GONE);
                    }
                }
            }

        });
    }

    private void unRegisterKeyboard() {
        if (mRootView == null) {
            return;
        }
        // Removal runs from several places (pause, detach, cancel, outside tap), so repeated calls
        // happen. Exceptions are only printed.
        try {
            KeyboardUtils2.removeKeyboardListener(mRootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs mRootView and mEtSearch to exist already. Without the flow layout, the clear button,
     * the first load and the text watcher are all skipped.
     */
    private void initSearchHistory() {
        mLlSearchHistory = (LinearLayout) mRootView.findViewById(R.id.ll_search_history);
        mFlSearchHistory = (FlowLayout) mRootView.findViewById(R.id.fl_search_history);
        mIvClearAll = (ImageView) mRootView.findViewById(R.id.iv_clear_all);
        if (mFlSearchHistory == null) {
            return;
        }
        if (mIvClearAll != null) {
            // Clearing goes through a confirm dialog; ClearHistoryListener performs the wipe on
            // confirm.
            mIvClearAll.setOnClickListener(v -> {
                DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(R.string.search_clear_all_title), getString(R.string.common_hint), false, new ClearHistoryListener(this));
            });
        }
        loadSearchHistory();
        // Re-evaluates panel visibility on every edit, so history shows only while the field is
        // blank.
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSearchHistoryVisibility();
            }
        });
    }

    private void loadSearchHistory() {
        // A null repository result becomes an empty list, so later size and isEmpty calls need no
        // null test.
        mSearchHistories = NoteRepository.getSearchHistory();
        if (mSearchHistories == null) {
            mSearchHistories = new ArrayList<>();
        }
        LogUtils2.logEvent("xxx", "mSearchHistories.size=" + mSearchHistories.size());
        renderSearchHistoryTags();
        updateSearchHistoryVisibility();
    }

    final void renderSearchHistoryTags() {
        if (mFlSearchHistory == null) {
            return;
        }
        // Cleared first so each call rebuilds the tags from scratch instead of appending
        // duplicates.
        mFlSearchHistory.removeAllViews();
        if (mSearchHistories == null || mSearchHistories.isEmpty()) {
            return;
        }
        for (String history : mSearchHistories) {
            final TextView tagView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_search_history_tag, mFlSearchHistory, false);
            tagView.setText(history);
            // Fills the field and puts the cursor at the end. The text change feeds the debounced
            // pipeline, so tapping a tag runs that search.
            tagView.setOnClickListener(v -> {
                if (mEtSearch != null) {
                    mEtSearch.setText(history);
                    mEtSearch.setSelection(history.length());
                }
            });
            // Deletes only this word from storage and from the in-memory list, then rebuilds.
            // Returning true consumes the long press so no click follows.
            tagView.setOnLongClickListener(v -> {
                NoteRepository.deleteSearchWord(history);
                if (mSearchHistories != null) {
                    mSearchHistories.remove(history);
                }
                renderSearchHistoryTags();
                updateSearchHistoryVisibility();
                return true;
            });
            mFlSearchHistory.addView(tagView);
        }
    }

    /**
     * Example: text of two spaces trims to empty and history has 2 entries, so the panel is
     * visible; typing "a" hides it.
     */
    final void updateSearchHistoryVisibility() {
        if (mEtSearch == null || mLlSearchHistory == null) {
            return;
        }
        String keyword = mEtSearch.getText().toString().trim();
        boolean hasHistory = mSearchHistories != null && !mSearchHistories.isEmpty();
        mLlSearchHistory.setVisibility((TextUtils.isEmpty(keyword) && hasHistory) ? View.VISIBLE : View.GONE);
    }

    SearchWordsRvAdapter mFastWordsRvAdapter;

    /**
     * Ordered by sortIndex ascending, with the newest createTime first among equal indexes. The
     * adapter is null only before onCreateView creates it.
     */
    private void resumeFastWords() {
        List<NoteSearchWord> fastWords = LitePal.order("sortIndex, createTime desc").find(NoteSearchWord.class);
        if (mFastWordsRvAdapter != null) {
            mFastWordsRvAdapter.updateAll(fastWords);
        }
    }

    /**
     * Renumbers the words from 1 in their current list order and saves each one. If the last of 3
     * words was dragged to the front, it gets sortIndex 1 and the others 2 and 3. The adapter must
     * exist, and the caller wraps this in try/catch.
     */
    private void saveFastWordsOrder() {
        mFastWordsRvAdapter.notifyDataSetChanged();
        List<NoteSearchWord> data = mFastWordsRvAdapter.getData();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                NoteSearchWord word = data.get(i);
                word.setSortIndex(i + 1);
                word.save();
            }
        }
    }

    /**
     * Quick-word bar container that the keyboard listener shows and hides.
     */
    private View mSearchView;

    public SearchWordsRvAdapter getFastWordsRvAdapter() {
        return mFastWordsRvAdapter;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_search_view, container, false);
        ResourceUtils.scaleView(mRootView);
        mTvSearchCount = (TextView) mRootView.findViewById(R.id.tv_search_count);
        mLlSearchCount = (LinearLayout) mRootView.findViewById(R.id.ll_search_count);
        mSpinner = (SimpleStringSpinner) mRootView.findViewById(R.id.sp_filter);
        // The spinner is configured even when hidden, because the search call reads
        // getSelectedItemPosition. When hidden it keeps its initial selection instead of the saved
        // one.
        mSpinner.setVisibility(mShowFilter ? View.VISIBLE : View.GONE);
        mSpinner.setDropDownLayout(R.layout.list_item_filter_drop_down)
                .setItemLayout(R.layout.list_item_filter_view)
                .setTextViewId(R.id.tv_content)
                .setItems(ResourceUtils.getStringArray(R.array.sp_items_search_type));
        if (mShowFilter) {
            mSpinner.setSelection(PreferenceUtils.getIntOrDefault("sp_key_of_last_search_type", 0));
        }
        // Choosing a type saves it and reruns the current text. Position 1 is passed to search as
        // isSearchAll.
        mSpinner.setOnItemSelectedListener(new SimpleStringSpinner.OnSpinnerSelectedListener<String>() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id, String item) {
                PreferenceUtils.putInt2("sp_key_of_last_search_type", position);
                reSearch();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });

        mLlOptBar = (LinearLayout) mRootView.findViewById(R.id.ll_opt_bar);


        View firstOption = mRootView.findViewById(R.id.ll_opt_first);
        View fourthOption = mRootView.findViewById(R.id.ll_opt_fourth);
        View secondOption = mRootView.findViewById(R.id.ll_opt_second);
        View thirdOption = mRootView.findViewById(R.id.ll_opt_third);
        mTvSelAll = (TextView) mRootView.findViewById(R.id.tv_sel_all);
        // Only flips isSelAll and its label; the host does the actual selecting through
        // onSelectAllChanged.
        mTvSelAll.setOnClickListener(v -> {
            isSelAll = !isSelAll;
            mTvSelAll.setText(getString(isSelAll ? R.string.cancel_select_all : R.string.select_all));
            if (mOnOptBarClickListener != null) {
                mOnOptBarClickListener.onSelectAllChanged(mEtSearch, isSelAll);
            }
        });
        mEtSearch = (EditText) mRootView.findViewById(R.id.et_search);
        FontThemeUtils.applyTextCursorColor(mEtSearch);
        // Focus goes to the search field at creation so typing can start at once.
        mEtSearch.requestFocus();
        // Each option only forwards the search field to the host. With no OnOptBarClickListener
        // set, the bar does nothing.
        firstOption.setOnClickListener(v -> {
            if (mOnOptBarClickListener != null) {
                mOnOptBarClickListener.onFirstOptClick(mEtSearch);
            }
        });
        fourthOption.setOnClickListener(v -> {
            if (mOnOptBarClickListener != null) {
                mOnOptBarClickListener.onFourthOptClick(mEtSearch);
            }
        });
        secondOption.setOnClickListener(v -> {
            if (mOnOptBarClickListener != null) {
                mOnOptBarClickListener.onSecondOptClick(mEtSearch);
            }
        });
        thirdOption.setOnClickListener(v -> {
            if (mOnOptBarClickListener != null) {
                mOnOptBarClickListener.onThirdOptClick(mEtSearch);
            }
        });
        TextView cancel = mRootView.findViewById(R.id.tv_cancel);

        // Notifies the host first, then unregisters the keyboard listener and closes. onDismiss
        // afterwards also reports beforeColor.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSearchListener != null) {
                    mOnSearchListener.onCancel();
                }
                unRegisterKeyboard();
                dismiss();
            }
        });

        ImageView ivClear = mRootView.findViewById(R.id.iv_clear);
        DrawableUtils.setImageTint(ivClear, ResourceUtils.getColor(isNightMode() ? R.color.colorDarkIcon : R.color.colorIcon));
        // Hides the button at once. The pipeline also hides it, together with the list and the
        // count, when it sees the empty text.
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivClear.setVisibility(View.GONE);
                mEtSearch.setText("");
            }
        });
        initSearchHistory();
        View viewLeftSpace = mRootView.findViewById(R.id.view_left_space);
        // Tapping the empty area beside the panel closes the dialog without calling onCancel.
        viewLeftSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unRegisterKeyboard();
                dismiss();
            }
        });
        mRv = (SwipeRecyclerView) mRootView.findViewById(R.id.rv);
        // Swipe menus are installed only when a creator was passed. A tap closes the menu and
        // reports its index and direction along with the row position.
        if (menuCreator != null) {
            mRv.setSwipeMenuCreator(menuCreator);
            mRv.setOnItemMenuClickListener(new OnItemMenuClickListener() {
                @Override
                public void onItemClick(SwipeMenuBridge swipeMenuBridge, int adapterPosition) {
                    swipeMenuBridge.closeMenu();
                    int menuPosition = swipeMenuBridge.getPosition();
                    int direction = swipeMenuBridge.getDirection();
                    if (mOnSearchListener != null) {
                        mOnSearchListener.onItemMenuClick(menuPosition, direction, adapterPosition, mEtSearch);
                    }
                }
            });
        }

        // Creates mAdapter and installs it before the pipeline below captures it.
        updateLayoutMode();

        LinearLayout llEmpty = (LinearLayout) mRootView.findViewById(R.id.ll_empty);

        // 取当前适配器，搜索结果始终写入它
        RvBaseAdapter<NoteSortBean> searchAdapter = mAdapter;
        // Each edit waits for 200 ms of quiet, then, on the main thread, updates visibility and
        // asks the host for a Realm query. switchMap drops the previous query once a newer keyword
        // arrives, and AutoDispose ends the subscription at ON_DESTROY.
        TextChangeSource.textChangeEvents(
                mEtSearch).debounce(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).toFlowable(BackpressureStrategy.BUFFER).<RealmResults<Note>>switchMap((p) -> {
            String text = p.getText().toString();

            // Any non-empty text, spaces included, shows the count, the list and the clear button;
            // empty text hides all three.
            if (text.length() > 0) {
                if (mLlSearchCount != null) {
                    mLlSearchCount.setVisibility(View.VISIBLE);
                }
                mRv.setVisibility(View.VISIBLE);
                ivClear.setVisibility(View.VISIBLE);
            } else {
                if (mLlSearchCount != null) {
                    mLlSearchCount.setVisibility(View.GONE);
                }
                mRv.setVisibility(View.GONE);
                ivClear.setVisibility(View.GONE);
            }

            if (text.length() > 0) {
                mRv.setVisibility(View.VISIBLE);
            } else {
                mRv.setVisibility(View.GONE);
            }

            // The adapter receives the untrimmed text before the query is requested.
            searchAdapter.setSearchKeyword(text);

            // Called for every debounced edit, so a search listener must be set before typing
            // starts. Spinner position 1 asks for all directories.
            return mOnSearchListener.search(text, mSpinner.getSelectedItemPosition() == 1);
        }).filter((realmResults) -> realmResults.isLoaded() && realmResults.isValid()).to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe((realmResults) -> {
            // An empty result shows the empty view. The adapter is still given an empty list
            // further down.
            if (realmResults != null && realmResults.size() > 0) {
                llEmpty.setVisibility(View.GONE);
            } else {
                llEmpty.setVisibility(View.VISIBLE);
            }

            List<NoteSortBean> datas = new ArrayList<>();
            if (realmResults != null) {
                // 默认、图文、时间线布局显示目录名
                boolean showDirName = mCurLayoutMode == 0 || mCurLayoutMode == 3 || mCurLayoutMode == 4;
                // Week and day names use the app's chosen language when LocaleUtils resolves one,
                // and the device locale otherwise.
                Locale locale = LocaleUtils.getLocale(ConfigPrefs.getInt("sp_key_of_choosed_language", -1));
                if (locale == null) {
                    locale = Locale.getDefault();
                }

                // timeStyle 0 dates each row by timeMills and any other value by createTimeMills.
                // timeFormat picks the date pattern.
                final int timeStyle = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_style", 0);
                final int timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);
                for (Note realmResult : realmResults) {
                    NoteSortBean bean = new NoteSortBean();
                    bean.setId(realmResult.getId());
                    bean.setColorCode(realmResult.getColorCode());
                    bean.setLevel(realmResult.getLevel());
                    bean.setTimeMills(realmResult.getTimeMills());
                    bean.setSelected(realmResult.isSelected());
                    // Checkboxes follow the multi-select state at the moment results arrive.
                    bean.setShowCb(isMultiMode());
                    bean.setTop(realmResult.isTop());
                    bean.setDirId(realmResult.getDirId());
                    // Directory names appear only in modes 0, 3 and 4, and only when results can
                    // span directories: dirId 123 or spinner position 1.
                    if (mOnSearchListener != null && (dirId == 123L || mSpinner.getSelectedItemPosition() == 1) && showDirName) {
                        bean.setDirName(mOnSearchListener.getDirName(realmResult.getDirId()));
                    }
                    bean.setPicFilePath(realmResult.getPicFilePath());
                    bean.setVoiceFilePath(realmResult.getVoiceFilePath());
                    bean.setFirstLetter(realmResult.getFirstLetter());
                    bean.setCustomColor(realmResult.getCustomColor());
                    bean.setCreateTimeMills(realmResult.getCreateTimeMills());
                    bean.setHint(realmResult.isHint());
                    bean.setHintTime(realmResult.getHintTime());
                    // The same timestamp choice feeds the date text and the timeline's week, day
                    // and hour-minute fields.
                    bean.setDate(DateTimeUtils.formatDate(timeStyle == 0 ? realmResult.getTimeMills() : realmResult.getCreateTimeMills(), timeFormat));
                    bean.setWeekOfTimeLine(DateTimeUtils.getWeekName(timeStyle == 0 ? realmResult.getTimeMills() : realmResult.getCreateTimeMills(), locale));
                    bean.setDayOfTimeLine(DateTimeUtils.getDayOfMonth(timeStyle == 0 ? realmResult.getTimeMills() : realmResult.getCreateTimeMills(), locale));
                    bean.setDateOfTimeLine(DateFormatUtils2.formatHourMinute(new Date(timeStyle == 0 ? realmResult.getTimeMills() : realmResult.getCreateTimeMills())));
                    // Building the preview or reading the title of a very large note can exhaust
                    // memory. That row then gets a fixed message or an empty title instead of
                    // failing the whole list.
                    try {
                        bean.setPreviewContent(getSearchPreviewContent(realmResult.getTitle(), realmResult.getPreviewContent()));
                    } catch (OutOfMemoryError e) {
                        bean.setPreviewContent("内容过多，搜索时内存溢出");
                    }
                    try {
                        bean.setTitle(realmResult.getTitle());
                    } catch (OutOfMemoryError e) {
                        bean.setTitle("");
                    }

                    bean.setMarkdown(realmResult.isMarkdown());

                    String firstImgPath = realmResult.getFirstImgPath();
                    bean.setFirstImgPath(firstImgPath);

                    datas.add(bean);
                }
            }
            // The host sees the full result list before the adapter is refreshed.
            if (mOnSearchListener != null) {
                mOnSearchListener.onSearchResult(datas);
            }
            // Replaces every row, including with an empty list.
            searchAdapter.updateAll(datas);

            if (mTvSearchCount != null) {
                mTvSearchCount.setText("找到 " + datas.size() + " 条便签");
            }

            // Any trimmed keyword that returned at least one note is recorded. Each pause of more
            // than 200 ms while typing can therefore also record a partial word.
            String keyword = mEtSearch.getText().toString().trim();
            if (!TextUtils.isEmpty(keyword) && !datas.isEmpty()) {
                saveSearchHistory(keyword);
            }

        }, (e) -> {
            e.printStackTrace();
        });

        //快捷搜索
        SwipeRecyclerView rvFastWords = mRootView.findViewById(R.id.rv_fast_words);
        // Change animations are turned off so notifyItemChanged after editing a word rebinds in
        // place without a cross-fade.
        if (rvFastWords.getItemAnimator() != null) {
            ((SimpleItemAnimator) rvFastWords.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        mSearchView = mRootView.findViewById(R.id.ll_search);


        View llTitle = mRootView.findViewById(R.id.ll_title);

        // The title bar background must be a ColorDrawable, or this cast throws. A supplied status
        // bar view takes the same color while the dialog is open.
        int screenTopColor = ((ColorDrawable) llTitle.getBackground()).getColor();

        if (statusBarView != null) {
            statusBarView.setBackgroundColor(screenTopColor);
        }

        int colorRes = ResourceUtils.getColor(isNightMode() ? R.color.colorDarkBackground : R.color.colorBackground);
        mSearchView.setBackgroundColor(colorRes);

        // Long-press drag is off because a long press opens the edit dialog; drags start from the
        // adapter's touch callback instead.
        rvFastWords.setLongPressDragEnabled(false);
        rvFastWords.setLayoutManager(new FixLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvFastWords.setOnItemMoveListener(new OnItemMoveListener() {
            /**
             * 拖动Item时交换快捷词位置
             * @param srcHolder  原数据的ViewHolder
             * @param targetHolder 目标位置的ViewHolder
             * @return 是否交换成功
             */
            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                //不同类型的Item不能拖动，这里进行了限制
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                // A holder being rebound or removed reports a negative position, and such moves
                // are refused.
                final int fromPosition = srcHolder.getBindingAdapterPosition();
                final int toPosition = targetHolder.getBindingAdapterPosition();
                if (fromPosition < 0 || toPosition < 0) {
                    return false;
                }
                //更换数据源中的数据Item的位置
                final List<NoteSearchWord> sort = mFastWordsRvAdapter.getData();
                // Only the in-memory order changes here. sortIndex is written when the drag ends
                // and the state returns to idle.
                Collections.swap(sort, fromPosition, toPosition);
                //更新UI中的Item的位置
                mFastWordsRvAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onItemDismiss(RecyclerView.ViewHolder viewHolder) {

            }
        });
        rvFastWords.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View itemView, int adapterPosition) {
                onFastWordLongClick(itemView, adapterPosition);
            }
        });
        rvFastWords.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Idle follows the end of a drag, which is when the new order is saved.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    try {
                        saveFastWordsOrder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        // The adapter starts with no data; resumeFastWords fills it at the end of onCreateView.
        rvFastWords.setAdapter(mFastWordsRvAdapter = new SearchWordsRvAdapter(getContext(), null));
        // The adapter's touch callback starts the drag, standing in for the disabled long-press
        // drag.
        mFastWordsRvAdapter.setItemTouchListener((holder, position) -> {
            rvFastWords.startDrag(holder);
        });
        // Tapping a word inserts its content at the cursor.
        mFastWordsRvAdapter.setOnItemClickListener((itemView, position) -> onFastWordClick(position));

        ImageView ivAddWord = mRootView.findViewById(R.id.iv_add);
        DrawableUtils.setImageTint(ivAddWord, getResources().getColor(isNightMode() ? R.color.colorDarkPrimary : R.color.colorPrimary));
        ivAddWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFastWordsAdd();
            }
        });
        ivAddWord.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Flips the quick-word sort preference (default true) and has the adapter reload
                // using it.
                PreferenceUtils.putBoolean2("sp_key_of_is_enable_fast_word_sort", !PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true));
                if (mFastWordsRvAdapter != null) {
                    mFastWordsRvAdapter.reloadFastWordSort();
                }
                return true;
            }
        });

        // Loads quick words last, once the adapter exists.
        resumeFastWords();
        return mRootView;
    }

    /**
     * The position and the word are fixed when the dialog opens. The dialog shows title and
     * content: its find action deletes the word and its replace action edits it.
     */
    private void onFastWordLongClick(View itemView, int adapterPosition) {
        List<NoteSearchWord> list = mFastWordsRvAdapter.getData();
        if (list == null || adapterPosition < 0 || adapterPosition >= list.size()) {
            return;
        }
        NoteSearchWord noteSearchWord = list.get(adapterPosition);
        DialogUtils.showFindDialog(getContext(), isNightMode(), getString(R.string.common_modify_fast_word), noteSearchWord.getTitle(), noteSearchWord.getContent(), 0, true, true, new DialogUtils.FindReplaceListener() {
            @Override
            public void onFind(String findStr, String replaceStr) {
                //删除快捷词
                onDeleteFastWord(adapterPosition);
            }

            @Override
            public void onReplace(String findStr, String replaceStr, int replaceCount) {
                // Content is required. An empty title falls back to the content, so entering only
                // "abc" makes "abc" both title and content.
                if (TextUtils.isEmpty(replaceStr)) {
                    ToastHelper.showShortToast(getString(R.string.text_input_empty_prompt));
                    return;
                }
                if (TextUtils.isEmpty(findStr)) {
                    findStr = replaceStr;
                }
                noteSearchWord.setTitle(findStr);
                noteSearchWord.setContent(replaceStr);
                // The row refreshes only when LitePal reports a successful save.
                if (noteSearchWord.save()) {
                    mFastWordsRvAdapter.notifyItemChanged(adapterPosition);
                }
            }

            @Override
            public void onCancel() {

            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Bounds-checked against the current list. The row leaves the list only when the database
     * delete removes at least one record.
     */
    private void onDeleteFastWord(int position) {
        List<NoteSearchWord> list = mFastWordsRvAdapter.getData();
        if (list == null || position < 0 || position >= list.size()) {
            return;
        }
        NoteSearchWord noteSearchWord = list.get(position);
        if (noteSearchWord.delete() > 0) {
            list.remove(position);
            mFastWordsRvAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Inserts the content at the selection start and moves the cursor past it. With "ab" and the
     * cursor at 1, inserting "X" gives "aXb" with the cursor at 2. The edit also triggers a new
     * search.
     */
    private void onFastWordClick(int position) {
        List<NoteSearchWord> list = mFastWordsRvAdapter.getData();
        if (list == null || position < 0 || position >= list.size()) {
            return;
        }
        NoteSearchWord noteSearchWord = list.get(position);
        String content = noteSearchWord.getContent();
        int index = mEtSearch.getSelectionStart();
        Editable editable = mEtSearch.getText();
        if (editable != null) {
            editable.insert(index, content);
            try {
                mEtSearch.setSelection(index + content.length());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same input rules as editing: the replace text is the content and must not be empty, and an
     * empty title copies it.
     */
    private void onFastWordsAdd() {
        DialogUtils.showFindReplaceDialog(getContext(), isNightMode(), getString(R.string.common_add_fast_word), getString(R.string.common_input_add_fast_word_prompt), null, null, 0, false, true, new DialogUtils.FindReplaceListener() {
            @Override
            public void onFind(String findStr, String replaceStr) {

            }

            @Override
            public void onReplace(String findStr, String replaceStr, int replaceCount) {
                if (TextUtils.isEmpty(replaceStr)) {
                    ToastHelper.showShortToast(getString(R.string.text_input_empty_prompt));
                    return;
                }
                if (TextUtils.isEmpty(findStr)) {
                    findStr = replaceStr;
                }
                NoteSearchWord noteSearchWord = new NoteSearchWord();
                // createTime holds a System.nanoTime reading and serves as the secondary,
                // descending sort key in resumeFastWords.
                noteSearchWord.setCreateTime(System.nanoTime());
                noteSearchWord.setTitle(findStr);
                noteSearchWord.setContent(replaceStr);
                // sortIndex is the record count plus one, so with 4 saved words the new one gets 5
                // and sorts last.
                noteSearchWord.setSortIndex(LitePal.count(NoteSearchWord.class) + 1);
                // The word is appended to the adapter list only after a successful save.
                if (noteSearchWord.save()) {
                    List<NoteSearchWord> list = mFastWordsRvAdapter.getData();
                    if (list != null) {
                        list.add(noteSearchWord);
                        mFastWordsRvAdapter.notifyItemInserted(list.size() - 1);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Returns a slice of the title curMaxCharCount wide around the keyword, or previewContent when
     * location is off or the title is null. Example: mode 0 with one line gives 20, so half is 10.
     * For a 30-character title with "xyz" at index 23, center is 24, start 14 and end min(34, 30)
     * = 30, giving characters 14 to 29.
     */
    private String getSearchPreviewContent(String title, String previewContent) {
        if (!enableWordLocation) {
            return previewContent;
        }
        String searchKeyword = mEtSearch.getText().toString().trim();
        //包含或者逻辑，取第一个逻辑
        if (searchKeyword.contains("&")) {
            // For "a&b" the slice centers on "a". The -1 limit keeps empty parts, so index 0
            // always exists.
            searchKeyword = searchKeyword.split("&", -1)[0];
        } else if (searchKeyword.contains("|")) {
            // Same rule for "|", escaped because split takes a regular expression.
            searchKeyword = searchKeyword.split("\\|", -1)[0];
        }
        if (title != null) {
            int halfCount = curMaxCharCount / 2;
            int start = title.indexOf(searchKeyword);
            int keywordHalfCount = searchKeyword.length() / 2;
            int center = start + keywordHalfCount;

            // The slice starts at 0 when the keyword is missing (start -1) or too close to the
            // beginning to be centered.
            int curStart = (start >= 0 && center >= halfCount) ? (center - halfCount) : 0;
            int curEnd = Math.min(center + halfCount, title.length());
            String subStr = title.substring(curStart, curEnd);
            // One-line layouts turn line breaks into spaces.
            if (curLayoutLines == 1) {
                subStr = subStr.replace("\n", " ");
            }
            return subStr.replace("ol、 ", "").replace("# ", "");
        } else {
            return previewContent.replace("ol、 ", "").replace("# ", "");
        }
    }

    private int getCurLayoutMaxCharCount() {
        switch (mCurLayoutMode) {
            case 0: // 默认
                int lines = PreferenceUtils.getIntOrDefault("sp_key_of_def_lines", 1);
                return 20 * lines;
            case 1: // 网格
                int gridLines = PreferenceUtils.getIntOrDefault("sp_key_of_grid_lines", 3);
                return 8 * gridLines;
            case 4: // 时间线
                int timeLineLines = PreferenceUtils.getIntOrDefault("sp_key_of_time_line_lines", 2);
                return 16 * timeLineLines;
            case 3: // 图文
                int imgLines = PreferenceUtils.getIntOrDefault("sp_key_of_img_text_lines", 3);
                return 20 * imgLines;
            case 2: // 瀑布流
                int staggerLines = PreferenceUtils.getIntOrDefault("sp_key_of_stagger_lines", 5);
                return 8 * staggerLines;
            case 5: // 单行
                return 16;
        }
        return 20;
    }

    /**
     * Modes 0 and 5 and unknown modes give 1; the others read the same line preferences as
     * getCurLayoutMaxCharCount. getSearchPreviewContent only checks whether the result is 1.
     */
    private int getCurLayoutMaxLines() {
        switch (mCurLayoutMode) {
            case 0:
                return 1;
            case 1:
                return PreferenceUtils.getIntOrDefault("sp_key_of_grid_lines", 3);
            case 4:
                return PreferenceUtils.getIntOrDefault("sp_key_of_time_line_lines", 2);
            case 3:
                return PreferenceUtils.getIntOrDefault("sp_key_of_img_text_lines", 3);
            case 2:
                return PreferenceUtils.getIntOrDefault("sp_key_of_stagger_lines", 5);
            case 5:
                return 1;
        }
        return 1;
    }

    /**
     * Multi-select is on exactly when the option bar is visible, so this needs onCreateView to
     * have run.
     */
    public boolean isMultiMode() {
        return mLlOptBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Auto mode (on by default) decides by time of day through DateTimeUtils; otherwise the manual
     * preference (off by default) decides. Both are re-read on every call.
     */
    public boolean isNightMode() {
        boolean autoModeNight = PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_auto", true);
        if (autoModeNight) {
            boolean isRealNightMode = DateTimeUtils.isNightTime();
            return isRealNightMode;
        } else {
            boolean isRealNightMode = PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_hand", false);
            return isRealNightMode;
        }
    }

    /**
     * toggleSoftInput flips the keyboard state rather than forcing it open.
     */
    private void openKeyBoard() {
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Asks the input method to show the keyboard for the given view.
     */
    private static void openKeyBoard2(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Toggles the option bar and the select-all text together. isMultiMode reads the bar, and the
     * next results take their checkbox state from it.
     */
    public void setMultiChoose() {
        if (mLlOptBar.getVisibility() == View.VISIBLE) {
            mLlOptBar.setVisibility(View.GONE);
            mTvSelAll.setVisibility(View.GONE);
        } else {
            mLlOptBar.setVisibility(View.VISIBLE);
            mTvSelAll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces both the layout manager and the adapter for mCurLayoutMode. Grid and stagger use 2
     * columns, and unknown modes fall back to the default list. Does nothing before mRv exists.
     */
    public void updateLayoutMode() {
        if (mRv == null) {
            return;
        }

        switch (mCurLayoutMode) {
            case 0:
                mRv.setLayoutManager(new FixLinearLayoutManager(getContext()));
                mAdapter = new SortNoteRvDefAdapter(getContext(), null);
                break;
            case 1:
                mRv.setLayoutManager(new FixGridLayoutManager(getContext(), 2));
                mAdapter = new SortNoteRvGridAdapter(getContext(), null);
                break;
            case 2: {
                mRv.setLayoutManager(new FixStaggerLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                mAdapter = new SortNoteRvStaggerAdapter(getContext(), null);
                break;
            }
            case 3: {
                mRv.setLayoutManager(new FixLinearLayoutManager(getContext()));
                mAdapter = new SortNoteRvImgAdapter(getContext(), null);
                break;
            }
            case 4: {
                mRv.setLayoutManager(new FixLinearLayoutManager(getContext()));
                mAdapter = new SortNoteRvTimeLineAdapter(getContext(), null);
                break;
            }
            case 5: {
                mRv.setLayoutManager(new FixLinearLayoutManager(getContext()));
                mAdapter = new SortNoteRvOneLineAdapter(getContext(), null);
                break;
            }
            default: {
                mRv.setLayoutManager(new FixLinearLayoutManager(getContext()));
                mAdapter = new SortNoteRvDefAdapter(getContext(), null);
            }
        }
        mAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The position is recorded only when a listener handled the click, which keeps
                // next/previous stepping in line with what was opened.
                if (mOnSearchListener != null) {
                    String keyword = mEtSearch.getText().toString().trim();
                    mOnSearchListener.onItemClick(position, keyword);
                    lastClickPosition = position;
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View itemView, int position) {
                if (mOnSearchListener != null) {
                    // The row position is passed as both index and position.
                    return mOnSearchListener.onItemLongClick(position, position, mEtSearch);
                }
                return false;
            }
        });

        mRv.setAdapter(mAdapter);
    }

    public void setCurLayoutMode(int curLayoutMode) {
        mCurLayoutMode = curLayoutMode;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnSearchListener(OnSearchListener onSearchListener) {
        mOnSearchListener = onSearchListener;
    }

    public void setOnOptBarClickListener(OnOptBarClickListener optBarClickListener) {
        mOnOptBarClickListener = optBarClickListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistered again on detach; repeated removal is tolerated through the catch in
        // unRegisterKeyboard.
        unRegisterKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and removed on each pause, so the listener is active only
        // while the dialog is in the foreground.
        try {
            //注册键盘监听
            registerKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterKeyboard();
    }

    /**
     * Host contract. search is called for every debounced edit with no null check on the listener,
     * so the listener must be set. Every other callback is skipped when the listener is null.
     */
    public interface OnSearchListener {
        Publisher<RealmResults<Note>> search(String keyword, boolean isSearchAll);

        void onSearchResult(List<NoteSortBean> noteSortBeans);

        boolean onItemLongClick(int index, int position, EditText mEtSearch);

        void onItemMenuClick(int menuPosition, int direction, int adapterPosition, EditText mEtSearch);

        void onItemClick(int index, String keyword);

        void onCancel();

        String getDirName(long dirId);

        void onDismiss2(int beforeColor);
    }

    public void setShowFilter(boolean showFilter) {
        mShowFilter = showFilter;
    }

    public void setDirId(long dirId) {
        this.dirId = dirId;
    }

    /**
     * Setting the same text fires a text change, which the debounced pipeline treats as a new
     * query. The cursor then moves to the end.
     */
    public void reSearch() {
        if (mEtSearch != null) {
            mEtSearch.setText("" + mEtSearch.getText());
            try {
                mEtSearch.setSelection(mEtSearch.getText().length());
            } catch (Exception e) {
            }
        }
    }

    public int getLastClickPosition() {
        return lastClickPosition;
    }

    /**
     * Actions of the four-button bar shown in multi-select mode, plus the select-all toggle.
     */
    public interface OnOptBarClickListener {
        void onFirstOptClick(EditText etSearch);

        void onSecondOptClick(EditText etSearch);

        void onThirdOptClick(EditText etSearch);

        void onFourthOptClick(EditText etSearch);

        void onSelectAllChanged(EditText etSearch, boolean sel);
    }

    /**
     * Call before the view is created so the bar gets recolored. Its background must be a
     * ColorDrawable, and that color is kept as beforeColor for onDismiss2.
     */
    public void setStatusBarView(View statusBarView) {
        this.statusBarView = statusBarView;
        if (statusBarView != null) {
            this.beforeColor = ((ColorDrawable) statusBarView.getBackground()).getColor();
        }
    }

    /**
     * Opens the next result: from -1 with 3 items it opens 0, and at 2 it does nothing.
     * lastClickPosition advances only when a listener exists.
     */
    public void performNextItemClick() {
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getItemCount();
        int tempClick = lastClickPosition;
        if (tempClick < count - 1) {
            tempClick++;
            if (mOnSearchListener != null) {
                String keyword = mEtSearch.getText().toString().trim();
                mOnSearchListener.onItemClick(tempClick, keyword);
                lastClickPosition = tempClick;
            }
        }
    }


    /**
     * Opens the previous result only from position 1 or higher; from 0 or -1 nothing happens. The
     * item count is not consulted.
     */
    public void performLastItemClick() {
        int tempClick = lastClickPosition;
        if (tempClick > 0) {
            tempClick--;
            if (mOnSearchListener != null) {
                String keyword = mEtSearch.getText().toString().trim();
                mOnSearchListener.onItemClick(tempClick, keyword);
                lastClickPosition = tempClick;
            }
        }
    }
}
