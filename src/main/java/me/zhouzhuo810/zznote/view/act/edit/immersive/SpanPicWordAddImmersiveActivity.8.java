package me.zhouzhuo810.zznote.view.act.edit.immersive;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.b_2;
import com.yanzhenjie.andserver.util.StringUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.event.FastWordShowEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.WindowUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.CharCountUtils;
import me.zhouzhuo810.zznote.utils.StatusBarUtils;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import scroll.ScrollOffsetHelper;

public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    FixSelectionEditTextPlus contentEditText;

    private TextView countView;
    private TextView currentTimeView;
    private TextView bottomLabel;

    private ImageView playImage;

    private FastWordsRvAdapter adapter;

    private AppCompatSeekBar audioSeekBar;

    private long noteId;
    private long dirId;

    private DoubleClickNestedScrollView scrollView;

    boolean isEditing = false;

    private boolean isContentChanged = false;

    private ImageView actionButton;

    private int appWidgetId;

    private String audioPath;
    private int voiceDuration;
    LocationFetcher audioRecorder;

    String bgFilePath;
    int cameraMode = 0;
    int cropIndex = 0;

    /**
     * 调整contentEditText的可滚动区域
     *
     * @param showEvent 快捷词常用语选择器
     */
    private void adjustScrollOffset(FastWordShowEvent showEvent) {
        View headerBar = findViewById(R.id.mainHeaderBar);
        View footerLy = findViewById(R.id.ly_bottom);
        int statusBarHeight = StatusBarUtils.getStatusBarHeight(SpanPicWordAddImmersiveActivity.this);
        View wordEditTextView = findViewById(R.id.et_content);
        if (wordEditTextView != null) {
            // Heights are read inside post() so that they are taken after layout. Before that,
            // getMeasuredHeight() can still return 0.
            wordEditTextView.post(new Runnable() {
                @Override
                public void run() {
                    int headerBarHeight = headerBar.getMeasuredHeight();
                    int footerViewHeight = footerLy.getMeasuredHeight();
                    // The top offset stacks the status bar, the header bar and the bottom bar,
                    // because all three take space from the scrollable area.
                    int scrollTopOffset = statusBarHeight + headerBarHeight + footerViewHeight;
                    int wordTextViewHeight = wordEditTextView.getMeasuredHeight();
                    int navigationBarHeight = WindowUtils.getNavigationBarHeight(SpanPicWordAddImmersiveActivity.this);
                    int windowHeight = WindowUtils.getScreenHeight(SpanPicWordAddImmersiveActivity.this) - navigationBarHeight;
                    // This is the space left below the edit text: window height minus the picker
                    // height (0 when there is no event) minus the edit text height. With a 2000 px
                    // window, a 600 px picker and a 1200 px edit text, it gives 200. It can go
                    // negative if the views are taller than the window.
                    int keyboardHeight = (windowHeight - (showEvent == null ? 0 : showEvent.getHeight()) - wordTextViewHeight);
                    try {
                        ScrollOffsetHelper.with(SpanPicWordAddImmersiveActivity.this).setOffsets(scrollTopOffset, keyboardHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Offsets are always updated, but scrolling to the cursor happens only when a
                    // picker is actually being shown.
                    if (showEvent == null || showEvent.isHide()) {
                        return;
                    }
                    EditTextHelper.scrollToCursor(contentEditText, scrollView, 0, 0);
                }
            });
        }
    }

    /**
     * 复制文本到剪贴板
     */
    private void copyTextOnExit() {
        boolean isEnabled = PreferenceUtils.getBoolean2("sp_key_of_is_enable_exit_copy", false);
        if (!isEnabled) {
            return;
        }
        CharSequence clipboardText = ClipboardUtils.getClipboardText();

        CharSequence lastContent = contentEditText.getLastContent();

        String nowText = contentEditText.getText().toString();
        // Empty text is never copied, so the clipboard keeps its previous content.
        if (TextUtils.isEmpty(nowText)) {
            return;
        }
        // 剪贴板中已有该内容时不再复制
        if (!TextUtils.isEmpty(clipboardText)) {
            if (!TextUtils.isEmpty(lastContent) && lastContent.toString().contains(clipboardText.toString())) {
                return;
            }
            if (nowText.contains(clipboardText)) {
                return;
            }
        }
        try {
            ClipboardUtils.copyToClipboard("", nowText);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.showShortToast(getString(R.string.copy_fail));
        }
    }

    /**
     * 背景图片菜单
     */
    private void showPicMenu() {
        // Without a background image there is nothing to remove, so the menu is skipped and the
        // pick flow starts directly.
        if (TextUtils.isEmpty(bgFilePath)) {
            saveNoteWithPermission();
            return;
        }
        showListDialog(getString(R.string.pick_list), ResourceUtils.getStringArray(R.array.pic_image_sel_list), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Clearing the path and posting EditBgChangeEvent lets listeners redraw
                        // the background without an image.
                        bgFilePath = null;
                        EventBus.getDefault().post(new EditBgChangeEvent());
                        break;
                    case 1:
                        saveNoteWithPermission();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 如果有工具栏需要隐藏
     */
    private void updateToolbarVisibility() {
        View toolbarView = findViewById(R.id.tool_bar);
        boolean isToolbarVisible = PreferenceUtils.getInt2("sp_key_of_tool_bar_position") == 0;
        boolean isEnableFastWordFixToolbar = PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_fix_toolbar", false);
        boolean isFastWordsEnabled = PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable", true);
        // The toolbar shows only when its position preference is 0 and both fast-word switches are
        // on. If any one of them is off, it is hidden.
        if (!isToolbarVisible || !isFastWordsEnabled || !isEnableFastWordFixToolbar) {
            toolbarView.setVisibility(View.GONE);
        } else {
            toolbarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新字数
     *
     * @param content 当前的内容
     */
    private void updateWordCountText(String content) {
        // Counting runs on the io thread, and only the result is set on the main thread.
        // onBackpressureLatest keeps just the newest count.
        Flowable.just(content)
                .map(new Function<String, Integer>() {
                    @Override
                    public Integer apply(String s) {
                        // Ordered-list labels are replaced before counting, so list numbering does
                        // not inflate the count.
                        int count = CharCountUtils.countChars(EditTextHelper.replaceOrderedListLabels(s, true));
                        return count;
                    }
                })
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        countView.setText("(" + count + "字)");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
    }

    /**
     * 删除快捷词
     *
     * @param pos 位置
     */
    private void deleteFastWord(int pos) {
        List<NoteFastWord> noteFastWords = adapter.getData();
        // An out-of-range or null position is ignored, since the adapter data may have changed
        // since the click.
        if (noteFastWords == null || pos < 0 || pos >= noteFastWords.size()) {
            return;
        }
        NoteFastWord noteFastWord = noteFastWords.get(pos);
        // The list entry is removed only if the database row was actually deleted, which keeps the
        // list and the database in step.
        int del = noteFastWord.delete();
        if (del > 0) {
            noteFastWords.remove(pos);
            adapter.notifyItemRemoved(pos);
        }
    }

    /**
     * 显示选中的字数
     *
     * @param editText 内容输入框
     */
    private void updateSelectionWordCount(FixSelectionEditTextPlus editText) {
        Flowable.just(editText)
                .map(new Function<FixSelectionEditTextPlus, Integer[]>() {
                    @Override
                    public Integer[] apply(FixSelectionEditTextPlus editText) {
                        String selection = editText.getSelectionText();
                        String content = editText.getText().toString();
                        int selectionCount = CharCountUtils.countChars(EditTextHelper.replaceOrderedListLabels(selection, true));
                        int totalCount = CharCountUtils.countChars(EditTextHelper.replaceOrderedListLabels(content, true));
                        return new Integer[]{selectionCount, totalCount};
                    }
                })
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(new Consumer<Integer[]>() {
                    @Override
                    public void accept(Integer[] count) {
                        int selectionCount = count[0];
                        int totalCount = count[1];
                        // With no selection, only the total is shown, as "(120字)". Otherwise both
                        // are shown, as "(15/120字)".
                        if (selectionCount == 0) {
                            countView.setText("(" + totalCount + "字)");
                        } else {
                            countView.setText("(" + selectionCount + "/" + totalCount + "字)");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
    }

    /**
     * 插入快捷词
     *
     * @param pos 位置
     */
    private void insertFastWord(int pos) {
        List<NoteFastWord> noteFastWords = adapter.getData();
        if (noteFastWords == null || pos < 0 || pos >= noteFastWords.size()) {
            return;
        }
        NoteFastWord noteFastWord = noteFastWords.get(pos);
        int index = noteFastWord.getIndex();
        String content = noteFastWord.getContent();
        int start = contentEditText.getSelectionStart();
        int end = contentEditText.getSelectionEnd();
        // The selection can be reversed when it was dragged backwards, so start and end are
        // swapped to keep start <= end. Editable.replace needs them in that order.
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        Editable editable = contentEditText.getText();
        if (editable != null) {
            if (start == end) {
                editable.insert(start, content);
            } else {
                editable.replace(start, end, content);
            }
            try {
                // The cursor lands index chars after the start of the inserted word, not at its
                // end. setSelection throws if that lands outside the text, and that throw is
                // ignored here, leaving the selection as the insert left it.
                int newSelection = start + index;
                contentEditText.setSelection(newSelection);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 生成二维码数据
     *
     * @param text 二维码原始数据
     * @return 二维码图片
     */
    private Bitmap createQrBitmap(String text) throws WriterException {
        b_2 encoder = new b_2();
        // Each UTF-8 byte becomes one ISO-8859-1 char, so the string handed on carries the raw
        // UTF-8 bytes unchanged; "中" (3 bytes) becomes 3 chars here, while "a" stays 1.
        String newContent = new String(text.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1"));
        // The bitmap size is fixed at 500 by 500 pixels, whatever the text length.
        int w = 500;
        int h = 500;
        return encoder.c(newContent, w, h);
    }

    /**
     * 编辑快捷词
     *
     * @param view     操作的图标
     * @param position 位置
     */
    private void editFastWord(View view, final int position) {
        List<NoteFastWord> noteFastWords = adapter.getData();
        if (noteFastWords == null || position < 0 || position >= noteFastWords.size()) {
            return;
        }
        final NoteFastWord word = noteFastWords.get(position);
        DialogUtils.showEditFastWordDialog(SpanPicWordAddImmersiveActivity.this, isNightMode(), getString(R.string.option), word.getTitle(), word.getContent(), word.getIndex(), true, true, new DialogUtils.FindReplaceListener() {
            @Override
            public void onReplace(String findStr, String replaceStr, int order) {
                if (TextUtils.isEmpty(replaceStr)) {
                    ToastHelper.showShortToast(getString(R.string.content_not_empty));
                    return;
                }
                // An empty title falls back to the content, so every saved word has a title. Empty
                // content is rejected before this point.
                if (TextUtils.isEmpty(findStr)) {
                    findStr = replaceStr;
                }
                word.setTitle(findStr);
                word.setContent(replaceStr);
                word.setIndex(order);
                boolean save = word.save();
                if (save) {
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onFind(String findStr, String replaceStr) {
                // In this dialog the find callback deletes the word at this position instead of
                // searching.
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

    /**
     * 删除音频数据
     */
    private void resetAudio() {
        // With no audio path, only the UI is reset, and no confirmation dialog or file access
        // happens.
        if (MagpieStrings.isEmpty(audioPath)) {
            audioPath = null;
            voiceDuration = 0;
            currentTimeView.setText("00:00");
            bottomLabel.setText("00:00");
            findViewById(R.id.tv_record_voice).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_delete_voice_none).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_audio).setVisibility(View.GONE);
            findViewById(R.id.btn_stop).setVisibility(View.GONE);
            findViewById(R.id.btn_play_audio).setVisibility(View.GONE);
            playImage.setImageResource(R.drawable.ic_play);
            audioSeekBar.setProgress(0);
            audioSeekBar.setEnabled(false);
            return;
        }
        DialogUtils.showConfirmDialog(this, isNightMode(), getString(R.string.audio), getString(R.string.delete_audio_tip), false, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String inputText) {
                try {
                    // Playback is stopped before the file is touched, so the player is no longer
                    // reading the file when it is deleted.
                    stopPlayback();
                    File f = new File(audioPath);
                    // A file that is already gone is treated as a successful delete, and the audio
                    // state is cleared.
                    if (!f.exists()) {
                        audioPath = null;
                        voiceDuration = 0;
                        ToastHelper.showShortToast(getString(R.string.delete_audio_success));
                        currentTimeView.setText("00:00");
                        bottomLabel.setText("00:00");
                        findViewById(R.id.tv_record_voice).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_delete_voice_none).setVisibility(View.VISIBLE);
                        findViewById(R.id.ly_audio).setVisibility(View.GONE);
                        findViewById(R.id.btn_stop).setVisibility(View.GONE);
                        findViewById(R.id.btn_play_audio).setVisibility(View.GONE);
                        audioSeekBar.setProgress(0);
                        audioSeekBar.setEnabled(false);
                        return;
                    }
                    // When delete() returns false, the path and UI stay as they are and no toast
                    // is shown.
                    boolean delete = f.delete();
                    if (delete) {
                        audioPath = null;
                        voiceDuration = 0;
                        ToastHelper.showShortToast(getString(R.string.delete_audio_success));
                        currentTimeView.setText("00:00");
                        bottomLabel.setText("00:00");
                        findViewById(R.id.tv_record_voice).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_delete_voice_none).setVisibility(View.VISIBLE);
                        findViewById(R.id.ly_audio).setVisibility(View.GONE);
                        findViewById(R.id.btn_stop).setVisibility(View.GONE);
                        findViewById(R.id.btn_play_audio).setVisibility(View.GONE);
                        audioSeekBar.setProgress(0);
                        audioSeekBar.setEnabled(false);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.delete_audio_fail));
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 添加快捷词
     */
    private void addFastWord() {
        DialogUtils.showAddFastWordDialog(SpanPicWordAddImmersiveActivity.this, isNightMode(), getString(R.string.new_fast_word), getString(R.string.input_fast_word), null, null, 0, false, true, new DialogUtils.FindReplaceListener() {
            @Override
            public void onReplace(String findStr, final String replaceStr, int index) {
                if (TextUtils.isEmpty(replaceStr)) {
                    ToastHelper.showShortToast(getString(R.string.content_not_empty));
                    return;
                }
                if (TextUtils.isEmpty(findStr)) {
                    findStr = replaceStr;
                }
                NoteFastWord word = new NoteFastWord();
                word.setCreateTime(System.currentTimeMillis());
                word.setTitle(findStr);
                word.setContent(replaceStr);
                word.setMarkdown(false);
                // A new word's sortIndex is one more than the count of non-markdown words. With 4
                // existing words, it gets 5.
                int count = LitePal.where("markdown = ?", "0").count(NoteFastWord.class);
                // Only words with markdown = 0 are counted, which matches setMarkdown(false)
                // above.
                word.setSortIndex(count + 1);
                word.setIndex(index);
                boolean save = word.save();
                if (save) {
                    List<NoteFastWord> noteFastWords = adapter.getData();
                    if (noteFastWords != null) {
                        noteFastWords.add(word);
                        // Passing getItemCount() after the add points one past the new last item.
                        // The new word itself sits at getItemCount() - 1.
                        adapter.notifyItemInserted(adapter.getItemCount());
                    }
                }
            }

            @Override
            public void onFind(String findStr, String replaceStr) {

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
     * 处理空笔记
     */
    private void handleEmptyNote() {
        String content = contentEditText.getText().toString();
        // With the new-note tab option on, a note whose whole content is exactly two full-width
        // spaces counts as untouched, so it is deleted, along with its text styles.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_new_note_tab", false) && "　　".equals(content)) {
            // Setting isEditing marks this note as discarded here. Both the note row and its
            // NoteTextStyle rows are removed, but only when the note already has a nonzero id.
            isEditing = true;
            if (noteId != 0) {
                NoteDbUtils.deleteNote(getRealm(), noteId);
                LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", "" + noteId);
            }
        } else {
            String joinPicPaths = joinPicPaths();
            if (joinPicPaths == null && audioPath == null) {
                int length = content.length();
                // Content shorter than 20 chars that holds only whitespace counts as empty. Longer
                // whitespace-only content is kept. This check runs only when there are no pictures
                // and no audio.
                if (length == 0 || (length < 20 && MagpieStrings.isBlank(StringUtils.trimAllWhitespace(content)))) {
                    isEditing = true;
                    if (noteId != 0) {
                        NoteDbUtils.deleteNote(getRealm(), noteId);
                        LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", "" + noteId);
                    }
                }
            }
        }
    }

    /**
     * 显示选择文本的菜单
     */
    private void showTextSelectionMenu() {
        TextSearchUtils.showSelectionMenu(this, contentEditText, contentEditText, scrollView, null);
    }

    /**
     * 释放资源
     */
    private void releaseAudioRecorder() {
        // The recorder may never have been created, so this is a no-op when it is null.
        if (audioRecorder != null) {
            audioRecorder.release();
        }
    }

}
