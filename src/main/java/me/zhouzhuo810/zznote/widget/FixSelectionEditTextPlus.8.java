package me.zhouzhuo810.zznote.widget;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import androidx.appcompat.widget.AppCompatEditText;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.qmuiteam.qmui.util.QMUIColorHelper;

import app.jalvovia.BulletLeadingMarginSpan;
import app.jalvovia.CheckBoxImageSpan;
import app.jalvovia.CheckboxSpan;
import app.jalvovia.ColorBarSpan;
import java.util.List;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.LogUtils2;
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
import me.zhouzhuo810.zznote.widget.span.TodoStrikethroughSpan;
import me.zhouzhuo810.zznote.widget.span.TodoTextColorSpan;

/**
 * Rich-text note editor that rebuilds to-do, numbered and bullet lines, markup tags and embedded
 * objects from plain text. It also receives speech and search-word callbacks.
 */
public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchWordListener {

    private Handler handler;

    private List
            pendingSpans;

    private boolean speaking;

    private boolean undoing = false;

    /**
     * Rebuilds every styled element from the note's stored plain text. The order matters:
     * line-level spans go in first, then images, tables and mind maps, and bullet numbering runs
     * last so it sees every bullet span. Failures in single steps are printed and skipped, so
     * loading always runs to the end.
     */
    public void loadFormattedText(final String result) {
        try {
            clearBitmaps();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        LogUtils2.logDebug("initView 12 1");
        // The label is appended after each bullet's number, so with the default value the bullets
        // read "1、", "2、" and so on.
        final String ulLabel = PreferenceUtils.getStringOrDefault("sp_key_of_tool_ul_label", "、");
        String tempHtml = result;
        // A note ending in a newline gets one extra newline before it is split and parsed.
        if (tempHtml.endsWith("\n")) {
            tempHtml += "\n";
        }
        // Offset into the text while walking the lines. After adding a line's length it points at
        // that line's end, just before its newline. Example: for "ab\n[×] c", the second line is
        // handled at position 3 + 5 = 8.
        int position = 0;
        String[] lines = tempHtml.split("\n");
        for (String line : lines) {
            position += line.length();
            // The check markers are tested with contains, not startsWith, so a marker anywhere in
            // the line turns the whole line into a to-do item.
            if (line.contains("[×]")) {
                try {
                    setCheckItem(position, false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (line.contains("[√]")) {
                try {
                    setCheckItem(position, true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (line.startsWith("ol、 ")) {
                applyUlLabel(position, true);
            } else if (line.startsWith("• ")) {
                try {
                    insertBullet(position, true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Steps over the newline that the split removed.
            position += 1;
        }
        LogUtils2.logMessage("initView 12 1");
        LogUtils2.logDebug("initView 12 2");
        parseImages(tempHtml);
        LogUtils2.logMessage("initView 12 2");
        LogUtils2.logDebug("initView 12 3");
        restoreTables(tempHtml);
        LogUtils2.logMessage("initView 12 3");
        LogUtils2.logDebug("initView 12 4");
        parseMindMaps(tempHtml);
        LogUtils2.logMessage("initView 12 4");
        LogUtils2.logDebug("initView 12 5");
        Editable editable = getText();
        if (editable != null) {
            // Numbers the bullets in the order getSpans returns them, starting at 1. This
            // overwrites any numbering set earlier.
            BulletLeadingMarginSpan[] bulletSpans = editable.getSpans(0, editable.length(), BulletLeadingMarginSpan.class);
            if (bulletSpans != null) {
                for (int i = 0; i < bulletSpans.length; i++) {
                    BulletLeadingMarginSpan span = bulletSpans[i];
                    span.setBulletText((i + 1) + ulLabel);
                }
            }
        }
        LogUtils2.logMessage("initView 12 5");
    }

    /**
     * 应用斜体
     */

    public void applyItalicSpan(int start, int end, boolean apply) {
        if (start != end) {
            if (start > end) {
                int temp = start;
                start = end;
                end = temp;
            }

            Spannable spannable = getText();
            if (spannable != null) {
                if (!apply || !toggleItalic(start, end)) {
                    NoteItalicStyleSpan span = new NoteItalicStyleSpan(Typeface.ITALIC);
                    span.setStart(start);
                    span.setEnd(end);
                    try {
                        spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (apply) {
                            // Keeps the range selected only for user actions. Programmatic
                            // restores (apply false) leave the selection alone.
                            setSelection(start, end);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            if (!toggleItalic(start, end) && apply) {
                ToastHelper.showShortToast(ResourceUtils.getString(R.string.action_select_text_to_operate));
            }
        }
    }

    /**
     * 任务列表
     *
     * @param position  光标位置
     * @param completed 是否完成
     */

    public void setCheckItem(int position, final boolean completed, boolean load) {
        String line = EditTextHelper.getLineAt(this, position);
        int lineStart = EditTextHelper.findLineStart(this, position);
        if (completed) {
            line = line.replace("[×]", "[√]");
            SpannableString spannableStringBuilder = new SpannableString(line);
            // lineStart is captured when the span is created. The click handler works from the
            // index the span reports.
            CheckboxSpan checkboxSpan = new CheckboxSpan("[√]", lineStart, new CheckboxSpan.OnCheckboxClickListener() {
                @Override
                public void onTodoClick(View view, String text, int index) {
                    undoing = false;
                    // A click on an unchecked "[×]" marks the item done. Any other text unchecks
                    // it.
                    if (text != null && text.equals("[×]")) {
                        try {
                            toggleCheckItem(true, index);
                            playToggleSound(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            toggleCheckItem(false, index);
                            playToggleSound(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            try {
                spannableStringBuilder.setSpan(checkboxSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Both the click span and the icon span cover offsets 0 to 3. This requires the
                // line to begin with the three-character marker, or the span lies over other text.
                CheckBoxImageSpan iconSpan = new CheckBoxImageSpan(com.qmuiteam.qmui.R.drawable.cb_checked, 2, speaking);
                spannableStringBuilder.setSpan(iconSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The strike-through and the faded text color cover only the text after the marker
                // (offset 3 to the end). Each depends on its own preference.
                boolean textColor = PreferenceUtils.getBoolean2("sp_key_of_is_todo_del_line", true);
                if (textColor) {
                    TodoStrikethroughSpan span = new TodoStrikethroughSpan();
                    spannableStringBuilder.setSpan(span, 3, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                boolean isTodoStrickTextColor = PreferenceUtils.getBoolean2("sp_key_of_is_todo_text_color", false);
                if (isTodoStrickTextColor) {
                    // Blends the current text color 40% toward black or white, depending on the
                    // speaking flag.
                    TodoTextColorSpan span = new TodoTextColorSpan(QMUIColorHelper.computeColor(getCurrentTextColor(), speaking ? Color.BLACK : Color.WHITE, 0.4f));
                    spannableStringBuilder.setSpan(span, 3, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Editable editable = getText();
                if (editable != null) {
                    // Line bounds are looked up again just before the replace. The replace runs
                    // through lE + 1, so it reaches one character past the line end.
                    int lS = EditTextHelper.findLineStart(this, position);
                    int lE = EditTextHelper.findLineEnd(this, position);
                    editable.replace(lS, lE + 1, spannableStringBuilder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            line = line.replace("[√]", "[×]");
            SpannableString spannableStringBuilder = new SpannableString(line);
            CheckboxSpan checkboxSpan = new CheckboxSpan("[×]", lineStart, new CheckboxSpan.OnCheckboxClickListener() {
                @Override
                public void onTodoClick(View view, String text, int index) {
                    undoing = false;
                    if (text != null && text.equals("[×]")) {
                        try {
                            toggleCheckItem(true, index);
                            playToggleSound(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            toggleCheckItem(false, index);
                            playToggleSound(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            try {
                spannableStringBuilder.setSpan(checkboxSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                CheckBoxImageSpan iconSpan = new CheckBoxImageSpan(com.qmuiteam.qmui.R.drawable.cb_normal, 2, speaking);
                spannableStringBuilder.setSpan(iconSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Editable editable = getText();
                if (editable != null) {
                    int lS = EditTextHelper.findLineStart(this, position);
                    int lE = EditTextHelper.findLineEnd(this, position);
                    editable.replace(lS, lE + 1, spannableStringBuilder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // During a load, markup is not re-applied here, once per line.
        if (!load) {
            Editable editable = getText();
            if (editable != null) {
                String html = editable.toString().trim();
                applyMarkupTags(html);
            }
        }
    }

    /**
     * 当前行向下移
     */

    public void moveLineDown() {
        int cPos = EditTextHelper.getCursorLineIndex(this);
        int tLine = EditTextHelper.getLineCount(this);
        if (tLine != 0) {
            if (cPos >= tLine - 1) {
                ToastHelper.showShortToast(getContext().getString(R.string.is_last_line));
                return;
            }
        } else {
            ToastHelper.showShortToast(getContext().getString(R.string.is_last_line));
            return;
        }
        int cStart = EditTextHelper.getLineStart(this);
        // Adding 2 to the line end skips the newline, so the offset falls inside the next line.
        int cEnd = EditTextHelper.getLineEnd(this) + 2;
        int nLS = EditTextHelper.findLineStart(this, cEnd);
        int nLE = EditTextHelper.findLineEnd(this, cEnd);
        Spanned nextLine = (Spanned) EditTextHelper.getLineSequenceAt(this, cEnd);
        if (getText() != null) {
            // nLS - 1 takes the newline that separates the two lines. This keeps the line count
            // unchanged once the copy is inserted.
            getText().replace(nLS - 1, nLE + 1, "");
            try {
                getText().insert(cStart, copyStyledText(nextLine, true));
            } catch (Exception e) {
            }
        }
    }

    /**
     * 某行向下移
     */

    public void moveLineDownAt(int position) {
        int cPos = EditTextHelper.getLineIndexAt(this, position);
        int tLine = EditTextHelper.getLineCount(this);
        if (tLine != 0) {
            if (cPos >= tLine - 1) {
                ToastHelper.showShortToast(getContext().getString(R.string.is_last_line));
                return;
            }
        } else {
            ToastHelper.showShortToast(getContext().getString(R.string.is_last_line));
            return;
        }
        int lineStart = EditTextHelper.findLineStart(this, position);
        int cEnd = EditTextHelper.findLineEnd(this, position) + 2;
        int nLS = EditTextHelper.findLineStart(this, cEnd);
        int nLE = EditTextHelper.findLineEnd(this, cEnd);
        Spanned nextLine = (Spanned) EditTextHelper.getLineSequenceAt(this, cEnd);
        if (getText() != null) {
            getText().replace(nLS - 1, nLE + 1, "");
            try {
                getText().insert(lineStart, copyStyledText(nextLine, true));
            } catch (Exception e) {
            }
        }
    }

    /**
     * 应用markup
     * <br>
     * 自定义字体颜色：<c>xxx</c>
     * <br>
     * 加粗：<b>xxx</b>
     */

    public void applyMarkupTags(String htmlText) {
        String html = htmlText;
        if (html.endsWith("\n")) {
            html += "\n";
        }
        //custom font color
        if (html.contains("<c>") && html.contains("</c>")) {
            String[] strings = html.split("<c>");
            int position = 0;
            int fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_color", Color.RED);
            for (String string : strings) {
                if (string.contains("</c>")) {
                    // Adding 4 covers the closing tag and adding 3 covers the opening tag that the
                    // split removed.
                    int end = position + string.indexOf("</c>") + 4 + 3;
                    try {
                        applyRedColor(position, end, fontColor, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    position += 3;
                }
                position += string.length();
            }
        }
        //bold style
        if (html.contains("<b>") && html.contains("</b>")) {
            String[] strings = html.split("<b>");
            int position = 0;
            for (String string : strings) {
                if (string.contains("</b>")) {
                    int end = position + string.indexOf("</b>") + 4 + 3;
                    try {
                        setBoldStyle(position, end, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    position += 3;
                }
                position += string.length();
            }
        }
    }

    /**
     * 去除某个点的bullet
     *
     * @param hasBullet 去除还是添加
     */

    public void toggleBulletAt(int cPos, boolean hasBullet) {
        //防止数组越界
        if (cPos < 0) {
            return;
        }
        Editable editable1 = getText();
        if (editable1 != null) {
            if (cPos > editable1.length()) {
                return;
            }
        }

        //去除有序无序序列
        String currentLine = EditTextHelper.getLineAt(this, cPos);
        if (currentLine.length() == 0) {
            return;
        }
        // These span arrays are read before any edit. They are used both for the offset shift and
        // for restoring the spans afterwards.
        Spanned textSp = (Spanned) EditTextHelper.getLineSequenceAt(this, cPos);
        NoteBoldSpan[] boldSpans = textSp.getSpans(0, textSp.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] styleSpans = textSp.getSpans(0, textSp.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] underlineSpans = textSp.getSpans(0, textSp.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] delLineStyleSpans = textSp.getSpans(0, textSp.length(), NoteDelLineStyleSpan.class);
        TextColorSpan[] colorSpans = textSp.getSpans(0, textSp.length(), TextColorSpan.class);
        TextBgColorSpan[] bgColorSpans = textSp.getSpans(0, textSp.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] noteAbsoluteSizeSpans = textSp.getSpans(0, textSp.length(), NoteAbsoluteSizeSpan.class);
        NoteAlignmentSpan.MyStand[] myStandSpans = textSp.getSpans(0, textSp.length(), NoteAlignmentSpan.MyStand.class);
        ColorBarSpan[] colorBarSpans = textSp.getSpans(0, textSp.length(), ColorBarSpan.class);
        // The removal takes out every "• " in the line, not only the leading one.
        if (currentLine.contains("• ")) {
            if (hasBullet) {
                return;
            }
            String newLine = currentLine.replace("• ", "");
            final int lineStart = EditTextHelper.findLineStart(this, cPos);
            SpannableString spannableString = new SpannableString(newLine);
            Editable editable = getText();
            if (editable != null) {
                if (myStandSpans != null) {
                    for (NoteAlignmentSpan.MyStand span : myStandSpans) {
                        editable.removeSpan(span);
                    }
                }
                if (colorBarSpans != null) {
                    for (ColorBarSpan span : colorBarSpans) {
                        editable.removeSpan(span);
                    }
                }
                //清除标题
                TitleBoldStyleSpan[] titleBoldSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), TitleBoldStyleSpan.class);
                if (titleBoldSpans != null) {
                    for (TitleBoldStyleSpan span : titleBoldSpans) {
                        editable.removeSpan(span);
                    }
                }
                TitleAbsoluteSizeSpan[] titleSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), TitleAbsoluteSizeSpan.class);
                if (titleSpans != null) {
                    for (TitleAbsoluteSizeSpan span : titleSpans) {
                        editable.removeSpan(span);
                    }
                }
                BulletSpan[] spans = editable.getSpans(lineStart, lineStart + currentLine.length(), BulletSpan.class);
                if (spans != null) {
                    for (BulletSpan span : spans) {
                        editable.removeSpan(span);
                    }
                }


                try {
                    int lS = EditTextHelper.findLineStart(this, cPos);
                    int lE = EditTextHelper.findLineEnd(this, cPos);
                    getText().replace(lS, lE + 1, spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                //重新调整其它span 后移两个
                if (boldSpans != null) {
                    // Removing "• " shortens the line by exactly 2, so every stored start and end
                    // moves back 2.
                    for (NoteBoldSpan span : boldSpans) {
                        span.setStart(span.getStart() - 2);
                        span.setEnd(span.getEnd() - 2);
                    }
                }
                if (styleSpans != null) {
                    for (NoteItalicStyleSpan span : styleSpans) {
                        span.setStart(span.getStart() - 2);
                        span.setEnd(span.getEnd() - 2);
                    }
                }
                if (underlineSpans != null) {
                    for (NoteUnderlineSpan span : underlineSpans) {
                        span.setStart(span.getStart() - 2);
                        span.setEnd(span.getEnd() - 2);
                    }
                }
                if (delLineStyleSpans != null) {
                    for (NoteDelLineStyleSpan span : delLineStyleSpans) {
                        span.setStart(span.getStart() - 2);
                        span.setEnd(span.getEnd() - 2);
                    }
                }
                if (colorSpans != null) {
                    for (TextColorSpan span : colorSpans) {
                        span.setStart(span.getStart() - 2);
                        span.setEnd(span.getEnd() - 2);
                    }
                }
                if (bgColorSpans != null) {
                    for (TextBgColorSpan span : bgColorSpans) {
                        span.setStart(span.getStart() - 2);
                        span.setEnd(span.getEnd() - 2);
                    }
                }
                if (noteAbsoluteSizeSpans != null) {
                    for (NoteAbsoluteSizeSpan span : noteAbsoluteSizeSpans) {
                        span.setStart(span.getStart() - 2);
                        span.setEnd(span.getEnd() - 2);
                    }
                }
            }
        } else {
            //添加无序序列
            if (hasBullet) {
                final int lineStart = EditTextHelper.findLineStart(this, cPos);

                Editable editable = getText();
                if (editable != null) {

                    if (myStandSpans != null) {
                        for (NoteAlignmentSpan.MyStand span : myStandSpans) {
                            editable.removeSpan(span);
                        }
                    }
                    if (colorBarSpans != null) {
                        for (ColorBarSpan span : colorBarSpans) {
                            editable.removeSpan(span);
                        }
                    }

                    CheckboxSpan[] checkboxSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), CheckboxSpan.class);
                    if (checkboxSpans != null) {
                        for (CheckboxSpan span : checkboxSpans) {
                            editable.removeSpan(span);
                        }
                    }

                    //清除标题
                    TitleBoldStyleSpan[] titleBoldSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), TitleBoldStyleSpan.class);
                    if (titleBoldSpans != null) {
                        for (TitleBoldStyleSpan span : titleBoldSpans) {
                            editable.removeSpan(span);
                        }
                    }
                    CheckBoxImageSpan[] boxImageSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), CheckBoxImageSpan.class);
                    if (boxImageSpans != null) {
                        for (CheckBoxImageSpan span : boxImageSpans) {
                            editable.removeSpan(span);
                        }
                    }
                    TitleAbsoluteSizeSpan[] titleSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), TitleAbsoluteSizeSpan.class);
                    if (titleSpans != null) {
                        for (TitleAbsoluteSizeSpan span : titleSpans) {
                            editable.removeSpan(span);
                        }
                    }
                    BulletLeadingMarginSpan[] spans = editable.getSpans(lineStart, lineStart + currentLine.length(), BulletLeadingMarginSpan.class);
                    if (spans != null) {
                        for (BulletLeadingMarginSpan span : spans) {
                            editable.removeSpan(span);
                        }
                    }


                    // To-do markers and the numbered prefix are removed before the bullet is
                    // added, so a line holds only one kind of marker.
                    String newLine = "• " + currentLine.replace("[×] ", "").replace("[×]", "").replace("[√] ", "").replace("[√]", "").replace("ol、 ", "");
                    SpannableString spannableString = new SpannableString(newLine);
                    // BulletSpan with gap 0 and color 0 covers just the 2-character "• " prefix.
                    BulletSpan span = new BulletSpan(0, 0);
                    try {
                        spannableString.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //删除整行后没有bullet
                    if (currentLine.length() == 0) {
                        try {
                            int l = EditTextHelper.findLineStart(this, cPos);
                            getText().replace(l, l, spannableString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            int lS = EditTextHelper.findLineStart(this, cPos);
                            int lE = EditTextHelper.findLineEnd(this, cPos);
                            getText().replace(lS, lE + 1, spannableString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //重新调整其它span
                    if (boldSpans != null) {
                        for (NoteBoldSpan span1 : boldSpans) {
                            span1.setStart(span1.getStart() - (currentLine.length() - newLine.length()));
                            span1.setEnd(span1.getEnd() - (currentLine.length() - newLine.length()));
                        }
                    }
                    if (styleSpans != null) {
                        for (NoteItalicStyleSpan span1 : styleSpans) {
                            span1.setStart(span1.getStart() - (currentLine.length() - newLine.length()));
                            span1.setEnd(span1.getEnd() - (currentLine.length() - newLine.length()));
                        }
                    }
                    if (underlineSpans != null) {
                        for (NoteUnderlineSpan span1 : underlineSpans) {
                            span1.setStart(span1.getStart() - (currentLine.length() - newLine.length()));
                            span1.setEnd(span1.getEnd() - (currentLine.length() - newLine.length()));
                        }
                    }
                    if (delLineStyleSpans != null) {
                        for (NoteDelLineStyleSpan span1 : delLineStyleSpans) {
                            span1.setStart(span1.getStart() - (currentLine.length() - newLine.length()));
                            span1.setEnd(span1.getEnd() - (currentLine.length() - newLine.length()));
                        }
                    }
                    if (colorSpans != null) {
                        for (TextColorSpan span1 : colorSpans) {
                            span1.setStart(span1.getStart() - (currentLine.length() - newLine.length()));
                            span1.setEnd(span1.getEnd() - (currentLine.length() - newLine.length()));
                        }
                    }
                    if (bgColorSpans != null) {
                        for (TextBgColorSpan span1 : bgColorSpans) {
                            span1.setStart(span1.getStart() - (currentLine.length() - newLine.length()));
                            span1.setEnd(span1.getEnd() - (currentLine.length() - newLine.length()));
                        }
                    }
                    if (noteAbsoluteSizeSpans != null) {
                        for (NoteAbsoluteSizeSpan span1 : noteAbsoluteSizeSpans) {
                            span1.setStart(span1.getStart() - (currentLine.length() - newLine.length()));
                            span1.setEnd(span1.getEnd() - (currentLine.length() - newLine.length()));
                        }
                    }
                }


            }
        }

        // Puts the caret just past the edited line, then rebuilds the captured spans against the
        // new text.
        int newPosition = EditTextHelper.findLineEnd(this, cPos) + 1;
        try {
            setSelection(newPosition);
            Editable editable2 = getText();
            if (editable2 != null) {
                String html = editable2.toString().trim();
                updateSpanStyles(html, editable2, boldSpans, styleSpans, colorSpans, bgColorSpans, noteAbsoluteSizeSpans, underlineSpans, delLineStyleSpans, colorBarSpans);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新正确定义所有的Span
     */

    public void updateSpanStyles(String text, CharSequence ss, NoteBoldSpan[] localClassSpans,
                                 NoteItalicStyleSpan[] cursiveSpans,
                                 TextColorSpan[] textColorSpans,
                                 TextBgColorSpan[] textBgColorSpans,
                                 NoteAbsoluteSizeSpan[] noteAbsoluteSizeSpans,
                                 NoteUnderlineSpan[] underlineSpans,
                                 NoteDelLineStyleSpan[] noteDelLineStyleSpans,
                                 ColorBarSpan[] colorBarSpans) {
        restoreSpans(text, ss, null, null, null,
                localClassSpans, cursiveSpans, textColorSpans, textBgColorSpans,
                noteAbsoluteSizeSpans, underlineSpans, noteDelLineStyleSpans, colorBarSpans);
    }

    /**
     * 去除或添加每一行的bullet
     */

    public void toggleBulletRange(int start, int end, boolean hasBullet) {
        Editable editable1 = getText();
        if (editable1 == null) {
            return;
        }
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        //防止数组越界
        if (start < 0 || end > editable1.length()) {
            return;
        }
        CharSequence charSequence = editable1.subSequence(start, end);
        String[] strings = charSequence.toString().split("\n");
        // Works from the last line to the first. Editing a line changes only the offsets after it,
        // so the offsets still to be visited stay valid.
        for (int i = strings.length - 1; i >= 0; i--) {
            String sp = strings[i];
            if (sp.length() > 0) {
                // Moves end to the start of this line. Example: for "ab\ncd" over 0..5, "cd" is
                // handled at 3, the newline takes end to 2, and "ab" is handled at 0.
                end -= sp.length();

                toggleBulletAt(end, hasBullet);
            }
            // Steps back over the separating newline. Empty lines are not toggled but still count
            // this 1.
            end -= 1;
        }
    }
}
