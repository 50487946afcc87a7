package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import io.reactivex.rxjava3.disposables.Disposable;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.event.CutEvent;
import me.zhouzhuo810.zznote.event.DesktopFormatEvent;
import me.zhouzhuo810.zznote.event.DesktopRedoEvent;
import me.zhouzhuo810.zznote.event.DesktopSaveEvent;
import me.zhouzhuo810.zznote.event.DesktopSelectionEvent;
import me.zhouzhuo810.zznote.event.DesktopUndoEvent;
import me.zhouzhuo810.zznote.event.DesktopUpdateEvent;
import me.zhouzhuo810.zznote.event.DoubleClickEvent;
import me.zhouzhuo810.zznote.event.EditMindMapImageEvent;
import me.zhouzhuo810.zznote.event.EditTableImageEvent;
import me.zhouzhuo810.zznote.event.FastWordShowEvent;
import me.zhouzhuo810.zznote.event.FindAndReplaceEvent;
import me.zhouzhuo810.zznote.event.FontChangeEvent;
import me.zhouzhuo810.zznote.event.ImageToTextEvent;
import me.zhouzhuo810.zznote.event.ImgBorderChangeEvent;
import me.zhouzhuo810.zznote.event.LongClickEvent;
import me.zhouzhuo810.zznote.event.MindMapChangeIDEvent;
import me.zhouzhuo810.zznote.event.NoteSearchEvent;
import me.zhouzhuo810.zznote.event.OpenWebViewUrlEvent;
import me.zhouzhuo810.zznote.event.PaddingChangeEvent;
import me.zhouzhuo810.zznote.event.PinAppWidgetEvent;
import me.zhouzhuo810.zznote.event.QrCodeEvent;
import me.zhouzhuo810.zznote.event.SaveEvent;
import me.zhouzhuo810.zznote.utils.BrowserUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.ExitCopyUtils;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.OcrTextUtils;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.mind.MindMapEditActivity;
import me.zhouzhuo810.zznote.view.act.table.TableEditActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

import dialog.DialogUtils2;
import audio.AudioRecordPlayer;

/**
 * 富文本编辑器
 */
public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    FixSelectionEditTextPlus editText;
    private boolean isBlocked;
    private boolean fromWidget;
    private int fontSize;
    private int imgStart;
    private int imgEnd;
    private long editTableId;
    private long editMindMapId;
    private long noteId;
    DoubleClickNestedScrollView scrollView;
    boolean isSaved = false;
    private PermissionHelper dialogHelper;
    private TextView titleView;
    private RecyclerView recyclerView;
    private RecyclerView drawerList;
    private FunctionToolAdapter functionToolAdapter;
    private FastWordsRvAdapter fastWordsAdapter;
    private int appWidgetId = -1; // 保存小部件Id
    private TextView charCountView;

    ZzImageBox imageBox;

    int cameraMode = 0;
    int cropIndex = 0;
    private boolean isReadMode = false;

    // 正在应用桌面端同步过来的内容时为 true
    private boolean isBoldEnabled = false;

    private Disposable playDisposable;
    private Disposable saveSubscription;

    // 音频相关
    private AudioRecordPlayer audioPlayer;
    private String audioPath;
    private MediaPlayer mediaPlayer;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCutEvent(CutEvent event) {
        // Exit copy runs only when its setting is on. The editor state is reset before the dialog
        // is shown.
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_exit_copy", false)) {
            resetEditorState();
            ExitCopyUtils.showExitCopyDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Each release step has its own try, so one failure does not skip the rest of the teardown
        // before super.onDestroy.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (editText != null) {
                editText.clearAllSpans();
                editText.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelDisposable(playDisposable);
        cancelDisposable(saveSubscription);
        cancelAutoSave();
        cancelPendingTask();
        try {
            // The audio player is released only while it is playing.
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyApplication.setEditingNoteId(0L);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MyApplication.setEditingNoteId(0L);
        MyApplication.setEditingText(null);
        MyApplication.setEditingCharCount("");
        // OCR resources and the shared editing state are cleared here as well as in onDestroy, in
        // case the window detaches first.
        OcrTextUtils.releaseOcr(this);
        cancelAutoSave();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopFormatEvent(DesktopFormatEvent ev) {
        try {
            editText.refreshStyles();
        } catch (Throwable ignore) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopRedoEvent(DesktopRedoEvent event) {
        try {
            editText.undo();
        } catch (Exception e) {
            // ignore
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopSaveEvent(DesktopSaveEvent event) {
        try {
            saveNote(false);
        } catch (Exception e) {
            // ignore
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopSelectionEvent(DesktopSelectionEvent event) {
        // Only selection events for the note open in this editor are applied.
        if (event.getNoteId() == noteId) {
            if (!editText.isFocused()) {
                editText.requestFocus();
            }
            if (!isBoldEnabled) {
                int len = editText.length();
                // An out-of-range selection is not clamped. The cursor goes to the end of the
                // text, and the view scrolls to the last character.
                if (event.getStart() < 0 || event.getStart() > len || event.getEnd() > len) {
                    int position = Math.min(event.getStart(), event.getEnd());
                    editText.setSelection(len);
                    // Scrolling is skipped in read mode and for position 0, where the view is
                    // already at the top.
                    if (!isReadMode && position > 0 && position <= len) {
                        int offset = EditTextHelper.getCursorScrollY(editText, len - 1, 0);
                        scrollView.scrollTo(0, offset);
                    }
                } else {
                    // The desktop may send start greater than end; ordering them keeps
                    // setSelection from getting a reversed range.
                    int start = Math.min(event.getStart(), event.getEnd());
                    int end = Math.max(event.getStart(), event.getEnd());

                    editText.setSelection(start, end);
                    if (!isReadMode && start > 0 && start <= len) {
                        int offset = EditTextHelper.getCursorScrollY(editText, start, 0);
                        scrollView.scrollTo(0, offset);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopUndoEvent(DesktopUndoEvent event) {
        try {
            editText.undo2();
        } catch (Exception e) {
            // ignore
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopUpdateEvent(DesktopUpdateEvent event) {
        // A null content is ignored and never clears the note.
        if (event.getContent() == null) return;
        if (event.getNoteId() == noteId) {
            // Stays true only while the desktop text is applied; onDesktopSelectionEvent checks it
            // to ignore the selection moves this update causes.
            isBoldEnabled = true;
            Editable editable = editText.getText();
            if (editable != null) {
                // Replacing text that is already equal would reset spans and the cursor for
                // nothing, so only different content is applied.
                if (!editable.toString().equals(event.getContent())) {
                    int selectionStart = editText.getSelectionStart();
                    editText.setText(event.getContent());
                    // The old cursor is restored only if it still fits; if the new text is
                    // shorter, setText's default cursor position is kept.
                    if (selectionStart <= editText.length()) {
                        editText.setSelection(selectionStart);
                    }
                }
            } else {
                int selectionStart = editText.getSelectionStart();
                editText.setText(event.getContent());
                if (selectionStart <= editText.length()) {
                    editText.setSelection(selectionStart);
                }
            }
            isBoldEnabled = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoubleClickEvent(DoubleClickEvent event) {
        if (!isReadMode) {
            openFunctionPanel();
            ToastHelper.showShortToast(getString(R.string.double_click_show_panel_tips));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditMindMapImageEvent(EditMindMapImageEvent event) {
        Intent intent = new Intent(this, MindMapEditActivity.class);
        // The ID and image range are kept in fields so the result for request code 129 can update
        // this image.
        editMindMapId = event.getTableId();
        imgStart = event.getImgStart();
        imgEnd = event.getImgEnd();
        intent.putExtra("tableId", editMindMapId);
        startActivityForResult(intent, 129);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditTableImageEvent(EditTableImageEvent event) {
        Intent intent = new Intent(this, TableEditActivity.class);
        // Same as the mind map path, but with request code 121 for tables.
        editTableId = event.getTableId();
        imgStart = event.getImgStart();
        imgEnd = event.getImgEnd();
        intent.putExtra("tableId", editTableId);
        startActivityForResult(intent, 121);
    }

    /**
     * 显示或隐藏快捷词语
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFastWordShowEvent(FastWordShowEvent event) {
        try {
            boolean inMultiWindow = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // In multi-window mode both adapters are refreshed, and the fast-word row below is
                // always hidden.
                if (isInMultiWindowMode()) {
                    inMultiWindow = true;
                    if (functionToolAdapter != null) {
                        functionToolAdapter.notifyDataSetChanged();
                    }
                    if (fastWordsAdapter != null) {
                        fastWordsAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Tool bar position 0 is the bottom. A bottom tool bar with fast words pinned to it
            // hides the separate fast-word row, whatever the event asks.
            boolean pBottom = PreferenceUtils.getInt("sp_key_of_tool_bar_position") == 0;
            boolean fixEd = PreferenceUtils.getBoolean("sp_key_of_is_enable_fast_word_fix_toolbar", false);
            boolean enable = PreferenceUtils.getBoolean("sp_key_of_is_fast_words_enable", true);

            View word = findViewById(R.id.ll_fast_word);
            if (pBottom && fixEd && enable) {
                word.setVisibility(View.GONE);
            } else if (word != null && PreferenceUtils.getBoolean("sp_key_of_is_fast_words_enable", true)) {
                View toolLl = findViewById(R.id.ll_1);
                if (inMultiWindow) {
                    word.setVisibility(View.GONE);
                } else {
                    boolean llShow = toolLl.getVisibility() == View.VISIBLE;
                    // In read mode, with the tool bar shown and fast words pinned, the row stays
                    // visible even when the event asks to hide it.
                    if (isReadMode && llShow && fixEd) {
                        word.setVisibility(View.VISIBLE);
                    } else {
                        word.setVisibility(event.isHide() ? View.GONE : View.VISIBLE);
                    }
                }
            }

            View numberView = findViewById(R.id.ll_number);
            // The number bar follows the event only when its position setting is 1.
            boolean pBottom2 = PreferenceUtils.getInt("sp_key_of_number_bar_position") == 1;
            if (pBottom2 && numberView != null
                    && PreferenceUtils.getBoolean("sp_key_of_is_enable_number", true)) {
                numberView.setVisibility(event.isHide() ? View.GONE : View.VISIBLE);
            }

            adjustLayoutOffsets(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindAndReplaceEvent(FindAndReplaceEvent event) {
        refreshEditorStyle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontChangeEvent(FontChangeEvent event) {
        MyApplication.updateFont();
        try {
            editText.setTypeface(MyApplication.getFont());
            if (titleView != null) {
                titleView.setTypeface(MyApplication.getFont());
            }
            if (charCountView != null) {
                charCountView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            // If the custom font cannot be applied, all three views go back to the default
            // typeface, so none keeps a broken font.
            ToastHelper.showShortToast(getString(R.string.font_file_error));
            editText.setTypeface(Typeface.DEFAULT);
            if (titleView != null) {
                titleView.setTypeface(Typeface.DEFAULT);
            }
            if (charCountView != null) {
                charCountView.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageToTextEvent(ImageToTextEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            // cropIndex 5 and cameraMode 0 mark the coming crop result as an image-to-text
            // request.
            cropIndex = 5;
            cameraMode = 0;
            int e = event.getImgEnd();
            try {
                // Places the cursor just after the image, so text from the crop is inserted there.
                // An offset past the end throws, and is only logged.
                editText.setSelection(e + 1);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            ImageCropper.startCropWithView(this, null, imgPath, false, false);
        }
    }

    /**
     * 图片边框修改，刷新编辑器
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImgBorderChangeEvent(ImgBorderChangeEvent event) {
        try {
            // The text is reloaded from its string form, so image spans are rebuilt with the new
            // border.
            editText.loadFormattedText(editText.getText().toString());
            editText.applyMarkupTags(editText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 实体按键监听
     *
     * @param keyCode 按键码
     * @param event   event
     * @return true表示拦截事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys scroll line by line only outside read mode and only when the setting is
        // on. Otherwise they keep their normal system action.
        if (!isReadMode && PreferenceUtils.getBoolean("sp_key_of_is_read_mode_voice_key", true)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {    // 音量增加键
                scrollToPrevLine();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {   // 音量减少键
                scrollToNextLine();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLongClickEvent(LongClickEvent event) {
        // A long press closes search if the toolbar is shown. Otherwise it opens search, but only
        // when the setting allows it.
        if (isToolbarVisible()) {
            resetSearchAndShowToolbar();
        } else {
            if (PreferenceUtils.getBoolean("sp_key_of_note_long_click_search_mode", true)) {
                searchText(true);
                ToastHelper.showShortToast(getString(R.string.long_click_search_tips));
            }
        }
    }

    /**
     * 修改思维导图ID
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMindMapChangeIDEvent(MindMapChangeIDEvent event) {
        String imgPath = event.getImgPath();
        int imgStart = event.getImgStart();
        int imgEnd = event.getImgEnd();
        long tableId = event.getTableId();
        // Start offset of the ID text inside the image markup: it skips 9 characters, the image
        // path and one more character after imgStart. For example, imgStart 100 with a
        // 20-character path gives position 130.
        int position = imgStart + 9 + imgPath.length() + 1;
        // Computed once here, so the dialog callback below uses the offsets from this event even
        // if the note changes while the dialog is open.
        int count = imgEnd - 10;
        List<NoteMapTable> tableList = LitePal.findAll(NoteMapTable.class);
        if (tableList != null) {
            List<String> page = new ArrayList<>();
            List<Long> values = new ArrayList<>();
            // The mind map the image already points to is left out, so the chosen index always
            // maps to a different ID in the values list.
            for (NoteMapTable noteTable : tableList) {
                if (noteTable.getId() != tableId) {
                    page.add("导图ID=" + noteTable.getId());
                    values.add(noteTable.getId());
                }
            }
            showListDialog("修改思维导图ID，当前：" + tableId, page, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // page and values are filled in the same order, so dialog index i picks the
                    // matching ID.
                    long value = values.get(i);
                    NoteMapTable table = LitePal.find(NoteMapTable.class, value);
                    // The table can be deleted between building the list and tapping it; find
                    // returns null then and the text is left unchanged.
                    if (table != null) {
                        Editable edit = editText.getText();
                        if (edit != null) {
                            try {
                                edit.replace(position, count, "" + value);
                                editText.loadFormattedText(edit.toString());
                                ToastHelper.showShortToast("修改成功！编辑思维导图并保存可更新预览图～");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        ToastHelper.showShortToast("您输入的ID不正确或对应的思维导图已被删除～");
                    }
                }
            });
        }
    }

    /**
     * 显示搜索工具
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoteSearchEvent(NoteSearchEvent event) {
        // Toggles the search bar: it opens search when the bar is hidden and closes it when the
        // bar is shown.
        if (findViewById(R.id.ll_search).getVisibility() != View.VISIBLE) {
            searchText(true);
        } else {
            resetSearchAndShowToolbar();
        }
    }

    /**
     * 打开网页链接
     *
     * @param ev 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenWebViewUrlEvent(OpenWebViewUrlEvent ev) {
        BrowserUtils.openUrl(this, ev.getUrl());
    }

    /**
     * 修改内容区域的padding
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaddingChangeEvent(PaddingChangeEvent event) {
        applyEditPadding();
    }

    @Override
    protected void onPause() {
        // The current bottom padding is stored on every pause so it can be restored later.
        PreferenceUtils.putInt("sp_key_of_note_last_padding_bottom", editText.getPaddingBottom());
        DialogUtils2.showMessage(this, "字数：" + MyApplication.getEditingCharCount());
        // A save is requested through the event bus before the editor state is reset.
        EventBus.getDefault().post(new SaveEvent());
        resetEditorState();

        try {
            // An exception from the base class pause is only logged, so the audio and speech
            // cleanup below still runs.
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelAutoSave();

        // 音频
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        try {
            // Voice playback is stopped only when the record permission is granted.
            if (XXPermissions.isGrantedPermission(this, PermissionLists.getRecordAudioPermission())) {
                stopVoicePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            editText.pauseSpeech();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 固定桌面小部件
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPinAppWidgetEvent(PinAppWidgetEvent event) {
        // isSaved is cleared so saveNoteIfChanged writes the note and links it to the new widget
        // ID.
        appWidgetId = event.getAppWidgetId();
        isSaved = false;
        saveNoteIfChanged(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQrCodeEvent(QrCodeEvent event) {
        String content = event.getContent();
        if (content == null) {
            return;
        }
        insertPicFromText(event.getEndIndex(), content);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (dialogHelper != null) {
            dialogHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this note as the one being edited. onDestroy and onDetachedFromWindow set it back
        // to 0.
        MyApplication.setEditingNoteId(noteId);
        try {
            updateToolOrientation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isReadMode) {
            if (PreferenceUtils.getBoolean("sp_key_of_is_read_mode_show_float_button", true)) {
                if (fromWidget || isBlocked) {
                    findViewById(R.id.fab_edit).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.fab_edit).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.fab_edit).setVisibility(View.GONE);
            }
        }

        try {
            updateAutoLinkMask();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The font is re-applied and the text reformatted only when the saved size differs from
        // fontSize, because reformatting rebuilds all spans.
        int edSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18);
        if (fontSize != edSize) {
            if (editText != null) {
                UiUtils.setTextSizeDp(edSize, editText);
                try {
                    editText.loadFormattedText(editText.getText().toString());
                    editText.applyMarkupTags(editText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 应用行间距和字间距设置
        if (editText != null) {
            int lineSpacingExtraDp = PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing", 6);
            // The setting is in dp and the editor value is in px, so both are compared in px and
            // the editor is only changed on a mismatch.
            if (((int) editText.getLineSpacingExtra()) != UiUtils.dpToPxInt(lineSpacingExtraDp)) {
                try {
                    editText.setLineSpacing(UiUtils.dpToPxInt(lineSpacingExtraDp), 1.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int charSpacing = PreferenceUtils.getIntOrDefault("sp_key_of_char_spacing", 0);
            // The setting is in hundredths of an em. For example, a value of 5 becomes
            // setLetterSpacing(0.05f), and 0.05 × 100 gives 5 again when compared.
            if ((int) (editText.getLetterSpacing() * 100) != charSpacing) {
                editText.setLetterSpacing(charSpacing / 100f);
            }
        }

        // Both grids read the same rows setting. The span count is changed only when it differs,
        // so the grid is not laid out again for nothing.
        RecyclerView.LayoutManager lm = drawerList.getLayoutManager();
        if (lm instanceof FixGridLayoutManager) {
            GridLayoutManager gridLayoutManager = (FixGridLayoutManager) lm;
            int sc = gridLayoutManager.getSpanCount();
            int s = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);
            if (s != sc) {
                gridLayoutManager.setSpanCount(s);
            }
        }
        RecyclerView.LayoutManager lm2 = recyclerView.getLayoutManager();
        if (lm2 instanceof FixGridLayoutManager) {
            GridLayoutManager gridLayoutManager = (FixGridLayoutManager) lm2;
            int sc = gridLayoutManager.getSpanCount();
            int s = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);
            if (s != sc) {
                gridLayoutManager.setSpanCount(s);
            }
        }
        refreshToolButtons();
        loadFastWords();
        FunctionSortUtils.updateEditorBarVisibility(isReadMode, editText, (ImageView) findViewById(R.id.iv_pic),
                findViewById(R.id.rl_content), findViewById(R.id.ll_1), findViewById(R.id.ll_fast_word),
                findViewById(R.id.layout_edit_bar),
                findViewById(R.id.sv_edit_bar_det), findViewById(R.id.ll_number_top), findViewById(R.id.ll_number),
                findViewById(R.id.ll_edit_toolbar), imageBox, findViewById(R.id.ll_char_count),
                findViewById(R.id.layout_audio), isLandscape(), audioPath);
        if (editText != null) {
            editText.loadDrawSettings();
        }

        try {
            if (editText != null) {
                editText.resumeSpeech();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // A recording left from before the pause is stopped. Any failure is ignored.
            stopRecording2();
        } catch (Exception e) {
            // ignore
        }
        // 刷新字数统计
        if (editText != null) {
            Editable editable = editText.getText();
            if (editable != null) {
                updateCharCount(editable.toString());
            }
        }
        // 启动自动保存定时器
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_save", true)) {
            startAutoSaveTimer();
        }
    }

}
