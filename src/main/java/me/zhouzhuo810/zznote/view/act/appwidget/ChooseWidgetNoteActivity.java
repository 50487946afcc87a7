/*
 * Lists the notes of one directory, or all notes when the "dir_id" extra is 123 or missing, and
 * returns the tapped note's id to the caller. initView picks a layout manager and adapter from the
 * note-show-mode preference. loadNotes converts each Realm Note into a NoteSortBean with
 * preformatted dates and preview text. A tap ends the screen with RESULT_OK and a "noteId" extra,
 * which ChooseWidgetDirActivity reads under request code 4 to bind that note to its widget.
 */
package me.zhouzhuo810.zznote.view.act.appwidget;

import theme.DisposableHolder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import me.zhouzhuo810.zznote.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ConfigPrefs;
import me.zhouzhuo810.magpiex.utils.LocaleUtils;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DateFormatUtils2;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvDefAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvGridAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvImgAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvOneLineAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvStaggerAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvTimeLineAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixStaggerLayoutManager;

public class ChooseWidgetNoteActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private RvBaseAdapter noteAdapter;
    /**
     * List of NoteSortBean, created on the first load and cleared on later ones, so the same
     * instance is reused.
     */
    private List noteList;
    private DisposableHolder skinApplier;

    private void loadNotes() {
        // A missing extra falls back to 123, which selects the all-notes query below.
        long dirId = getIntent().getLongExtra("dir_id", 123);

        // 123 stands for all notes instead of a single directory
        List<Note> notes;
        if (dirId == 123) {
            notes = NoteRepository.queryAllSortedNotes(getRealm());
        } else {
            notes = NoteRepository.queryPlainNotesInDir(getRealm(), dirId);
        }

        if (noteList == null) {
            noteList = new ArrayList<>();
        } else {
            noteList.clear();
        }

        // A null query result leaves the list empty, which makes the empty view visible below.
        if (notes != null) {
            boolean isShowDir = PreferenceUtils.getBoolean2("sp_key_of_is_enable_sui_shou_ji", false);
            int showMode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
            // Modes 3 and 4 are the image and timeline layouts chosen in initView. Directory names
            // are looked up only in those modes, only when listing all notes, and only when
            // "sp_key_of_is_enable_sui_shou_ji" is false.
            boolean showDirName = (showMode == 3 || showMode == 4);
            Locale locale = LocaleUtils.getLocale(ConfigPrefs.getInt("sp_key_of_choosed_language", -1));
            // If the stored language maps to no locale, the device default is used for the week
            // and day names.
            if (locale == null) {
                locale = Locale.getDefault();
            }
            // A timeType of 0 formats every date field from getTimeMills, and any other value uses
            // getCreateTimeMills, so all four date strings of a bean come from the same timestamp.
            int timeType = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_style", 0);
            int timePattern = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);
            for (Note note : notes) {
                NoteSortBean bean = new NoteSortBean();
                bean.setId(note.getId());
                bean.setColorCode(note.getColorCode());
                bean.setLevel(note.getLevel());
                bean.setTimeMills(note.getTimeMills());
                bean.setSelected(note.isSelected());
                bean.setShowCb(note.isShowCb());
                bean.setTop(note.isTop());
                bean.setDirId(note.getDirId());
                if (dirId == 123 && !isShowDir && showDirName) {
                    bean.setDirName(NoteRepository.getDirName(getRealm(), bean.getDirId()));
                }
                bean.setFirstLetter(note.getFirstLetter());
                bean.setCustomColor(note.getCustomColor());
                bean.setCreateTimeMills(note.getCreateTimeMills());
                bean.setHint(note.isHint());
                bean.setHintTime(note.getHintTime());
                bean.setDate(DateTimeUtils.formatDate(timeType == 0 ? note.getTimeMills() : note.getCreateTimeMills(), timePattern));
                bean.setWeekOfTimeLine(DateTimeUtils.getWeekName(timeType == 0 ? note.getTimeMills() : note.getCreateTimeMills(), locale));
                bean.setDayOfTimeLine(DateTimeUtils.getDayOfMonth(timeType == 0 ? note.getTimeMills() : note.getCreateTimeMills(), locale));
                bean.setDateOfTimeLine(DateFormatUtils2.formatHourMinute(new Date(timeType == 0 ? note.getTimeMills() : note.getCreateTimeMills())));
                bean.setPreviewContent(NoteSortBean.handlePreviewContent(note.getPreviewContent(), note.getTitle()));
                bean.setTitle(note.getTitle());
                bean.setMarkdown(note.isMarkdown());
                bean.setFirstImgPath(note.getFirstImgPath());
                noteList.add(bean);
            }
        }
        // The empty view is shown only when the list is empty: 0 beans gives VISIBLE, 3 beans
        // gives GONE.
        noteAdapter.updateAll(noteList);
        findViewById(2131297578).setVisibility(!CollectionUtils.isEmpty(noteList) ? View.GONE : View.VISIBLE);
    }

    /**
     * The caller reads "noteId" from this result; finishing here hands control back to it.
     */
    private void returnNoteResult(long noteId) {
        Intent intent = new Intent().putExtra("noteId", noteId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void initData() {
        // Same theme binding as the directory screen; it must exist before switchDayNightMode
        // dereferences it.
        skinApplier = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131297862, 2130970792)
                .create();
        // A theme failure is only logged, so the notes still load.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadNotes();
    }

    @Override
    public void initEvent() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
        noteAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                List data = noteAdapter.getData();
                // Ignores clicks when the adapter has no data or the position is out of range for
                // the current list.
                if (data == null || position < 0 || position >= data.size()) {
                    return;
                }
                NoteSortBean bean = (NoteSortBean) data.get(position);
                long noteId = bean.getId();
                returnNoteResult(noteId);
            }
        });
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        recyclerView = findViewById(2131297902);
        int showMode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
        // Mode 1 uses a two-column grid, 2 a staggered layout, 3 the image adapter, 4 the timeline
        // adapter and 5 the one-line adapter. Any other value, including the default 0, falls into
        // the default branch with a linear layout and the default adapter, even though that branch
        // is listed first.
        switch (showMode) {
            default: {
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                noteAdapter = new SortNoteRvDefAdapter(this, noteList);
            }
            break;
            case 1: {
                recyclerView.setLayoutManager(new FixGridLayoutManager(this, 2));
                noteAdapter = new SortNoteRvGridAdapter(this, noteList);
            }
            break;
            case 2: {
                recyclerView.setLayoutManager(new FixStaggerLayoutManager(2, 1));
                noteAdapter = new SortNoteRvStaggerAdapter(this, noteList);
            }
            break;
            case 3: {
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                noteAdapter = new SortNoteRvImgAdapter(this, noteList);
            }
            break;
            case 4: {
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                noteAdapter = new SortNoteRvTimeLineAdapter(this, noteList);
            }
            break;
            case 5: {
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                noteAdapter = new SortNoteRvOneLineAdapter(this, noteList);
            }
            break;
        }
        recyclerView.setAdapter(noteAdapter);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    protected void onSwipeBack() {

    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this, true);
        if (isNightMode()) {
            skinApplier.setTheme(2131952037);
        } else {
            skinApplier.setTheme(2131951969);
        }
        // reloadConfig lets the adapter pick up the new settings; the null check covers calls made
        // before initView has created it.
        if (noteAdapter != null) {
            noteAdapter.reloadConfig();
        }
    }

    @Override
    public int getLayoutId() {
        return 2131492903;
    }
}
