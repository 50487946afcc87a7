package me.zhouzhuo810.zznote.view.fragment;

import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import api.AliyunCloudApi;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import executor.ThreadPools;
import guide.AudioRecordPlayer;
import guideconfig.GuideConfig;
import guideeffect.GuideHideAnimator;
import guideeffect.GuideShowAnimator;
import guideposition.GuideArrowStyle;
import guideposition.GuidePositionCalculator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ConfigPrefs;
import me.zhouzhuo810.magpiex.utils.LocaleUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ExportSortEntity;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.event.BackupEvent;
import me.zhouzhuo810.zznote.event.CheckRestoreEvent;
import me.zhouzhuo810.zznote.utils.DateFormatUtils;
import me.zhouzhuo810.zznote.utils.DateFormatUtils2;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DeviceUtils2;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.MainViewPagerActivity;
import me.zhouzhuo810.zznote.view.adapter.ExportSortRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.widget.FastSwipeRecyclerView;
import me.zhouzhuo810.zznote.widget.MarkView;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import org.greenrobot.eventbus.EventBus;

public class NoteListFragment extends BaseFragment {
    FastSwipeRecyclerView rvNote;
    private LinearLayout llNoResult;
    private ImageView mIvMsg;
    private ImageView ivSearch;
    private MarkView mMarkView;
    private ImageView ivShowMode;
    long dirId = 123L;
    private View btnAdd;
    private List<NoteSortBean> sortNotes;
    private View btnBackup;
    RvBaseAdapter<NoteSortBean> noteRvAdapter;

    long locationNoteId;

    private boolean selecting;
    TextView tvDirName;


    private void getMessage() {
        String deviceId = PrefsUtils.getString2("sp_key_of_device_id");
        // With no stored fetch time, the request falls back to four days before now (4 * 24 * 60 *
        // 60 * 1000 = 345,600,000 ms). The product fits in int, so the literal does not overflow.
        long lastGetTime = PrefsUtils.getLongOrDefault("sp_key_of_message_get_time", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000);
        AliyunCloudApi.getInstance()
                .getMessages(deviceId, DeviceUtils2.getDeviceInfo(), lastGetTime)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(result -> {
                    if (result != null) {
                        // The mark shows only when the reply code is 1. Any other code, or a null
                        // result, hides it.
                        mMarkView.setVisibility((result.getCode() == 1) ? View.VISIBLE : View.GONE);
                    } else {
                        mMarkView.setVisibility(View.GONE);
                    }
                }, Throwable::printStackTrace);
    }


    AudioRecordPlayer mHighLight;

    final void getNotes() {
        // Missing previews are filled once per install. The flag is set even when filling throws,
        // so a failing fill is never retried.
        if (!PrefsUtils.getBoolean2("sp_key_of_is_preview_content", false)) {
            try {
                NoteDbUtils.fillMissingPreviews(getRealm());
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
            PrefsUtils.putBoolean2("sp_key_of_is_preview_content", true);
        }

        // A directory id of 123 selects every visible note rather than a single directory. The
        // same value is the default when nothing has been chosen.
        dirId = PrefsUtils.getLongOrDefault("sp_key_of_selected_dir_id_new", 123L);
        String name = PrefsUtils.getStringOrDefault("sp_key_of_selected_dir_name", getString(R.string.general_notes));
        tvDirName.setText(name);

        List<Note> notes = null;
        // If the query fails, notes stays null and the list is shown empty, with the no-result
        // view visible.
        try {
            if (dirId == 123L) {
                notes = NoteDbUtils.queryVisibleNotes(getRealm());
            } else {
                notes = NoteDbUtils.queryNotesInDir(getRealm(), dirId);
            }
        } catch (Throwable ignored) {
        }
        // The list instance is reused and cleared instead of replaced, so the adapter and any
        // other holder keep a reference to the same object.
        if (sortNotes == null) {
            sortNotes = new ArrayList<>();
        } else {
            sortNotes.clear();
        }
        // The index stays null unless locationNoteId is non-zero and matches a loaded note.
        // ScrollToPositionRunnable receives that null when there is no target.
        Integer index = null;


        Locale lc = LocaleUtils.getLocale(ConfigPrefs.getInt("sp_key_of_choosed_language", -1));
        if (lc == null) {
            lc = Locale.getDefault();
        }

        int showTimeStyle = PrefsUtils.getIntOrDefault("sp_key_of_note_time_style", 0);
        int showTimeFormat = PrefsUtils.getIntOrDefault("sp_key_of_note_time_format", 0);
        if (notes != null) {

            boolean isEnableSuiShouJi = PrefsUtils.getBoolean2("sp_key_of_is_enable_sui_shou_ji", false);

            int showMode = PrefsUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
            // Directory names appear only in show modes 0, 3 and 4.
            boolean isListShowDirName = showMode == 0 ||
                    showMode == 3 ||
                    showMode == 4;
            for (Note note : notes) {
                NoteSortBean noteSortBean = new NoteSortBean();
                noteSortBean.setId(note.getId());
                noteSortBean.setColorCode(note.getColorCode());
                noteSortBean.setLevel(note.getLevel());
                noteSortBean.setTimeMills(note.getTimeMills());
                noteSortBean.setSelected(note.isSelected());
                noteSortBean.setShowCb(selecting);
                noteSortBean.setTop(note.isTop());
                noteSortBean.setDirId(note.getDirId());
                // The per-note name lookup runs only for the all-notes view. Inside one directory
                // every note shares tvDirName.
                if (dirId == 123L && !isEnableSuiShouJi && isListShowDirName) {
                    noteSortBean.setDirName(NoteDbUtils.getDirName(getRealm(), noteSortBean.getDirId()));
                }
                noteSortBean.setPicFilePath(note.getPicFilePath());
                noteSortBean.setVoiceFilePath(note.getVoiceFilePath());
                noteSortBean.setFirstLetter(note.getFirstLetter());
                noteSortBean.setCustomColor(note.getCustomColor());
                noteSortBean.setCreateTimeMills(note.getCreateTimeMills());
                noteSortBean.setHint(note.isHint());
                noteSortBean.setHintTime(note.getHintTime());
                // Time style 0 shows the modified time. Any other style shows the creation time.
                // All four date fields below follow the same choice.
                noteSortBean.setDate(DateFormatUtils.formatDate(showTimeStyle == 0 ? note.getTimeMills() : note.getCreateTimeMills(), showTimeFormat));
                noteSortBean.setWeekOfTimeLine(DateFormatUtils.getWeekName(showTimeStyle == 0 ? note.getTimeMills() : note.getCreateTimeMills(), lc));
                noteSortBean.setDayOfTimeLine(DateFormatUtils.getDayName(showTimeStyle == 0 ? note.getTimeMills() : note.getCreateTimeMills(), lc));
                noteSortBean.setDateOfTimeLine(DateFormatUtils2.formatHourMinute(new Date(showTimeStyle == 0 ? note.getTimeMills() : note.getCreateTimeMills())));
                noteSortBean.setPreviewContent(NoteSortBean.handlePreviewContent(note.getPreviewContent(), note.getTitle()));
                noteSortBean.setTitle(note.getTitle());
                noteSortBean.setMarkdown(note.isMarkdown());
                noteSortBean.setFirstImgPath(note.getFirstImgPath());


                sortNotes.add(noteSortBean);

                // indexOf returns the first equal element. That matches the loop position only
                // while notes holds no duplicate entries.
                if (locationNoteId != 0 && note.getId() == locationNoteId) {
                    index = notes.indexOf(note);
                }
            }


        }
        noteRvAdapter.updateAll(sortNotes);
        if (sortNotes == null || sortNotes.size() == 0) {
            llNoResult.setVisibility(View.VISIBLE);
        } else {
            llNoResult.setVisibility(View.GONE);
        }


        // Posting defers the scroll until after the adapter change has been laid out, so the
        // target position exists.
        rvNote.post(new ScrollToPositionRunnable(this, index));


    }


    /**
     * This counts selection in sortNotes, while getSelectedData reads the adapter's data. The two
     * agree only while setData keeps the list it was given.
     */
    private int getSelectCount() {
        int i = 0;
        if (sortNotes != null) {
            for (NoteSortBean noteSortBean : sortNotes) {
                if (noteSortBean.isSelected()) {
                    i++;
                }
            }
        }
        return i;
    }

    private List<NoteSortBean> getSelectedData() {
        List<NoteSortBean> temp = new ArrayList<>();
        List<NoteSortBean> data = noteRvAdapter.getData();
        for (NoteSortBean noteSortBean : data) {
            if (noteSortBean.isSelected()) {
                temp.add(noteSortBean);
            }
        }
        return temp;
    }


    /**
     * The dialog exports the selected notes in an order the user can rearrange by dragging. A
     * second call while a view dialog is open is ignored.
     */
    private void exportTxtSingle() {

        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        if (noteRvAdapter == null) {
            return;
        }
        List<NoteSortBean> list = noteRvAdapter.getData();
        if (list == null) {
            return;
        }
        // Entries are snapshots of the selected beans, so reordering tempList leaves the note list
        // unchanged. If nothing is selected, the dialog opens with an empty list.
        List<ExportSortEntity> tempList = new ArrayList<>();
        for (NoteSortBean bean : list) {
            if (bean.isSelected()) {
                ExportSortEntity entity = new ExportSortEntity();
                entity.setContent(EditTextHelper.formatOrderedLabels(bean.getTitle()));
                entity.setPreViewContent(bean.getPreviewContent());
                entity.setCreateTime(DateTimeUtils.formatDateTime(bean.getCreateTimeMills()));
                tempList.add(entity);
            }
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_export_sort, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        CheckBox cbExportTime = view.findViewById(R.id.cb_export_time_single);
        cbExportTime.setBackground(DrawableUtils.createCheckableDrawable(getContext(), com.qmuiteam.qmui.R.drawable.cb_normal, com.qmuiteam.qmui.R.drawable.cb_checked, DrawableUtils.getThemeIconColor()));
        // Both options start unchecked on every open. Tapping a whole row toggles its checkbox.
        cbExportTime.setChecked(false);
        CheckBox cbExportSort = view.findViewById(R.id.cb_export_sort_singl);
        cbExportSort.setBackground(DrawableUtils.createCheckableDrawable(getContext(), com.qmuiteam.qmui.R.drawable.cb_normal, com.qmuiteam.qmui.R.drawable.cb_checked, DrawableUtils.getThemeIconColor()));
        cbExportSort.setChecked(false);
        LinearLayout llExportTimeSingle = view.findViewById(R.id.ll_export_time_single);
        llExportTimeSingle.setOnClickListener(v -> cbExportTime.setChecked(!cbExportTime.isChecked()));
        LinearLayout llExportSorSingle = view.findViewById(R.id.ll_export_sort_singl);
        llExportSorSingle.setOnClickListener(v -> cbExportSort.setChecked(!cbExportSort.isChecked()));
        final SwipeRecyclerView recyclerView = view.findViewById(R.id.rv_sort_single);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(getContext()));
        boolean isNightMode = isNightMode();
        TextView tvTitle = view.findViewById(com.qmuiteam.qmui.R.id.tv_title);
        tvTitle.setText(getString(R.string.export_sort_text));
        ExportSortRvAdapter adapter = new ExportSortRvAdapter(getContext(), tempList);
        adapter.setDragStartListener(new ExportSortRvAdapter.OnDragStartListener() {
            @Override
            public void onDragStart(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder viewHolder) {
                recyclerView.startDrag(viewHolder);
            }
        });
        recyclerView.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Moves between different view types are refused, so a drag cannot cross into
                // another kind of row.
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                int fromPosition = srcHolder.getBindingAdapterPosition();
                int toPosition = targetHolder.getBindingAdapterPosition();
                // Positions can be NO_POSITION (-1) during layout changes. Out-of-range values are
                // rejected before the swap, which would otherwise throw.
                if (fromPosition < 0 || fromPosition >= tempList.size() || toPosition < 0 || toPosition >= tempList.size()) {
                    return false;
                }
                // Swapping the backing list before notifying keeps tempList in the order shown.
                // That order is the one exported on confirm.
                Collections.swap(tempList, fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

            }
        });
        recyclerView.setOnItemStateChangedListener(new ExportSortItemClickListener(this, recyclerView, adapter, tempList));
        recyclerView.setAdapter(adapter);
        TextView tvCancel = view.findViewById(com.qmuiteam.qmui.R.id.tv_cancel);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        TextView tvCancelBottom = view.findViewById(R.id.tv_cancel_bottom);
        TextView tvConfirmBottom = view.findViewById(R.id.tv_confirm_bottom);
        tvCancel.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.textPrimaryColor_night : R.color.textPrimaryColor));
        tvCancelBottom.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.textPrimaryColor_night : R.color.textPrimaryColor));
        tvTitle.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.textTitleColor_night : R.color.textTitleColor));
        tvConfirm.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.textTitleColor_night : R.color.textTitleColor));
        tvConfirmBottom.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.textTitleColor_night : R.color.textTitleColor));
        // The checkbox states are read on the UI thread before the background task starts. The
        // text is built off the main thread, then preview runs back on the UI thread.
        tvConfirm.setOnClickListener(view1 -> {
            boolean containTime = cbExportTime.isChecked();
            boolean combineAll = cbExportSort.isChecked();
            showDialog();
            ThreadPools.getIoExecutor().execute(() -> {
                StringBuilder stringBuilder = new StringBuilder();
                // Each entry is written as an optional "[create time]" line, then its content,
                // then a blank line. For example, "[t]\nA\n\n[u]\nB\n\n".
                for (ExportSortEntity sortEntity : tempList) {
                    String content = sortEntity.getContent();
                    if (containTime) {
                        stringBuilder.append("[").append(sortEntity.getCreateTime()).append("]").append("\n");
                    }
                    stringBuilder.append(content).append("\n\n");
                }
                getZzBaseAct().runOnUiThread(() -> {
                    closeDialog();
                    previewExportTxt(stringBuilder.toString(), combineAll);
                });
            });
        });
        // This bottom confirm button does exactly what tvConfirm does. Keep the two handlers in
        // step.
        tvConfirmBottom.setOnClickListener(view12 -> {
            boolean containTime = cbExportTime.isChecked();
            boolean combineAll = cbExportSort.isChecked();
            showDialog();
            ThreadPools.getIoExecutor().execute(() -> {
                StringBuilder stringBuilder = new StringBuilder();
                for (ExportSortEntity sortEntity : tempList) {
                    String content = sortEntity.getContent();
                    if (containTime) {
                        stringBuilder.append("[").append(sortEntity.getCreateTime()).append("]").append("\n");
                    }
                    stringBuilder.append(content).append("\n\n");
                }
                getZzBaseAct().runOnUiThread(() -> {
                    closeDialog();
                    previewExportTxt(stringBuilder.toString(), combineAll);
                });
            });
        });
        tvCancel.setOnClickListener(v -> DialogUtils.dismissViewDialog());
        tvCancelBottom.setOnClickListener(v -> DialogUtils.dismissViewDialog());
        // The dialog is shown only while the activity is visible. Otherwise the built view is
        // discarded.
        if (getZzBaseAct().isActVisible()) {
            DialogUtils.showViewDialog(getContext(), view, true, dialog -> {
                // The bottom buttons appear once the dialog is shown, and only if the top confirm
                // button is reported visible.
                if (MediaUtils.isViewVisible(tvConfirm)) {
                    tvConfirmBottom.setVisibility(View.VISIBLE);
                    tvCancelBottom.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * On the first entry, and only when the directory tab is not selected, a step-by-step guide is
     * built. Otherwise BackupEvent is posted unless the directory opens by default.
     */
    final void hintFirstEnterHomePage() {
        if (PrefsUtils.getBoolean2("sp_key_of_is_fist_enter_home_page", true)) {
            if (!((MainViewPagerActivity) getZzBaseAct()).isDirTabSelected()) {
                mHighLight = new AudioRecordPlayer(getContext())
                        .autoRemove(false)
                        .intercept(true)
                        .enableNext()
                        .setOnRemoveCallback(new GuideConfig.OnGuideDismissListener() {
                            @Override
                            public void onRemove() {
                                // The first-entry flag is cleared only when the guide is removed.
                                // If the guide never finishes, it shows again on the next entry.
                                PrefsUtils.putBoolean2("sp_key_of_is_fist_enter_home_page", false);
                                EventBus.getDefault().post(new CheckRestoreEvent());
                            }
                        })
                        .setClickCallback(new GuideConfig.OnGuideTapListener() {
                            @Override
                            public void onClick() {
                                if (mHighLight.isShowing() && mHighLight.isNext()) {
                                    mHighLight.next();
                                } else {
                                    mHighLight.remove();
                                }
                            }
                        });
                // Steps for the backup and scan buttons are added only when those buttons are
                // enabled. The order of the addHighLight calls is the order the steps appear.
                if (PrefsUtils.getBoolean2("sp_key_of_is_enable_upload_btn", true)) {
                    mHighLight.addHighLight(btnBackup, R.layout.guide_top_right_arrow, new GuidePositionCalculator() {
                        @Override
                        public void calculatePosition(float x, float y, RectF rectF, AudioRecordPlayer.GuidePosition position) {
                            // The arrow is placed 20 dp to the left of the backup button's left
                            // edge, and below the button by its height plus highlightOffset.
                            position.leftMargin = rectF.left - UiUtils.dpToPxInt(20);
                            position.bottomMargin = y + rectF.height() + highlightOffset;
                        }
                    }, new GuideShowAnimator());
                }
                if (PrefsUtils.getBoolean2("sp_key_of_is_enable_scan_btn", true)) {
                    mHighLight.addHighLight(findViewById(R.id.btn_scan), 2131493052, new GuidePositionCalculator() {
                        @Override
                        public void calculatePosition(float x, float y, RectF rectF, AudioRecordPlayer.GuidePosition position) {
                            position.rightMargin = x;
                            position.bottomMargin = y + rectF.height() + highlightOffset;
                        }
                    }, new GuideShowAnimator());
                }
                mHighLight.addHighLight(btnAdd, 2131493025, new GuidePositionCalculator() {
                    @Override
                    public void calculatePosition(float x, float y, RectF rectF, AudioRecordPlayer.GuidePosition position) {
                        position.rightMargin = x;
                        position.bottomMargin = y + rectF.height() + highlightOffset;
                    }
                }, new GuideShowAnimator());
                mHighLight.addHighLight(mIvMsg, 2131493039, new GuidePositionCalculator() {
                    @Override
                    public void calculatePosition(float x, float y, RectF rectF, AudioRecordPlayer.GuidePosition position) {
                        // These steps anchor below the target: its top plus its height plus
                        // highlightOffset.
                        position.rightMargin = x;
                        position.topMargin = rectF.top + rectF.height() + highlightOffset;
                    }
                }, new GuideShowAnimator());
                mHighLight.addHighLight(ivShowMode, 2131493038, new GuidePositionCalculator() {
                    @Override
                    public void calculatePosition(float x, float y, RectF rectF, AudioRecordPlayer.GuidePosition position) {
                        position.rightMargin = x;
                        position.topMargin = rectF.top + rectF.height() + highlightOffset;
                    }
                }, new GuideShowAnimator());
                mHighLight.addHighLight(ivSearch, 2131493053, new GuidePositionCalculator() {
                    @Override
                    public void calculatePosition(float x, float y, RectF rectF, AudioRecordPlayer.GuidePosition position) {
                        position.rightMargin = x;
                        position.topMargin = rectF.top + rectF.height() + highlightOffset;
                    }
                }, new GuideShowAnimator());
                // The first-item step is added only in show mode 0 with at least one item.
                // findViewByPosition(0) returns null when row 0 is not laid out.
                if (PrefsUtils.getIntOrDefault("sp_key_of_note_show_mode", 0) == 0) {
                    RecyclerView.LayoutManager manager = rvNote.getLayoutManager();
                    if (manager != null) {
                        if (noteRvAdapter != null && noteRvAdapter.getItemCount() > 0) {
                            View sort = manager.findViewByPosition(0);
                            mHighLight.addHighLight(sort, R.layout.guide_part_arrow, new GuideArrowStyle(), new GuideHideAnimator());
                        }
                    }
                }
                mHighLight.show();
            }
        } else {
            if (!PrefsUtils.getBoolean2("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false)) {
                EventBus.getDefault().post(new BackupEvent());
            }
        }
    }
}
