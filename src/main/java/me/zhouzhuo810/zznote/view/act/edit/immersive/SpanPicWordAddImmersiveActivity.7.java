package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import holder.DisposableHolder;
import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.DateFormatUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.OcrTextUtils;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.SearchEditText;

import q.d;

import s.b_2;

public class SpanPicWordAddImmersiveActivity extends BaseActivity {
    boolean isEditing = false;
    //是否删除
    private boolean deleted = false;
    ZzImageBox imageBox;
    FixSelectionEditTextPlus contentEditText;
    private boolean isContentChanged = false;
    TextView infoText;
    private DoubleClickNestedScrollView scrollView;
    b_2 datePicker;
    private SearchEditText searchEditText;
    private TextView addNoteHintView;
    private long timeMillis;
    private boolean fromExternalIntent;
    private DisposableHolder lazyLoader;
    private RecyclerView functionToolRecyclerView;
    private RecyclerView fastWordsRecyclerView;
    private ImageView closeImage;
    private ImageView playImage;
    private TextView currentTimeView;
    private AppCompatSeekBar audioSeekBar;
    private Disposable autoSaveDisposable2;
    private Disposable imageDisposable;
    private MediaPlayer mediaPlayer;
    private FastWordsRvAdapter fastWordsAdapter;
    AudioRecorder audioPlayer;
    private Disposable autoSaveDisposable;
    private ImageView attachButton;
    private PermissionHelper activityResultManager;
    private FilePickerHelper imagePicker;
    private String audioPath;
    private int voiceDuration;
    TextView dateHeaderView;
    TextView countView2;
    TextView festivalLabel;
    int colorIndex2 = 0;
    private long dirId;
    private long noteId;
    int cameraMode = 0;
    int cropIndex = 0;
    private int colorCode = 0;
    private boolean isRecording;
    private boolean hasUnsavedChanges = false;
    private int pendingCount = 0;
    private int currentMatchIndex = 1;
    private int cursorPos;
    private int customColor;
    private boolean isCreateTimeSet = false;
    private int colorIndex = -1;
    private int fontColor;
    private int noteType;
    String noteText;
    private boolean hasChanged;

    private void insertBitmapSpan(String path, int start, int end, float scale) {
        showDialog();
        Observable.just(1).map(new Function<Integer, String>() {
            @Override
            public String apply(Integer s) throws Exception {
                // This runs off the main thread. The source file is deleted only after a scaled
                // copy has been saved, so a failed load or save leaves the original in place.
                Bitmap bitmap = ShareImageUtils.loadScaledBitmap(path, scale);
                if (bitmap != null) {
                    String pathCompress = ShareImageUtils.saveBitmap(bitmap);
                    if (pathCompress != null) {
                        NoteFileUtils.deleteFile(path);
                        return pathCompress;
                    }
                    // A null result still reaches the subscriber and is passed to insertImageSpan
                    // as the path.
                    return null;
                }
                return null;
            }
        }).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SpanPicWordAddImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s2) {
                        closeDialog();
                        isEditing = false;
                        contentEditText.insertImageSpan(start, end, s2);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On error only the progress dialog is closed, and no span is inserted.
                        closeDialog();
                    }
                });
    }

    final void saveBitmapFile(Bitmap bitmap, String path, boolean sampleCompress) {
        ImageCropper.startCropWithView(this, bitmap, path, sampleCompress, false);
    }

    private void showDatePicker() {
        // The picker is built once and reused. Later calls only reset its selected date.
        if (datePicker == null) {
            Calendar selectedDate = Calendar.getInstance();
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            // The selectable range runs from the first day of the month 100 years ago up to one
            // year from now.
            endDate.add(Calendar.YEAR, 1);
            startDate.add(Calendar.YEAR, -100);
            startDate.set(Calendar.DATE, 1);
            datePicker = new o.a_2(this, new q.e_2() {
                @Override
                public void a(Date date, View v) {
                    timeMillis = date.getTime();
                    // This marks that the user chose the time explicitly, as opposed to it being
                    // the default.
                    isCreateTimeSet = true;
                    TextView opsView = findViewById(2131298293);
                    addNoteHintView.setText(DateFormatUtils.formatTime(timeMillis));
                }
            }).r(new d() {
                @Override
                public void a(Date date) {
                    updateDateLabels(date);
                }
            })
                    .l(2131493252, new DatePickerViewBinder(this))
                    .w(new boolean[]{true, true, true, true, true, false})
                    .g(18)
                    .u(20)
                    .v("Title")
                    .m(true)
                    .c(true)
                    .t(0xFF000000)
                    .i(DrawableUtils.getThemeColor())
                    .p(DrawableUtils.getThemeColor())
                    .q(me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(isNightMode() ? 2131099837 : 2131100906))
                    .o(0xFF0000FF)
                    .f(0xFF0000FF)
                    .s(0xFF666666)
                    .e(0)
                    .h(selectedDate)
                    .n(startDate, endDate)
                    .k(ResourceUtils.getString(2131888588), ResourceUtils.getString(2131887379), ResourceUtils.getString(2131886725), ResourceUtils.getString(2131887111), ResourceUtils.getString(2131887377), ResourceUtils.getString(2131887910))
                    .b(false)
                    .d(false)
                    .j(5)
                    .a();
        }
        Calendar cal = Calendar.getInstance();
        // A timeMillis of 0 means no time has been chosen yet, so the picker opens at the current
        // time.
        cal.setTimeInMillis(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
        datePicker.B(cal);
        datePicker.u();
        if (dateHeaderView != null) {
            dateHeaderView.setText(DateTimeUtils.formatDateTimeOfDate(cal.getTime()) + " (" + DateFormatUtils.getDayDescription(cal.getTime()) + ")");
        }
        updateDateLabels(cal.getTime());
        applyImmersiveMode();
    }

    private void refreshSearchBar(boolean resetCursor) {
        final View searchBar = findViewById(2131298346);
        View opsView = findViewById(2131298345);
        // When the ops view is hidden, it is shown and the search bar is hidden in its place.
        if (opsView.getVisibility() != View.VISIBLE) {
            opsView.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
        }
        // Whether the style toolbars stay visible while searching is a user setting, false by
        // default. When it is on, only the toolbar at the configured position (0 means top) is
        // shown.
        boolean isFormatBarShow = PrefsUtils.getBoolean("sp_key_of_is_search_mode_show_toolbar", false);
        if (!isFormatBarShow) {
            // 搜索时隐藏顶部和底部样式工具栏
            findViewById(2131297605).setVisibility(View.GONE);
            findViewById(2131297606).setVisibility(View.GONE);
        } else {
            // 搜索时显示顶部或者底部样式工具栏
            View view = findViewById(PrefsUtils.getInt("sp_key_of_tool_bar_position") == 0 ? 2131297605 : 2131297606);
            if (view != null && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }

        String keyword = searchEditText.getText().toString();
        // An empty keyword is passed as null, which clears the highlights. The returned count
        // becomes the match total shown as current/total.
        pendingCount = contentEditText.highlightKeyword(keyword.length() == 0 ? null : keyword, false);
        currentMatchIndex = 1;
        ((TextView) findViewById(2131298277)).setText(currentMatchIndex + "/" + pendingCount + getString(2131888145));
        if (!TextUtils.isEmpty(keyword)) {
            TextSearchUtils.scrollToKeyword(contentEditText, keyword, scrollView);
        }
        if (resetCursor) {
            searchEditText.requestFocus();
            // Keyboard errors are ignored so that focusing the search field still succeeds.
            try {
                if (!KeyboardUtils2.isKeyboardShowing(this)) {
                    KeyboardUtils2.showKeyboard();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 插入图片字符到内容
     */
    private void insertPictureFromFile(File f, boolean isCameraRelease) {
        // The cursor is captured before recognition starts, so the text is inserted where the
        // cursor was when the request was made, even if it has moved since. The offset may no
        // longer be valid by then, which is why the insert below is guarded.
        final int cursor = contentEditText.getSelectionStart();
        OcrTextUtils.recognize(this, f, isCameraRelease, hasChanged, new OcrTextUtils.OnResultListener() {
            @Override
            public void onResult(String s) {
                if (!MagpieStrings.isEmpty(s)) {
                    Editable editable = contentEditText.getText();
                    if (editable != null) {
                        try {
                            editable.insert(cursor, s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ToastHelper.showShortToast(getString(2131886498));
                }
            }

            @Override
            public void onError(String msg) {
                ToastHelper.showShortToast(msg);
            }
        });
    }

    private void openImagePicker() {
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        // The picker helper is created lazily and reused on later calls.
        imagePicker.pickFile("image/*", getString(2131886511), false, true);
    }

    private void goToPrevMatch() {
        String keyword = searchEditText.getText().toString();
        int start = contentEditText.findPrevKeyword(keyword);
        if (start < 0) return;
        // A match at or after the previous one means the backward search wrapped past the start,
        // so the counter jumps to the last match. Otherwise it steps back by one.
        if (start >= colorIndex) {
            currentMatchIndex = pendingCount;
        } else {
            currentMatchIndex--;
        }
        ((TextView) findViewById(2131298277)).setText(currentMatchIndex + "/" + pendingCount + getString(2131888145));
        int textH = EditTextHelper.getScrollYForOffset(contentEditText, start, 0);
        scrollView.post(() -> scrollView.scrollTo(0, textH));
        // This remembers the offset of the current match so the next prev/next call can tell
        // whether the search wrapped.
        colorIndex = start;
    }

    final void pauseRecording() {
        if (audioPlayer == null) {
            return;
        }
        audioPlayer.start();
        audioSeekBar.setEnabled(false);
        attachButton.setImageResource(2131231622);
        closeImage.setImageResource(2131231833);
        closeImage.setVisibility(View.VISIBLE);
        ToastHelper.showShortToast(getString(2131887780));
        // The previous ticker is cancelled first so that two tickers never update the same label.
        cancelDisposable(autoSaveDisposable);
        // This ticks once per second and shows the elapsed recording time as mm:ss. For example,
        // 125 seconds is shown as 02:05.
        autoSaveDisposable = AsyncUtils.interval(1, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                int time = (int) audioPlayer.getRecordSeconds();
                long mm = time / 60;
                long ss = time % 60;
                currentTimeView.setText(String.format("%02d:%02d", mm, ss));
            }
        });
    }

    private void showFontSizeDialog() {
        int selectionStart = contentEditText.getSelectionStart();
        int selectionEnd = contentEditText.getSelectionEnd();
        // Font size applies only to a selection. With a collapsed cursor inside a span, that span
        // is selected first so a second tap can open this dialog.
        if (selectionStart != selectionEnd) {
            // This avoids stacking a second dialog over one that is already open.
            if (!DialogUtils.isShowing()) {
                final int fontSize = contentEditText.getFontSizeInRange(selectionStart, selectionEnd);
                View view = LayoutInflater.from(this).inflate(2131493267, null);
                ResourceUtils.scaleView(view);
                boolean currNightMode = isNightMode();
                View headerBackground = view.findViewById(2131297594);
                headerBackground.setBackgroundResource(currNightMode ? 2131230885 : 2131230884);
                ((TextView) view.findViewById(com.qmuiteam.qmui.R.id.tv_title)).setText(2131887924);
                final TextView currProgressTv = view.findViewById(2131298195);
                UiUtils.applyFontSize(fontSize, currProgressTv);
                currProgressTv.setText(String.format(getString(2131886998), fontSize));
                AppCompatSeekBar fontSizeSeekBar = view.findViewById(2131297938);
                setSeekBarIconColor(fontSizeSeekBar);
                // 字号范围 8 ~ 50，对应进度 0 ~ 100
                fontSizeSeekBar.setProgress((int) (((fontSize - 8) * 100f) / 42));
                fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // This reverses the mapping with integer truncation, so progress 50
                            // gives 50 × 42 / 100 = 21, plus 8 = 29. Keep this formula identical
                            // to the one used on confirm.
                            int currFontSize = (int) ((progress * 42 * 1.0f) / 100) + 8;
                            UiUtils.applyFontSize(currFontSize, currProgressTv);
                            currProgressTv.setText(String.format(getString(2131886998), currFontSize));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                TextView confirmText = view.findViewById(2131298251);
                TextView cancelText = view.findViewById(2131298161);
                cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissDialog();
                    }
                });
                confirmText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissDialog();
                        // The size is recomputed from the bar's final progress rather than taken
                        // from the listener, so the saved size matches the preview only while both
                        // formulas are kept the same.
                        int set = (int) ((fontSizeSeekBar.getProgress() * 42 * 1.0f) / 100) + 8;
                        try {
                            contentEditText.setFontSize(selectionStart, selectionEnd, set, 0L, true);
                            PrefsUtils.putInt("sp_key_of_note_last_choose_font_size", set);
                            isContentChanged = true;
                            isEditing = false;
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887619));
                        }
                    }
                });
                // The dialog is only shown while the activity is visible.
                if (isActVisible()) {
                    DialogUtils.showCustomDialog(this, view, true, null);
                }
            }
        } else {
            if (contentEditText.isInsideSpan()) {
                contentEditText.selectSpanAtCursor();
            } else {
                ToastHelper.showShortToast(getString(2131886522));
            }
        }
    }

    private void goToNextMatch() {
        String keyword = searchEditText.getText().toString();
        int start = contentEditText.findNextKeyword(keyword);
        if (start < 0) {
            contentEditText.clearSearchSelection();
            return;
        }
        // A match before the previous one means the forward search wrapped to the top, so the
        // counter restarts at 1. Otherwise it advances by one.
        if (start >= colorIndex) {
            currentMatchIndex++;
        } else {
            currentMatchIndex = 1;
        }
        ((TextView) findViewById(2131298277)).setText(currentMatchIndex + "/" + pendingCount + getString(2131888145));
        int textH = EditTextHelper.getScrollYForOffset(contentEditText, start, 0);
        scrollView.post(() -> scrollView.scrollTo(0, textH));
        colorIndex = start;
    }

    /**
     * 开始自动保存定时器
     */
    private void startAutoSaveTimer() {
        // Any running timer is cancelled first, so calling this again never leaves two autosave
        // loops. The first save happens after 60 seconds and then every 60 seconds.
        cancelAutoSaveTimer();
        autoSaveDisposable2 = AsyncUtils.interval(60L, 60L, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                saveNote(true);
            }
        });
    }

    private void showColorPicker() {
        // The insertion point is captured before the picker opens, so the gap line goes where the
        // cursor was at that moment.
        int start = contentEditText.getSelectionStart();
        applyImmersiveMode();
        ColorPickerUtils.showColorPicker(this, null, "sp_key_of_last_gap_line_color", contentEditText.getCurrentTextColor(), NoteDbUtils.getRecentColors(2), new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                // The chosen colour is saved to the recent list before the insert, so it is kept
                // even if the insert fails.
                NoteDbUtils.saveRecentColor(color, 2);
                try {
                    contentEditText.insertGapLine(start, color);
                    isContentChanged = true;
                    isEditing = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 移入回收站，按设置先弹出确认框
     */
    private void confirmMoveToRecycle() {
        // The confirmation dialog is shown unless the user has turned it off. It is on by default.
        boolean isRecycleConfirmHint = PrefsUtils.getBoolean("sp_key_of_is_recycle_confirm_hint", true);
        if (isRecycleConfirmHint) {
            // 放入回收站提示
            DialogUtils.closeAll();
            DialogUtils.showConfirmDialog(getContext(), isNightMode(), getString(2131886136),
                    "\u786e\u5b9a\u5c06\u8be5\u4fbf\u7b7e\u52a0\u5165\u56de\u6536\u7ad9\u4e48\uff1f\n\uff08\u56de\u6536\u7ad9\u5165\u53e3\u5728\u4fbf\u7b7e\u5939\u4e0b\u65b9\uff09",
                    false, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String content) {
                            // deleted is set before finishing so the exit path can tell a move to
                            // the recycle bin apart from a normal close.
                            deleted = true;
                            finishWithResult();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        } else {
            deleted = true;
            finishWithResult();
        }
    }

    private void stopPlayback() {
        // The progress updater is cancelled before the player is touched so it stops reading a
        // player that is about to be released.
        cancelDisposable(imageDisposable);
        if (playImage != null) {
            playImage.setImageResource(2131231489);
        }
        // The player is stopped and released only while it is playing. A paused or finished player
        // is left as it is.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    final void pickPictureFromGallery() {
        pickPicture(true);
    }

    private void alignCenter() {
        // With no selection, only the line under the cursor is aligned. A selection passes the
        // alignment code instead: 0 for left, 1 for centre, 2 for right.
        if (contentEditText.getSelectionStart() == contentEditText.getSelectionEnd()) {
            contentEditText.setCursorLineAlignment(Layout.Alignment.ALIGN_CENTER);
        } else {
            contentEditText.setAlignment(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd(), 1, noteId, true);
        }
        hasUnsavedChanges = true;
        isEditing = false;
    }

    final void resumeRecording() {
        if (audioPlayer == null) {
            return;
        }
        // Stopping only happens while a recording is in progress, so repeated calls do nothing.
        if (!audioPlayer.isRecording()) {
            return;
        }
        audioPlayer.stop();
        cancelDisposable(autoSaveDisposable);
        audioSeekBar.setEnabled(true);
        attachButton.setImageResource(2131231553);
        audioPath = audioPlayer.getFilePath();
        // The duration is kept alongside the file path so the player UI can show the length
        // without reopening the file.
        voiceDuration = (int) audioPlayer.getDurationSeconds();
        long mm = voiceDuration / 60;
        long ss = voiceDuration % 60;
        currentTimeView.setText(String.format("%02d:%02d", mm, ss));

        closeImage.setVisibility(View.GONE);
        findViewById(2131296801).setVisibility(View.GONE);
        findViewById(2131296746).setVisibility(View.GONE);
        findViewById(2131296792).setVisibility(View.VISIBLE);
        findViewById(2131296768).setVisibility(View.VISIBLE);
        findViewById(2131296812).setVisibility(View.VISIBLE);
        ToastHelper.showShortToast(getString(2131887776));
    }

    private void alignLeft() {
        if (contentEditText.getSelectionStart() == contentEditText.getSelectionEnd()) {
            contentEditText.setCursorLineAlignment(Layout.Alignment.ALIGN_NORMAL);
        } else {
            contentEditText.setAlignment(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd(), 0, noteId, true);
        }
        hasUnsavedChanges = true;
        isEditing = false;
    }

    private void cancelAutoSaveTimer() {
        // The field is nulled after disposing so a later start always creates a fresh timer.
        if (autoSaveDisposable2 != null && !autoSaveDisposable2.isDisposed()) {
            autoSaveDisposable2.dispose();
            autoSaveDisposable2 = null;
        }
    }

    private void alignRight() {
        if (contentEditText.getSelectionStart() == contentEditText.getSelectionEnd()) {
            contentEditText.setCursorLineAlignment(Layout.Alignment.ALIGN_OPPOSITE);
        } else {
            contentEditText.setAlignment(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd(), 2, noteId, true);
        }
        hasUnsavedChanges = true;
        isEditing = false;
    }

    final void takePhoto() {
        // Devices without any camera get a toast and the intent is never launched.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            ToastHelper.showShortToast(getString(2131886783));
            return;
        }

        File dir = com.zxy.tiny.core.m_2.g();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String photoPath = dir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        // The target path is stored in preferences so it can still be found when the result
        // arrives, even if this activity was recreated while the camera was open.
        PrefsUtils.putString("sp_key_of_camera_pic_path", photoPath);
        File file = new File(photoPath);
        Uri fileUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            fileUri = Uri.fromFile(file);
        } else {
            fileUri = FileProvider.getUriForFile(this, "com.example.notes.fileprovider", file);
        }
        // A leftover file at the same path is removed so an old image cannot be mistaken for the
        // new capture.
        if (file.exists()) {
            file.delete();
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The result is delivered to onActivityResult under request code 52.
        startActivityForResult(cameraIntent, 52);
    }

    private void finishWithResult() {
        // RESULT_OK is returned whether the note was deleted or just closed. The caller tells them
        // apart by other means.
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    /**
     * 同步日期标题以及“今天/昨天/前天”标签的文字和背景颜色。
     */
    final void updateDateLabels(Date date) {
        if (dateHeaderView != null) {
            dateHeaderView.setText(DateTimeUtils.formatDateTime(date.getTime()) + " (" + DateFormatUtils.getDayDescriptionOfTime(date.getTime()) + ")");
        }
        if (infoText != null) {
            // Only the label matching the date's day (today, yesterday, or the day before) takes
            // the theme colour. The other labels fall back to white text on a dark background.
            boolean is = DateTimeUtils.isToday(date);
            infoText.setTextColor(is ? DrawableUtils.getThemeColor() : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(com.kwad.sdk.R.color.white));
            // mutate() gives this view its own copy of the background so recolouring it does not
            // change other views that share the same drawable.
            GradientDrawable bg = (GradientDrawable) infoText.getBackground().mutate();
            bg.setColor(is ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5f) : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }
        if (countView2 != null) {
            boolean y = DateTimeUtils.isYesterday(date);
            countView2.setTextColor(y ? DrawableUtils.getThemeColor() : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(com.kwad.sdk.R.color.white));
            GradientDrawable bg2 = (GradientDrawable) countView2.getBackground().mutate();
            bg2.setColor(y ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5f) : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }
        if (festivalLabel != null) {
            boolean b = DateTimeUtils.isDayBeforeYesterday(date);
            festivalLabel.setTextColor(b ? DrawableUtils.getThemeColor() : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(com.kwad.sdk.R.color.white));
            GradientDrawable bg3 = (GradientDrawable) festivalLabel.getBackground().mutate();
            bg3.setColor(b ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5f) : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }
    }
}
