package me.zhouzhuo810.zznote.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.LogUtils2;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingHomeThemeActivity;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvDefAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvGridAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvImgAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvStaggerAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvTimeLineAdapter;
import me.zhouzhuo810.zznote.widget.FastSwipeRecyclerView;
import me.zhouzhuo810.zznote.widget.SearchView;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;
import org.litepal.LitePal;

import highlight.AudioRecordPlayer;

import highlightconfig.GuideConfig;

import highlightposition.GuideArrowStyle;
import highlightposition.GuidePositionCalculator;

import highlighteffect.GuideHideAnimator;
import highlighteffect.GuideShowAnimator;

public class NoteListFragment extends BaseFragment {

    public static NoteListFragment newInstance() {

        Bundle args = new Bundle();

        NoteListFragment fragment = new NoteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    FastSwipeRecyclerView rvNote;
    RvBaseAdapter<NoteSortBean> noteRvAdapter;
    TextView tvDirName;
    SearchView mSearchView;
    private ImageView ivRecycle;
    private ImageView ivChangeDir;
    private ImageView mIvExportTxt;
    private ImageView ivCopyTxt;
    private List<NoteSortBean> sortNotes;

    AudioRecordPlayer mHighLight;

    /**
     * 首次长按列表时显示功能引导
     */
    private void hintFirstLongPressNoteList(int pos) {
        // The guide runs only until it is dismissed once. The flag is cleared in onRemove, so a
        // guide closed by an outside tap also counts as seen.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_fist_long_press_home_page", true)) {
            // Outside taps close the guide, but it cannot be cancelled any other way. Each step is
            // attached below, in the order it is shown.
            mHighLight = new AudioRecordPlayer(getContext()).setCancelable(false)
                    .setClickOutsideDismiss(true)
                    .build()
                    .setOnDismissListener(new GuideConfig.OnGuideDismissListener() {
                        @Override
                        public void onRemove() {
                            PreferenceUtils.putBoolean2("sp_key_of_is_fist_long_press_home_page", false);
                        }
                    }).setOnTapListener(new GuideConfig.OnGuideTapListener() {
                        @Override
                        public void onClick() {
                            // A tap on the last step of a multi-step guide starts it over. Any
                            // other tap moves to the next step.
                            if (mHighLight.hasMoreSteps() && mHighLight.isLastStep()) {
                                mHighLight.restart();
                            } else {
                                mHighLight.nextStep();
                            }
                        }
                    });


            // The note item is highlighted only in show mode 0. Other layouts skip this step and
            // the guide starts at the toolbar icons.
            if (PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0) == 0) {
                RecyclerView.LayoutManager layoutManager = rvNote.getLayoutManager();
                if (layoutManager != null && noteRvAdapter != null) {
                    // If the long-pressed position is past the item count, the guide falls back to
                    // the first item. With no items at all, this step is left out.
                    if (noteRvAdapter.getItemCount() > pos) {
                        View title = layoutManager.findViewByPosition(pos);
                        mHighLight.attach(title, R.layout.layout_guide_with_arrow, new GuideArrowStyle(), new GuideHideAnimator());
                    } else if (noteRvAdapter.getItemCount() > 0) {
                        View title = layoutManager.findViewByPosition(0);
                        mHighLight.attach(title, R.layout.layout_guide_with_arrow, new GuideArrowStyle(), new GuideHideAnimator());
                    }
                }
            }

            ImageView ivSearch = (ImageView) findViewById(R.id.ivSearch);
            if (ivSearch != null) {
                // The guide is placed at the icon's left edge, just below its bounds. The
                // remaining right-arrow steps use the same placement.
                mHighLight.attach(ivSearch, R.layout.layout_guide_with_right_arrow, new GuidePositionCalculator() {
                    @Override
                    public void calculate(float anchorLeft, float anchorTop, RectF rectF, AudioRecordPlayer.GuidePosition guidePosition) {
                        guidePosition.x = anchorLeft;
                        guidePosition.top = rectF.top + rectF.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            ImageView ivWrite = (ImageView) findViewById(R.id.ivWrite);
            if (ivWrite != null) {
                mHighLight.attach(ivWrite, R.layout.layout_guide_with_right_arrow2, new GuidePositionCalculator() {
                    @Override
                    public void calculate(float anchorLeft, float anchorTop, RectF rectF, AudioRecordPlayer.GuidePosition guidePosition) {
                        guidePosition.x = anchorLeft;
                        guidePosition.top = rectF.top + rectF.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            ImageView ivSort = (ImageView) findViewById(R.id.ivSort);
            if (ivSort != null) {
                mHighLight.attach(ivSort, R.layout.layout_guide_with_right_arrow3, new GuidePositionCalculator() {
                    @Override
                    public void calculate(float anchorLeft, float anchorTop, RectF rectF, AudioRecordPlayer.GuidePosition guidePosition) {
                        guidePosition.x = anchorLeft;
                        guidePosition.top = rectF.top + rectF.height() + offset;
                    }
                }, new GuideShowAnimator());
            }



            // The top-arrow guides are moved 20 dp left of the anchor so the arrow lines up with
            // the icon.
            mHighLight.attach(ivChangeDir, R.layout.layout_guide_with_top_arrow, new GuidePositionCalculator() {
                @Override
                public void calculate(float anchorLeft, float anchorTop, RectF rectF, AudioRecordPlayer.GuidePosition guidePosition) {
                    guidePosition.left = rectF.left - UiUtils.dpToPxInt(20);
                    guidePosition.y = anchorTop + rectF.height() + offset;
                }
            }, new GuideShowAnimator());


            mHighLight.attach(mIvExportTxt, R.layout.layout_guide_with_top_arrow3, new GuidePositionCalculator() {
                @Override
                public void calculate(float anchorLeft, float anchorTop, RectF rectF, AudioRecordPlayer.GuidePosition guidePosition) {
                    guidePosition.left = rectF.left - UiUtils.dpToPxInt(20);
                    guidePosition.y = anchorTop + rectF.height() + offset;
                }
            }, new GuideShowAnimator());


            ColorImageView ivColor = (ColorImageView) findViewById(R.id.ivColor);
            mHighLight.attach(ivColor, R.layout.layout_guide_with_top_arrow4, new GuidePositionCalculator() {
                @Override
                public void calculate(float anchorLeft, float anchorTop, RectF rectF, AudioRecordPlayer.GuidePosition guidePosition) {
                    guidePosition.left = rectF.left - UiUtils.dpToPxInt(20);
                    guidePosition.y = anchorTop + rectF.height() + offset;
                }
            }, new GuideShowAnimator());


            // The bottom-arrow guides keep the anchor's x and sit one anchor height below its top.
            mHighLight.attach(ivCopyTxt, R.layout.layout_guide_with_bottom_arrow, new GuidePositionCalculator() {
                @Override
                public void calculate(float anchorLeft, float anchorTop, RectF rectF, AudioRecordPlayer.GuidePosition guidePosition) {
                    guidePosition.x = anchorLeft;
                    guidePosition.y = anchorTop + rectF.height() + offset;
                }
            }, new GuideShowAnimator());


            mHighLight.attach(ivRecycle, R.layout.layout_guide_with_bottom_arrow3, new GuidePositionCalculator() {
                @Override
                public void calculate(float anchorLeft, float anchorTop, RectF rectF, AudioRecordPlayer.GuidePosition guidePosition) {
                    guidePosition.x = anchorLeft;
                    guidePosition.y = anchorTop + rectF.height() + offset;
                }
            }, new GuideShowAnimator());

            // show() is called only after every step is attached; steps added later are not part
            // of this run.
            mHighLight.show();
        }
    }

    /**
     * Merges all selected notes into the first selected one. The caller must have selected at
     * least one note, or get(0) throws.
     */
    private void justHeBing() {
        List<NoteSortBean> delNotes = new ArrayList<>();
        for (NoteSortBean noteSortBean : sortNotes) {
            if (noteSortBean.isSelected()) {
                delNotes.add(noteSortBean);
            }
        }

        // The first selected note keeps its id. Styles, tables and map tables of the other notes
        // are re-pointed at it.
        long noteId = delNotes.get(0).getId();
        StringBuilder titleBuilder = new StringBuilder();
        StringBuilder contentBuilder = new StringBuilder();

        // total is where the current note's content starts in the merged text. It is used to shift
        // that note's span offsets.
        int total = 0;
        for (int i = 0; i < delNotes.size(); i++) {
            final NoteSortBean noteSortBean = delNotes.get(i);
            Note note = NoteRepository.findNoteById(getRealm(), noteSortBean.getId());
            if (note != null) {
                List<NoteTextStyle> styles = LitePal.where("noteId = ?", noteSortBean.getId() + "").find(NoteTextStyle.class);
                if (!CollectionUtils.isEmpty(styles)) {
                    for (NoteTextStyle style : styles) {
                        // Example: if the first note's content is "abc", total becomes 3 + 2 = 5.
                        // A span at 0..2 in the second note then moves to 5..7, matching the
                        // "\n\n" separator added below.
                        int start = style.getSpanStart();
                        int end = style.getSpanEnd();
                        style.setSpanStart(start + total);
                        style.setSpanEnd(end + total);
                        style.setNoteId(noteId);
                    }
                    // These LitePal rows are saved before the Realm transaction. A later Realm
                    // failure leaves them already moved to noteId.
                    LitePal.saveAll(styles);
                }
                List<NoteTable> tables = LitePal.where("noteId = ?", noteSortBean.getId() + "").find(NoteTable.class);
                if (!CollectionUtils.isEmpty(tables)) {
                    for (NoteTable table : tables) {
                        table.setNoteId(noteId);
                    }
                    LitePal.saveAll(tables);
                }
                List<NoteMapTable> mapTables = LitePal.where("noteId = ?", noteSortBean.getId() + "").find(NoteMapTable.class);
                if (!CollectionUtils.isEmpty(mapTables)) {
                    for (NoteMapTable mapTable : mapTables) {
                        mapTable.setNoteId(noteId);
                    }
                    LitePal.saveAll(mapTables);
                }
                // The + 2 must stay equal to the length of the "\n\n" appended to the content.
                // Otherwise later spans drift.
                total += note.getContent().length() + 2;
                // Titles are joined with the same separator. The merged title keeps a trailing
                // "\n\n", just as the content does.
                titleBuilder.append(note.getTitle()).append("\n\n");
                contentBuilder.append(note.getContent()).append("\n\n");
            }
        }

        try {
            Realm realm = getRealm();

            // A transaction left open elsewhere is discarded first, because Realm does not allow
            // beginTransaction inside an open one.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();

            Note n = NoteRepository.findNoteById(realm, noteId);
            if (n != null) {
                n.setTitle(titleBuilder.toString());
                n.setContent(contentBuilder.toString());
            }

            // The loop starts at 1, so the target note survives. Only the notes merged into it are
            // deleted.
            for (int i = 1; i < delNotes.size(); i++) {
                final NoteSortBean noteSortBean = delNotes.get(i);
                Note note = NoteRepository.findNoteById(realm, noteSortBean.getId());
                if (note != null) {
                    note.deleteFromRealm();
                }
            }
            // The Realm update and deletes commit together. An exception rolls nothing back here;
            // it is only printed.
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list and every directory widget are refreshed after the merge, whether the commit
        // succeeded or not.
        getNotes();
        NoteWidgetHelper.updateAllDirWidgets();
    }

    long dirId = 123L;
    long lastClickTime = 0L;
    /**
     * -1 means no note has been clicked yet, so the first click is never treated as a repeat.
     */
    int lastClickPosition = -1;

    /**
     * The line-count option depends on the current adapter type. Any adapter not listed here gets
     * the single-line toast.
     */
    private void onChooseLines() {
        if (noteRvAdapter instanceof SortNoteRvDefAdapter) {
            chooseListLines();
            return;
        }
        if (noteRvAdapter instanceof SortNoteRvGridAdapter) {
            chooseGridLines();
            return;
        }
        if (noteRvAdapter instanceof SortNoteRvStaggerAdapter) {
            chooseToolLines();
            return;
        }
        if (noteRvAdapter instanceof SortNoteRvImgAdapter) {
            chooseImgTextLines();
            return;
        }
        if (noteRvAdapter instanceof SortNoteRvTimeLineAdapter) {
            chooseTimeLines();
            return;
        }
        ToastHelper.showShortToast("单行布局不支持调整行数哦～");

    }

    private void onDirNameClick() {
        // The show mode is read when the menu opens, not when an option is picked.
        final int position = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
        String[] resourceStringArray = ResourceUtils.getResourceStringArray(R.array.manage_cate);
        getZzBaseAct().showListDialog(getString(R.string.manage_cate_title), false, false, resourceStringArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDirNameClickWithPosition(which, position);


            }
        });
    }

    /**
     * The which values follow the order of R.array.manage_cate. Reordering that array changes
     * which action runs.
     */
    private void onDirNameClickWithPosition(int which, int position) {
        switch (which) {
            case 0: {
                chooseSortStyle(true);
                break;
            }
            case 1: {
                chooseListTimeType();
                break;
            }
            case 2: {
                chooseListTimeFormat();
                break;
            }
            case 3: {
                onChooseLines();
                break;
            }
            case 4: {
                startActivity(new Intent(getZzBaseAct(), SettingActivity.class)
                        .putExtra("fromHome", true));
                break;
            }
            case 5: {
                startActivity(new Intent(getZzBaseAct(), SettingHomeThemeActivity.class));
                break;
            }
        }
    }

    private void onShowModeClick(final boolean global) {

        String[] resourceStringArray = ResourceUtils.getResourceStringArray(R.array.layout_mode_list);
        getZzBaseAct().showListDialog(getString(R.string.list_display_title), false, false, resourceStringArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onShowModeOptionsClickWithPosition(which, global);


            }
        });
    }

    /**
     * The global preference stores the list position (0..5). The per-directory mode and the
     * selected-mode preference store position + 1 (1..6). Keep both mappings in step when adding
     * modes.
     */
    private void onShowModeOptionsClickWithPosition(int position, boolean global) {
        switch (position) {
            case 0: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 0);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 1);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 1);
                break;
            }
            case 1: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 1);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 2);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 2);
                break;
            }
            case 2: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 2);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 3);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 3);
                break;
            }
            case 3: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 3);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 4);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 4);
                break;
            }
            case 4: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 4);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 5);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 5);
                break;
            }
            case 5: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 5);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 6);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 6);
                break;
            }
            default:
                break;
        }

        // Choosing a global mode clears every per-directory override, so all directories follow
        // the new setting.
        if (global) {
            // 重置单独设置的布局
            NoteRepository.resetDirLayoutModes(getRealm());
        }
        updateLayoutMode();
    }

    /**
     * Switches the list to the given directory and saves its id, name and password as the current
     * selection.
     */
    final void openDirSearching(long dirId, boolean isFromSelect) {
        if (mSearchView != null) {
            mSearchView.dismiss();
        }

        // The directory must exist; dir is dereferenced without a null check.
        NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
        this.dirId = dir.getId();
        String dirPwd = dir.getPassword();
        String dirName = dir.getName();

        // The saved name is the trimmed text from the label, so a null name is saved as an empty
        // string.
        tvDirName.setText(dirName == null ? "" : dirName.trim());
        PreferenceUtils.putString2("sp_key_of_selected_dir_pwd", dirPwd);
        PreferenceUtils.putString2("sp_key_of_selected_dir_name", this.tvDirName.getText().toString());
        PreferenceUtils.putLong2("sp_key_of_selected_dir_id_new", this.dirId);

        // The selected flags are updated off the main thread, and getNotes runs without waiting
        // for it. The transaction reads this.dirId when it runs, not when it is queued.
        getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<NoteDir> dirs = realm.where(NoteDir.class).sort("sortNum", Sort.ASCENDING).findAll();
                if (dirs != null) {
                    for (int i = 0; i < dirs.size(); i++) {
                        NoteDir noteDir = dirs.get(i);
                        if (noteDir != null) {
                            // Exactly one directory, the current one, ends up selected; all others
                            // are cleared.
                            noteDir.setSelected(noteDir.getId() == NoteListFragment.this.dirId);
                        }
                    }
                }
            }
        });
        getNotes();
    }


    /**
     * Opens the note editor. With needDoubleCheck, a second click on the same item within 500 ms
     * is ignored.
     */
    private void performNoteItemClick(int position, boolean needDoubleCheck) {

        if (needDoubleCheck) {
            if (lastClickPosition == position) {
                long t2 = System.currentTimeMillis();
                long offset = t2 - lastClickTime;
                long oneSecond = 500;
                if (offset < oneSecond) {
                    // A suppressed click also resets the timer, so rapid repeated taps stay
                    // suppressed until they stop for 500 ms.
                    lastClickTime = t2;
                    lastClickPosition = position;
                    return;
                }
            }
        }

        // Notes cannot be opened while a server restore is running.
        if (MyApplication.isIsRestoring()) {
            ToastHelper.showShortToast(getString(R.string.server_restoring));
            return;
        }

        LogUtils2.logDebug("initView 0");
        NoteSortBean noteSortDef = sortNotes.get(position);
        Intent intent;
        if(noteSortDef.isMarkdown()){
            // Markdown notes open the newer editor unless the preference turns it off. All other
            // notes open the rich text editor.
            boolean useNewVersion = PreferenceUtils.getBoolean2("sp_key_of_new_version_markdown", true);
            intent = new Intent(getContext(), useNewVersion ? MarkdownDetailPlusImmersiveActivity.class : MarkdownDetailImmersiveActivity.class);
        }else {
            intent = new Intent(getContext(), SpanPicWordDetailImmersiveActivity.class);
        }
        intent.putExtra("noteId", noteSortDef.getId());
        intent.putExtra("dirName", tvDirName.getText().toString().trim());
        // The click time and position are recorded only when a note is actually opened.
        lastClickTime = System.currentTimeMillis();
        lastClickPosition = position;
        startActivityForResult(intent, 1);
    }

    /**
     * Exports mdText to a .txt file in the export directory. When pwd is true, the text is shown
     * in a confirmation dialog before the file name is asked for.
     */
    private void previewExportTxt(final String mdText, boolean pwd) {
        if (pwd) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.make_sure_export_this_txt))
                    .setMessage(mdText)
                    .setPositiveButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            DialogUtils.dismissViewDialog();
                            DialogUtils.showEditDialog(getContext(), isNightMode(), getString(R.string.input_file_name_hint), getString(R.string.input_file_name_title), null, false, new DialogUtils.TextInputListener() {
                                @Override
                                public void onConfirm(final String text) {

                                    // Empty names and names that fail isValidFileName are rejected
                                    // before any file is written. The ".txt" extension is added
                                    // here, not by the user.
                                    if (text == null || text.length() == 0) {
                                        ToastHelper.showShortToast(getString(R.string.input_file_name_not_empty));
                                        return;
                                    }

                                    if (!NoteFileUtils.isValidFileName(text)) {
                                        ToastHelper.showShortToast(getString(R.string.file_name_can_not_have_special_char));
                                        return;
                                    }

                                    showDialog();
                                    // The file is written on the io scheduler and the result is
                                    // handled on the main thread. AutoDispose drops the callbacks
                                    // when the activity's lifecycle ends.
                                    Observable.just(mdText).map(new Function<String, String>() {
                                        @Override
                                        public String apply(String md) throws IOException {
                                            return NoteFileUtils.writeTxtFile(md, NoteFileUtils.getExportDir(), text + ".txt");
                                        }
                                    }).compose(AsyncUtils.<String>applySchedulers())
                                            .to(AutoDispose.<String>autoDisposable(AndroidLifecycleScopeProvider.from(getActivity())))
                                            .subscribe(new Consumer<String>() {
                                                @Override
                                                public void accept(String path) {
                                                    closeDialog();
                                                    getZzBaseAct().showHintDialog(getString(R.string.txt_save_to) + path + getString(R.string.use_txt_app_open));
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) {
                                                    // On failure, the exception message is appended to
                                                    // the toast and the progress dialog is closed.
                                                    ToastHelper.showShortToast(getString(R.string.export_failed) + throwable.getMessage());
                                                    closeDialog();
                                                }
                                            });
                                }

                                @Override
                                public void onCancel() {
                                }
                            }, null);
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else {
            // Without pwd, the confirmation step is skipped and the file name dialog opens
            // directly. The rest follows the same flow as above.
            DialogUtils.dismissViewDialog();
            DialogUtils.showEditDialog(getContext(), isNightMode(), getString(R.string.input_file_name_hint), getString(R.string.input_file_name_title), null, false, new DialogUtils.TextInputListener() {
                @Override
                public void onConfirm(final String text) {

                    if (text == null || text.length() == 0) {
                        ToastHelper.showShortToast(getString(R.string.input_file_name_not_empty));
                        return;
                    }

                    if (!NoteFileUtils.isValidFileName(text)) {
                        ToastHelper.showShortToast(getString(R.string.file_name_can_not_have_special_char));
                        return;
                    }

                    showDialog();
                    Observable.just(mdText).map(new Function<String, String>() {
                        @Override
                        public String apply(String md) throws IOException {
                            return NoteFileUtils.writeTxtFile(md, NoteFileUtils.getExportDir(), text + ".txt");
                        }
                    }).compose(AsyncUtils.<String>applySchedulers())
                            .to(AutoDispose.<String>autoDisposable(AndroidLifecycleScopeProvider.from(getActivity())))
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String path) {
                                    closeDialog();
                                    getZzBaseAct().showHintDialog(getString(R.string.txt_save_to) + path + getString(R.string.use_txt_app_open));
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    ToastHelper.showShortToast(getString(R.string.export_failed) + throwable.getMessage());
                                    closeDialog();
                                }
                            });

                }

                @Override
                public void onCancel() {
                }
            }, null);
        }
    }

}
