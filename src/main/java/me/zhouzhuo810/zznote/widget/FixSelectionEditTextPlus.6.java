package me.zhouzhuo810.zznote.widget;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import androidx.appcompat.widget.AppCompatEditText;
import com.baidu.tts.client.SpeechSynthesizerListener;

import app.jalvovia.BulletLeadingMarginSpan;
import app.jalvovia.CheckBoxImageSpan;
import app.jalvovia.CheckboxSpan;
import app.jalvovia.ColorBarSpan;
import app.jalvovia.IndexedClickableSpan;
import app.jalvovia.ItemClickableSpan;
import app.jalvovia.MediaImageSpan;
import app.jalvovia.PositionClickableSpan;
import app.jalvovia.AttachmentImageSpan;
import app.jalvovia.TagSpan;
import java.util.Stack;

import me.zhouzhuo810.magpiex.utils.NumberUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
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
import me.zhouzhuo810.zznote.widget.span.TodoTextColorSpan;

public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener,
        TextSearchUtils.SearchController {

    private Stack undoStack;
    private Stack redoStack;
    private boolean dirty = false;
    private boolean autoIndent = false;
    private long noteId;
    private int counter = 0;

    /**
     * Removes at most one media image span and one indexed link span, and only one whose bounds
     * equal start..end exactly. Spans that only overlap the range are left in place. The bounds
     * may be passed in either order.
     */
    public void removeSpanInRange2(int start, int end, boolean reformat) {
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        Editable editable = getText();
        if (editable != null) {
            MediaImageSpan[] spans = editable.getSpans(0, editable.length(), MediaImageSpan.class);
            if (spans != null) {
                for (MediaImageSpan span : spans) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    if (spanStart == start && spanEnd == end) {
                        getText().removeSpan(span);
                        // When asked to, the ordered labels are renumbered after a media span is
                        // removed, using the span's display name. A failure there is logged and
                        // does not stop the link removal below.
                        if (reformat) {
                            String displayName = span.getDisplayName();
                            try {
                                NoteFileUtils.formatOrderedLabels(displayName);
                            } catch (Exception el) {
                                el.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
            IndexedClickableSpan[] linkSpans = editable.getSpans(0, editable.length(), IndexedClickableSpan.class);
            if (linkSpans != null) {
                for (IndexedClickableSpan linkSpan : linkSpans) {
                    int spanStart = editable.getSpanStart(linkSpan);
                    int spanEnd = editable.getSpanEnd(linkSpan);
                    if (spanStart == start && spanEnd == end) {
                        getText().removeSpan(linkSpan);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reformatting is framed by two undo snapshots, one before and one after. A single undo
     * returns to the formatted state and a second returns to the pre-format text. dirty is cleared
     * between the two, so the second snapshot is taken with a clean flag.
     */
    public void refreshStyles() {
        try {
            Editable editable = getText();
            if (editable != null) {
                int selectionStart = getSelectionStart();
                pushUndo(selectionStart, copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The three passes run in this order: titles first, then empty-line removal, then
        // paragraph layout.
        setSmallTitle();
        removeEmptyLines();
        reformatParagraphs();
        dirty = false;
        try {
            Editable editable = getText();
            if (editable != null) {
                int selectionStart = getSelectionStart();
                pushUndo(selectionStart, copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the lines from last to first so that each toggle only changes text after the lines
     * still to be visited, and their offsets stay valid.
     */
    public void deleteSelectedLines(int startOffset, int endOffset, boolean reformat) {
        Editable editable = getText();
        if (editable != null) {
            if (startOffset > endOffset) {
                int temp = startOffset;
                startOffset = endOffset;
                endOffset = temp;
            }
            if (startOffset < 0 || endOffset > editable.length()) {
                return;
            }
            CharSequence charSequence = editable.subSequence(startOffset, endOffset);
            String s = charSequence.toString();
            String[] split = s.split("\n");
            // endOffset always marks the end of the current line. Subtracting the line length
            // gives that line's start, and the decrement below steps back over its newline. For
            // the text "ab\ncd" with a range of 0..5, "cd" is toggled at 3, endOffset becomes 2,
            // and "ab" is then toggled at 0.
            for (int i = (split.length - 1); i >= 0; i--) {
                String line = split[i];
                // Empty lines are not toggled, but they still cost one decrement for their
                // newline. String.split drops trailing empty strings, so blank lines at the end of
                // the range are never visited.
                if (line.length() > 0) {
                    int index = endOffset - line.length();
                    endOffset = index;
                    toggleOrderedListAt(index, reformat);
                }
                endOffset--;
            }
        }
    }

    /**
     * Clears the undo and redo history before stripping spans. Earlier snapshots would still carry
     * the removed spans.
     */
    public void clearAllSpans() {
        if (undoStack != null) {
            undoStack.clear();
        }
        if (redoStack != null) {
            redoStack.clear();
        }
        // Only the interactive and embedded span types are removed here. Inline text styles stay.
        // Any exception is logged, and removal stops at that point.
        try {
            Editable editable = getText();
            if (editable != null) {
                AttachmentImageSpan[] attachmentImageSpans = editable.getSpans(0, editable.length(), AttachmentImageSpan.class);
                if (attachmentImageSpans != null) {
                    for (AttachmentImageSpan imageSpan : attachmentImageSpans) {
                        editable.removeSpan(imageSpan);
                    }
                }
                PositionClickableSpan[] dateSpans = editable.getSpans(0, editable.length(), PositionClickableSpan.class);
                if (dateSpans != null) {
                    for (PositionClickableSpan dateSpan : dateSpans) {
                        editable.removeSpan(dateSpan);
                    }
                }
                TagSpan[] tagSpans = editable.getSpans(0, editable.length(), TagSpan.class);
                if (tagSpans != null) {
                    for (TagSpan tagSpan : tagSpans) {
                        editable.removeSpan(tagSpan);
                    }
                }
                ItemClickableSpan[] clickableSpans = editable.getSpans(0, editable.length(), ItemClickableSpan.class);
                if (clickableSpans != null) {
                    for (ItemClickableSpan clickableSpan : clickableSpans) {
                        editable.removeSpan(clickableSpan);
                    }
                }
                MediaImageSpan[] mediaImageSpans = editable.getSpans(0, editable.length(), MediaImageSpan.class);
                if (mediaImageSpans != null) {
                    for (MediaImageSpan mediaImageSpan : mediaImageSpans) {
                        editable.removeSpan(mediaImageSpan);
                    }
                }
                IndexedClickableSpan[] indexedClickableSpans = editable.getSpans(0, editable.length(), IndexedClickableSpan.class);
                if (indexedClickableSpans != null) {
                    for (IndexedClickableSpan clickableSpan : indexedClickableSpans) {
                        editable.removeSpan(clickableSpan);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pasteFromClipboard() {
        CharSequence clipboardText = ClipboardUtils.getClipboardText();
        if (clipboardText != null) {
            int selectionStart = getSelectionStart();
            Editable editable = getText();
            if (editable != null) {
                try {
                    // The text is inserted at the selection start even if the selection is not
                    // empty. A failed insert is ignored, and the markup check below still runs.
                    editable.insert(selectionStart, clipboardText);
                } catch (Exception ignore) {
                }

                //非纯文本
                String nodeText = clipboardText.toString();
                // Clipboard text containing the note's own markup (tables, mind maps, checkboxes,
                // ordered-list or image tags) is parsed again after insertion. This turns the
                // markers back into rich content. Plain text skips this.
                if (nodeText.contains("<table>") || nodeText.contains("</table>")
                        || nodeText.contains("<mindMap>") || nodeText.contains("</mindMap>")
                        || nodeText.contains("[×]") || nodeText.contains("[√]")
                        || nodeText.contains("ol、 ") || nodeText.contains("<img>")
                        || nodeText.contains("</img>")) {
                    // Existing style spans are captured before loadFormattedText rebuilds the
                    // content, so updateSpanStyles can put them back. The query runs from 0 up to
                    // the clipboard text length, not over the whole document.
                    NoteBoldSpan[] boldSpans = editable.getSpans(0, nodeText.length(), NoteBoldSpan.class);
                    NoteItalicStyleSpan[] italicSpans = editable.getSpans(0, nodeText.length(), NoteItalicStyleSpan.class);
                    NoteUnderlineSpan[] underlineSpans = editable.getSpans(0, nodeText.length(), NoteUnderlineSpan.class);
                    NoteDelLineStyleSpan[] dellineSpans = editable.getSpans(0, nodeText.length(), NoteDelLineStyleSpan.class);
                    TextColorSpan[] foregroundColorSpans = editable.getSpans(0, nodeText.length(), TextColorSpan.class);
                    TextBgColorSpan[] backgroundColorSpans = editable.getSpans(0, nodeText.length(), TextBgColorSpan.class);
                    NoteAbsoluteSizeSpan[] absoluteSizeSpans = editable.getSpans(0, nodeText.length(), NoteAbsoluteSizeSpan.class);
                    ColorBarSpan[] colorBarSpans = editable.getSpans(0, nodeText.length(), ColorBarSpan.class);
                    loadFormattedText(getText().toString().trim());
                    updateSpanStyles(getText().toString().trim(), getText(),
                            boldSpans, italicSpans, foregroundColorSpans, backgroundColorSpans, absoluteSizeSpans,
                            underlineSpans, dellineSpans, colorBarSpans);
                }
            }
        } else {
            // A null clipboard only shows a toast. An empty but non-null clipboard text goes
            // through the insert path.
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.msg_clipboard_is_empty));
        }
    }

    public void toggleTitleStyle() {
        String fullText = EditTextHelper.getCurrentLine(this);
        Spanned spanned = (Spanned) EditTextHelper.getCurrentLineSequence(this);
        //检测是否含有非法样式
        if (hasCustomSpans(spanned)) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.msg_line_span_cant_work));
            return;
        }
        // All inline style spans on the line are captured before the line is replaced. The replace
        // drops them from the editable, and updateSpanStyles re-applies them afterwards from their
        // stored start and end values.
        NoteBoldSpan[] boldSpansAll = spanned.getSpans(0, spanned.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] italicSpansAll = spanned.getSpans(0, spanned.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] underlineSpansAll = spanned.getSpans(0, spanned.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] dellineSpansAll = spanned.getSpans(0, spanned.length(), NoteDelLineStyleSpan.class);
        TextColorSpan[] foregroundColorSpansAll = spanned.getSpans(0, spanned.length(), TextColorSpan.class);
        TextBgColorSpan[] backgroundColorSpansAll = spanned.getSpans(0, spanned.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] absoluteSizeSpansAll = spanned.getSpans(0, spanned.length(), NoteAbsoluteSizeSpan.class);
        NoteAlignmentSpan.MyStand[] alignmentSpansAll = spanned.getSpans(0, spanned.length(), NoteAlignmentSpan.MyStand.class);
        ColorBarSpan[] colorBarSpansAll = spanned.getSpans(0, spanned.length(), ColorBarSpan.class);
        TitleBoldStyleSpan[] titleSpans = spanned.getSpans(0, spanned.length(), TitleBoldStyleSpan.class);
        // A title span already on the line means this call removes the title. Without one, the
        // line becomes a title.
        if (titleSpans != null && titleSpans.length > 0) {
            //含有标题
            int start = EditTextHelper.getLineStart(this);
            SpannableString spannableString = new SpannableString(fullText);
            Editable editable = getText();
            if (editable != null) {
                // Alignment and color-bar spans are removed from the editable up front in both
                // branches. These are not among the spans restored at the end.
                if (alignmentSpansAll != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpansAll) {
                        editable.removeSpan(alignmentSpan);
                    }
                }
                if (colorBarSpansAll != null) {
                    for (ColorBarSpan colorBarSpan : colorBarSpansAll) {
                        editable.removeSpan(colorBarSpan);
                    }
                }
                TitleBoldStyleSpan[] styleSpans = editable.getSpans(start, start + fullText.length(), TitleBoldStyleSpan.class);
                TitleAbsoluteSizeSpan[] sizeSpans = editable.getSpans(start, start + fullText.length(), TitleAbsoluteSizeSpan.class);
                if (styleSpans != null) {
                    for (TitleBoldStyleSpan styleSpan : styleSpans) {
                        editable.removeSpan(styleSpan);
                    }
                }
                if (sizeSpans != null) {
                    for (TitleAbsoluteSizeSpan sizeSpan : sizeSpans) {
                        editable.removeSpan(sizeSpan);
                    }
                }
                try {
                    int lineStart = EditTextHelper.getLineStart(this);
                    int lineEnd = EditTextHelper.getLineEnd(this);
                    // The replaced range runs one character past getLineEnd. The new content is
                    // the plain line text without its spans, which removes the title look from the
                    // line.
                    editable.replace(lineStart, lineEnd + 1, spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (boldSpansAll != null) {
                    for (NoteBoldSpan noteBoldSpan : boldSpansAll) {
                        // The line keeps its length when the title is removed, so each span's
                        // stored offsets are written back unchanged.
                        int spanStart = noteBoldSpan.getStart();
                        noteBoldSpan.setStart(spanStart);
                        int spanEnd = noteBoldSpan.getEnd();
                        noteBoldSpan.setEnd(spanEnd);
                    }
                }
                if (italicSpansAll != null) {
                    for (NoteItalicStyleSpan italicSpan : italicSpansAll) {
                        int spanStart = italicSpan.getStart();
                        italicSpan.setStart(spanStart);
                        int spanEnd = italicSpan.getEnd();
                        italicSpan.setEnd(spanEnd);
                    }
                }
                if (underlineSpansAll != null) {
                    for (NoteUnderlineSpan underlineSpan : underlineSpansAll) {
                        int spanStart = underlineSpan.getStart();
                        underlineSpan.setStart(spanStart);
                        int spanEnd = underlineSpan.getEnd();
                        underlineSpan.setEnd(spanEnd);
                    }
                }
                if (dellineSpansAll != null) {
                    for (NoteDelLineStyleSpan dellineSpan : dellineSpansAll) {
                        int spanStart = dellineSpan.getStart();
                        dellineSpan.setStart(spanStart);
                        int spanEnd = dellineSpan.getEnd();
                        dellineSpan.setEnd(spanEnd);
                    }
                }
                if (foregroundColorSpansAll != null) {
                    for (TextColorSpan foregroundColorSpan : foregroundColorSpansAll) {
                        int spanStart = foregroundColorSpan.getStart();
                        foregroundColorSpan.setStart(spanStart);
                        int spanEnd = foregroundColorSpan.getEnd();
                        foregroundColorSpan.setEnd(spanEnd);
                    }
                }
                if (backgroundColorSpansAll != null) {
                    for (TextBgColorSpan backgroundColorSpan : backgroundColorSpansAll) {
                        int spanStart = backgroundColorSpan.getStart();
                        backgroundColorSpan.setStart(spanStart);
                        int spanEnd = backgroundColorSpan.getEnd();
                        backgroundColorSpan.setEnd(spanEnd);
                    }
                }
                if (absoluteSizeSpansAll != null) {
                    for (NoteAbsoluteSizeSpan absoluteSizeSpan : absoluteSizeSpansAll) {
                        int spanStart = absoluteSizeSpan.getStart();
                        absoluteSizeSpan.setStart(spanStart);
                        int spanEnd = absoluteSizeSpan.getEnd();
                        absoluteSizeSpan.setEnd(spanEnd);
                    }
                }
            }
        } else {
            //不包含标记，设置标题
            int start = EditTextHelper.getLineStart(this);
            //先移除非标题的其他样式
            Editable editableRemove = getText();
            if (editableRemove != null) {
                if (alignmentSpansAll != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpansAll) {
                        editableRemove.removeSpan(alignmentSpan);
                    }
                }
                if (colorBarSpansAll != null) {
                    for (ColorBarSpan colorBarSpan : colorBarSpansAll) {
                        editableRemove.removeSpan(colorBarSpan);
                    }
                }
                CheckboxSpan[] checkboxSpans = editableRemove.getSpans(start, start + fullText.length(), CheckboxSpan.class);
                if (checkboxSpans != null) {
                    for (CheckboxSpan checkboxSpan : checkboxSpans) {
                        editableRemove.removeSpan(checkboxSpan);
                    }
                }
                TodoTextColorSpan[] todoTextColorSpans = editableRemove.getSpans(start, start + fullText.length(), TodoTextColorSpan.class);
                if (todoTextColorSpans != null) {
                    for (TodoTextColorSpan todoTextColorSpan : todoTextColorSpans) {
                        editableRemove.removeSpan(todoTextColorSpan);
                    }
                }
                CheckBoxImageSpan[] checkBoxImageSpans = editableRemove.getSpans(start, start + fullText.length(), CheckBoxImageSpan.class);
                if (checkBoxImageSpans != null) {
                    for (CheckBoxImageSpan checkBoxImageSpan : checkBoxImageSpans) {
                        editableRemove.removeSpan(checkBoxImageSpan);
                    }
                }
                TitleBoldStyleSpan[] styleSpans = editableRemove.getSpans(start, start + fullText.length(), TitleBoldStyleSpan.class);
                if (styleSpans != null) {
                    for (TitleBoldStyleSpan styleSpan : styleSpans) {
                        editableRemove.removeSpan(styleSpan);
                    }
                }
                BulletSpan[] bulletSpans = editableRemove.getSpans(start, start + fullText.length(), BulletSpan.class);
                if (bulletSpans != null) {
                    for (BulletSpan bulletSpan : bulletSpans) {
                        editableRemove.removeSpan(bulletSpan);
                    }
                }
                BulletLeadingMarginSpan[] leadingMarginSpans = editableRemove.getSpans(start,
                        start + fullText.length(), BulletLeadingMarginSpan.class);
                if (leadingMarginSpans != null) {
                    for (BulletLeadingMarginSpan leadingMarginSpan : leadingMarginSpans) {
                        editableRemove.removeSpan(leadingMarginSpan);
                    }
                }

                // List and checkbox prefixes are removed from the text before it becomes a title.
                // "[×] " and "[√] " are tried before the bare markers so the trailing space goes
                // with them.
                String s = fullText.replace("[×] ", "")
                        .replace("[×]", "")
                        .replace("[√] ", "")
                        .replace("[√]", "")
                        .replace("• ", "")
                        .replace("ol、 ", "");
                SpannableString spannableString = new SpannableString(s);
                // A line that is empty, or that held only markers, gets no title. The method
                // returns with a toast before anything is inserted.
                if (spannableString.length() == 0) {
                    ToastHelper.showShortToast(ResourceUtils.getString(R.string.msg_nont_empty_line));
                    return;
                }
                // The title size is the user's note font size plus 4. With the default of 18 this
                // gives 22.
                TitleAbsoluteSizeSpan absoluteSizeSpan = new TitleAbsoluteSizeSpan(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18) + 4, true);
                try {
                    absoluteSizeSpan.setStart(0);
                    absoluteSizeSpan.setEnd(s.length());
                    spannableString.setSpan(absoluteSizeSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TitleBoldStyleSpan titleBoldStyleSpan = new TitleBoldStyleSpan(Typeface.BOLD);
                try {
                    titleBoldStyleSpan.setStart(0);
                    titleBoldStyleSpan.setEnd(s.length());
                    // The title span is tagged with this editor's noteId.
                    titleBoldStyleSpan.setId(noteId);
                    spannableString.setSpan(titleBoldStyleSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty line has nothing to replace, so the title text is inserted at the line
                // start. Otherwise the same line-plus-one range as in the other branch is
                // replaced.
                if (fullText.length() == 0) {
                    try {
                        int lineStart = EditTextHelper.getLineStart(this);
                        editableRemove.replace(lineStart, lineStart, spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        int lineStart = EditTextHelper.getLineStart(this);
                        int lineEnd = EditTextHelper.getLineEnd(this);
                        editableRemove.replace(lineStart, lineEnd + 1, spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Stored offsets are shifted left by the number of marker characters stripped. For
                // "[√] Task" (8 characters) becoming "Task" (4), every start and end moves back by
                // 4.
                if (boldSpansAll != null) {
                    for (NoteBoldSpan noteBoldSpan : boldSpansAll) {
                        int spanStart = noteBoldSpan.getStart();
                        noteBoldSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = noteBoldSpan.getEnd();
                        noteBoldSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (italicSpansAll != null) {
                    for (NoteItalicStyleSpan italicSpan : italicSpansAll) {
                        int spanStart = italicSpan.getStart();
                        italicSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = italicSpan.getEnd();
                        italicSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (underlineSpansAll != null) {
                    for (NoteUnderlineSpan underlineSpan : underlineSpansAll) {
                        int spanStart = underlineSpan.getStart();
                        underlineSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = underlineSpan.getEnd();
                        underlineSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (dellineSpansAll != null) {
                    for (NoteDelLineStyleSpan dellineSpan : dellineSpansAll) {
                        int spanStart = dellineSpan.getStart();
                        dellineSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = dellineSpan.getEnd();
                        dellineSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (foregroundColorSpansAll != null) {
                    for (TextColorSpan foregroundColorSpan : foregroundColorSpansAll) {
                        int spanStart = foregroundColorSpan.getStart();
                        foregroundColorSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = foregroundColorSpan.getEnd();
                        foregroundColorSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (backgroundColorSpansAll != null) {
                    for (TextBgColorSpan backgroundColorSpan : backgroundColorSpansAll) {
                        int spanStart = backgroundColorSpan.getStart();
                        backgroundColorSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = backgroundColorSpan.getEnd();
                        backgroundColorSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (absoluteSizeSpansAll != null) {
                    for (NoteAbsoluteSizeSpan absoluteSizeSpan1 : absoluteSizeSpansAll) {
                        int spanStart = absoluteSizeSpan1.getStart();
                        absoluteSizeSpan1.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = absoluteSizeSpan1.getEnd();
                        absoluteSizeSpan1.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
            }
        }
        // The caret is moved past the line before the captured spans are re-applied to the whole
        // text.
        int endOfLine = EditTextHelper.getLineEnd(this) + 1;
        try {
            setSelection(endOfLine);
            Editable editable = getText();
            if (editable != null) {
                updateSpanStyles(editable.toString().trim(), editable,
                        boldSpansAll, italicSpansAll, foregroundColorSpansAll, backgroundColorSpansAll, absoluteSizeSpansAll,
                        underlineSpansAll, dellineSpansAll, colorBarSpansAll);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounds may come in either order. getSpans also returns spans that only partly overlap the
     * range, so such spans are removed in full, including their parts outside the range.
     */
    public void clearStylesInRange(int start, int end) {
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        Editable editable = getText();
        if (editable != null) {
            // The query uses framework base classes, which also match any subclasses of them.
            StyleSpan[] boldSpans = editable.getSpans(start, end, StyleSpan.class);
            TitleBoldStyleSpan[] boldStyleSpans = editable.getSpans(start, end, TitleBoldStyleSpan.class);
            UnderlineSpan[] underlineSpans = editable.getSpans(start, end, UnderlineSpan.class);
            StrikethroughSpan[] dellineSpans = editable.getSpans(start, end, StrikethroughSpan.class);
            ForegroundColorSpan[] foregroundColorSpans = editable.getSpans(start, end, ForegroundColorSpan.class);
            BackgroundColorSpan[] backgroundColorSpans = editable.getSpans(start, end, BackgroundColorSpan.class);
            AbsoluteSizeSpan[] absoluteSizeSpans = editable.getSpans(start, end, AbsoluteSizeSpan.class);
            AlignmentSpan.Standard[] alignmentSpans = editable.getSpans(start, end, AlignmentSpan.Standard.class);
            ColorBarSpan[] colorBarSpansAll = editable.getSpans(start, end, ColorBarSpan.class);
            if (boldSpans != null) {
                for (StyleSpan boldSpan : boldSpans) {
                    editable.removeSpan(boldSpan);
                }
            }
            if (boldStyleSpans != null) {
                for (TitleBoldStyleSpan boldStyleSpan : boldStyleSpans) {
                    editable.removeSpan(boldStyleSpan);
                }
            }
            if (underlineSpans != null) {
                for (UnderlineSpan underlineSpan : underlineSpans) {
                    editable.removeSpan(underlineSpan);
                }
            }
            if (dellineSpans != null) {
                for (StrikethroughSpan dellineSpan : dellineSpans) {
                    editable.removeSpan(dellineSpan);
                }
            }
            if (foregroundColorSpans != null) {
                for (ForegroundColorSpan foregroundColorSpan : foregroundColorSpans) {
                    editable.removeSpan(foregroundColorSpan);
                }
            }
            if (backgroundColorSpans != null) {
                for (BackgroundColorSpan backgroundColorSpan : backgroundColorSpans) {
                    editable.removeSpan(backgroundColorSpan);
                }
            }
            if (absoluteSizeSpans != null) {
                for (AbsoluteSizeSpan absoluteSizeSpan : absoluteSizeSpans) {
                    editable.removeSpan(absoluteSizeSpan);
                }
            }
            if (alignmentSpans != null) {
                for (AlignmentSpan alignmentSpan : alignmentSpans) {
                    editable.removeSpan(alignmentSpan);
                }
            }
            if (colorBarSpansAll != null) {
                for (ColorBarSpan colorBarSpan : colorBarSpansAll) {
                    editable.removeSpan(colorBarSpan);
                }
            }
        }
    }

    /**
     * Either stack may still be null, so each is checked before clearing.
     */
    public void clearUndoStacks() {
        if (undoStack != null) {
            undoStack.clear();
        }
        if (redoStack != null) {
            redoStack.clear();
        }
    }

    /**
     * 切换有序列表序号
     */
    public void toggleNumberedItem(String keyword, int prevLineStart) {
        // Ordered-list toggle for the line that starts at or before prevLineStart. The number is
        // taken from the line above it, so items keep counting on. If the line above reads "3. x"
        // with keyword ". ", this line gets "4. ".
        int curLineStart = EditTextHelper.findLineStart(this, prevLineStart);
        int prevPrevLineStart = EditTextHelper.findLineStart(this, curLineStart - 1);
        // The start of the line above is only smaller than the current line's start when such a
        // line exists. Otherwise, at the first line, numbering starts at 1.
        if (prevPrevLineStart < curLineStart) {
            String prevPrevLineText = EditTextHelper.getLineAt(this, prevPrevLineStart);
            if (prevPrevLineText.contains(keyword)) {
                int k = prevPrevLineText.indexOf(keyword);
                // The text before the keyword on the line above is read as the previous number.
                int j = NumberUtils.parseInt(prevPrevLineText.substring(0, k));
                String curLineStr = EditTextHelper.getCurrentLine(this);
                Editable editable = getText();
                if (!curLineStr.contains(keyword)) {
                    if (editable != null) {
                        editable.insert(curLineStart, (j + 1) + keyword);
                    }
                } else {
                    if (editable != null) {
                        int indexOfKeyword = curLineStr.indexOf(keyword);
                        if (indexOfKeyword >= 0) {
                            String substring = curLineStr.substring(0, indexOfKeyword);
                            int i = NumberUtils.parseInt(substring);
                            // A line that already begins with a positive number before the keyword
                            // loses its number. The deletion covers the digits plus one character
                            // of the keyword. For "4. x" with keyword ". " this leaves " x".
                            if (i > 0 && !substring.isEmpty()) {
                                //删除当前序号
                                editable.delete(curLineStart, curLineStart + indexOfKeyword + 1);
                            } else {
                                // A line that holds the keyword with no positive number before it
                                // gets a number inserted in front instead.
                                editable.insert(curLineStart, (j + 1) + keyword);
                            }
                        }
                    }
                }
            } else {
                String curLineStr = EditTextHelper.getCurrentLine(this);
                Editable editable = getText();
                if (!curLineStr.contains(keyword)) {
                    if (editable != null) {
                        editable.insert(curLineStart, (1) + keyword);
                    }
                } else {
                    if (editable != null) {
                        int indexOfKeyword = curLineStr.indexOf(keyword);
                        if (indexOfKeyword >= 0) {
                            String substring = curLineStr.substring(0, indexOfKeyword);
                            int i = NumberUtils.parseInt(substring);
                            if (i > 0 && !substring.isEmpty()) {
                                //删除当前序号
                                editable.delete(curLineStart, curLineStart + indexOfKeyword + 1);
                            } else {
                                editable.insert(curLineStart, (1) + keyword);
                            }
                        }
                    }
                }
            }
        } else {
            String curLineStr = EditTextHelper.getCurrentLine(this);
            Editable editable = getText();
            if (!curLineStr.contains(keyword)) {
                if (editable != null) {
                    editable.insert(curLineStart, (1) + keyword);
                }
            } else {
                if (editable != null) {
                    // On the first line, a line holding the keyword has its prefix deleted without
                    // checking that it is a number.
                    int indexOfKeyword = curLineStr.indexOf(keyword);
                    //删除当前序号
                    editable.delete(curLineStart, curLineStart + indexOfKeyword + 1);
                }
            }
        }
    }
}
