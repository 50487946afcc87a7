package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteTitleEntity;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.ColorUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DateFormatUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.OcrTextUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.TitleSpanMenuAdapter;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.maxheight.MaxHeightRecyclerView;

import org.greenrobot.eventbus.EventBus;

import search.SearchHelper;

/**
 * 图文笔记详情沉浸式
 */
public class SpanPicWordDetailImmersiveActivity extends BaseActivity{

    private static final int REQ_CAMERA = 0x34;

    FixSelectionEditTextPlus editText;
    TextView monthLabel;
    TextView todayLabel;
    TextView dateText;
    private ImageView playButton;
    private TextView titleView;
    boolean isSaved = false;
    private boolean delete = false;
    private boolean autoSaveEnabled = false;
    private boolean isStyleChanged = false;
    private boolean alignChanged = false;
    private boolean bgChanged = false;
    String bgFilePath;
    private MediaPlayer mediaPlayer;
    private TextView currentTimeText;
    private ImageView playIcon;
    private AppCompatSeekBar audioSeekBar;
    private Disposable playDisposable;
    private Disposable saveSubscription;
    private ImageView audioPlayButton;
    private boolean isReadMode = false;
    AudioRecorder recorder;
    private boolean hasAudio;
    private boolean isRecording;
    private String audioPath; // 录音文件路径
    private int voiceDuration; // 录音时长（秒）
    private FastWordsRvAdapter fastWordsAdapter;
    private long noteId;
    private int fontSize;
    private int appWidgetId = -1;
    SearchHelper helper;
    TextView matchCountView;
    private boolean changeBg;
    private FilePickerHelper imagePicker;
    private boolean compressEnabled;
    private Disposable autoSaveDisposable;
    private boolean hasPendingChange = false;

    private void showTitleMenu() {
        resetEditorState();
        List<NoteTitleEntity> titles = editText.getAllTitles();
        if (CollectionUtils.isEmpty(titles)) {
            ToastHelper.showShortToast(getString(R.string.str_no_titles));
            return;
        }
        View titleMenuView = LayoutInflater.from(this).inflate(R.layout.dialog_title_menu, null);
        ResourceUtils.scaleView(titleMenuView);
        titleMenuView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        TextView tvTitle = (TextView) titleMenuView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.change_title_title);
        MaxHeightRecyclerView recyclerView = (MaxHeightRecyclerView) titleMenuView.findViewById(R.id.rcv);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
        boolean nightMode = isNightMode();
        titleMenuView.findViewById(R.id.ll_content).setBackgroundResource(nightMode ? R.drawable.bg_edit_dialog_night : R.drawable.bg_edit_dialog_white);
        titleMenuView.findViewById(R.id.view_line_top).setBackgroundColor(ColorUtils.getColor(nightMode ? R.color.divider_line_night : R.color.divider_line));
        titleMenuView.findViewById(R.id.view_line).setBackgroundColor(ColorUtils.getColor(nightMode ? R.color.divider_line_night : R.color.divider_line));
        titleMenuView.findViewById(R.id.view_line0).setBackgroundColor(ColorUtils.getColor(nightMode ? R.color.divider_line_night : R.color.divider_line));

        TitleSpanMenuAdapter titleSpanMenuAdapter = new TitleSpanMenuAdapter(this, titles);
        titleSpanMenuAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                int start = titleSpanMenuAdapter.getData().get(position).getStart();
                // A title's start offset may exceed the current length if the text changed after
                // the titles were collected, so it is clamped.
                editText.setSelection(Math.min(start, editText.length()));
                NestedScrollView sv = (NestedScrollView)findViewById(R.id.scroll_view);
                sv.scrollTo(0, EditTextHelper.getCursorScrollY(editText, start, 0));
                DialogUtils.dismissViewDialog();
            }
        });
        recyclerView.setAdapter(titleSpanMenuAdapter);
        tvTitle.setTextColor(ColorUtils.getColor(nightMode ? R.color.colorAccentNight : R.color.colorAccent));

        if (this.isActVisible()) {
            DialogUtils.showViewDialog(this, titleMenuView, true, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                }
            });
        }
    }

    /**
     * 查找并选择图片
     */
    private void pickImage() {
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        imagePicker.pickFile("image/*", getString(R.string.str_choose), false, true);
    }

    /**
     * 设置文字居中显示
     */
    private void applyCenterAlign() {
        // true means there is no selection, only a caret. Then just the caret's paragraph is
        // aligned. Otherwise the selected range is aligned with code 1, the centre value; left
        // uses 0 and right uses 2.
        boolean selection = editText.getSelectionStart() == editText.getSelectionEnd();
        if (selection) {
            editText.alignCurrentParagraph(Layout.Alignment.ALIGN_CENTER);
        } else {
            editText.setAlignment(editText.getSelectionStart(), editText.getSelectionEnd(), 1, noteId, true);
        }
        alignChanged = true;
        isSaved = false;
    }

    /**
     * 处理图片文件，并把得到的文字插入到原光标位置
     * @param fn 图片文件
     */
    private void insertImageFile(File fn, boolean delImg) {
        // The cursor is captured before the asynchronous recognition runs, so text is inserted
        // where the cursor was when the image was chosen, not where it is when the result arrives.
        final int insertPos = editText.getSelectionStart();
        OcrTextUtils.recognize(this, fn, delImg, compressEnabled, new OcrTextUtils.OcrCallback() {
            @Override
            public void onResult(String result) {
                if (!MagpieStrings.isEmpty(result))  {
                    Editable editable = editText.getText();
                    if (editable != null) {
                        // The text may have shrunk while recognition ran, leaving insertPos past
                        // the end. In that case insert throws, and the exception is swallowed so
                        // the result is dropped rather than crashing.
                        try {
                            editable.insert(insertPos, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ToastHelper.showShortToast(getString(R.string.str_recognize_nothing));
                }
            }

            @Override
            public void onError(String error) {
                ToastHelper.showShortToast(error);
            }
        });

    }

    /**
     * 显示字体大小设置对话框
     */
    private void showFontSizeDialog() {
        final int start = editText.getSelectionStart();
        final int end = editText.getSelectionEnd();
        // With no selection there is nothing to resize. The button then toggles: it clears an
        // explicit size at the cursor, or only shows a toast.
        if (start == end) {
            // 光标处已设置字号时，移除字号设置，让其变回默认大小
            if (editText.hasAbsoluteSizeAtSelection()) {
                editText.clearAbsoluteSize();
            } else {
                ToastHelper.showShortToast(getString(R.string.str_no_need_set_size));
            }
            return;
        }
        if (!DialogUtils.isViewDialogShowing()) {
            // 获取选中文字的当前字号
            final int currentSize = editText.getFontSizeAt(start, end);
            View contentView = LayoutInflater.from(this).inflate(R.layout.view_dialog_set_font_size_180, null);
            ResourceUtils.scaleView(contentView);
            boolean night = isNightMode();
            contentView.findViewById(R.id.ll_content).setBackgroundResource(night ? R.drawable.bg_edit_dialog_night : R.drawable.bg_edit_dialog_white);
            TextView tvTitle = (TextView) contentView.findViewById(R.id.tv_title);
            tvTitle.setText(R.string.str_change_font_size);
            final TextView textView = contentView.findViewById(R.id.tv_size);
            UiUtils.setTextSizeDp(currentSize, textView);
            textView.setText(String.format(getString(R.string.tip_show_fond_size), currentSize));
            final AppCompatSeekBar seekBar = contentView.findViewById(R.id.atv_size);
            setSeekBarIconColor(seekBar);
            // Seek bar 0..100 maps linearly onto font sizes 8..50 (8 + 42). Example: size 29 gives
            // val 21, progress (int)(100*21/42) = 50. Sizes outside 8..50 give progress outside
            // 0..100, which the seek bar clamps.
            int val = currentSize - 8;
            int max = 42;
            seekBar.setProgress((int) (100f * val / max));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Inverse of the mapping above: progress 50 gives (int)(42*0.5) + 8 = 29.
                        // Truncation means a round trip can land one size lower, e.g. size 9 gives
                        // progress 2, which maps back to (int)0.84 + 8 = 8.
                        int size = (int) (max * progress * 1f / 100) + 8;
                        UiUtils.setTextSizeDp(size, textView);
                        textView.setText(String.format(getString(R.string.tip_show_fond_size), size));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            final TextView tvConfirm = contentView.findViewById(R.id.tv_confirm);
            ((TextView)contentView.findViewById(R.id.tv_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.dismissViewDialog();
                }
            });
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the size is applied, so a failure below only
                    // shows a toast and leaves the dialog closed.
                    DialogUtils.dismissViewDialog();

                    // Recomputes the size from the final progress with the same formula as the
                    // preview, so the applied size always matches the last shown label.
                    int selectedSize = (int) (max * seekBar.getProgress() * 1f / 100) + 8;
                    try {
                        editText.setTextSize(start, end, selectedSize, 0L, true);
                        PreferenceUtils.putInt2("sp_key_of_note_last_choose_font_size", selectedSize);
                        isStyleChanged = true;
                        isSaved = false;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast(getString(R.string.str_unkown_exception));
                    }
                }
            });

            if (this.isActVisible()) {
                DialogUtils.showViewDialog(this, contentView, true, null);
            }
        }
    }

    /**
     * 左对齐
     */
    private void applyLeftAlign() {
        boolean selection = editText.getSelectionStart() == editText.getSelectionEnd();
        if (selection) {
            editText.alignCurrentParagraph(Layout.Alignment.ALIGN_NORMAL);
        } else {
            editText.setAlignment(editText.getSelectionStart(), editText.getSelectionEnd(), 0, noteId, true);
        }
        alignChanged = true;
        isSaved = false;
    }

    /**
     * 开始录音，实时显示时长
     */
    final void startRecording() {
        if (recorder == null) {
            return;
        }
        hasAudio = true;
        recorder.start();
        audioSeekBar.setEnabled(false);
        playIcon.setImageResource(R.drawable.ic_play);
        audioPlayButton.setImageResource(R.drawable.vector_stop_white);
        audioPlayButton.setVisibility(View.VISIBLE);

        // 显示录音中状态
        ToastHelper.showShortToast(getString(R.string.str_start_record));
        cancelDisposable(saveSubscription);
        // Replaces any earlier ticker before starting a new one, so only one timer updates the
        // duration label at a time.
        saveSubscription = AsyncUtils.interval(1, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                int duration = (int) recorder.getCurrentDuration();
                // Duration is in whole seconds. Example: 125 is shown as 02:05. Minutes are not
                // capped at 59.
                long minutes = duration / 60;
                long seconds = duration % 60;
                currentTimeText.setText(String.format("%02d:%02d", minutes, seconds));
            }
        });
    }

    private void showLineColorDialog() {
        final int start = editText.getSelectionStart();
        resetEditorState();
        ColorPickerUtils.showColorPicker(this, null, "sp_key_of_last_gap_line_color",
                editText.getCurrentTextColor(), NoteRepository.getHistoryColors(2), new ColorPickerUtils.OnColorResultListener() {
                    @Override
                    public void onResult(int color) {
                        NoteRepository.recordHistoryColor(color, 2);
                        try {
                            editText.insertBlockSpan(start, color);
                            isStyleChanged = true;
                            isSaved = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 右对齐
     */
    private void applyRightAlign() {
        boolean selection = editText.getSelectionStart() == editText.getSelectionEnd();
        if (selection) {
            editText.alignCurrentParagraph(Layout.Alignment.ALIGN_OPPOSITE);
        } else {
            editText.setAlignment(editText.getSelectionStart(), editText.getSelectionEnd(), 2, noteId, true);
        }
        alignChanged = true;
        isSaved = false;
    }
    /**
     * 启动自动保存定时器（每60秒）
     */
    private void startAutoSaveTimer() {
        cancelAutoSave();
        // The first save runs 60 s after starting, then every 60 s. An existing timer is cancelled
        // first, so repeated calls never stack timers.
        autoSaveDisposable = AsyncUtils.interval(60, 60, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                saveNote(true);
            }
        });
    }

    final void enableEditing() {
        pickPictures(true);
    }

    /**
     * 绑定日期相关边栏
     */
    final void bindDateLabels(Date date) {
        if (dateText != null) {
            // date must not be null. It is dereferenced here only when dateText exists, but the
            // blocks below also use it.
            dateText.setText(DateTimeUtils.formatDateTime(date.getTime()) + " (" + DateFormatUtils.getWeekDay(date.getTime()) + ")");
        }

        if (todayLabel != null) {
            boolean is = DateTimeUtils.isToday(date);
            todayLabel.setTextColor(is ? DrawableUtils.getThemeIconColor() : ColorUtils.getColor(R.color.white));
            // mutate() gives this view its own drawable state, so recolouring does not change
            // other views that share the same background resource.
            GradientDrawable drawable1 = ((GradientDrawable)todayLabel.getBackground().mutate());
            drawable1.setColor(!is ? ColorUtils.getColor(R.color.qmui_config_color_15_pure_black)
                    : QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeIconColor(), 0.5f));
        }

        if (matchCountView != null) {
            boolean is = DateTimeUtils.isYesterday(date);
            matchCountView.setTextColor(is ? DrawableUtils.getThemeIconColor() : ColorUtils.getColor(R.color.white));
            GradientDrawable drawable1 = ((GradientDrawable)matchCountView.getBackground().mutate());
            drawable1.setColor(!is ? ColorUtils.getColor(R.color.qmui_config_color_15_pure_black)
                    : QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeIconColor(), 0.5f));
        }

        if (monthLabel != null) {
            boolean is = DateTimeUtils.isDayBeforeYesterday(date);
            monthLabel.setTextColor(is ? DrawableUtils.getThemeIconColor() : ColorUtils.getColor(R.color.white));
            GradientDrawable drawable1 = ((GradientDrawable)monthLabel.getBackground().mutate());
            drawable1.setColor(!is ? ColorUtils.getColor(R.color.qmui_config_color_15_pure_black)
                    : QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeIconColor(), 0.5f));
        }
    }

    /**
     * 停止音频播放
     */
    private void stopPlayback() {
        cancelDisposable(playDisposable);

        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_play_arrow);
        }

        // The player is released only while it is playing. A paused or completed player is kept
        // and not set to null here.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void showBackgroundDialog() {
        // With no background set, the menu is skipped and export runs directly. Otherwise item 0
        // clears the background and item 1 exports.
        if (TextUtils.isEmpty(bgFilePath)) {
            exportNote();
        } else {
            showListDialog(getString(R.string.str_edit_bg), ResourceUtils.getStringArray(R.array.arr_export), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            bgFilePath = null;
                            bgChanged = true;
                            // The event is posted after the field is cleared, so listeners see the
                            // background already removed.
                            EventBus.getDefault().post(new EditBgChangeEvent());
                            break;
                        case 1:
                            exportNote();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * 停止录音
     */
    final void stopRecording() {
        // Stopping is a no-op unless a recording is in progress, so calling it twice is harmless.
        if (recorder == null || !recorder.isRecording()) {
            return;
        }
        recorder.stop();
        // The ticker is cancelled after the recorder stops, so the label is last set from the
        // final duration below.
        cancelDisposable(saveSubscription);
        audioSeekBar.setEnabled(true);
        playIcon.setImageResource(R.drawable.ic_pause);

        audioPath = recorder.getFilePath();
        voiceDuration = (int) recorder.getDuration();
        // 显示录音实际时长
        long duration = recorder.getDuration();
        long min = duration / 60;
        long sec = duration % 60;
        currentTimeText.setText(String.format("%02d:%02d", min, sec));

        // 录音完成后隐藏停止按钮
        audioPlayButton.setVisibility(View.GONE);
        findViewById(R.id.iv_diff).setVisibility(View.GONE);
        findViewById(R.id.tv_record_confirm).setVisibility(View.GONE);
        findViewById(R.id.tv_save).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_start).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_stop).setVisibility(View.VISIBLE);

        ToastHelper.showShortToast(getString(R.string.str_end_record));
    }

    /**
     * 删除快捷短语
     * @param index 索引
     */
    private void deleteFastWord(int index) {
        List<NoteFastWord> fastWords = fastWordsAdapter.getData();
        if (fastWords != null) {
            // Guards against stale positions, since the list may have changed since the click was
            // bound.
            if (index >= 0 && index < fastWords.size()) {
                NoteFastWord note = fastWords.get(index);
                // The row is removed from the list only after the database delete reports at least
                // one row, so the UI and storage stay in step.
                if (note.delete() > 0) {
                    fastWords.remove(index);
                    fastWordsAdapter.notifyItemRemoved(index);
                }
            }
        }
    }

    /**
     * 取消自动保存定时器
     */
    private void cancelAutoSave() {
        // The reference is cleared only when the timer was still active. A timer that was already
        // disposed stays referenced, but it is inert.
        if (autoSaveDisposable != null && !autoSaveDisposable.isDisposed()) {
            autoSaveDisposable.dispose();
            autoSaveDisposable = null;
        }
    }

    /**
     * 设置结果并完成Activity
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        // Reports whether the background changed, so the caller can refresh. The matching
        // transition is applied after finish().
        intent.putExtra("changeBg", changeBg);
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(R.anim.anim_engage_immersive, R.anim.anim_engage_immersive);
    }

    /**
     * 插入快捷短语
     * @param index 索引
     */
    private void insertFastWord(int index) {
        List<NoteFastWord> fastWords = fastWordsAdapter.getData();
        if (fastWords != null) {
            if (index >= 0 && index < fastWords.size()) {
                NoteFastWord note = fastWords.get(index);
                int selectInc = note.getIndex();
                String content = note.getContent();
                int start = editText.getSelectionStart();
                int end = editText.getSelectionEnd();
                // A selection can be reversed (start after end). Swapping the two keeps replace
                // and the later cursor offset working from the lower bound.
                if (start > end) {
                    int temp = end;
                    end = start;
                    start = temp;
                }
                Editable editable = editText.getText();
                if (editable != null) {
                    if (start == end) {
                        editable.insert(start, content);
                    } else {
                        editable.replace(start, end, content);
                    }
                    try {
                        // The stored index is an offset into the phrase, so the cursor lands
                        // inside the inserted text. An index past the end makes setSelection
                        // throw, and that exception is ignored.
                        editText.setSelection(start + selectInc);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * 使用系统相机拍照
     */
    final void takePhoto() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            ToastHelper.showShortToast(getString(R.string.str_camera_not_found));
            return;
        }
        File file = com.zxy.tiny.core.m_2.g();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String path = file.getAbsolutePath();

        // The full path is saved to preferences before the camera starts, so the result handler
        // can find the file even if this activity is recreated while the camera app is in front.
        String imgName = path + File.separator + System.currentTimeMillis() + ".jpg";
        PreferenceUtils.putString2("sp_key_of_camera_pic_path", imgName);

        File file1 = new File(imgName);
        Uri uri;
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(file1);
        } else {
            uri = FileProvider.getUriForFile(this, "com.example.zznote.fileprovider", file1);
        }
        // Any old file with the same name is deleted, so the file that exists afterwards is only
        // what the camera wrote.
        if (file1.exists()) {
            file1.delete();
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQ_CAMERA);
    }

    /**
     * 退出编辑器时检查剪贴板并复制内容
     */
    private void copyClipboardOnExit() {
        boolean enableCopyOnExit = PreferenceUtils.getBoolean2("sp_key_of_is_enable_exit_copy", false);
        if (!enableCopyOnExit) {
            return;
        }

        // 检查系统剪贴板内容
        CharSequence clipboardText = me.zhouzhuo810.zznote.utils.ClipboardUtils.getClipboardText();

        CharSequence originalContent = editText.getLastContent();
        String editedContent = editText.getText().toString();
        // Nothing is copied when the edited text is empty, so the clipboard is not cleared on
        // exit.
        if (!TextUtils.isEmpty(editedContent)) {
            boolean rule1 = TextUtils.isEmpty(clipboardText);
            boolean rule2 = !TextUtils.isEmpty(originalContent) && clipboardText != null && originalContent.toString().contains(clipboardText.toString());
            boolean rule3 = clipboardText != null && editedContent.contains(clipboardText);
            // Copies the edited text unless the clipboard already holds something taken from this
            // note, either from its original content or from the edited text. An empty clipboard
            // always gets the content.
            if (rule1 || (!rule2 && !rule3)) {
                try {
                    me.zhouzhuo810.zznote.utils.ClipboardUtils.copyToClipboard("", editedContent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.str_copy_edit_content_failed));
                }
            }
        }
    }

    /**
     * 编辑快捷短语
     * @param position 索引
     */
    private void editFastWord(View view, int position) {
        List<NoteFastWord> fastWords = fastWordsAdapter.getData();
        if (fastWords != null) {
            if (position >= 0 && position < fastWords.size()) {
                NoteFastWord fastWord = fastWords.get(position);
                DialogUtils.showFindDialog(this, isNightMode(),
                        getString(R.string.tip_please_input_content), fastWord.getTitle(),
                        fastWord.getContent(), fastWord.getIndex(), true, true, new DialogUtils.FindReplaceListener() {
                            @Override
                            public void onReplace(String inputText, String replaceText, int index) {
                                if (TextUtils.isEmpty(replaceText)) {
                                    ToastHelper.showShortToast(getString(R.string.str_content_must_not_be_empty));
                                    return;
                                }
                                String titleStr = replaceText;
                                // The title falls back to the content when no title is entered.
                                // Empty content is rejected above.
                                if (!TextUtils.isEmpty(inputText)) {
                                    titleStr = inputText;
                                }
                                fastWord.setTitle(titleStr);
                                fastWord.setContent(replaceText);
                                fastWord.setIndex(index);
                                if (fastWord.save()) {
                                    fastWordsAdapter.notifyItemChanged(position);
                                }
                            }

                            @Override
                            public void onFind(String s, String index) {
                                // 删除数据
                                deleteFastWord(position);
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
        }
    }
}
