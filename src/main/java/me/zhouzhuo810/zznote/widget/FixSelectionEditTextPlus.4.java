package me.zhouzhuo810.zznote.widget;

import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;

import androidx.appcompat.widget.AppCompatEditText;

import com.baidu.tts.client.SpeechSynthesizerListener;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.CryptoUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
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
import app.jalvovia.BulletLeadingMarginSpan;
import app.jalvovia.CheckBoxImageSpan;
import app.jalvovia.CheckboxSpan;
import app.jalvovia.ColorBarSpan;

/**
 * Editor that also listens for speech-synthesis and search-word callbacks. The list and conversion
 * helpers below rewrite whole lines through Editable.replace, so any span offsets held outside the
 * Editable must be shifted by hand afterwards.
 */
public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchWordListener {

    private int lastListLevel;

    private boolean undoing = false;
    
    private boolean redoing = false;

    private boolean formatPending = false;

    /**
     * 切换无序列表
     */
    public void toggleBulletList() {
        String currentLine = EditTextHelper.getCurrentLine(this);
        Spanned lineSpanned = (Spanned) EditTextHelper.getCurrentLineSequence(this);
        // Lines carrying custom spans are left untouched, and the user is told why.
        if (hasCustomSpans(lineSpanned)) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.tips_current_line_has_custom_span));
            return;
        }
        // Style spans are read from the line before any text is replaced. Their stored start/end
        // values are shifted afterwards by how much the line's length changed, so this lookup must
        // stay ahead of the replace calls.
        NoteBoldSpan[] boldSpans = lineSpanned.getSpans(0, lineSpanned.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] italicSpans = lineSpanned.getSpans(0, lineSpanned.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] underlineSpans = lineSpanned.getSpans(0, lineSpanned.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] delLineSpans = lineSpanned.getSpans(0, lineSpanned.length(), NoteDelLineStyleSpan.class);
        TextColorSpan[] textColorSpans = lineSpanned.getSpans(0, lineSpanned.length(), TextColorSpan.class);
        TextBgColorSpan[] textBgColorSpans = lineSpanned.getSpans(0, lineSpanned.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] textSizeSpans = lineSpanned.getSpans(0, lineSpanned.length(), NoteAbsoluteSizeSpan.class);
        NoteAlignmentSpan.MyStand[] alignmentSpans = lineSpanned.getSpans(0, lineSpanned.length(), NoteAlignmentSpan.MyStand.class);
        ColorBarSpan[] colorBarSpans = lineSpanned.getSpans(0, lineSpanned.length(), ColorBarSpan.class);

        // This matches the marker anywhere in the line, and replace below strips every occurrence,
        // not only the leading one.
        if (currentLine.contains("\u2022 ")) {
            String result = currentLine.replace("\u2022 ", "");
            int spanStart = EditTextHelper.getLineStart(this);
            SpannableString spannableString = new SpannableString(result);
            Editable editable = getText();
            // 删除无序列表标记
            if (editable != null) {

                // 删除对齐样式
                if (alignmentSpans != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpans) {
                        editable.removeSpan(alignmentSpan);
                    }
                }

                // 删除颜色条
                if (colorBarSpans != null) {
                    for (ColorBarSpan span : colorBarSpans) {
                        editable.removeSpan(span);
                    }
                }

                // 移除所有可能存在的样式
                TitleBoldStyleSpan[] boldStyleSpans = editable.getSpans(spanStart, spanStart + currentLine.length(), TitleBoldStyleSpan.class);
                if (boldStyleSpans != null) {
                    for (TitleBoldStyleSpan boldStyleSpan : boldStyleSpans) {
                        editable.removeSpan(boldStyleSpan);
                    }
                }

                TitleAbsoluteSizeSpan[] sizeSpans = editable.getSpans(spanStart, spanStart + currentLine.length(), TitleAbsoluteSizeSpan.class);
                if (sizeSpans != null) {
                    for (TitleAbsoluteSizeSpan sizeSpan : sizeSpans) {
                        editable.removeSpan(sizeSpan);
                    }
                }

                // When the bullet is removed, its BulletSpan is removed too, so no marker is drawn
                // on the plain line.
                BulletSpan[] bulletSpans = editable.getSpans(spanStart, spanStart + currentLine.length(), BulletSpan.class);
                if (bulletSpans != null) {
                    for (BulletSpan bulletSpan : bulletSpans) {
                        editable.removeSpan(bulletSpan);
                    }
                }

                try {
                    // The range runs one character past the line end, so the character after the
                    // line is replaced too.
                    getText().replace(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, spannableString);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (boldSpans != null) {
                    for (NoteBoldSpan boldSpan : boldSpans) {
                        boldSpan.setStart(boldSpan.getStart() - 2);
                        boldSpan.setEnd(boldSpan.getEnd() - 2);
                    }
                }
                if (italicSpans != null) {
                    for (NoteItalicStyleSpan italicSpan : italicSpans) {
                        italicSpan.setStart(italicSpan.getStart() - 2);
                        italicSpan.setEnd(italicSpan.getEnd() - 2);
                    }
                }
                if (underlineSpans != null) {
                    for (NoteUnderlineSpan underlineSpan : underlineSpans) {
                        underlineSpan.setStart(underlineSpan.getStart() - 2);
                        underlineSpan.setEnd(underlineSpan.getEnd() - 2);
                    }
                }
                if (delLineSpans != null) {
                    for (NoteDelLineStyleSpan delLineSpan : delLineSpans) {
                        delLineSpan.setStart(delLineSpan.getStart() - 2);
                        delLineSpan.setEnd(delLineSpan.getEnd() - 2);
                    }
                }
                if (textColorSpans != null) {
                    for (TextColorSpan textColorSpan : textColorSpans) {
                        textColorSpan.setStart(textColorSpan.getStart() - 2);
                        textColorSpan.setEnd(textColorSpan.getEnd() - 2);
                    }
                }
                if (textBgColorSpans != null) {
                    for (TextBgColorSpan textBgColorSpan : textBgColorSpans) {
                        textBgColorSpan.setStart(textBgColorSpan.getStart() - 2);
                        textBgColorSpan.setEnd(textBgColorSpan.getEnd() - 2);
                    }
                }
                if (textSizeSpans != null) {
                    for (NoteAbsoluteSizeSpan textSizeSpan : textSizeSpans) {
                        textSizeSpan.setStart(textSizeSpan.getStart() - 2);
                        textSizeSpan.setEnd(textSizeSpan.getEnd() - 2);
                    }
                }

            }
        } else {
            int spanStart = EditTextHelper.getLineStart(this);
            Editable editable = getText();
            if (editable != null) {

                // 删除对齐样式
                if (alignmentSpans != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpans) {
                        editable.removeSpan(alignmentSpan);
                    }
                }

                // 删除颜色条
                if (colorBarSpans != null) {
                    for (ColorBarSpan span : colorBarSpans) {
                        editable.removeSpan(span);
                    }
                }

                // When a bullet is added, checkbox spans and images are removed, so a line is
                // never both a checkbox and a bullet.
                CheckboxSpan[] checkboxSpans = editable.getSpans(spanStart, spanStart + currentLine.length(), CheckboxSpan.class);
                if (checkboxSpans != null) {
                    for (CheckboxSpan checkboxSpan : checkboxSpans) {
                        editable.removeSpan(checkboxSpan);
                    }
                }

                // 移除所有可能存在的样式
                TitleBoldStyleSpan[] boldStyleSpans = editable.getSpans(spanStart, spanStart + currentLine.length(), TitleBoldStyleSpan.class);
                if (boldStyleSpans != null) {
                    for (TitleBoldStyleSpan boldStyleSpan : boldStyleSpans) {
                        editable.removeSpan(boldStyleSpan);
                    }
                }
                CheckBoxImageSpan[] checkBoxImageSpans = editable.getSpans(spanStart, spanStart + currentLine.length(), CheckBoxImageSpan.class);
                if (checkBoxImageSpans != null) {
                    for (CheckBoxImageSpan checkBoxImageSpan : checkBoxImageSpans) {
                        editable.removeSpan(checkBoxImageSpan);
                    }
                }
                TitleAbsoluteSizeSpan[] sizeSpans = editable.getSpans(spanStart, spanStart + currentLine.length(), TitleAbsoluteSizeSpan.class);
                if (sizeSpans != null) {
                    for (TitleAbsoluteSizeSpan sizeSpan : sizeSpans) {
                        editable.removeSpan(sizeSpan);
                    }
                }
                // Any existing bullet margin span is dropped before the new BulletSpan is
                // attached.
                BulletLeadingMarginSpan[] bulletLeadingMarginSpans = editable.getSpans(spanStart, spanStart + currentLine.length(), BulletLeadingMarginSpan.class);
                if (bulletLeadingMarginSpans != null) {
                    for (BulletLeadingMarginSpan bulletLeadingMarginSpan : bulletLeadingMarginSpans) {
                        editable.removeSpan(bulletLeadingMarginSpan);
                    }
                }

                // Checkbox and numbered-list markers are stripped first, so the line carries
                // exactly one list prefix after the change.
                String result = "\u2022 " + currentLine.replace("[\u00d7] ", "")
                        .replace("[\u00d7]", "")
                        .replace("[\u221a] ", "")
                        .replace("[\u221a]", "")
                        .replace("ol\u3001 ", "");
                SpannableString spannableString = new SpannableString(result);
                BulletSpan bulletSpan = new BulletSpan(0, 0);
                try {
                    spannableString.setSpan(bulletSpan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On an empty line there is nothing to replace, so the prefix is inserted at the
                // line start instead.
                if (currentLine.length() == 0) {
                    int start = EditTextHelper.getLineStart(this);
                    try {
                        getText().replace(start, start, spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        getText().replace(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (boldSpans != null) {
                    for (NoteBoldSpan boldSpan : boldSpans) {
                        boldSpan.setStart(boldSpan.getStart() - (currentLine.length() - result.length()));
                        boldSpan.setEnd(boldSpan.getEnd() - (currentLine.length() - result.length()));
                    }
                }
                if (italicSpans != null) {
                    for (NoteItalicStyleSpan italicSpan : italicSpans) {
                        italicSpan.setStart(italicSpan.getStart() - (currentLine.length() - result.length()));
                        italicSpan.setEnd(italicSpan.getEnd() - (currentLine.length() - result.length()));
                    }
                }
                if (underlineSpans != null) {
                    for (NoteUnderlineSpan underlineSpan : underlineSpans) {
                        underlineSpan.setStart(underlineSpan.getStart() - (currentLine.length() - result.length()));
                        underlineSpan.setEnd(underlineSpan.getEnd() - (currentLine.length() - result.length()));
                    }
                }
                if (delLineSpans != null) {
                    for (NoteDelLineStyleSpan delLineSpan : delLineSpans) {
                        delLineSpan.setStart(delLineSpan.getStart() - (currentLine.length() - result.length()));
                        delLineSpan.setEnd(delLineSpan.getEnd() - (currentLine.length() - result.length()));
                    }
                }
                if (textColorSpans != null) {
                    for (TextColorSpan textColorSpan : textColorSpans) {
                        textColorSpan.setStart(textColorSpan.getStart() - (currentLine.length() - result.length()));
                        textColorSpan.setEnd(textColorSpan.getEnd() - (currentLine.length() - result.length()));
                    }
                }
                if (textBgColorSpans != null) {
                    for (TextBgColorSpan textBgColorSpan : textBgColorSpans) {
                        textBgColorSpan.setStart(textBgColorSpan.getStart() - (currentLine.length() - result.length()));
                        textBgColorSpan.setEnd(textBgColorSpan.getEnd() - (currentLine.length() - result.length()));
                    }
                }
                if (textSizeSpans != null) {
                    for (NoteAbsoluteSizeSpan textSizeSpan : textSizeSpans) {
                        textSizeSpan.setStart(textSizeSpan.getStart() - (currentLine.length() - result.length()));
                        textSizeSpan.setEnd(textSizeSpan.getEnd() - (currentLine.length() - result.length()));
                    }
                }
            }
        }
        // The caret goes just past the end of the rewritten line. Stored span styles are then
        // reapplied to the whole text.
        int selection = (EditTextHelper.getLineEnd(this) + 1);
        try {
            setSelection(selection);
            Editable editable = getText();
            if (editable != null) {
                updateSpanStyles(editable.toString().trim(), editable, boldSpans, italicSpans, textColorSpans,
                        textBgColorSpans, textSizeSpans, underlineSpans, delLineSpans, colorBarSpans);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * 转换选中内容，未选中时转换全文
     */
    public void convertSelectedText() {
        String text = getSelectionText();
        if (MagpieStrings.isEmpty(text)) {
            if (getText() != null) {
                // With no selection, the whole text is encrypted and set synchronously, and then
                // formatting is re-derived from the result.
                String result = CryptoUtils.encrypt(getText().toString());
                setText(result);
                loadFormattedText(result);
                applyMarkupTags(result);
                restoreStyles();
            }
        } else {
            if (getText() != null) {
                // With a selection, only that range is replaced, and the surrounding spans are
                // left as they are.
                String result = CryptoUtils.encrypt(text);
                int start = getSelectionStart();
                int end = getSelectionEnd();
                // 使用替换方法
                getText().replace(start, end, result);
            }
        }
    }

    /**
     * 判断光标选中位置是否到了最底部
     *
     * @return true ->是
     */
    public boolean isSelectionNearBottom() {
        // 获取当前光标的位置
        int selectionStart = getSelectionStart();
        // 获取分段中的总行数
        int lineCount = getLineCount();
        // 检查光标是否在最后几行
        if (getLayout() != null && getLayout().getLineForOffset(selectionStart) >= lineCount - 4 && getLayout().getLineForOffset(selectionStart) <= lineCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 内容添加为数字列表
     *
     * @param selStart      选中起始位置
     * @param selEnd        选中结束位置
     * @param addNumberList true添加， false 移除
     */
    public void addNumberedList(int selStart, int selEnd, boolean addNumberList) {
        Editable text = getText();
        if (text != null) {
            // 获取选中的文本范围
            int startSelection = selStart;
            int endSelection = selEnd;
            // 确保选择范围有效
            if (startSelection > endSelection) {
                int temp = startSelection;
                startSelection = endSelection;
                endSelection = temp;
            }
            // Out-of-range bounds abort without changing anything.
            if (startSelection < 0 || endSelection > text.length()) {
                return;
            }
            // 在选中的文本开始位置找到该行的起始
            int startOfLine = EditTextHelper.findLineStart(this, startSelection);
            // 提取选中的行
            CharSequence selectedText = text.subSequence(startOfLine, endSelection);
            // split drops trailing empty strings, so a selection that ends in newlines yields no
            // entries for them.
            String[] lines = selectedText.toString().split("\n");
            // 从下往上遍历每一行，并给每一行添加序号

            int actualCount = 0;
            for (int i = lines.length - 1; i >= 0; i--) {
                // Only non-empty lines receive a number, so the count starts at the highest number
                // and falls as the loop climbs. Blank lines keep their position but get no number.
                if (lines[i].length() > 0) {
                    actualCount++;
                }
            }

            // Lines are walked bottom-up. Editing a lower line's prefix then never moves the
            // offsets of the lines above it that are still to be processed.
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i];
                if (line.length() > 0) {
                    // This moves endSelection from the end of the line back to its start. The
                    // decrement below then steps over the "\n". For example, with "ab\ncd"
                    // selected from 0 to 5, "cd" is prefixed at 3 with number 2, and "ab" is
                    // prefixed at 0 with number 1.
                    endSelection -= line.length();
                    toggleLinePrefix(actualCount, "\u3001", endSelection, addNumberList);
                    actualCount--;
                }
                endSelection--;
            }
        }
    }

    /**
     * 异步转换选中内容，未选中时转换全文
     */
    public void convertTextAsync() {
        String text = getSelectionText();
        if (MagpieStrings.isEmpty(text)) {
            if (getText() != null) {
                // The whole text is processed off the main thread, and the result is applied in
                // the consumer.
                AsyncUtils.runAsync(getText().toString(), new Function<String, String>() {
                    @Override
                    public String apply(String s) {
                        return CryptoUtils.decrypt(s);
                    }
                }, new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        // After the whole text is replaced, formatting is rebuilt in this order:
                        // load the formatted text, apply the markup tags, then restore the styles.
                        setText(s);
                        loadFormattedText(s);
                        applyMarkupTags(s);
                        restoreStyles();
                    }
                }, new Consumer<Throwable>() {
                    // Failures are swallowed, so the text simply stays unchanged.
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
            }
        } else {
            if (getText() != null) {
                // With a selection, only the selected text is processed, and the result replaces
                // the selection range.
                AsyncUtils.runAsync(text, new Function<String, String>() {
                    @Override
                    public String apply(String s) {
                        return CryptoUtils.decrypt(s);
                    }
                }, new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        // The selection is read when the result arrives, not when the work
                        // started. If the caret moved in the meantime, a different range is
                        // replaced.
                        int start = getSelectionStart();
                        int end = getSelectionEnd();
                        if (getText() != null) {
                            getText().replace(start, end, s);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
            }
        }
    }


    /**
     * 判断是否包含标题样式
     *
     * @param spanned 待检查的内容
     * @return 包含标题样式返回true
     */
    public boolean hasTitleSpan(Spanned spanned) {
        // A null input counts as having no title style.
        if (spanned == null) {
            return false;
        }
        TitleBoldStyleSpan[] spans = spanned.getSpans(0, spanned.length(), TitleBoldStyleSpan.class);
        // True when at least one title bold span overlaps any part of the content.
        return spans != null && spans.length > 0;
    }

}
