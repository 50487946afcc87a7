package me.zhouzhuo810.zznote.widget;

import android.graphics.Bitmap;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import androidx.appcompat.widget.AppCompatEditText;
import com.baidu.tts.client.SpeechSynthesizerListener;

import app.jalvovia.AttachmentImageSpan;
import app.jalvovia.BulletLeadingMarginSpan;
import app.jalvovia.CheckBoxImageSpan;
import app.jalvovia.CheckboxSpan;
import app.jalvovia.ColorBarSpan;
import app.jalvovia.IndexedClickableSpan;
import app.jalvovia.ItemClickableSpan;
import app.jalvovia.MediaImageSpan;
import app.jalvovia.PositionClickableSpan;
import app.jalvovia.TagSpan;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.OptRecordPlus;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.widget.span.BoldStyleSpan;
import me.zhouzhuo810.zznote.widget.span.NoteAbsoluteSizeSpan;
import me.zhouzhuo810.zznote.widget.span.NoteAlignmentSpan;
import me.zhouzhuo810.zznote.widget.span.NoteBoldSpan;
import me.zhouzhuo810.zznote.widget.span.NoteDelLineStyleSpan;
import me.zhouzhuo810.zznote.widget.span.NoteItalicStyleSpan;
import me.zhouzhuo810.zznote.widget.span.NoteUnderlineSpan;
import me.zhouzhuo810.zznote.widget.span.RedForegroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.TextBgColorSpan;
import me.zhouzhuo810.zznote.widget.span.TextColorSpan;
import me.zhouzhuo810.zznote.widget.span.TitleAbsoluteSizeSpan;
import me.zhouzhuo810.zznote.widget.span.TitleBoldStyleSpan;
import me.zhouzhuo810.zznote.widget.span.TodoStrikethroughSpan;
import me.zhouzhuo810.zznote.widget.span.TodoTextColorSpan;

/**
 * 修复光标选择错误bug
 * <p>
 * 增加加粗、斜体、倾斜、删除线、颜色功能
 */
public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchController {

    private boolean immersive = false;

    private List pendingSpans;
    private boolean formatPending = false;
    private ArrayList imagePaths;

    /**
     * Turns one line into a list item. It removes any checkbox or bullet marker, puts a bullet
     * span on the first characters and writes the result back over the line. A line that already
     * carries custom spans is left as it is.
     */
    private void applyUlLabel(int line, boolean isLoading) {
        String lineString = EditTextHelper.getLineAt(FixSelectionEditTextPlus.this, line);
        Spanned spanned = (Spanned) EditTextHelper.getLineSequenceAt(FixSelectionEditTextPlus.this, line);
        if (hasCustomSpans(spanned)) {
            return;
        }
        String newLineString = lineString
                .replace("[\u00d7] ", "")
                .replace("[\u00d7]", "")
                .replace("[\u221a] ", "")
                .replace("[\u221a]", "")
                .replace("•" + " ", "")
        ;
        SpannableString spannableString = new SpannableString(newLineString);
        // The label comes from the preferences and defaults to an ideographic comma, so the item
        // reads as "1" plus that label.
        String ulLabel = PrefsUtils.getStringOrDefault("sp_key_of_tool_ul_label", "\u3001");
        BulletLeadingMarginSpan bulletSpan = new BulletLeadingMarginSpan(0, "1" + ulLabel,
                UiUtils.dpToPxInt(3));
        // The span always covers four characters. On a line shorter than that, setSpan throws. The
        // exception is caught, so the text is still written back, just without the label.
        int length = 4;
        try {
            spannableString.setSpan(bulletSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty line has nothing to replace, so the new text is inserted at the line start.
        if (lineString.length() == 0) {
            int start = EditTextHelper.findLineStart(FixSelectionEditTextPlus.this, line);
            try {
                Editable editable = getText();
                if (editable != null) {
                    editable.replace(start, start, spannableString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                Editable editable = getText();
                if (editable != null) {
                    int start = EditTextHelper.findLineStart(FixSelectionEditTextPlus.this, line);
                    int end = EditTextHelper.findLineEnd(FixSelectionEditTextPlus.this, line);
                    // The range ends one past the line end, so the character after the line,
                    // normally its newline, is replaced as well.
                    editable.replace(start, end + 1, spannableString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // While loading, the markup scan is skipped. Otherwise the whole trimmed text is scanned
        // again after the edit.
        if (!isLoading) {
            Editable editable = getText();
            if (editable != null) {
                String s = editable.toString();
                s = s.trim();
                applyMarkupTags(s);
            }
        }
    }

    /**
     * Restores every table written as "<table>content,id</table>". The last comma splits the
     * content from the numeric id, so "<table>a,b,42</table>" gives content "a,b" and id 42. The
     * lazy group keeps two tables on one line as separate matches. "." does not match a line
     * break, so a table whose text spans lines is not found.
     */
    private void restoreTables(String s) {
        Pattern pattern = Pattern.compile("<table>(.*?)</table>");
        Matcher matcher = pattern.matcher(s);

        while (matcher.find()) {
            String tableTag = matcher.group();
            if (tableTag != null) {
                int min = matcher.start();
                int max = matcher.end();
                if (min > max) {
                    int temp = min;
                    min = max;
                    max = temp;
                }
                try {
                    int start = tableTag.indexOf("<table>");
                    int end = tableTag.lastIndexOf("</table>");
                    int divider = tableTag.lastIndexOf(",");
                    String content = tableTag.substring(start + "<table>".length(), divider);
                    // A non-numeric id throws here and is caught below, so only that one table is
                    // skipped and the loop goes on with the next match.
                    long id = Long.parseLong(tableTag.substring(divider + 1, end));
                    // The positions are offsets into the string passed in. They match the editor
                    // only while that string and the editor text line up character for character.
                    insertTable(min, max, content, id, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a new SpannedText holding the same characters and re-attaches only the span types
     * listed here, at their original offsets. Any other span type is dropped.
     */
    private SpannedText copyStyledText(Spanned text, boolean useLineEnd) {
        NoteBoldSpan[] bolds = text.getSpans(0, text.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] italics = text.getSpans(0, text.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] underlines = text.getSpans(0, text.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] delLines = text.getSpans(0, text.length(), NoteDelLineStyleSpan.class);
        TextColorSpan[] colors = text.getSpans(0, text.length(), TextColorSpan.class);
        TextBgColorSpan[] bgColors = text.getSpans(0, text.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] sizes = text.getSpans(0, text.length(), NoteAbsoluteSizeSpan.class);
        NoteAlignmentSpan.MyStand[] aligns = text.getSpans(0, text.length(), NoteAlignmentSpan.MyStand.class);
        CheckboxSpan[] checkboxSpans = text.getSpans(0, text.length(), CheckboxSpan.class);
        CheckBoxImageSpan[] checkBoxImageSpans = text.getSpans(0, text.length(), CheckBoxImageSpan.class);
        TodoStrikethroughSpan[] todoDels = text.getSpans(0, text.length(), TodoStrikethroughSpan.class);
        TodoTextColorSpan[] todoTextColors = text.getSpans(0, text.length(), TodoTextColorSpan.class);
        BulletLeadingMarginSpan[] ulSpans = text.getSpans(0, text.length(), BulletLeadingMarginSpan.class);
        TitleBoldStyleSpan[] titleBoldStyleSpans = text.getSpans(0, text.length(), TitleBoldStyleSpan.class);
        TagSpan[] tagSpans = text.getSpans(0, text.length(), TagSpan.class);
        MediaImageSpan[] mediaImageSpans = text.getSpans(0, text.length(), MediaImageSpan.class);
        TitleAbsoluteSizeSpan[] titleAbsoluteSizeSpans = text.getSpans(0, text.length(), TitleAbsoluteSizeSpan.class);
        AttachmentImageSpan[] attachmentImageSpans = text.getSpans(0, text.length(), AttachmentImageSpan.class);
        PositionClickableSpan[] positionClickableSpans = text.getSpans(0, text.length(), PositionClickableSpan.class);
        ItemClickableSpan[] itemClickableSpans = text.getSpans(0, text.length(), ItemClickableSpan.class);
        IndexedClickableSpan[] indexedClickableSpans = text.getSpans(0, text.length(), IndexedClickableSpan.class);
        ColorBarSpan[] colorBarSpans = text.getSpans(0, text.length(), ColorBarSpan.class);

        // When useLineEnd is set, a newline is appended after the text. The offsets do not change
        // because the extra character comes at the end.
        CharSequence newContent = useLineEnd ? (text + "\n") : text;
        SpannedText spannableString = new SpannedText(newContent);
        if (bolds != null) {
            for (NoteBoldSpan span : bolds) {
                spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (italics != null) {
            for (NoteItalicStyleSpan span : italics) {
                spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (underlines != null) {
            for (NoteUnderlineSpan span : underlines) {
                spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (delLines != null) {
            for (NoteDelLineStyleSpan span : delLines) {
                spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (colors != null) {
            for (TextColorSpan span : colors) {
                spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (bgColors != null) {
            for (TextBgColorSpan span : bgColors) {
                spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (sizes != null) {
            for (NoteAbsoluteSizeSpan span : sizes) {
                spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (aligns != null) {
            for (NoteAlignmentSpan.MyStand align : aligns) {
                // Alignment spans are inclusive at both ends, so they grow as text is typed at
                // their edges. Every other span is exclusive and does not.
                spannableString.setSpan(align, text.getSpanStart(align), text.getSpanEnd(align), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        if (checkboxSpans != null) {
            for (CheckboxSpan span : checkboxSpans) {
                spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (checkBoxImageSpans != null) {
            for (CheckBoxImageSpan span : checkBoxImageSpans) {
                spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (PrefsUtils.getBoolean2("sp_key_of_is_todo_del_line", true)) {
            if (todoDels != null) {
                for (TodoStrikethroughSpan span : todoDels) {
                    spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (PrefsUtils.getBoolean2("sp_key_of_is_todo_text_color", false)) {
            if (todoTextColors != null) {
                for (TodoTextColorSpan span : todoTextColors) {
                    spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (ulSpans != null) {
            for (BulletLeadingMarginSpan ul : ulSpans) {
                spannableString.setSpan(ul, text.getSpanStart(ul), text.getSpanEnd(ul), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (titleBoldStyleSpans != null) {
            for (TitleBoldStyleSpan ul : titleBoldStyleSpans) {
                spannableString.setSpan(ul, text.getSpanStart(ul), text.getSpanEnd(ul), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (tagSpans != null) {
            for (TagSpan ul : tagSpans) {
                spannableString.setSpan(ul, text.getSpanStart(ul), text.getSpanEnd(ul), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (mediaImageSpans != null) {
            for (MediaImageSpan ul : mediaImageSpans) {
                spannableString.setSpan(ul, text.getSpanStart(ul), text.getSpanEnd(ul), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (titleAbsoluteSizeSpans != null) {
            for (TitleAbsoluteSizeSpan ul : titleAbsoluteSizeSpans) {
                spannableString.setSpan(ul, text.getSpanStart(ul), text.getSpanEnd(ul), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (attachmentImageSpans != null) {
            for (AttachmentImageSpan ul : attachmentImageSpans) {
                spannableString.setSpan(ul, text.getSpanStart(ul), text.getSpanEnd(ul), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (positionClickableSpans != null) {
            for (PositionClickableSpan ul : positionClickableSpans) {
                spannableString.setSpan(ul, text.getSpanStart(ul), text.getSpanEnd(ul), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (itemClickableSpans != null) {
            for (ItemClickableSpan ul : itemClickableSpans) {
                spannableString.setSpan(ul, text.getSpanStart(ul), text.getSpanEnd(ul), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (indexedClickableSpans != null) {
            for (IndexedClickableSpan ul : indexedClickableSpans) {
                spannableString.setSpan(ul, text.getSpanStart(ul), text.getSpanEnd(ul), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (colorBarSpans != null) {
            for (ColorBarSpan ul : colorBarSpans) {
                spannableString.setSpan(ul, text.getSpanStart(ul), text.getSpanEnd(ul), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * Returns 0 when the keyword is null, when there is no list or when the keyword is absent.
     * Callers cannot tell these cases from a real match at index 0.
     */
    private int indexOfKeyword(String keyword) {
        if (keyword == null) {
            return 0;
        }
        if (imagePaths == null) {
            return 0;
        }
        int index = imagePaths.indexOf(keyword);
        return index >= 0 ? index : 0;
    }

    /**
     * The text is restored before the caret. An index past the new text length throws, and the
     * exception is caught, so the caret stays wherever setText left it.
     */
    private void restoreRecord(OptRecordPlus optRecord) {
        if (optRecord != null) {
            int index = optRecord.getIndex();
            setText(optRecord.getContent());
            try {
                setSelection(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Highlights every case-insensitive match and returns how many there are. The whole keyword is
     * tried first. Only when it does not occur at all is it split on "&" or "|". "&" is checked
     * first, so "a&b|c" is split on "&" only.
     */
    private int highlightAll(String keyword) {
        clearSignColors();
        Editable editable = getText();
        SpannedText spannableString = new SpannedText(editable);
        int allCount = 0;
        if (editable != null) {
            String content = editable.toString();
            String contentTemp = content.toLowerCase();
            String keywordTemp = keyword.toLowerCase();
            if (contentTemp.contains(keywordTemp)) {
                int start = contentTemp.indexOf(keywordTemp);
                if (start >= 0) {
                    allCount++;
                    TextSearchUtils.highlightMatch(spannableString, keyword, start);
                    // Searching goes on past the end of each match, so overlapping matches are not
                    // counted. For example, "aa" in "aaaa" counts 2.
                    start = start + keyword.length();
                    while (start < content.length()) {
                        int index = contentTemp.indexOf(keywordTemp, start);
                        if (index < 0) {
                            break;
                        }
                        allCount++;
                        TextSearchUtils.highlightMatch(spannableString, keyword, index);
                        start = index + keyword.length();
                    }
                }
            } else {
                if (keywordTemp.contains("&")) {
                    String[] keywords = keywordTemp.split("&");
                    // Each part is counted and highlighted on its own, so the total adds up the
                    // matches of all parts.
                    for (String key : keywords) {
                        int start = contentTemp.indexOf(key);
                        if (start >= 0) {
                            allCount++;
                            TextSearchUtils.highlightMatch(spannableString, key, start);
                            start = start + key.length();
                            while (start < content.length()) {
                                int index = contentTemp.indexOf(key, start);
                                if (index < 0) {
                                    break;
                                }
                                allCount++;

                                TextSearchUtils.highlightMatch(spannableString, key, index);
                                start = index + key.length();
                            }
                        }
                    }
                } else if (keywordTemp.contains("|")) {
                    String[] keywords = keywordTemp.split("\\|");
                    for (String key : keywords) {
                        int start = contentTemp.indexOf(key);
                        if (start >= 0) {
                            allCount++;
                            TextSearchUtils.highlightMatch(spannableString, key, start);
                            start = start + key.length();
                            while (start < content.length()) {
                                int index = contentTemp.indexOf(key, start);
                                if (index < 0) {
                                    break;
                                }
                                allCount++;

                                TextSearchUtils.highlightMatch(spannableString, key, index);
                                start = index + key.length();
                            }
                        }
                    }
                }
            }
            // The text is replaced by the copy carrying the highlights. This happens even when
            // nothing was found, which leaves the text without the old highlights.
            setText(spannableString);
        }
        return allCount;
    }

    private boolean hasBoldSpan(Editable editable, int start, int end) {
        BoldStyleSpan[] spans = editable.getSpans(start, end, BoldStyleSpan.class);
        return spans != null && spans.length > 0;
    }

    /**
     * Every pending entry is cast to Bitmap, so the list may hold nothing else. Already recycled
     * bitmaps are skipped so that recycle is not called on them twice.
     */
    private void clearBitmaps() {
        if (pendingSpans != null && !pendingSpans.isEmpty()) {
            for (Object span : pendingSpans) {
                Bitmap bitmap = (Bitmap) span;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            pendingSpans.clear();
        }
        if (imagePaths != null) {
            imagePaths.clear();
        }
    }

    /**
     * One regex hit. start is inclusive and end exclusive, following Matcher.
     */
    public static class MatchRange {

        public int start; //匹配到的内容起始索引
        public int end; //匹配到的内容结束索引
        public String matchContent; //匹配到的内容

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
                    ", \"matchContent\":" + (matchContent == null ? "null" : "\"" + matchContent + "\"") +
                    '}';
        }
    }

    /**
     * Highlights every regex match, puts the caret on the first one and returns the count. A blank
     * pattern clears the highlights and returns 0. A pattern that does not compile shows a toast
     * and returns 0 with the text unchanged.
     */
    private int highlightRegex(String regex) {
        Editable editable = getText();
        if (editable == null) {
            return 0;
        }
        SpannedText spannableString = new SpannedText(editable);
        String content = getText().toString();
        if (MagpieStrings.isBlank(regex)) {
            clearSignColors();
            return 0;
        } else {
            Pattern pattern;
            try {
                pattern = Pattern.compile(regex);
            } catch (Exception e) {
                ToastHelper.showShortToast(getContext().getString(R.string.regex_format_error));
                return 0;
            }
            Matcher matcher = pattern.matcher(content);
            List<MatchRange> list = new ArrayList<>();
            // All matches are collected on the plain text before any span is changed.
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                if (start > end) {
                    int tempNum = end;
                    end = start;
                    start = tempNum;
                }
                String matchContent = matcher.group();
                list.add(new MatchRange(start, end, matchContent));
            }
            // When there are no matches, the cleared copy is never set, so the editor keeps its
            // current spans.
            clearSpans(spannableString);
            if (list.size() > 0) {
                for (MatchRange range : list) {
                    TextSearchUtils.highlightMatch(spannableString, range.matchContent, range.start);
                }
                setText(spannableString);
                setSelection(list.get(0).start);
                return list.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * False when there is no list. Otherwise this is an exact, case-sensitive lookup.
     */
    private boolean containsKeyword(String keyword) {
        if (imagePaths == null) {
            return false;
        }
        return imagePaths.contains(keyword);
    }

    /**
     * Case-insensitive forward search. It starts at the offset returned by clearSignColors and, if
     * nothing is found there, wraps to the beginning. It returns the match index, or -1 when the
     * keyword does not occur.
     */
    private int findNext(String keyword) {
        int oldKeyword = clearSignColors();
        Editable editable = getText();
        SpannedText spannableString = new SpannedText(editable);
        if (editable != null) {
            String content = editable.toString();
            content = content.toLowerCase();
            String contentLeft = content.substring(oldKeyword);
            String keywordTemp = keyword.toLowerCase();
            if (contentLeft.contains(keywordTemp)) {
                int index = content.indexOf(keywordTemp, oldKeyword);
                if (index >= 0) {
                    TextSearchUtils.highlightMatch(spannableString, keyword, index);
                    // The flag is true only during the programmatic setText and setSelection, and
                    // false again before returning.
                    formatPending = true;
                    setText(spannableString);
                    setSelection(index);
                    formatPending = false;
                    return index;
                }
            } else {
                // The wrap search only happens when the search did not start at 0. At 0, the first
                // search already covered the whole text.
                if (oldKeyword > 0) {
                    String contentLeftOld = content.substring(0, oldKeyword);
                    if (contentLeftOld.contains(keywordTemp)) {
                        int index = content.indexOf(keywordTemp);
                        if (index >= 0) {
                            TextSearchUtils.highlightMatch(spannableString, keyword, index);
                            formatPending = true;
                            setText(spannableString);
                            setSelection(index);
                            formatPending = false;
                            return index;
                        }
                    }
                }
            }
        }
        return -1;
    }

    private boolean hasRedSpan(Editable editable, int start, int end) {
        RedForegroundColorSpan[] spans = editable.getSpans(start, end, RedForegroundColorSpan.class);
        return spans != null && spans.length > 0;
    }

    /**
     * Steps to the last regex match that starts before the previous highlight. When there is no
     * such match, or the previous position is 0, it wraps to the last match. It returns -1 for a
     * blank or invalid pattern or when nothing matches.
     */
    private int findPreviousMatch(String regex) {
        Editable editable = getText();
        if (editable == null) {
            return -1;
        }
        SpannedText spannableString = new SpannedText(editable);
        String content = getText().toString();
        if (MagpieStrings.isBlank(regex)) {
            clearSignColors();
            return -1;
        } else {
            Pattern pattern;
            try {
                pattern = Pattern.compile(regex);
            } catch (Exception e) {
                ToastHelper.showShortToast(getContext().getString(R.string.regex_format_error));
                return -1;
            }
            Matcher matcher = pattern.matcher(content);
            List<MatchRange> list = new ArrayList<>();
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                if (start > end) {
                    int tempNum = end;
                    end = start;
                    start = tempNum;
                }
                String matchContent = matcher.group();
                list.add(new MatchRange(start, end, matchContent));
            }
            int lastKeyIndex = clearSpans(spannableString);
            int lastIndex = list.size() - 1;
            for (int i = lastIndex; i >= 0; i--) {
                MatchRange range = list.get(i);
                if (lastKeyIndex > 0) {
                    if (range.start < lastKeyIndex) {
                        TextSearchUtils.highlightMatch(spannableString, range.matchContent, range.start);
                        formatPending = true;
                        setText(spannableString);
                        setSelection(range.start);
                        formatPending = false;
                        return range.start;
                    }
                }
            }
            if (list.isEmpty()) {
                return -1;
            }
            // 前面没有匹配时跳到最后一个匹配
            MatchRange range = list.get(lastIndex);
            TextSearchUtils.highlightMatch(spannableString, range.matchContent, range.start);
            formatPending = true;
            setText(spannableString);
            setSelection(range.start);
            formatPending = false;
            return range.start;
        }
    }

    /**
     * Steps to the first regex match that starts after the previous highlight. If every match
     * starts at or before it, it wraps to the first match. It returns -1 for a blank or invalid
     * pattern or when nothing matches.
     */
    private int findNextMatch(String regex) {
        Editable editable = getText();
        if (editable == null) {
            return -1;
        }
        SpannedText spannableString = new SpannedText(editable);
        String content = getText().toString();
        if (MagpieStrings.isBlank(regex)) {
            clearSignColors();
            return -1;
        } else {
            Pattern pattern;
            try {
                pattern = Pattern.compile(regex);
            } catch (Exception e) {
                ToastHelper.showShortToast(getContext().getString(R.string.regex_format_error));
                return -1;
            }
            Matcher matcher = pattern.matcher(content);
            List<MatchRange> list = new ArrayList<>();
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                if (start > end) {
                    int tempNum = end;
                    end = start;
                    start = tempNum;
                }
                String matchContent = matcher.group();
                list.add(new MatchRange(start, end, matchContent));
            }
            int lastKeyIndex = clearSpans(spannableString);
            int lastIndex = list.size();
            for (int i = 0; i < list.size(); i++) {
                MatchRange range = list.get(i);
                if (lastKeyIndex >= 0) {
                    if (range.start <= lastKeyIndex) {
                        // Only reached while every match so far lies at or before the previous
                        // position. Reaching the last index therefore means there is no later
                        // match.
                        if (i == lastIndex - 1) {
                            // 已到最后一个匹配，回到第一个
                            MatchRange firstRange = list.get(0);
                            TextSearchUtils.highlightMatch(spannableString, firstRange.matchContent, firstRange.start);
                            formatPending = true;
                            setText(spannableString);
                            setSelection(firstRange.start);
                            formatPending = false;
                            return firstRange.start;
                        } else {
                            continue;
                        }
                    }
                }
                TextSearchUtils.highlightMatch(spannableString, range.matchContent, range.start);
                formatPending = true;
                setText(spannableString);
                setSelection(range.start);
                formatPending = false;
                return range.start;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive backward search. It returns -1 for a blank keyword or when there is no
     * match.
     */
    private int findPrevious(String keyword) {
        if (MagpieStrings.isBlank(keyword)) {
            return -1;
        }
        int oldKeyword = clearSignColors();
        // The start point moves back by the keyword length so that the current match is left out.
        // For example, a previous offset of 10 with a 3-character keyword searches [0, 7). A
        // negative result is clamped to 0.
        oldKeyword = oldKeyword - keyword.length();
        if (oldKeyword < 0) {
            oldKeyword = 0;
        }
        Editable editable = getText();
        SpannedText spannableString = new SpannedText(editable);
        if (editable != null) {
            String content = editable.toString();
            content = content.toLowerCase();
            String contentLeft = content.substring(0, oldKeyword);
            String keywordTemp = keyword.toLowerCase();
            if (contentLeft.contains(keywordTemp)) {
                int index = contentLeft.lastIndexOf(keywordTemp);
                if (index >= 0) {
                    TextSearchUtils.highlightMatch(spannableString, keyword, index);
                    formatPending = true;
                    setText(spannableString);
                    setSelection(index);
                    formatPending = false;
                    return index;
                }
            } else {
                // When nothing lies before the start point, the search wraps to the last
                // occurrence at or after it. The index found there is shifted back into whole-text
                // offsets.
                if (oldKeyword < content.length()) {
                    String contentNewLeft = content.substring(oldKeyword);

                    if (contentNewLeft.contains(keywordTemp)) {
                        int index = contentNewLeft.lastIndexOf(keywordTemp) + oldKeyword;
                        if (index >= 0) {
                            TextSearchUtils.highlightMatch(spannableString, keyword, index);
                            formatPending = true;
                            setText(spannableString);
                            setSelection(index);
                            formatPending = false;
                            return index;
                        }
                    }
                }
            }
        }
        return -1;
    }
}
