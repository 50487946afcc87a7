package me.zhouzhuo810.zznote.widget;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import androidx.appcompat.widget.AppCompatEditText;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.yanzhenjie.andserver.util.StringUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.common.bean.NoteTitleEntity;
import me.zhouzhuo810.zznote.event.ChooseBgColorEvent;
import me.zhouzhuo810.zznote.event.ChooseGapLineEvent;
import me.zhouzhuo810.zznote.event.ColorCodeEvent;
import me.zhouzhuo810.zznote.event.FindAndReplaceEvent;
import me.zhouzhuo810.zznote.event.SaveEvent;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.SdkVersionUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.span.BoldStyleSpan;
import me.zhouzhuo810.zznote.widget.span.NoteAbsoluteSizeSpan;
import me.zhouzhuo810.zznote.widget.span.NoteUnderlineSpan;
import me.zhouzhuo810.zznote.widget.span.RedForegroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.SignBackgroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.SignForegroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.TextBgColorSpan;
import me.zhouzhuo810.zznote.widget.span.TextColorSpan;
import me.zhouzhuo810.zznote.widget.span.TitleBoldStyleSpan;

public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchController {

    private boolean isReadOnly;

    private WeakReference activityRef;

    //键盘打开高度
    private int keyboardHeight;

    private boolean drawPageLine = false;
    private boolean autoIndent = false;
    private boolean selectionFixed = false;

    // 批量修改文本期间为 true
    private boolean dirty = false;

    private int editMode = 0;
    private boolean speaking = false;
    private boolean speechPaused = false;

    // 为 true 时不滚动到指定位置
    private boolean formatPending = false;


    /**
     * 缩进段落
     * @param indentBlankCount 缩进空格字符个数，1单个空格，2两个空格
     */
    public void indentParagraphs(int indentBlankCount) {

        // 保存当前状态到撤回栈
        try {
            Editable editable = getText();
            if (editable != null) {
                pushUndo(getSelectionStart(), copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // 先去除各行的行首缩进
        trimBlankLines(false);

        // dirty marks a batch edit for the whole loop. The early returns below leave it set to
        // true.
        dirty = true;

        Editable editable = getText();
        if (editable != null) {
            String val = editable.toString();
            if (val.isEmpty()) {
                return;
            }

            // 统计末尾的换行
            int blankCount = 0;
            for (int i = 0; i < val.length(); i++) {
                String last = val.substring(val.length() - i - 1, val.length() - i);
                if (last.equals("\n")) {
                    blankCount++;
                } else {
                    break;
                }
            }

            // 去除末尾的换行
            for (int i = 0; i < blankCount; i++) {
                editable.delete(editable.length() - 1, editable.length());
            }

            val = editable.toString();
            if (val.isEmpty()) {
                return;
            }
            String[] lines = val.split("\n");

            // The lines are walked from last to first, so an insert or delete in a later line
            // never shifts the offsets of the earlier lines still to be processed. lineStartOffset
            // starts at the last character of the text. It moves back by the line length plus one
            // for its newline. For example, with "ab\ncd" (length 5), it starts at 4 for "cd" and
            // then moves to 4-2-1=1 for "ab".
            int lineStartOffset = val.length() - 1;
            for (int i = lines.length - 1 ; i >= 0; i--) {
                String line = lines[i];
                // An empty line is skipped, but the offset still moves back by 1 for its newline
                // at the bottom of the loop.
                if (!line.isEmpty()) {
                    if (lineStartOffset >= 0 && lineStartOffset < val.length()) {

                        int startIdx = EditTextHelper.findLineStart(this, lineStartOffset);

                        // A line that is only whitespace takes the else branch and is replaced
                        // outright by the indent.
                        int trimLen = StringUtils.trimWhitespace(line).length();
                        if (trimLen > 0) {

                            //排除待办、有序列表、无序列表、图片、表格、思维导图和受保护的区域，不要缩进
                            if (!line.startsWith("[×]") && !line.startsWith("[√]")
                                    && !line.startsWith("ol、 ") && !line.startsWith("• ")
                                    && !line.startsWith("<img>") && !line.startsWith("</img>")
                                    && !line.startsWith("<table>") && !line.startsWith("</table>")
                                    && !line.startsWith("<mindMap>") && !line.startsWith("</mindMap>")
                                    && !isProtectedRange(editable, lineStartOffset, lineStartOffset + line.length())
                            ) {
                                // A four-character full-width indent is cut to two characters.
                                // That indent is left by some other path, since trimBlankLines has
                                // already removed leading indents.
                                if (line.startsWith("　　　　")) {
                                    // 四格缩进的段落删去两格
                                    editable.delete(startIdx, startIdx + 2);
                                } else if (!line.startsWith(indentBlankCount == 1 ? "　" : "　　")) {
                                    try {
                                        editable.insert(startIdx, indentBlankCount == 1 ? "　" : "　　");
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {
                            int endIdx = startIdx + line.length();
                            // 只含空白的行替换为缩进
                            editable.replace(startIdx, endIdx, indentBlankCount == 1 ? "　" : "　　");
                        }

                    }
                }

                // The -1 accounts for the newline that split removed. It must run even for skipped
                // lines, or every earlier offset goes wrong.
                lineStartOffset = lineStartOffset - line.length() - 1;
            }
        }

        dirty = false;

    }


    /**
     * 添加红色字体
     *
     * @param flag  为 true 时选中内容已带有标记，不再添加标记
     * @param clear 选中内容已有红色字体时是否提示
     */
    public void applyRedColor(final int start, final int end, int color, boolean flag, boolean clear) {
        Editable editable = this.getText();
        if (null != editable) {
            if (start != end) {
                // 如果选取的光标位置不一样，则可能有选择内容
                int selectStartTemp = start;
                int selectEndTemp = end;
                if (start > end) {
                    // 让选取的起始位置总是在结束位置之前
                    selectStartTemp = end;
                    selectEndTemp = start;
                }

                boolean hasRedSpan = hasRedSpan(editable, selectStartTemp, selectEndTemp);
                if (hasRedSpan) {
                    if (clear) {
                        ToastHelper.showShortToast(ResourceUtils.getString(2131886428));
                    }
                    return;
                }

                CharSequence cs = editable.subSequence(selectStartTemp, selectEndTemp);
                // When flag is true, the selected text is expected to already hold the 3-char
                // "<c>" and 4-char "</c>". The span therefore covers builder.length()-4 minus 3
                // characters. A selection shorter than 7 characters would give a span end before
                // its start.
                if (flag) {
                    SpannableStringBuilder builder = new SpannedText(cs);
                    RedForegroundColorSpan fcs = new RedForegroundColorSpan(color);
                    builder.setSpan(fcs, 3, builder.length() - 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    try {
                        editable.replace(selectStartTemp, selectEndTemp, builder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Tags inside the selection are stripped first so tags do not nest. For
                    // example, "a<c>b</c>" becomes "<c>ab</c>", and the span then covers offsets 3
                    // to 5.
                    String curStr = cs.toString().replace("<c>", "").replace("</c>", "");
                    SpannableStringBuilder builder = new SpannedText("<c>" + curStr + "</c>");

                    RedForegroundColorSpan fcs = new RedForegroundColorSpan(color);
                    builder.setSpan(fcs, 3, builder.length() - 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    try {
                        editable.replace(selectStartTemp, selectEndTemp, builder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // When images are present, replacing the text does not rebuild them, so the
                    // whole formatted text is loaded again.
                    if (editable.toString().contains("<img>") && editable.toString().contains("</img>")) {
                        // 重新加载文本
                        loadFormattedText(editable.toString());
                    }
                }
            } else {
                // 没有选取内容，移除选择的颜色
                removeRedSpans();
            }
        }
    }




    @Override
    public boolean bringPointIntoView(int offset) {
        // Suppresses the framework's auto-scroll to the cursor while formatting is pending, so a
        // reformat does not make the view jump.
        if (formatPending) return false;
        return super.bringPointIntoView(offset);
    }


    @Override
    public boolean isRegular() {
        return isReadOnly;
    }


    /**
     * 查询文字位置，忽略大小写
     */
    public int findTextIndex(String target) {
        int idx = -1;
        if (TextUtils.isEmpty(target)) {
            return idx;
        }

        // 忽略特殊标记
        if ("[×]".equals(target)) {
            return idx;
        }
        if ("[√]".equals(target)) {
            return idx;
        }
        if ("ol、 ".equals(target)) {
            return idx;
        }
        if ("• ".equals(target)) {
            return idx;
        }
        if ("<img>".equals(target)) {
            return idx;
        }
        if ("</img>".equals(target)) {
            return idx;
        }
        if ("<table>".equals(target)) {
            return idx;
        }
        if ("</table>".equals(target)) {
            return idx;
        }
        if ("<mindMap>".equals(target)) {
            return idx;
        }
        if ("</mindMap>".equals(target)) {
            return idx;
        }
        if ("</c>".equals(target)) {
            return idx;
        }
        if ("<c>".equals(target)) {
            return idx;
        }

        Editable editable = this.getText();
        if (null != editable) {
            //全文，且文字全小写
            String text = editable.toString().toLowerCase();

            // The copy is identical to text. The contains check and the indexOf both give the
            // first match.
            String fullTextCopy = text.substring(0);

            target = target.toLowerCase();

            if (fullTextCopy.contains(target)) {
                idx = text.indexOf(target, 0);
            }
        }

        return idx;
    }



    /**
     * Puts a space between runs of CJK ideographs (U+4E00–U+9FA5) and ASCII letters or digits, in
     * both orders. For example, "中文abc测试" becomes "中文 abc 测试". Styles are saved before setText and
     * restored after, because setText drops all spans.
     */
    public void spaceOutChineseAndLatin() {
        Editable editable = this.getText();
        saveNoteStyles();
        if (editable != null) {
            String content = editable.toString();
            String newContent;
            if (!content.isEmpty()) {
                newContent = content.replaceAll("([\\u4e00-\\u9fa5]+)([\\da-zA-Z]+)", "$1 $2")
                        .replaceAll("([\\da-zA-Z]+)([\\u4e00-\\u9fa5]+)", "$1 $2");
                setText(newContent);
                loadFormattedText(newContent);
                applyMarkupTags(newContent);
                restoreStyles();
            }
        }
    }

    public void underlineSelection() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        applyUnderline(start, end, true);
    }

    @Override
    public int clearSpans(Spannable sp) {
        int start = -1;
        if (sp != null) {
            int length = sp.length();
            // 移除搜索标记的文字颜色
            SignForegroundColorSpan[] spans = sp.getSpans(0, length, SignForegroundColorSpan.class);
            for (SignForegroundColorSpan span : spans) {
                if (start <= 0) {
                    start = sp.getSpanStart(span);
                }
                sp.removeSpan(span);
            }
            // 需要移除衍生的文字背景色
            SignBackgroundColorSpan[] backgroundColorSpansPlus = sp.getSpans(0, sp.length(), SignBackgroundColorSpan.class);
            for (SignBackgroundColorSpan backgroundColorSpanPlus : backgroundColorSpansPlus) {
                sp.removeSpan(backgroundColorSpanPlus);
            }
        }

        return start;
    }


    /**
     * 获取选区内的字体大小，没有则返回默认字体大小
     */
    public int getFontSizeAt(int start, int end) {
        int size = PrefsUtils.getIntOrDefault("sp_key_of_note_last_choose_font_size"
                , PrefsUtils.getIntOrDefault("sp_key_of_note_font_size", 18));

        if (start != end) {
            if (start > end) {
                // 让选取的起始位置总是在结束位置之前
                int tempStart = start;
                int tempEnd = end;
                start = tempEnd;
                end = tempStart;
            }
            Spanned editable = this.getText();
            if (editable != null) {
                NoteAbsoluteSizeSpan[] spans = editable.getSpans(start, end, NoteAbsoluteSizeSpan.class);
                if (spans != null && spans.length > 0) {
                    return spans[0].getSize();
                }
            }
        }
        return size;
    }

    /**
     * 移除空行
     */
    public void removeEmptyLines() {

        // 保存当前状态到撤回栈
        try {
            Editable editable = getText();
            if (editable != null) {
                pushUndo(getSelectionStart(), copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dirty = true;

        Editable editable = this.getText();
        if (editable != null) {
            // Works on layout lines, which are visual lines, not paragraphs. It returns early,
            // leaving dirty true, if the view has not been laid out yet.
            Layout layout = getLayout();
            if (null == layout) {
                return;
            }
            int lineCount = layout.getLineCount();
            // The loop goes from bottom to top, so deleting a line never invalidates the start
            // offsets of the lines above it.
            for (int i = lineCount - 1; i >= 0; i--) {
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                CharSequence cs = editable.subSequence(lineStart, lineEnd);
                String val = cs.toString();
                if (stripWhitespace(val).length() == 0) {
                    editable.delete(lineStart, lineEnd);
                }
            }
        }

        dirty = false;

    }


    /**
     * Gives a background colour to the selection, replacing older background spans. With
     * noteStyles set, an undo state is saved and the selection is restored afterwards.
     */
    public void applyBgColor(int start, int end, int color, long noteId, boolean noteStyles) {
        if (start != end) {
            // 如果选取的光标位置不一样，则可能有选择内容
            int selectStartTemp = start;
            int selectEndTemp = end;
            if (start > end) {
                // 让选取的起始位置总是在结束位置之前
                selectStartTemp = end;
                selectEndTemp = start;
            }
            Editable editable = getText();
            if (editable != null) {

                if (noteStyles) saveUndoState();

                // 先移除选取内部的背景色
                TextBgColorSpan[] spans = editable.getSpans(selectStartTemp, selectEndTemp, TextBgColorSpan.class);
                if (spans != null) {


                    for (TextBgColorSpan span : spans) {

                        int spanStart = span.getStart();
                        int spanEnd = span.getEnd();

                        if (spanStart > spanEnd) {
                            // 让选取的起始位置总是在结束位置之前
                            int tempStart = spanStart;
                            int tempEnd = spanEnd;
                            spanStart = tempEnd;
                            spanEnd = tempStart;
                        }

                        // The second operand tests the span end against the selection end, and the
                        // first tests the selection start against the span start, so the removed
                        // spans are those that start before the selection and end inside it.
                        if (selectStartTemp >= spanStart && spanEnd <= selectEndTemp) {
                            editable.removeSpan(span);
                        }

                    }
                }

                TextBgColorSpan span = new TextBgColorSpan(color);
                span.setId(noteId);
                span.setStart(selectStartTemp);
                span.setEnd(selectEndTemp);
                try {
                    editable.setSpan(span, selectStartTemp, selectEndTemp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (noteStyles) {
                        setSelection(selectStartTemp, selectEndTemp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 没有选取内容，移除选择的背景色
            removeBgColorAtSelection();
        }
    }



    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Ctrl shortcuts. Cases that return true consume the key. Ctrl+K and, when nothing is
        // copied, Ctrl+X still fall through to the default handling.
        if (event.isCtrlPressed()) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_F:
                    if (event.isShiftPressed()) {
                        // 设置样式
                        EditTextHelper.showEditorActionDialog(this, (BaseActivity) activityRef.get());
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_TAB:
                    // 添加首行缩进
                    try {
                        addIndent();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return true;

                case KeyEvent.KEYCODE_A:
                    if (event.isShiftPressed()) {
                        EventUtils.post(new ChooseBgColorEvent(false));
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_B:
                    if (event.isShiftPressed()) {
                        EventUtils.post(new ChooseBgColorEvent(true));
                    } else {
                        // 添加加粗样式
                        try {
                            setBoldSelection();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_C:
                    if (event.isShiftPressed()) {
                        // 选择文字颜色
                        EventUtils.post(new ColorCodeEvent());
                    } else {
                        copySelection();
                    }
                    return true;

                case KeyEvent.KEYCODE_D:
                    if (event.isShiftPressed()) {
                        handleCtrlShiftD();
                    } else {
                        handleCtrlD();
                    }
                    return true;

                case KeyEvent.KEYCODE_I:
                    // 添加倾斜样式
                    try {
                        toggleItalicSelection();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return true;

                case KeyEvent.KEYCODE_J:
                    handleCtrlJ(false);
                    return true;

                case KeyEvent.KEYCODE_K:
                    handleCtrlK();
                    break;

                case KeyEvent.KEYCODE_L:
                    if (event.isShiftPressed()) {
                        EventUtils.post(new ChooseGapLineEvent());
                    } else {
                        try {
                            insertGapLine();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_R:
                    // 查询和替换
                    EventUtils.post(new FindAndReplaceEvent());
                    return true;

                case KeyEvent.KEYCODE_S:
                    // 保存笔记
                    EventUtils.post(new SaveEvent());
                    return true;

                case KeyEvent.KEYCODE_T:
                    if (event.isShiftPressed()) {
                        toggleTodo();
                    } else {
                        // 添加当前时间
                        EditTextHelper.insertTimeText(this, false);
                    }
                    return true;

                case KeyEvent.KEYCODE_U:
                    if (event.isShiftPressed()) {
                        handleCtrlShiftU();
                    } else {
                        // 添加下划线样式
                        try {
                            underlineSelection();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_V:
                    // 粘贴
                    try {
                        pasteFromClipboard();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;

                case KeyEvent.KEYCODE_W:
                    try {
                        handleCtrlW();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return true;

                case KeyEvent.KEYCODE_X:
                    // 剪切选中文本
                    if (copySelection()) {
                        deleteSelection();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_Y:
                    try {
                        handleCtrlY();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return true;

                case KeyEvent.KEYCODE_Z:
                    if (event.isShiftPressed()) {
                        redo();
                    } else {
                        undo();
                    }
                    return true;

                default:
                    break;
            }
        } else if (event.isShiftPressed() && event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
            // 减少首行缩进
            try {
                removeIndent();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            // 分发触摸事件出错时不崩溃
            e.printStackTrace();
            // The exception is swallowed and the event is reported as handled, so a failure in the
            // text view's touch handling does not crash the editor.
            return true;
        }
    }

    @Override
    public int indexOfMatch(String text, boolean scroll) {
        int idx = -1;
        if (TextUtils.isEmpty(text)) {
            return idx;
        }

        // 忽略特殊标记
        if ("[×]".equals(text)) {
            return idx;
        }
        if ("[√]".equals(text)) {
            return idx;
        }
        if ("ol、 ".equals(text)) {
            return idx;
        }
        if ("• ".equals(text)) {
            return idx;
        }
        if ("<img>".equals(text)) {
            return idx;
        }
        if ("</img>".equals(text)) {
            return idx;
        }
        if ("<table>".equals(text)) {
            return idx;
        }
        if ("</table>".equals(text)) {
            return idx;
        }
        if ("<mindMap>".equals(text)) {
            return idx;
        }
        if ("</mindMap>".equals(text)) {
            return idx;
        }
        if ("</c>".equals(text)) {
            return idx;
        }
        if ("<c>".equals(text)) {
            return idx;
        }

        if (scroll) {
            idx = findNextMatch(text);
        } else {
            idx = findNext(text);
        }
        return idx;
    }


    /**
     * 视图刷新
     */
    public void refreshText() {
        // 满足版本条件或长度超过20000时不刷新
        if (SdkVersionUtils.isAndroid11OrLater() || length() > 20000) {
            return;
        }
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            // 只有未选中内容才进行刷新
            try {
                setText(getText());
                setSelection(start, end);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Removes every ASCII space. Full-width spaces used as indents are kept. Styles are saved and
     * restored around setText.
     */
    public void removeSpaces() {
        Editable editable = this.getText();
        saveNoteStyles();
        if (editable != null) {
            String content = editable.toString();
            String newContent;
            if (!content.isEmpty()) {
                newContent = content.replace(" ", "");
                setText(newContent);
                loadFormattedText(newContent);
                applyMarkupTags(newContent);
                restoreStyles();
            }
        }
    }

    /**
     * 添加文字颜色
     *
     * @param noteId     noteId
     * @param noteStyles 是否针对笔记样式处理
     */
    public void applyTextColor(int start, int end, int color, long noteId, boolean noteStyles) {
        if (start != end) {
            // 如果选取的光标位置不一样，则可能有选择内容
            int selectStartTemp = start;
            int selectEndTemp = end;
            if (start > end) {
                // 让选取的起始位置总是在结束位置之前
                selectStartTemp = end;
                selectEndTemp = start;
            }

            Editable editable = getText();
            if (editable != null) {

                if (noteStyles) saveUndoState();

                // 先移除选取内部的文字颜色
                TextColorSpan[] spans = editable.getSpans(selectStartTemp, selectEndTemp, TextColorSpan.class);
                if (spans != null) {
                    for (TextColorSpan span : spans) {

                        int spanStart = span.getStart();
                        int spanEnd = span.getEnd();

                        if (spanStart > spanEnd) {
                            // 让选取的起始位置总是在结束位置之前
                            int tempStart = spanStart;
                            int tempEnd = spanEnd;
                            spanStart = tempEnd;
                            spanEnd = tempStart;
                        }

                        if (selectStartTemp >= spanStart && spanEnd <= selectEndTemp) {
                            editable.removeSpan(span);
                        }

                    }
                }

                TextColorSpan span = new TextColorSpan(color);
                span.setId(noteId);
                span.setStart(selectStartTemp);
                span.setEnd(selectEndTemp);
                try {
                    editable.setSpan(span, selectStartTemp, selectEndTemp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (noteStyles) {
                        setSelection(selectStartTemp, selectEndTemp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 没有选取内容，移除选择的颜色
            removeTextColorAtSelection();
            // 移除红色字体
            removeRedSpans();
        }
    }

    // 去除各行行首缩进，并保存撤回状态
    public void trimBlankLinesAll() {
        trimBlankLines(true);
    }


    /**
     * 应用下划线
     *
     * @param noteStyles 是否针对笔记样式处理
     */
    public void applyUnderline(int start, int end, boolean noteStyles) {
        if (start != end) {
            // 如果选取的光标位置不一样，则可能有选择内容
            int selectStartTemp = start;
            int selectEndTemp = end;
            if (start > end) {
                // 让选取的起始位置总是在结束位置之前
                selectStartTemp = end;
                selectEndTemp = start;
            }
            Spannable editable = getText();
            if (editable != null) {

                if (noteStyles) saveUndoState();

                if (noteStyles && removeUnderlineInRange(selectStartTemp, selectEndTemp)) {
                    return;
                }

                NoteUnderlineSpan span = new NoteUnderlineSpan();
                span.setStart(selectStartTemp);
                span.setEnd(selectEndTemp);
                try {
                    editable.setSpan(span, selectStartTemp, selectEndTemp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (noteStyles) {
                        setSelection(selectStartTemp, selectEndTemp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!removeUnderlineInRange(start, end)) {
                if (noteStyles) {
                    ToastHelper.showShortToast(ResourceUtils.getString(2131886526));
                }
            }
        }
    }

    /**
     * 移除光标处的加粗效果及其标记
     */
    public void removeBoldSpan() {
        // Uses the cursor only. Each bold span found there is removed along with its surrounding
        // 3-char opening tag and 4-char closing tag. The text in between is put back as plain
        // text.
        int start = getSelectionStart();
        int end = start;

        Editable editable = this.getText();
        if (editable != null) {

            BoldStyleSpan[] spans = editable.getSpans(start, end, BoldStyleSpan.class);
            if (spans != null) {
                // Replacing text shifts the offsets of later spans. Each span's offsets are read
                // again from editable before its own replace.
                for (BoldStyleSpan span : spans) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    CharSequence cs = editable.subSequence(spanStart, spanEnd);
                    editable.removeSpan(span);
                    // Offsets assume the bold tags sit right next to the span. A span at the start
                    // of the text would give a negative index.
                    editable.replace(spanStart - 3, spanEnd + 4, cs.toString());
                }
            }
        }
    }


    /**
     * Strips the leading indent of every layout line, bottom to top, so deletions do not shift
     * lines not yet handled. An undo state is pushed only when undo is true. The method returns
     * early, leaving dirty true, if there is no layout.
     */
    public void trimBlankLines(boolean undo) {

        try {
            Editable editable = getText();
            if (editable != null && undo) {
                pushUndo(getSelectionStart(), copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 去除行首缩进
        dirty = true;

        Editable editable = this.getText();
        if (editable != null) {
            Layout layout = getLayout();
            if (null == layout) {
                return;
            }
            int lineCount = layout.getLineCount();
            for (int i = lineCount - 1; i >= 0; i--) {
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                CharSequence cs = editable.subSequence(lineStart, lineEnd);
                if (cs.length() > 0) {
                    CharSequence indent = EditTextHelper.getLeadingIndent(cs, 0, cs.length());
                    int indentLength = indent.length();
                    if (indentLength > 0) {
                        editable.delete(lineStart, lineStart + indentLength);
                    }
                }
            }

        }

        dirty = false;

    }


    public int getSearchSignIndex(String text) {
        // With search marking disabled in settings, 0 is returned without marking anything.
        if (!PrefsUtils.getBoolean2("sp_key_of_is_enable_search_sign", true)) {
            return 0;
        }
        return markSearchResults(text, false);
    }

    /**
     * 获取所有标题，按位置排序
     */
    public List<NoteTitleEntity> getAllTitles() {
        Editable ed = this.getText();
        if (ed != null) {
            int length = ed.length();

            TitleBoldStyleSpan[] spans = ed.getSpans(0, length, TitleBoldStyleSpan.class);
            if (spans != null) {
                List<NoteTitleEntity> titles = new ArrayList<>();
                for (TitleBoldStyleSpan span : spans) {
                    int start = ed.getSpanStart(span);
                    int end = ed.getSpanEnd(span);
                    if (start > end) {
                        int temp = start;
                        start = end;
                        end = temp;
                    }
                    CharSequence cs = ed.subSequence(start, end);
                    String content = cs.toString();
                    titles.add(new NoteTitleEntity(content, start, end));
                }

                Collections.sort(titles, new Comparator<NoteTitleEntity>() {
                    @Override
                    public int compare(NoteTitleEntity t1, NoteTitleEntity t2) {
                        if (t1.getStart() == t2.getStart()) return 0;

                        return t1.getStart() > t2.getStart() ? 1 : -1;
                    }
                });
                return titles;
            }
        }
        return null;
    }


    public CharSequence getCurLineSeq() {
        return EditTextHelper.getCurrentLineSequence(this);
    }

    public String getCurLineText() {
        return EditTextHelper.getCurrentLine(this);
    }


    @Override
    public int[] getFirstSearchSpanIndex() {
        Editable editable = this.getText();
        if (editable != null) {
            int length = editable.length();
            SignForegroundColorSpan[] spans = editable.getSpans(0, length, SignForegroundColorSpan.class);
            // getSpans gives no order by position, so the "first" span is whichever one is
            // returned first, not always the earliest in the text. The min and max guard against a
            // reversed span.
            if (spans.length > 0) {
                SignForegroundColorSpan span = spans[0];
                int start = editable.getSpanStart(span);
                int end = editable.getSpanEnd(span);
                return new int[]{Math.min(start, end), Math.max(start, end)};
            }
        }
        return null;
    }


    public int getKeyboardHeight() {
        return keyboardHeight;
    }



}
