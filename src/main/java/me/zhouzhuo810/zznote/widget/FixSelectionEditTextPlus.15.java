package me.zhouzhuo810.zznote.widget;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.view.View;
import androidx.appcompat.widget.AppCompatEditText;
import app.jalvovia.BulletLeadingMarginSpan;
import app.jalvovia.CheckBoxImageSpan;
import app.jalvovia.CheckboxSpan;
import app.jalvovia.ColorBarSpan;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import io.reactivex.rxjava3.functions.Function;
import java.lang.ref.WeakReference;
import java.util.Stack;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.common.bean.OptRecordPlus;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.widget.span.NoteAbsoluteSizeSpan;
import me.zhouzhuo810.zznote.widget.span.NoteAlignmentSpan;
import me.zhouzhuo810.zznote.widget.span.NoteBoldSpan;
import me.zhouzhuo810.zznote.widget.span.NoteDelLineStyleSpan;
import me.zhouzhuo810.zznote.widget.span.NoteItalicStyleSpan;
import me.zhouzhuo810.zznote.widget.span.NoteUnderlineSpan;
import me.zhouzhuo810.zznote.widget.span.TextBgColorSpan;
import me.zhouzhuo810.zznote.widget.span.TextColorSpan;
import me.zhouzhuo810.zznote.widget.span.TitleAbsoluteSizeSpan;
import me.zhouzhuo810.zznote.widget.span.TitleBoldStyleSpan;

public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchController {
    
    private WeakReference activityRef;
    private Stack undoStack;
    private Stack redoStack;
    private boolean redoing = false;
    private boolean undoing = false;
    private boolean speaking;
    private boolean dirty = false;
    private int flagE = 0;
    private CharSequence pendingText = null;
    private boolean flagV = false;
    private boolean drawPageLine = false;
    private boolean autoIndent = false;
    private Paint dashPaint;
    SpeechSynthesizer speechSynthesizer;
    private TextToSpeech textToSpeech;

    /**
     * Pops the newest snapshot and restores it. A snapshot whose content already equals the
     * current text would change nothing, so it is discarded and the next one is tried by
     * recursion. An empty stack shows a toast and clears the undoing flag.
     */
    public void undo2() {
        if (undoStack == null) {
            undoStack = new Stack<OptRecordPlus>();
        }
        if (!undoStack.empty()) {
            undoing = true;
            OptRecordPlus redoBean = (OptRecordPlus) undoStack.pop();
            if (redoBean != null && getText() != null){
                Editable editable = getText();
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) editable;
                // This equality check is what lets repeated identical snapshots be skipped, so one
                // user action never needs two undo presses.
                if (spannableStringBuilder != null && spannableStringBuilder.equals(redoBean.getContent())){
                    undo2();
                    return;
                }
            }
            restoreRecord(redoBean);
        } else {
            undoing = false;
            ToastHelper.showShortToast(ResourceUtils.getString(2131887591));
        }
        // redoing is cleared on every path, including after a restore, so a redo in progress never
        // outlives an undo.
        redoing = false;
    }

    /**
     * Selects the cursor's line, including its trailing line break. Empty lines and invalid bounds
     * show a toast instead of selecting.
     */
    public void selectCurrentItem(boolean selectTextEnd) {
        int start = EditTextHelper.getLineStart(this);
        int end = EditTextHelper.getLineEnd(this) + 1;
        String content = EditTextHelper.getCurrentLine(this);
        if (TextUtils.isEmpty(content)) {
            ToastHelper.showShortToast(ResourceUtils.getString(2131887382));
            return;
        }
        if (start < 0 || end < 0 || start >= end) {
            ToastHelper.showShortToast(ResourceUtils.getString(2131887382));
        } else {
            try {
                if (!selectTextEnd) {
                    setSelection(start, end);
                } else {
                    // With selectTextEnd set, the current selection start is handed to selectRange
                    // together with the line bounds.
                    selectRange(start, end, getSelectionStart());
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Line 0 has no previous line and is rejected, since currentLineStart - 1 would be -1.
     */
    public void mergeWithPreviousItem() {
        int lineIndex = EditTextHelper.getCursorLineIndex(this);
        if (lineIndex == 0){
            ToastHelper.showShortToast(getContext().getString(2131886989));
            return;
        }
        //取到上个item的开始方式
        int currentLineStart = EditTextHelper.getLineStart(this);
        int currentLineEnd = EditTextHelper.getLineEnd(this);
        int lastLineStart = EditTextHelper.findLineStart(this, currentLineStart - 1);
        // The styled text of the line is captured before the delete below removes it from the
        // editable.
        Spanned currentLineSequence = (Spanned) EditTextHelper.getCurrentLineSequence(this);
        if (getText() != null){
            // This removes the line together with the break before it and one character after it.
            // The styled copy is then inserted at the start of the previous line.
            getText().replace(currentLineStart - 1, currentLineEnd + 1, "");
            try {
                int currentStart = lastLineStart;
                getText().insert(currentStart, copyStyledText(currentLineSequence, true));
            } catch (Exception e){
            }
            try {
                // The cursor lands right after the reinserted text.
                setSelection(lastLineStart + currentLineSequence.length());
            } catch (Exception e){}
        }
    }

    /**
     * Engine "0", which is also the default, uses speakWithDefaultEngine; any other stored value
     * uses the alternate engine.
     */
    public void speak() {
        String engine = PrefsUtils.getStringOrDefault("sp_key_of_tool_speaker_engine", "0");
        if ("0".equals(engine)){
            speakWithDefaultEngine();
        } else {
            speakWithAlternateEngine();
        }
    }

    /**
     * Applies bold to the range i..i2, in either order. A non-empty range with selection set first
     * tries toggleBold, which can undo existing bold instead of adding more. An empty range only
     * toggles, and it is the only path that refreshes the bold state.
     */
    public void applyBold(int i, int i2, boolean selection) {
        if (i != i2) {
            // The bounds are swapped so setSpan always receives start <= end; a reversed range
            // makes setSpan throw.
            if (i > i2) {
                int i3 = i2;
                i2 = i;
                i = i3;
            }
            Spannable text = getText();
            if (text == null) {
                return;
            }
            if (selection && toggleBold(i, i2)) {
                return;
            }
            NoteBoldSpan noteBoldSpan = new NoteBoldSpan(1);
            noteBoldSpan.setStart(i);
            noteBoldSpan.setEnd(i2);
            try {
                // The flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so characters typed at either
                // edge of the range are not bolded.
                text.setSpan(noteBoldSpan, i, i2, 33);
                if (selection) {
                    setSelection(i, i2);
                }
            } catch (Exception ignore){
            }
            return;
        }
        // A toast is shown only when the call came from a selection and there was nothing to
        // toggle.
        if (!toggleBold(i, i2) && selection) {
            ToastHelper.showShortToast(ResourceUtils.getString(2131886521));
        }
        updateBoldState();
    }

    /**
     * Same as mergeWithPreviousItem, but for the line containing position rather than the cursor.
     */
    public void mergeWithPreviousItemAt(int position) {
        int lineIndex = EditTextHelper.getLineIndexAt(this, position);
        if (lineIndex == 0){
            ToastHelper.showShortToast(getContext().getString(2131886989));
            return;
        }
        //取到上个item的开始方式
        int currentLineStart = EditTextHelper.findLineStart(this, position);
        int currentLineEnd = EditTextHelper.findLineEnd(this, position);
        int lastLineStart = EditTextHelper.findLineStart(this, currentLineStart - 1);
        Spanned currentLineSequence = (Spanned) EditTextHelper.getLineSequenceAt(this, position);
        if (getText() != null){
            getText().replace(currentLineStart - 1, currentLineEnd + 1, "");
            try {
                int currentStart = lastLineStart;
                getText().insert(currentStart, copyStyledText(currentLineSequence, true));
            } catch (Exception e){
            }
            try {
                setSelection(lastLineStart + currentLineSequence.length());
            } catch (Exception e){}
        }
    }

    /**
     * Records a snapshot before an edit. It is skipped when it equals the top of the stack, so
     * consecutive unchanged states are stored once.
     */
    public void pushUndo(int position, SpannedText originText) {
        if (undoStack == null) {
            undoStack = new Stack();
        }
        if (!undoStack.empty()) {
            OptRecordPlus record = (OptRecordPlus) undoStack.peek();
            if (record != null && record.getContent().equals(originText)){
                return;
            }
        }
        // The oldest record is dropped once the size passes 20, before the push, so the stack
        // holds at most 21 records. A size of 21 drops to 20, then the push brings it back to 21.
        if (undoStack.size() > 20){
            try {
                undoStack.removeElementAt(0);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        undoStack.push(new OptRecordPlus(position, originText));
    }

    /**
     * Paths already found by containsKeyword are ignored, so an image is not inserted twice.
     * Resizing runs off the main thread. The result is inserted at the selection as it stands when
     * the callback runs, not when this method was called.
     */
    public void insertPhoto(String imageUri, Bitmap bitmap) {
        if (containsKeyword(imageUri)) {
            return;
        }
        if (bitmap == null) {
            ToastHelper.showShortToast(ResourceUtils.getString(2131887138));
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        AsyncUtils.runAsync(1, new Function<Integer, SpannedText>() {
                    @Override
                    public SpannedText apply(Integer num) {
                        // The height keeps the bitmap's aspect ratio at the content width. For
                        // example, 1000x500 with an 800 px content width gives 800x400.
                        float ratio = h * 1.0f / w;
                        int maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                        Bitmap resizeBitmap = BitmapUtils.resizeBitmap(bitmap, maxWidth, (int) (maxWidth * ratio));
                        FixSelectionEditTextPlus.this.trackBitmap(resizeBitmap);
                        SpanUtils spanUtils = new SpanUtils();
                        if (resizeBitmap != null) {
                            spanUtils.appendLine();
                            FixSelectionEditTextPlus.this.recordPhotoPath(imageUri);
                            spanUtils.appendImage(imageUri, resizeBitmap, FixSelectionEditTextPlus.this.getOnPhotoSpanClickListener());
                            spanUtils.appendLine();
                            return spanUtils.create();
                        }
                        // When the resize yields null, the builder is empty, and the length check
                        // below skips insertion.
                        return spanUtils.create();
                    }
                }, spanned -> {
                    if (spanned.length() > 0) {
                        int selectionStart = getSelectionStart();
                        Editable editable = getText();
                        if (editable != null) {
                            try {
                                editable.insert(selectionStart, spanned);
                            } catch (Exception e) {
                            }
                        }
                    }
                }, throwable -> {
                });
    }

    public void applyBoldToCurrentLine() {
        // The end is extended by 1 to include the line break, matching how the other line-level
        // edits measure a line.
        applyBold(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, true);
    }

    /**
     * Both flags default to false when no preference has been stored.
     */
    public void loadDrawSettings() {
        drawPageLine = PrefsUtils.getBoolean2("sp_key_of_draw_page_line", false);
        autoIndent = PrefsUtils.getBoolean2("sp_key_of_draw_bg_pic_page_line", false);
    }

    /**
     * Same duplicate check as pushUndo, but with no size cap, so the redo stack grows with every
     * distinct pushed state.
     */
    public void pushRedo(int position, SpannedText originText) {
        if (redoStack == null) {
            redoStack = new Stack();
        }
        if (!redoStack.empty()) {
            OptRecordPlus record = (OptRecordPlus) redoStack.peek();
            if (record != null && record.getContent().equals(originText)){
                return;
            }
        }
        redoStack.push(new OptRecordPlus(position, originText));
    }

    /**
     * Synchronous variant that decodes the Uri at the content width. The insertion point is read
     * before the spans are built.
     */
    public void insertPhotoFromUri(String imageUri, Uri uri) {
        if (!containsKeyword(imageUri)) {
            int maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            Bitmap bitmap = ShareImageUtils.decodeUriBitmap(uri, maxWidth);
            if (bitmap == null) {
                ToastHelper.showShortToast(ResourceUtils.getString(2131887138));
                return;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            float ratio = h * 1.0f / w;
            Bitmap resizeBitmap = BitmapUtils.resizeBitmap(bitmap, maxWidth, (int) (maxWidth * ratio));
            trackBitmap(resizeBitmap);
            recordPhotoPath(imageUri);
            int startSelection = getSelectionStart();
            SpanUtils spanUtils = new SpanUtils();
            spanUtils.appendLine();
            spanUtils.appendImage(imageUri, resizeBitmap, getOnPhotoSpanClickListener());
            spanUtils.appendLine();
            SpannedText spannedText = spanUtils.create();
            Editable editable = getText();
            if (editable != null) {
                try {
                    editable.insert(startSelection, spannedText);
                } catch (Exception e) {
                }
            }
        }
    }

    public void toggleTodo(){
        int currentSelection = getSelectionStart();
        String currentLine = EditTextHelper.getCurrentLine(this);
        Spanned currentLineSpan = (Spanned) EditTextHelper.getCurrentLineSequence(this);
        if (hasCustomSpans(currentLineSpan)){
            ToastHelper.showShortToast(ResourceUtils.getString(2131887148));
            return;
        }
        // The style spans are read from the line before the text is replaced. The replace discards
        // them from the editable, and these arrays are what updateSpanStyles re-applies at the
        // end.
        NoteBoldSpan[] tempBoldSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] tempItalicSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] tempUnderlineSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] tempDelLineSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteDelLineStyleSpan.class);
        TextColorSpan[] tempColorSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), TextColorSpan.class);
        TextBgColorSpan[] tempBgColorSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] tempSizeSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteAbsoluteSizeSpan.class);
        NoteAlignmentSpan.MyStand[] tempGravitySpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteAlignmentSpan.MyStand.class);
        ColorBarSpan[] tempColorBarSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), ColorBarSpan.class);
        Editable editable = getText();
        // The "[×]" test comes first, so a line holding both markers takes this branch and only
        // its "[×]" markers are removed.
        if (currentLine.contains("[×]")){
            String newLine = currentLine.replace("[×] ", "").replace("[×]", "");
            if (editable != null){
                try {
                    // 1.替换显示的文字
                    editable.replace(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, newLine);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Alignment and color-bar spans are removed rather than shifted. They are still
                // passed to updateSpanStyles afterwards.
                if (tempGravitySpans != null){
                    for (NoteAlignmentSpan.MyStand keepBoldSpan : tempGravitySpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }
                if (tempColorBarSpans != null){
                    for (ColorBarSpan keepBoldSpan : tempColorBarSpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }
                // 2.恢复之前的样式
                if (tempBoldSpans != null){
                    for (NoteBoldSpan keepBoldSpan : tempBoldSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempItalicSpans != null){
                    for (NoteItalicStyleSpan keepBoldSpan : tempItalicSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempUnderlineSpans != null){
                    for (NoteUnderlineSpan keepBoldSpan : tempUnderlineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempDelLineSpans != null){
                    for (NoteDelLineStyleSpan keepBoldSpan : tempDelLineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempColorSpans != null){
                    for (TextColorSpan keepBoldSpan : tempColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempBgColorSpans != null){
                    for (TextBgColorSpan keepBoldSpan : tempBgColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempSizeSpans != null){
                    for (NoteAbsoluteSizeSpan tempSizeSpan : tempSizeSpans) {
                        tempSizeSpan.setStart(tempSizeSpan.getStart() - 3);
                        tempSizeSpan.setEnd(tempSizeSpan.getEnd() - 3);
                    }
                }
            }
        } else if (currentLine.contains("[√]")) {
            // "[×]" markers are stripped here too, in case a checked line also carries one.
            String newLine = currentLine.replace("[×] ", "").replace("[×]", "").replace("[√] ", "").replace("[√]", "");
            if (editable != null){
                try {
                    // 1.替换显示的文字
                    editable.replace(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, newLine);
                } catch (Exception e){
                  e.printStackTrace();
                }
                if (tempGravitySpans != null){
                    for (NoteAlignmentSpan.MyStand keepBoldSpan : tempGravitySpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }
                if (tempColorBarSpans != null){
                    for (ColorBarSpan keepBoldSpan : tempColorBarSpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }
                // 2.恢复之前的样式
                if (tempBoldSpans != null){
                    for (NoteBoldSpan keepBoldSpan : tempBoldSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempItalicSpans != null){
                    for (NoteItalicStyleSpan keepBoldSpan : tempItalicSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempUnderlineSpans != null){
                    for (NoteUnderlineSpan keepBoldSpan : tempUnderlineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempDelLineSpans != null){
                    for (NoteDelLineStyleSpan keepBoldSpan : tempDelLineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempColorSpans != null){
                    for (TextColorSpan keepBoldSpan : tempColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempBgColorSpans != null){
                    for (TextBgColorSpan keepBoldSpan : tempBgColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempSizeSpans != null){
                    for (NoteAbsoluteSizeSpan tempSizeSpan : tempSizeSpans) {
                        tempSizeSpan.setStart(tempSizeSpan.getStart() - 3);
                        tempSizeSpan.setEnd(tempSizeSpan.getEnd() - 3);
                    }
                }
            }
        } else {
            // 如果前面有序号或标题，就清除它们
            if (editable != null){
                int lineStart = EditTextHelper.getLineStart(this);
                // 0.清除对齐Span
                if (tempGravitySpans != null){
                    for (NoteAlignmentSpan.MyStand keepBoldSpan : tempGravitySpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }
                if (tempColorBarSpans != null){
                    for (ColorBarSpan keepBoldSpan : tempColorBarSpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }

                // 1.清除Title相关的Span
                TitleBoldStyleSpan[] boldSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), TitleBoldStyleSpan.class);
                if (boldSpans != null){
                    for (TitleBoldStyleSpan boldSpan : boldSpans) {
                        editable.removeSpan(boldSpan);
                    }
                }
                TitleAbsoluteSizeSpan[] sizeSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), TitleAbsoluteSizeSpan.class);
                if (sizeSpans != null){
                    for (TitleAbsoluteSizeSpan sizeSpan : sizeSpans){
                        editable.removeSpan(sizeSpan);
                    }
                }
                // 2.清除列表的Span
                BulletSpan[] bulletSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), BulletSpan.class);
                if (bulletSpans != null){
                    for (BulletSpan bulletSpan : bulletSpans) {
                        editable.removeSpan(bulletSpan);
                    }
                }
                BulletLeadingMarginSpan[] bulletLeadingMarginSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), BulletLeadingMarginSpan.class);
                if (bulletLeadingMarginSpans != null){
                    for (BulletLeadingMarginSpan bulletLeadingMarginSpan : bulletLeadingMarginSpans){
                        editable.removeSpan(bulletLeadingMarginSpan);
                    }
                }
                // 2.替换显示的文字
                StringBuilder sb = new StringBuilder();
                // The marker is always 3 characters. The optional space after it is controlled by
                // a preference that defaults to on.
                sb.append("[×]");
                if (PrefsUtils.getBoolean2("sp_key_of_is_todo_space", true)){
                    sb.append(" ");
                }
                sb.append(currentLine.replace("• ", "").replace("ol、 ", ""));
                String newLine = sb.toString();
                // 3.创建新的Span
                SpannableString checkLine = new SpannableString(newLine);
                // The listener reads the span's tip. "[×]" means the item is unchecked and the
                // click checks it; anything else unchecks it. undoing is cleared first so the
                // toggle's own edit is recorded.
                CheckboxSpan confirmBoxSpan = new CheckboxSpan("[×]", currentSelection, new CheckboxSpan.OnCheckboxClickListener() {
                    @Override
                    public void onTodoClick(View widget, String tip, int pos) {
                        undoing = false;
                        if (tip != null && tip.equals("[×]")) {
                            // 要勾选
                            try {
                                toggleCheckItem(true, pos);
                                playToggleSound(true);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else {
                            // 要取消
                            try {
                                toggleCheckItem(false, pos);
                                playToggleSound(false);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                });
                try {
                    // Both the click span and the image span cover offsets 0..3, exactly the
                    // marker characters. The flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text
                    // typed at either edge does not join the marker.
                    checkLine.setSpan(confirmBoxSpan, 0, 3, 33);
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    checkLine.setSpan(new CheckBoxImageSpan(com.qmuiteam.qmui.R.drawable.cb_normal, 2, speaking), 0, 3, 33);
                } catch (Exception e){
                    e.printStackTrace();
                }

                // 已经是空行，增加待办项
                if (currentLine.length() == 0){
                    int start = EditTextHelper.getLineStart(this);
                    try {
                        getText().replace(start, start, checkLine);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // 不为空行，要清除前面的文字
                    try {
                        getText().replace(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, checkLine);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Offsets shift by the length change of the line. For example, "ab" becomes "[×]
                // ab", a difference of -4, so a span at 0..2 moves to 4..6. Removing a "• " prefix
                // reduces the shift by 2.
                if (tempBoldSpans != null){
                    for (NoteBoldSpan keepBoldSpan : tempBoldSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempItalicSpans != null){
                    for (NoteItalicStyleSpan keepBoldSpan : tempItalicSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempUnderlineSpans != null){
                    for (NoteUnderlineSpan keepBoldSpan : tempUnderlineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempDelLineSpans != null){
                    for (NoteDelLineStyleSpan keepBoldSpan : tempDelLineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempColorSpans != null){
                    for (TextColorSpan keepBoldSpan : tempColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempBgColorSpans != null){
                    for (TextBgColorSpan keepBoldSpan : tempBgColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempSizeSpans != null){
                    for (NoteAbsoluteSizeSpan tempSizeSpan : tempSizeSpans) {
                        tempSizeSpan.setStart(tempSizeSpan.getStart() - (currentLine.length() - newLine.length()));
                        tempSizeSpan.setEnd(tempSizeSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
            }
        }
        // The cursor moves to just past the end of the resulting line. This is measured after the
        // edit, so it reflects the new line length.
        int nextPosition = EditTextHelper.getLineEnd(this) + 1;
        try {
            setSelection(nextPosition);
            // updateSpanStyles runs after setSelection inside the same try. If the selection
            // throws, the styles are not re-applied.
            updateSpanStyles(editable.toString().trim(), editable, tempBoldSpans, tempItalicSpans, tempColorSpans, tempBgColorSpans, tempSizeSpans, tempUnderlineSpans, tempDelLineSpans, tempColorBarSpans);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The same stored pitch (default 5) feeds both engines. The first receives it as a string.
     * TextToSpeech receives value/5, clamped at 2, so 5 gives 1.0, 3 gives 0.6, and 10 or more
     * gives 2.0.
     */
    public void applySpeechPitch() {
        try {
            if (speechSynthesizer != null) {
                speechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, PrefsUtils.getIntOrDefault("sp_key_of_speech_pitch",5) + "");
            }
            if (textToSpeech != null) {
                float progress = PrefsUtils.getIntOrDefault("sp_key_of_speech_pitch", 5) / 5f;
                if (progress > 2) {
                    progress = 2;
                }
                textToSpeech.setPitch(progress);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inserts at the given position p instead of at the selection. Nothing is inserted when the
     * resize returns null, although the bitmap is still passed to trackBitmap.
     */
    public void insertPhotoAt(int p, final String imageUri, Bitmap bitmap) {
        if (containsKeyword(imageUri)) {
            return;
        }
        if (bitmap == null) {
            ToastHelper.showShortToast(ResourceUtils.getString(2131887138));
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float ratio = h * 1.0f / w;
        int maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        Bitmap resizeBitmap = BitmapUtils.resizeBitmap(bitmap, maxWidth, (int) (maxWidth * ratio));
        trackBitmap(resizeBitmap);
        SpanUtils spanUtils = new SpanUtils();
        // The leading line break is appended before the null check. It is discarded with the
        // builder when no image is produced.
        spanUtils.appendLine();
        if (resizeBitmap != null) {
            recordPhotoPath(imageUri);
            spanUtils.appendImage(imageUri, resizeBitmap, getOnPhotoSpanClickListener());
            spanUtils.appendLine();
            SpannedText spannedText = spanUtils.create();
            int startSelection = p;
            Editable editable = getText();
            if (editable != null) {
                try {
                    editable.insert(startSelection, spannedText);
                } catch (Exception e) {
                }
            }
        }
    }
}
