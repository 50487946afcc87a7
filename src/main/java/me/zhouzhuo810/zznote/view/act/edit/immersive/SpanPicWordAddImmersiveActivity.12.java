package me.zhouzhuo810.zznote.view.act.edit.immersive;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.DoodleParams;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.event.FastWordShowEvent;
import me.zhouzhuo810.zznote.event.FindAndReplaceEvent;
import me.zhouzhuo810.zznote.event.FontChangeEvent;
import me.zhouzhuo810.zznote.event.ImageToTextEvent;
import me.zhouzhuo810.zznote.event.ImgBorderChangeEvent;
import me.zhouzhuo810.zznote.event.MindMapChangeIDEvent;
import me.zhouzhuo810.zznote.event.NoteSearchEvent;
import me.zhouzhuo810.zznote.event.OpenWebViewUrlEvent;
import me.zhouzhuo810.zznote.event.PaddingChangeEvent;
import me.zhouzhuo810.zznote.event.QrCodeEvent;
import me.zhouzhuo810.zznote.event.SaveEvent;
import me.zhouzhuo810.zznote.event.ScaleImageEvent;
import me.zhouzhuo810.zznote.event.SlideBarSettingChangeEvent;
import me.zhouzhuo810.zznote.event.SlideCloseSwithChangeEvent;
import me.zhouzhuo810.zznote.event.SmallPicHideOrShowEvent;
import me.zhouzhuo810.zznote.event.SpeechPitchChangeEvent;
import me.zhouzhuo810.zznote.event.SpeechSpeedChangeEvent;
import me.zhouzhuo810.zznote.event.TableChangeIDEvent;
import me.zhouzhuo810.zznote.event.TitleColorChangeEvent;
import me.zhouzhuo810.zznote.event.ToolTextColorChangeEvent;
import me.zhouzhuo810.zznote.event.TuYaImageEvent;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.SdkVersionUtils;
import me.zhouzhuo810.zznote.utils.BrowserUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.VerticalSliderBar;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

import swipeback.SpanPicHelper;

/**
 * 图文编辑（沉浸式）
 */
public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    private RecyclerView functionToolRecyclerView;
    private RecyclerView fastWordsRecyclerView;
    private FunctionToolAdapter functionToolAdapter;
    private int imgStart;
    private int imgEnd;
    private FastWordsRvAdapter fastWordsAdapter;
    private TextView addNoteHintView;
    private TextView countView;
    FixSelectionEditTextPlus contentEditText;
    private DoubleClickNestedScrollView scrollView;
    ZzImageBox imageBox;
    private PermissionHelper activityResultManager;
    private int fontSize;
    private String audioPath;
    private TextView currentTimeView;
    private TextView bottomLabel;
    private MediaPlayer mediaPlayer;
    boolean isEditing = false;
    int cameraMode = 0;
    int cropIndex = 0;
    private long tempNoteId = 0L;


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageToTextEvent(ImageToTextEvent ev) {
        String content = ev.getImgPath();
        if (content != null) {
            // cropIndex 5 and cameraMode 0 are set before saveBitmapFile, which reads them.
            cropIndex = 5;
            cameraMode = 0;
            int cursorPos = ev.getImgEnd();
            try {
                // The cursor is placed one past the image end so the recognised text is inserted
                // after the image; an index beyond the text length throws and is only logged, and
                // the insert still goes ahead.
                contentEditText.setSelection(cursorPos + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            saveBitmapFile(null, content, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTuYaImageEvent(TuYaImageEvent ev) {
        String content = ev.getImgPath();
        if (content != null) {
            // The range is kept in fields because the doodle result arrives later in
            // onActivityResult with request code 0x55 and needs to know which image to replace.
            imgStart = ev.getImgStart();
            imgEnd = ev.getImgEnd();
            DoodleParams params = new DoodleParams();
            // The doodle is saved back over the source file, so the edited image keeps the path
            // the note already refers to.
            params.mSavePathIsDir = false;
            params.mSavePath = content;
            params.mImagePath = content;
            params.mPaintPixelSize = 10f;
            DoodleActivity.startActivityForResult(this, params, 0x55);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScaleImageEvent(ScaleImageEvent ev) {
        String content = ev.getImgPath();
        // Captured in locals so the dialog callback uses the range from this event, not the
        // imgStart field shared with the doodle flow.
        int imgStart = ev.getImgStart();
        int imgEnd = ev.getImgEnd();
        if (content != null) {
            final String imgPath = content;
            showListDialog("强制缩小图片", new String[]{"缩小1/4", "缩小1/2"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Item 0 shrinks to a quarter and item 1 to half; which indexes the
                            // option array, so reordering one means reordering the other.
                            insertBitmapSpan(imgPath, imgStart, imgEnd, 0.25f);
                            break;
                        case 1:
                            insertBitmapSpan(imgPath, imgStart, imgEnd, 0.5f);
                            break;
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQrCodeEvent(QrCodeEvent ev) {
        String content = ev.getContent();
        if (content == null) {
            return;
        }
        int endIndex = ev.getEndIndex();
        insertPicAt(endIndex, content);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTableChangeIDEvent(TableChangeIDEvent ev) {
        String imgPath = ev.getImgPath();
        int imgStart = ev.getImgStart();
        int imgEnd = ev.getImgEnd();
        long tableId = ev.getTableId();
        // The link text is assumed to hold the image path after a 7-character prefix plus one
        // separator, followed by the table id and an 8-character suffix; startIndex..endIndex
        // spans only the id digits, so changing the markup format means changing both offsets
        // here.
        int startIndex = imgStart + 7 + imgPath.length() + 1;
        // Both offsets are taken once when the event arrives; if the text is edited before a list
        // item is picked they may no longer point at the id, and replace then throws and is only
        // logged.
        int endIndex = imgEnd - 8;

        List<NoteTable> tables = LitePal.findAll(NoteTable.class);
        if (tables != null) {
            List<String> titles = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            for (NoteTable noteTable : tables) {
                // The current id is skipped so the list offers only other tables; with a single
                // table the dialog opens with no entries.
                if (noteTable.getId() == tableId) {
                    continue;
                }
                titles.add("表格ID=" + noteTable.getId());
                ids.add(noteTable.getId());
            }
            showListDialog("修改表格ID，当前：" + tableId, titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ids and titles are filled in the same order, so the clicked index maps
                    // straight to the chosen id.
                    long curTableId = ids.get(which);
                    // The table is looked up again because it may have been deleted while the
                    // dialog was open.
                    NoteTable table = LitePal.find(NoteTable.class, curTableId);
                    if (table == null) {
                        ToastHelper.showShortToast("您输入的ID不正确或对应的表格已被删除～");
                        return;
                    }
                    Editable text = contentEditText.getText();
                    if (text == null) return;
                    try {
                        text.replace(startIndex, endIndex, String.valueOf(curTableId));
                        // Spans are rebuilt from the new text so the preview picks up the changed
                        // id.
                        contentEditText.refreshPicSpans(text.toString());
                        ToastHelper.showShortToast("修改成功！编辑表格并保存可更新预览图～");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMindMapChangeIDEvent(MindMapChangeIDEvent ev) {
        String imgPath = ev.getImgPath();
        int imgStart = ev.getImgStart();
        int imgEnd = ev.getImgEnd();
        long tableId = ev.getTableId();
        // Same layout as the table case but with a 9-character prefix and a 10-character suffix
        // around the mind map id; the two offsets must stay in step with that markup.
        int startIndex = imgStart + 9 + imgPath.length() + 1;
        int endIndex = imgEnd - 10;

        List<NoteMapTable> tables = LitePal.findAll(NoteMapTable.class);
        if (tables != null) {
            List<String> titles = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            for (NoteMapTable noteTable : tables) {
                if (noteTable.getId() == tableId) {
                    continue;
                }
                titles.add("导图ID=" + noteTable.getId());
                ids.add(noteTable.getId());
            }
            showListDialog("修改思维导图ID，当前：" + tableId, titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    long curTableId = ids.get(which);
                    NoteMapTable table = LitePal.find(NoteMapTable.class, curTableId);
                    if (table == null) {
                        ToastHelper.showShortToast("您输入的ID不正确或对应的思维导图已被删除～");
                        return;
                    }
                    Editable text = contentEditText.getText();
                    if (text == null) return;
                    try {
                        text.replace(startIndex, endIndex, String.valueOf(curTableId));
                        contentEditText.refreshPicSpans(text.toString());
                        ToastHelper.showShortToast("修改成功！编辑思维导图并保存可更新预览图～");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSmallPicHideOrShowEvent(SmallPicHideOrShowEvent ev) {
        if (imageBox != null) {
            // In landscape the thumbnail box is always hidden whatever the event asks.
            if (isLandscape()) {
                imageBox.setVisibility(View.GONE);
            } else {
                imageBox.setVisibility(ev.isHide() ? View.GONE : View.VISIBLE);
            }
            // Before Android 11, showing the box can leave the end of the text covered, so when
            // the cursor is at the end the scroll is pushed to the bottom after 100 ms, once the
            // layout has changed.
            if (!ev.isHide() && !SdkVersionUtils.isAndroid11OrLater()) {
                if (contentEditText.isSelectionAtEnd()) {
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 100);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontChangeEvent(FontChangeEvent event) {
        MyApplication.updateFont();
        // If the chosen font cannot be applied, every view falls back to the default typeface so
        // the three views stay consistent.
        try {
            contentEditText.setTypeface(MyApplication.getFont());
            if (addNoteHintView != null) {
                addNoteHintView.setTypeface(MyApplication.getFont());
            }
            if (countView != null) {
                countView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(R.string.string_font_not_support));
            contentEditText.setTypeface(Typeface.DEFAULT);
            if (addNoteHintView != null) {
                addNoteHintView.setTypeface(Typeface.DEFAULT);
            }
            if (countView != null) {
                countView.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindAndReplaceEvent(FindAndReplaceEvent event) {
        showFindAndReplace();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImgBorderChangeEvent(ImgBorderChangeEvent event) {
        try {
            // Border changes alter how images are drawn, so both image and style spans are rebuilt
            // from the current text.
            contentEditText.refreshPicSpans(contentEditText.getText().toString());
            contentEditText.refreshStyleSpans(contentEditText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlideBarSettingChangeEvent(SlideBarSettingChangeEvent event) {
        VerticalSliderBar sliderBar = findViewById(R.id.sideBar);
        sliderBar.refreshEnabled();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlideCloseSwithChangeEvent(SlideCloseSwithChangeEvent event) {
        SpanPicHelper.getPage(this)
                .setSwipeBackEnable(!PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit", false));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoteSearchEvent(NoteSearchEvent ev) {
        // The search event toggles: it opens the search bar when hidden, and otherwise returns to
        // edit mode.
        if (findViewById(R.id.searchBar).getVisibility() != View.VISIBLE) {
            refreshSearchBar(true);
        } else {
            switchToEditMode();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaddingChangeEvent(PaddingChangeEvent event) {
        // Padding is stored in dp with a default of 16 and applied equally on all four sides;
        // spans are rebuilt because image widths depend on it.
        int itemPadding = PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16);
        int padding = UiUtils.dpToPxInt(itemPadding);
        contentEditText.setPadding(padding, padding, padding, padding);
        contentEditText.refreshPicSpans(contentEditText.getText().toString());
        contentEditText.refreshStyleSpans(contentEditText.getText().toString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveEvent(SaveEvent event) {
        try {
            saveNote();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolTextColorChangeEvent(ToolTextColorChangeEvent event) {
        int color = FontThemeUtils.getCustomToolTextColor();
        bottomLabel.setTextColor(color);
        currentTimeView.setTextColor(color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTitleColorChangeEvent(TitleColorChangeEvent event) {
        FontThemeUtils.applyEditTextColors(addNoteHintView, countView, isNightMode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenWebViewUrlEvent(OpenWebViewUrlEvent event) {
        String url = event.getUrl();
        BrowserUtils.openUrl(this, url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechSpeedChangeEvent(SpeechSpeedChangeEvent event) {
        if (contentEditText != null) {
            contentEditText.updateSpeechSpeed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechPitchChangeEvent(SpeechPitchChangeEvent event) {
        if (contentEditText != null) {
            contentEditText.applySpeechPitch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFastWordShowEvent(FastWordShowEvent event) {
        try {
            boolean isMultiModeDrawReLayout = false;
            // In multi-window mode on Android N and later the adapters are refreshed and the
            // fast-words bar is always hidden, whatever the hide flag says.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                isMultiModeDrawReLayout = true;
                if (functionToolAdapter != null) {
                    functionToolAdapter.notifyDataSetChanged();
                }
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.notifyDataSetChanged();
                }
            }
            boolean isBottom = PreferenceUtils.getInt2("sp_key_of_tool_bar_position") == 0;
            boolean fixToolBar = PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_fix_toolbar", false);
            boolean isFastWordsEnable = PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable", true);
            View fastWords = findViewById(R.id.fastWordsHidden);
            // With a bottom, fixed toolbar and fast words enabled, this hidden fast-words view
            // stays gone; the fixed toolbar is expected to show them instead.
            if (isBottom && fixToolBar && isFastWordsEnable) {
                fastWords.setVisibility(View.GONE);
            } else if (fastWords != null) {
                if (PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable", true)) {
                    View t1 = findViewById(R.id.toolbarBg);
                    if (isMultiModeDrawReLayout) {
                        fastWords.setVisibility(View.GONE);
                    } else {
                        // A visible toolbar with fixing enabled keeps fast words shown even when
                        // the event asks to hide them.
                        if (t1.getVisibility() == View.VISIBLE && fixToolBar) {
                            fastWords.setVisibility(View.VISIBLE);
                        } else {
                            fastWords.setVisibility(event.isHide() ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            }
            View numberHidden = findViewById(R.id.linesHidden);
            // The line-number bar follows the hide flag only when it sits in position 1 and is
            // enabled.
            if (PreferenceUtils.getInt2("sp_key_of_number_bar_position") == 1) {
                if (numberHidden != null) {
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_number", true)) {
                        numberHidden.setVisibility(event.isHide() ? View.GONE : View.VISIBLE);
                    }
                }
            }

            adjustScrollOffset(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            updateToolLayoutOrientation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            applyAutoLinkSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The local shadows the field; sizes are compared so spans are only rebuilt when the font
        // size really changed.
        int fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18);
        if (this.fontSize != fontSize) {
            try {
                if (contentEditText != null) {
                    UiUtils.setTextSizeDp(fontSize, contentEditText);
                    contentEditText.refreshPicSpans(contentEditText.getText().toString());
                    contentEditText.refreshStyleSpans(contentEditText.getText().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (contentEditText != null) {
            int lineSpacing = PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing", 6);
            contentEditText.refreshLineSettings();
            // Spacing is compared in whole pixels so that float rounding does not trigger a
            // needless relayout.
            if ((int) contentEditText.getLineSpacingExtra() != UiUtils.dpToPxInt(lineSpacing)) {
                try {
                    contentEditText.setLineSpacing(UiUtils.dpToPxInt(lineSpacing), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int charSpacing = PreferenceUtils.getIntOrDefault("sp_key_of_char_spacing", 0);
            // Letter spacing is kept as hundredths of an em: a stored 5 becomes 0.05f; truncating
            // to int avoids resetting on rounding drift.
            if ((int) (contentEditText.getLetterSpacing() * 100) != charSpacing) {
                contentEditText.setLetterSpacing(charSpacing / 100.0f);
            }
        }
        if (functionToolRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = functionToolRecyclerView.getLayoutManager();
            if (layoutManager instanceof FixGridLayoutManager) {
                FixGridLayoutManager gridLayoutManager = (FixGridLayoutManager) layoutManager;
                int spanCount = gridLayoutManager.getSpanCount();
                // Both grids read the same preference, default 2, so the tool bar and the
                // fast-words grid always use the same span count.
                int lines = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);
                if (lines != spanCount) {
                    gridLayoutManager.setSpanCount(lines);
                }
            }
        }
        if (fastWordsRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = fastWordsRecyclerView.getLayoutManager();
            if (layoutManager instanceof FixGridLayoutManager) {
                FixGridLayoutManager gridLayoutManager = (FixGridLayoutManager) layoutManager;
                int spanCount = gridLayoutManager.getSpanCount();
                int lines = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);
                if (lines != spanCount) {
                    gridLayoutManager.setSpanCount(lines);
                }
            }
        }
        refreshToolVisibility();
        reloadFastWords();
        FunctionSortUtils.updateEditorBarVisibility(true,
                contentEditText,
                (ImageView) findViewById(2131296814),
                findViewById(2131297605),
                findViewById(R.id.toolbarBg),
                findViewById(R.id.fastWordsHidden),
                findViewById(2131297505),
                findViewById(2131297507),
                findViewById(2131297581),
                findViewById(R.id.linesHidden),
                findViewById(2131297534),
                imageBox,
                findViewById(2131297504),
                findViewById(2131297506),
                isLandscape(),
                audioPath);
        try {
            if (contentEditText != null) {
                contentEditText.resumeSpeech();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // A running voice recognition is stopped on return; any failure is ignored on purpose.
        try {
            stopVoiceRecognition();
        } catch (Exception e) {
        }
        if (contentEditText != null) {
            Editable content = contentEditText.getText();
            if (content != null) {
                updateWordCountText(content.toString());
            }
        }
        // Auto-save is on unless switched off; the timer started here is cancelled in onPause, so
        // the two must stay paired.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_save", true)) {
            startAutoSaveTimer();
        }
    }

    @Override
    protected void onPause() {
        MyApplication.setIsSharing(false);
        // Saving is requested through the event bus and handled on the main thread by onSaveEvent,
        // where save errors are only logged.
        EventBus.getDefault().post(new SaveEvent());
        // The bottom padding is remembered so it can be restored the next time the editor opens.
        PreferenceUtils.putInt2("sp_key_of_note_last_padding_bottom", contentEditText.getPaddingBottom());
        applyImmersiveMode();
        super.onPause();
        // The timer is cancelled after super.onPause, so an auto-save tick can still run during
        // the pause.
        cancelAutoSaveTimer();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        try {
            // Voice is stopped only when record-audio permission is held, since nothing could be
            // recording without it.
            if (XXPermissions.isGrantedPermission(this, PermissionLists.getRecordAudioPermission())) {
                stopVoice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            contentEditText.pauseSpeech();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Exceptions from the base onStop are swallowed so that stopping the screen never crashes
        // the app.
        try {
            super.onStop();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // tempNoteId is written before the base call so that a recreated activity can find the
            // unsaved temporary note again.
            outState.putLong("tempNoteId", tempNoteId);
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The Realm is closed here, after state is saved, so it is released even when the
            // activity is later killed without onDestroy.
            NoteDbUtils.closeRealm(getRealm());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded only when a helper exists; without one they stop at the
        // base class.
        if (activityResultManager != null) {
            activityResultManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSwipeBack() {
        // Text is copied and an empty temporary note is deleted before the result is set, so the
        // caller sees the finished state.
        copyTextOnExit();
        deleteTempNoteIfEmpty();
        // -1 is Activity.RESULT_OK, with an empty Intent that carries no extras.
        setResult(-1, new Intent());
    }
}
