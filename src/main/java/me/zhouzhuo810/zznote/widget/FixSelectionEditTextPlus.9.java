package me.zhouzhuo810.zznote.widget;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import androidx.appcompat.widget.AppCompatEditText;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.yanzhenjie.andserver.util.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.common.bean.OptRecordPlus;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.utils.ColorHelper;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.widget.EditorCallbacks;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.widget.span.BoldStyleSpan;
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
import app.jalvovia.ColorBarSpan;
import jalvovia.RichTextWatcher;

public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, EditorCallbacks.SearchWordListener {

    private RichTextWatcher.Callback richTextCallback;

    private Stack redoStack;

    SpeechSynthesizer speechSynthesizer;

    private boolean nightMode;

    private Paint dashPaint;

    private List noteStyles;

    private boolean undoing = false;

    private boolean redoing = false;

    private boolean ignoreTextChange = false;

    private int activeLine = -1;

    private boolean drawPageLine = false;

    private boolean speaking = false;

    public static class MatchRange {
        public int start;
        public int end;
        public String matchContent;

        public MatchRange(int start, int end, String matchContent) {
            this.start = start;
            this.end = end;
            this.matchContent = matchContent;
        }

        @Override
        public String toString() {
            return "{" +
                    "\"start\":" + start +
                    ", \"end\":" + end +
                    ", \"matchContent\":" + (matchContent == null ? "null" : ("\"" + matchContent + "\"")) +
                    '}';
        }
    }

    /**
     * Puts back styling after the text has been rebuilt. currentText must be an Editable, because
     * every span group casts it to one, and the casts sit outside the try blocks. The cursor
     * position is read before setText and restored after it, because setText moves the selection.
     */
    public void restoreSpans(String previousText, CharSequence currentText,
                             TitleBoldStyleSpan[] boldFontSpan,
                             TitleAbsoluteSizeSpan[] titleFontTypeSpans,
                             NoteAlignmentSpan.MyStand[] alignmentSpan, NoteBoldSpan[] boldSpan,
                             NoteItalicStyleSpan[] noteItalicStyleSpan1,
                             TextColorSpan[] textColorSpan1,
                             TextBgColorSpan[] textBgColorSpan3, NoteAbsoluteSizeSpan[] textsizeSpan3,
                             NoteUnderlineSpan[] underLineSpan2, NoteDelLineStyleSpan[] noteDelLineStyleSpan2,
                             ColorBarSpan[] lineSpace) {
        updateSpanPositions();

        CharSequence spannableString = currentText;
        if (previousText.endsWith("\n")) {
            previousText = previousText + "\n";
        }

        // Colour runs are marked with "<c>" and "</c>" tags. Each run gets a colour span that
        // covers both tags and the text between them. For "ab<c>xy</c>" the parts are "ab" and
        // "xy</c>", so start is 2 and end is 2 + 3 + 2 + 4 = 11, which covers "<c>xy</c>".
        if (previousText.contains("<c>") && previousText.contains("</c>")) {
            String[] split = previousText.split("<c>");
            int start = 0;


            int color = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_color", Color.RED);
            for (String s : split) {
                if (s.contains("</c>")) {
                    int firstIndex = s.indexOf("</c>");
                    int end = start + 3 + firstIndex + "</c>".length();

                    try {
                        applyRedColor(start, end, color, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Split drops the 3-character "<c>" separator, so it is added back here to
                    // keep start aligned with the real text.
                    start = start + 3;
                }
                start = start + s.length();
            }
        }

        // Same walk as the colour tags above. Here the range is handed to setBoldStyle with apply2
        // set, and that call expects the tags to be inside the range.
        if (previousText.contains("<b>") && previousText.contains("</b>")) {
            String[] split = previousText.split("<b>");
            int start = 0;

            for (String s : split) {
                if (s.contains("</b>")) {
                    int firstIndex = s.indexOf("</b>");
                    int end = start + 3 + firstIndex + "</b>".length();

                    try {
                        setBoldStyle(start, end, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Adds back the 3 characters of the "<b>" separator that split removed.
                    start = start + 3;
                }
                start = start + s.length();
            }
        }

        int length = getSelectionStart();
        Spannable spannable;
        if (boldSpan != null) {
            spannable = (Editable) spannableString;

            for (final NoteBoldSpan span : boldSpan) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (noteItalicStyleSpan1 != null) {
            spannable = (Editable) spannableString;

            for (final NoteItalicStyleSpan span : noteItalicStyleSpan1) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (underLineSpan2 != null) {
            spannable = (Editable) spannableString;

            for (final NoteUnderlineSpan span : underLineSpan2) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (noteDelLineStyleSpan2 != null) {
            spannable = (Editable) spannableString;

            for (final NoteDelLineStyleSpan span : noteDelLineStyleSpan2) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Unlike the other groups, these spans are placed at the values the span itself reports as
        // its top and bottom spacing.
        if (lineSpace != null) {
            spannable = (Editable) spannableString;

            for (final ColorBarSpan span : lineSpace) {
                try {
                    spannable.setSpan(span, span.getTopSpacing(), span.getBottomSpacing(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (textColorSpan1 != null) {
            spannable = (Editable) spannableString;

            for (final TextColorSpan span : textColorSpan1) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (textBgColorSpan3 != null) {
            spannable = (Editable) spannableString;

            for (final TextBgColorSpan span : textBgColorSpan3) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (textsizeSpan3 != null) {
            spannable = (Editable) spannableString;

            for (final NoteAbsoluteSizeSpan span : textsizeSpan3) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (boldFontSpan != null) {
            spannable = (Editable) spannableString;

            for (final TitleBoldStyleSpan span : boldFontSpan) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (titleFontTypeSpans != null) {
            spannable = (Editable) spannableString;

            for (final TitleAbsoluteSizeSpan span : titleFontTypeSpans) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Alignment spans are EXCLUSIVE_INCLUSIVE, so text typed at their end stays aligned. The
        // other style spans are EXCLUSIVE_EXCLUSIVE and do not grow.
        if (alignmentSpan != null) {
            spannable = (Editable) spannableString;

            for (final NoteAlignmentSpan.MyStand mSpan : alignmentSpan) {
                try {
                    spannable.setSpan(mSpan, mSpan.getStart(), mSpan.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            setText(spannableString);

            setSelection(length);
        } catch (Exception e) {

        }
    }

    /**
     * Removes one indent level: two full-width spaces at the start of the cursor's line. A line
     * that does not start with them is left unchanged.
     */
    public void removeIndent() {
        int i = getSelectionStart();
        int i1;

        Editable editable = getText();
        if (editable != null) {
            i1 = EditTextHelper.findLineStart(this, i);
            String currentLineStr = EditTextHelper.getLineAt(this, i);
            if (currentLineStr.isEmpty() || !currentLineStr.startsWith("　　")) {
                return;
            }
            editable.replace(i1, i1 + 2, "");
        }
    }

    /**
     * align 0, 1 and 2 map to normal, centre and opposite. Any other value falls back to normal.
     * An empty range does nothing, and a reversed range is swapped first.
     */
    public void setAlignment(int start, int end, int align, long id, boolean insert) {
        if (start == end) {
            return;
        }
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        Editable editable = getText();
        if (editable != null) {
            Layout.Alignment paramAlignment = Layout.Alignment.ALIGN_NORMAL;
            switch (align) {
                case 0:
                    paramAlignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case 1:
                    paramAlignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case 2:
                    paramAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }
            NoteAlignmentSpan.MyStand paramAlignmentSpan = new NoteAlignmentSpan.MyStand(
                    paramAlignment);
            paramAlignmentSpan.setId(id);
            paramAlignmentSpan.setStart(start);
            paramAlignmentSpan.setEnd(end);
            try {

                // Removes any alignment span that touches the range first, so only one alignment
                // applies to these characters.
                NoteAlignmentSpan.MyStand[] alignmentSpan = editable.getSpans(start, end, NoteAlignmentSpan.MyStand.class);
                if (alignmentSpan != null) {
                    for (NoteAlignmentSpan.MyStand span : alignmentSpan) {
                        editable.removeSpan(span);
                    }
                }

                editable.setSpan(paramAlignmentSpan, start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                if (insert) {
                    setSelection(start, end);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts two full-width spaces at the start of the cursor's line. A blank line is always
     * indented. Checkbox, list, image, table and mind-map marker lines are skipped, and so are
     * lines inside a special range.
     */
    public void addIndent() {
        int i = getSelectionStart();
        int i1;

        Editable editable = getText();
        if (editable != null) {
            i1 = EditTextHelper.findLineStart(this, i);
            String currentLineStr = EditTextHelper.getLineAt(this, i);
            if (StringUtils.trimWhitespace(currentLineStr).isEmpty()) {
                try {
                    editable.insert(i1, "　　");
                } catch (Exception e) {

                }
                return;
            }
            if (currentLineStr.startsWith("[×]") || currentLineStr.startsWith("[√]") || currentLineStr.startsWith("ol、 ") || currentLineStr.startsWith("<img>") || currentLineStr.startsWith("</img>") || currentLineStr.startsWith("<table>") || currentLineStr.startsWith("</table>") || currentLineStr.startsWith("<mindMap>") || currentLineStr.startsWith("</mindMap>")) {
                return;
            }
            if (isInsideSpecialRange(editable, i, currentLineStr.length() + i)) {
                return;
            }
            try {
                editable.insert(i1, "　　");
            } catch (Exception e) {

            }
        }
    }

    /**
     * Applies each saved style to the selection, in list order. An empty selection only shows a
     * message. A failure in one style skips to the next. The divider and small-title types use
     * only start.
     */
    public void applyStyles(int start, int end) {
        if (start == end) {
            ToastHelper.showShortToast(ResourceUtils.getString(2131886524));
            return;
        } else if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        if (!CollectionUtils.isEmpty(noteStyles)) {
            for (NoteTextStyle style : (List<NoteTextStyle>) noteStyles) {
                if (style != null) {
                    int type = style.getSpanType();
                    int color = style.getTextColor();
                    int size = style.getTextSize();
                    int align = style.getAlignType();
                    long id = style.getId();
                    try {
                        switch (type) {
                            case 0:
                                applyBold(start, end, false);
                                break;
                            case 1:
                                applyTextColor(start, end, color, id, false);
                                break;
                            case 2:
                                setTextSize(start, end, size, id, false);
                                break;
                            case 3:
                                applyBgColor(start, end, color, id, false);
                                break;
                            case 4:
                                setAlignment(start, end, align, id, false);
                                break;
                            case 5:
                                applyItalicSpan(start, end, false);
                                break;
                            case 6:
                                setLineSmallTitleEnable(start);
                                break;
                            case 7:
                                applyUnderline(start, end, false);
                                break;
                            case 8:
                                applyStrikethrough(start, end, false);
                                break;
                            case 9:
                                try {
                                    insertLineDivider(start, color);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        } else {
            ToastHelper.showShortToast(ResourceUtils.getString(2131887677));
        }
    }

    /**
     * Works as a toggle. An empty range, or a range that already holds bold, has its bold removed.
     * Otherwise the range is made bold.
     */
    public void setBoldStyle(int start, int end, boolean apply2, boolean notice) {
        Editable editable = getText();
        if (editable == null) {
            return;
        }
        if (start == end) {
            removeBoldSpan();
        } else {
            if (start > end) {
                int temp = start;
                start = end;
                end = temp;
            }
            if (hasBoldSpan(editable, start, end)) {
                removeBoldSpan();
                return;
            }

            CharSequence formattedText = editable.subSequence(start, end);
            // apply2 means the range already includes "<b>" (3 characters) and "</b>" (4
            // characters).
            if (apply2) {
                // the range still holds the <b> and </b> tags, so the span covers only the text between them
                BoldStyleSpan boldStyleSpan = new BoldStyleSpan(Typeface.BOLD);
                try {
                    editable.setSpan(boldStyleSpan, start + 3, end - 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any tags already inside the selection are removed before it is wrapped again, so
                // tags never nest. For "abc" the new text is "<b>abc</b>", and the span covers
                // offsets 3 to 6.
                String formattedString = formattedText.toString();
                String prefix = "<b>";
                String suffix = "</b>";
                String cleanText = formattedString.replace(prefix, "");
                cleanText = cleanText.replace(suffix, "");
                formattedString = cleanText;
                SpannableStringBuilder rs = new SpannedText(prefix + formattedString + suffix);
                String result;
                BoldStyleSpan mySpan = new BoldStyleSpan(Typeface.BOLD);
                try {
                    rs.setSpan(mySpan, 3, rs.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    editable.replace(start, end, rs);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                result = editable.toString();
                // Text that contains an image block is parsed again after the replacement.
                if (result.contains("<img>") && result.contains("</img>")) {
                    loadFormattedText(result);
                }
            }

        }

    }

    /**
     * Replaces every checkbox marker in the whole note, not just the current line. All spans are
     * read before setText because setText drops them. They are then put back through restoreSpans.
     */
    public void toggleCheckMark(boolean paramBoolean) {
        Editable target = getText();
        if (target != null) {
            NoteBoldSpan[] noteBoldSpans = target.getSpans(0, target.length(), NoteBoldSpan.class);
            NoteItalicStyleSpan[] noteItalicStyleSpans = target.getSpans(0, target.length(), NoteItalicStyleSpan.class);
            NoteDelLineStyleSpan[] delLineStyleSpans = target.getSpans(0, target.length(), NoteDelLineStyleSpan.class);
            NoteUnderlineSpan[] noteUnderlineSpans = target.getSpans(0, target.length(), NoteUnderlineSpan.class);
            TextColorSpan[] textColorSpans = target.getSpans(0, target.length(), TextColorSpan.class);
            TextBgColorSpan[] textBgColorSpans = target.getSpans(0, target.length(), TextBgColorSpan.class);
            NoteAbsoluteSizeSpan[] noteAbsoluteSizeSpans = target.getSpans(0, target.length(), NoteAbsoluteSizeSpan.class);
            TitleBoldStyleSpan[] titleBoldStyleSpans = target.getSpans(0, target.length(), TitleBoldStyleSpan.class);
            TitleAbsoluteSizeSpan[] titleAbsoluteSizeSpans = target.getSpans(0, target.length(), TitleAbsoluteSizeSpan.class);
            NoteAlignmentSpan.MyStand[] noteAlignmentSpans = target.getSpans(0, target.length(), NoteAlignmentSpan.MyStand.class);
            ColorBarSpan[] cSpans = target.getSpans(0, target.length(), ColorBarSpan.class);

            String s1 = target.toString();
            String change;
            if (paramBoolean) {
                change = s1.replace("[×]", "[√]");
            } else {
                change = s1.replace("[√]", "[×]");
            }
            setText(change);
            loadFormattedText(getText().toString().trim());
            restoreSpans(getText().toString().trim(), getText(), titleBoldStyleSpans,
                    titleAbsoluteSizeSpans, noteAlignmentSpans, noteBoldSpans, noteItalicStyleSpans,
                    textColorSpans, textBgColorSpans, noteAbsoluteSizeSpans,
                    noteUnderlineSpans, delLineStyleSpans, cSpans);

        }
    }

    /**
     * Pauses only when activeLine is 0. Otherwise it returns -1 without calling the synthesizer.
     */
    public int pauseSpeech() {
        if (activeLine == 0) {
            return speechSynthesizer.pause();
        }
        return -1;
    }

    public void setBoldSelection() {
        applyBold(getSelectionStart(), getSelectionEnd(), true);
    }

    /**
     * Takes the next record from redoStack. Records whose content equals the current text would
     * change nothing, so they are skipped by recursing until a different record or an empty stack
     * is reached.
     */
    public void undo() {
        if (redoStack == null) redoStack = new Stack();

        if (!redoStack.empty()) {
            redoing = true;
            undoing = false;

            OptRecordPlus poped = (OptRecordPlus) redoStack.pop();

            if (poped != null && getText() != null) {
                SpannableStringBuilder target = (SpannableStringBuilder) getText();
                if (target != null && target.equals(poped.getContent())) {
                    undo();
                    return;
                }
            }

            restoreRecord(poped);
        } else {
            redoing = false;
            ToastHelper.showShortToast(ResourceUtils.getString(2131887590));
        }
        undoing = false;
    }

    public void setStrikethroughSelection() {
        applyStrikethrough(getSelectionStart(), getSelectionEnd(), true);
    }

    /**
     * When several alignment spans exist, the last one returned decides. Null or span-free content
     * gives null.
     */
    public Layout.Alignment getAlignment2(Spanned content) {
        if (content == null) {
            return null;
        }
        NoteAlignmentSpan.MyStand[] spans = content.getSpans(0, content.length(), NoteAlignmentSpan.MyStand.class);
        if (spans == null || spans.length == 0) {
            return null;
        }
        return spans[spans.length - 1].getAlignment();
    }

    /**
     * Saves an undo snapshot first, then inserts a blank line before every non-empty line except
     * the first. Text-change handling is suppressed while this runs.
     */
    public void addParagraphSpacing() {
        try {
            Editable editable = getText();
            if (editable != null) {
                pushUndo(getSelectionStart(), copyText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ignoreTextChange = true;
        Editable editable = getText();
        if (editable != null) {
            String content = editable.toString();
            if (content.length() == 0) {
                return;
            }
            // drop the trailing line breaks
            for (int i = 0; i < content.length() && content.substring(content.length() - i - 1, content.length() - i).equals("\n"); i++) {
                editable.delete(editable.length() - 1, editable.length());
            }
            String trimmed = editable.toString();
            if (trimmed.length() == 0) {
                return;
            }
            // walk the lines from the end so that the offsets of earlier lines stay valid
            String[] lines = trimmed.split("\n");
            int position = trimmed.length() - 1;
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i];
                if (line.length() > 0 && position >= 0 && position < trimmed.length()) {
                    int lineStart = EditTextHelper.findLineStart(this, position);
                    // A line starting at offset 0 is the first line, so no blank line is added
                    // above it.
                    if (lineStart > 0) {
                        try {
                            editable.insert(lineStart, "\n");
                        } catch (Exception e) {
                        }
                    }
                }
                // Moves position back over this line and its line break, so that it lands inside
                // the previous line. For lines "ab" and "cd" in "ab\ncd", position goes from 4 to
                // 1.
                position = position - line.length() - 1;
            }
        }
        ignoreTextChange = false;
    }

    /**
     * An empty range goes to onEmptySelection instead of styling. When select is set, the range is
     * prepared first and stays selected afterwards.
     */
    public void setTextSize(int start, int end, int size, long id, boolean select) {
        if (start != end) {
            if (start > end) {
                int temp = start;
                start = end;
                end = temp;
            }
            Spannable editable = getText();
            if (editable != null) {
                if (select) {
                    prepareSpanEdit();
                }
                NoteAbsoluteSizeSpan span = new NoteAbsoluteSizeSpan(size, true);
                span.setId(id);
                span.setStart(start);
                span.setEnd(end);
                try {
                    editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (select) {
                        setSelection(start, end);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        onEmptySelection();
    }

    /**
     * Returns false for missing text, an empty pattern, or a pattern that does not compile; the
     * last case also shows a message. Otherwise it returns true, even with no matches. All matches
     * are collected before any edit, because editing while matching would shift the offsets. The
     * replacement is inserted as plain text, so "$1"-style group references are not expanded.
     */
    @Override
    public boolean replaceAll(String regex, String replacement, boolean flag) {
        Editable editable = getText();
        if (editable == null) {
            return false;
        }
        if (MagpieStrings.isEmpty(regex)) {
            return false;
        }
        String content = editable.toString();
        Pattern pattern;
        try {
            pattern = Pattern.compile(regex);
        } catch (Exception e) {
            ToastHelper.showShortToast(getContext().getString(2131886940));
            return false;
        }
        Matcher matcher = pattern.matcher(content);
        List<MatchRange> ranges = new ArrayList<>();
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            int min = Math.min(start, end);
            int max = Math.max(start, end);
            String group = matcher.group();
            ranges.add(new MatchRange(min, max, group));
        }
        if (!ranges.isEmpty()) {
            // The spans are saved before the text is rewritten.
            saveSpans(editable);
            prepareSpanEdit();
            ignoreTextChange = true;
            // replace from the last match so the earlier offsets stay valid
            for (int i = ranges.size() - 1; i >= 0; i--) {
                MatchRange range = ranges.get(i);
                editable.replace(range.start, range.end, replacement);
            }
            ignoreTextChange = false;
        }
        return true;
    }

    /**
     * Returns one shared Paint for dashed lines: 2 px wide, with 8 px dashes and 8 px gaps. It is
     * created once, and its colour is set again on every call from the night mode and the light
     * flag. Callers should not keep the colour across calls.
     */
    public Paint getDashPaint(boolean light) {
        if (dashPaint == null) {
            dashPaint = new Paint();
            dashPaint.setStyle(Paint.Style.STROKE);
            dashPaint.setStrokeWidth(2.0F);
            dashPaint.setAntiAlias(true);
            dashPaint.setPathEffect(new DashPathEffect(new float[]{8.0F, 8.0F}, 0.0F));
        }
        if (light) {
            dashPaint.setColor(nightMode ? ColorHelper.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_25_white)
                    : ColorHelper.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_25_pure_black));
        } else {
            dashPaint.setColor(nightMode ? ColorHelper.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_50_white)
                    : ColorHelper.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_50_pure_black));
        }
        return dashPaint;
    }

    public void setSmallTitle() {
        indentParagraphs(2);
    }

    public void setUnderlineSelection() {
        applyUnderline(getSelectionStart(), getSelectionEnd(), true);
    }

    /**
     * An empty keyword clears the highlights and returns 0. Keywords that equal a structural
     * marker, such as checkbox, list, image, table, mind-map or colour tags, also return 0 and are
     * never highlighted.
     */
    @Override
    public int search(String keyword, boolean useRegex) {
        if (TextUtils.isEmpty(keyword)) {
            clearSignColors();
            return 0;
        }
        if (!"[×]".equals(keyword) && !"[√]".equals(keyword) && !"ol、 ".equals(keyword) && !"• ".equals(keyword)
                && !"<img>".equals(keyword) && !"</img>".equals(keyword) && !"<table>".equals(keyword) && !"</table>".equals(keyword)
                && !"<mindMap>".equals(keyword) && !"</mindMap>".equals(keyword) && !"</c>".equals(keyword) && !"<c>".equals(keyword)) {
            if (useRegex) {
                return highlightAllRegex(keyword);
            }
            return highlightAll(keyword);
        }
        clearSignColors();
        return 0;
    }
}
