package me.zhouzhuo810.zznote.widget;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;

import androidx.appcompat.widget.AppCompatEditText;

import com.baidu.tts.client.SpeechSynthesizerListener;

import app.jalvovia.AttachmentImageSpan;
import app.jalvovia.BulletLeadingMarginSpan;
import app.jalvovia.CheckBoxImageSpan;
import app.jalvovia.CheckboxSpan;
import app.jalvovia.ColorBarSpan;
import app.jalvovia.PositionClickableSpan;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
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

    private int extraValue;

    public void toggleOrderedList() {
        String result = EditTextHelper.getCurrentLine(this);
        // Every inline style span on the line is captured before the text is rewritten, because
        // the replace below swaps the line for a fresh SpannableString. The captured span objects
        // are shifted and handed to updateSpanStyles at the end so the styling can be put back.
        Spanned spanned = (Spanned) EditTextHelper.getCurrentLineSequence(this);
        // Lines carrying custom rich spans are rejected with a toast and left unchanged.
        if (hasCustomSpans(spanned)) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.not_allow_use_rich_text));
            return;
        }
        NoteBoldSpan[] boldSpans = spanned.getSpans(0, spanned.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] italicSpans = spanned.getSpans(0, spanned.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] underlineSpans = spanned.getSpans(0, spanned.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] delLineSpans = spanned.getSpans(0, spanned.length(), NoteDelLineStyleSpan.class);
        TextColorSpan[] textColorSpans = spanned.getSpans(0, spanned.length(), TextColorSpan.class);
        TextBgColorSpan[] textBgColorSpans = spanned.getSpans(0, spanned.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] absoluteSizeSpans = spanned.getSpans(0, spanned.length(), NoteAbsoluteSizeSpan.class);
        NoteAlignmentSpan.MyStand[] alignmentSpans = spanned.getSpans(0, spanned.length(), NoteAlignmentSpan.MyStand.class);
        ColorBarSpan[] colorBarSpans = spanned.getSpans(0, spanned.length(), ColorBarSpan.class);

        // A line counts as an ordered list item when it contains the 4-character prefix "ol、 " (o,
        // l, the ideographic comma and a space). If it does, the call removes the item marker;
        // otherwise it adds one.
        if (result.contains("ol、 ")) {
            String text = result.replace("ol、 ", "");

            int start = EditTextHelper.getLineStart(this);
            SpannableString spannableString = new SpannableString(text);

            Editable editable = getText();
            if (editable != null) {
                //去掉段落样式
                if (alignmentSpans != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpans) {
                        editable.removeSpan(alignmentSpan);
                    }
                }
                if (colorBarSpans != null) {
                    for (ColorBarSpan alignmentSpan : colorBarSpans) {
                        editable.removeSpan(alignmentSpan);
                    }
                }
                // Title styling and the list marker span are cleared over the line's range before
                // the line text is replaced.
                TitleBoldStyleSpan[] ts = editable.getSpans(start, result.length() + start, TitleBoldStyleSpan.class);
                if (ts != null) {
                    for (TitleBoldStyleSpan span : ts) {
                        editable.removeSpan(span);
                    }
                }
                TitleAbsoluteSizeSpan[] ss = editable.getSpans(start, result.length() + start, TitleAbsoluteSizeSpan.class);
                if (ss != null) {
                    for (TitleAbsoluteSizeSpan span : ss) {
                        editable.removeSpan(span);
                    }
                }
                BulletLeadingMarginSpan[] bs = editable.getSpans(start, result.length() + start, BulletLeadingMarginSpan.class);
                if (bs != null) {
                    for (BulletLeadingMarginSpan span : bs) {
                        editable.removeSpan(span);
                    }
                }
                try {
                    // The replaced range runs to one past getLineEnd, so the whole line is swapped
                    // for the text without the prefix.
                    editable.replace(EditTextHelper.getLineStart(this),
                            EditTextHelper.getLineEnd(this) + 1, spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The text lost exactly the 4 prefix characters, so each saved span's stored start
                // and end move left by 4. For example, a bold span stored at 4..7 becomes 0..3.
                // Only the span objects' own fields change here; the spans are reapplied later by
                // updateSpanStyles.
                if (boldSpans != null) {
                    for (NoteBoldSpan span : boldSpans) {
                        span.setStart(span.getStart() - 4);
                        span.setEnd(span.getEnd() - 4);
                    }
                }
                if (italicSpans != null) {
                    for (NoteItalicStyleSpan span : italicSpans) {
                        span.setStart(span.getStart() - 4);
                        span.setEnd(span.getEnd() - 4);
                    }
                }
                if (underlineSpans != null) {
                    for (NoteUnderlineSpan span : underlineSpans) {
                        span.setStart(span.getStart() - 4);
                        span.setEnd(span.getEnd() - 4);
                    }
                }
                if (delLineSpans != null) {
                    for (NoteDelLineStyleSpan span : delLineSpans) {
                        span.setStart(span.getStart() - 4);
                        span.setEnd(span.getEnd() - 4);
                    }
                }
                if (textColorSpans != null) {
                    for (TextColorSpan span : textColorSpans) {
                        span.setStart(span.getStart() - 4);
                        span.setEnd(span.getEnd() - 4);
                    }
                }
                if (textBgColorSpans != null) {
                    for (TextBgColorSpan span : textBgColorSpans) {
                        span.setStart(span.getStart() - 4);
                        span.setEnd(span.getEnd() - 4);
                    }
                }
                if (absoluteSizeSpans != null) {
                    for (NoteAbsoluteSizeSpan span : absoluteSizeSpans) {
                        span.setStart(span.getStart() - 4);
                        span.setEnd(span.getEnd() - 4);
                    }
                }
            }
        } else {
            int start;
            start = EditTextHelper.getLineStart(this);

            Editable editable = getText();
            if (editable != null) {
                //去掉段落样式
                if (alignmentSpans != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpans) {
                        editable.removeSpan(alignmentSpan);
                    }
                }
                if (colorBarSpans != null) {
                    for (ColorBarSpan alignmentSpan : colorBarSpans) {
                        editable.removeSpan(alignmentSpan);
                    }
                }
                // Other list and title decorations on the line are cleared first so the new
                // ordered marker is the only paragraph decoration.
                CheckboxSpan[] bs = editable.getSpans(start, result.length() + start, CheckboxSpan.class);
                if (bs != null) {
                    for (CheckboxSpan span : bs) {
                        editable.removeSpan(span);
                    }
                }
                TitleBoldStyleSpan[] ts = editable.getSpans(start, result.length() + start, TitleBoldStyleSpan.class);
                if (ts != null) {
                    for (TitleBoldStyleSpan span : ts) {
                        editable.removeSpan(span);
                    }
                }
                CheckBoxImageSpan[] ds = editable.getSpans(start, result.length() + start, CheckBoxImageSpan.class);
                if (ds != null) {
                    for (CheckBoxImageSpan span : ds) {
                        editable.removeSpan(span);
                    }
                }
                BulletSpan[] cs = editable.getSpans(start, result.length() + start, BulletSpan.class);
                if (cs != null) {
                    for (BulletSpan span : cs) {
                        editable.removeSpan(span);
                    }
                }
                TitleAbsoluteSizeSpan[] es = editable.getSpans(start, result.length() + start, TitleAbsoluteSizeSpan.class);
                if (es != null) {
                    for (TitleAbsoluteSizeSpan span : es) {
                        editable.removeSpan(span);
                    }
                }

                // Checkbox markers ("[×]", "[√]", with or without a trailing space) and the "• "
                // bullet are stripped so a line carries only one kind of list marker. The ordered
                // prefix is then put in front.
                String newText = "ol、 " + result.replace("[×] ", "")
                        .replace("[×]", "")
                        .replace("[√] ", "")
                        .replace("[√]", "")
                        .replace("• ", "");

                // The shift is result.length() - newText.length(), which is negative when the line
                // grows. For a plain "abc" (3) the new text "ol、 abc" is 7 long, so the shift is
                // -4 and the spans move right by 4. For "[×] abc" (7) the new text is also 7 long,
                // so the spans stay put.
                if (boldSpans != null) {
                    for (NoteBoldSpan span : boldSpans) {
                        span.setStart(span.getStart() - (result.length() - newText.length()));
                        span.setEnd(span.getEnd() - (result.length() - newText.length()));
                    }
                }
                if (italicSpans != null) {
                    for (NoteItalicStyleSpan span : italicSpans) {
                        span.setStart(span.getStart() - (result.length() - newText.length()));
                        span.setEnd(span.getEnd() - (result.length() - newText.length()));
                    }
                }
                if (underlineSpans != null) {
                    for (NoteUnderlineSpan span : underlineSpans) {
                        span.setStart(span.getStart() - (result.length() - newText.length()));
                        span.setEnd(span.getEnd() - (result.length() - newText.length()));
                    }
                }
                if (delLineSpans != null) {
                    for (NoteDelLineStyleSpan span : delLineSpans) {
                        span.setStart(span.getStart() - (result.length() - newText.length()));
                        span.setEnd(span.getEnd() - (result.length() - newText.length()));
                    }
                }
                if (textColorSpans != null) {
                    for (TextColorSpan span : textColorSpans) {
                        span.setStart(span.getStart() - (result.length() - newText.length()));
                        span.setEnd(span.getEnd() - (result.length() - newText.length()));
                    }
                }
                if (textBgColorSpans != null) {
                    for (TextBgColorSpan span : textBgColorSpans) {
                        span.setStart(span.getStart() - (result.length() - newText.length()));
                        span.setEnd(span.getEnd() - (result.length() - newText.length()));
                    }
                }
                if (absoluteSizeSpans != null) {
                    for (NoteAbsoluteSizeSpan span : absoluteSizeSpans) {
                        span.setStart(span.getStart() - (result.length() - newText.length()));
                        span.setEnd(span.getEnd() - (result.length() - newText.length()));
                    }
                }

                SpannableString spannableString = new SpannableString(newText);
                // The visible marker is "1" followed by the user's label preference, which
                // defaults to "、". The marker is drawn by BulletLeadingMarginSpan, and the literal
                // "ol、 " text is what the contains check above detects.
                String label = PrefsUtils.getString("sp_key_of_tool_ul_label", "、");
                BulletLeadingMarginSpan bulletSpan = new BulletLeadingMarginSpan(0, "1" + label,
                        UiUtils.dpToPx(3));
                try {
                    // the marker span covers the 4-character "ol、 " prefix
                    spannableString.setSpan(bulletSpan, 0, 4,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty line has nothing to replace, so the prefixed text is inserted at the
                // line start instead of overwriting one past the line end.
                if (result.length() == 0) {
                    int start1 = EditTextHelper.getLineStart(this);
                    try {
                        editable.replace(start1, start1, spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        editable.replace(EditTextHelper.getLineStart(this),
                                EditTextHelper.getLineEnd(this) + 1, spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The caret is moved to one past the end of the rewritten line. Then updateSpanStyles
        // reapplies the saved, shifted inline spans and colour bars to the current text.
        int selectionStart = EditTextHelper.getLineEnd(this) + 1;
        try {
            setSelection(selectionStart);
            Editable editable = getText();
            if (editable != null) {
                updateSpanStyles(editable.toString().trim(), getText(), boldSpans, italicSpans, textColorSpans, textBgColorSpans, absoluteSizeSpans, underlineSpans, delLineSpans, colorBarSpans);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments may come in either order; they are swapped so that start <= end.
     */
    public void removeSpanInRange(int start, int end, boolean deleteFile) {
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }
        Editable editable = getText();
        if (editable != null) {
            int length = editable.length();
            // Both span arrays are collected over the whole text. A span is removed only when its
            // bounds match start and end exactly.
            AttachmentImageSpan[] spans = editable.getSpans(0, length,
                    AttachmentImageSpan.class);
            PositionClickableSpan[] spans1 = editable.getSpans(0, editable.length(),
                    PositionClickableSpan.class);
            if (spans != null) {
                for (AttachmentImageSpan span : spans) {
                    int start1 = editable.getSpanStart(span);
                    int end1 = editable.getSpanEnd(span);
                    if (start1 == start && end1 == end) {
                        getText().removeSpan(span);
                        // The image file behind the attachment is deleted only on request. A
                        // failure to delete is logged and does not stop the span removal.
                        if (deleteFile) {
                            String imageName = span.getDisplayName();
                            try {
                                NoteFileUtils.deleteImageFile(imageName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Only the first exact match of each span type is removed.
                        break;
                    }
                }
            }
            if (spans1 != null) {
                for (PositionClickableSpan span1 : spans1) {
                    int start1 = editable.getSpanStart(span1);
                    int end1 = editable.getSpanEnd(span1);
                    if (start1 == start && end1 == end) {
                        getText().removeSpan(span1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only CheckBoxImageSpan is counted as a list span here. A null input returns false.
     */
    public boolean hasListSpan(Spanned spanned) {
        if (spanned == null) {
            return false;
        }

        CheckBoxImageSpan[] spans = spanned.getSpans(0, spanned.length(), CheckBoxImageSpan.class);
        return spans != null && spans.length > 0;
    }

    /**
     * Adds (enable) or removes (!enable) the ordered list marker on the line at the given position.
     */
    public void setOrderedListAt(int position, boolean enable) {
        // Negative positions are ignored. A position equal to the text length is allowed, which is
        // the caret position after the last character.
        if (position >= 0) {
            CharSequence current = getText();
            if (current == null || position <= current.length()) {
                String result = EditTextHelper.getLineAt(this, position);
                Spanned spanned = (Spanned) EditTextHelper.getLineSequenceAt(this, position);
                NoteBoldSpan[] boldSpans = spanned.getSpans(0, spanned.length(), NoteBoldSpan.class);
                NoteItalicStyleSpan[] italicSpans = spanned.getSpans(0, spanned.length(), NoteItalicStyleSpan.class);
                NoteUnderlineSpan[] underlineSpans = spanned.getSpans(0, spanned.length(), NoteUnderlineSpan.class);
                NoteDelLineStyleSpan[] delLineSpans = spanned.getSpans(0, spanned.length(), NoteDelLineStyleSpan.class);
                TextColorSpan[] textColorSpans = spanned.getSpans(0, spanned.length(), TextColorSpan.class);
                TextBgColorSpan[] textBgColorSpans = spanned.getSpans(0, spanned.length(), TextBgColorSpan.class);
                NoteAbsoluteSizeSpan[] absoluteSizeSpans = spanned.getSpans(0, spanned.length(), NoteAbsoluteSizeSpan.class);
                NoteAlignmentSpan.MyStand[] alignmentSpans = spanned.getSpans(0, spanned.length(), NoteAlignmentSpan.MyStand.class);
                ColorBarSpan[] colorBarSpans = spanned.getSpans(0, spanned.length(), ColorBarSpan.class);

                // Enabling a line that already has the prefix is a no-op, so repeated calls are
                // idempotent. Disabling a line without the prefix skips both branches, but the
                // selection and style update below still run.
                if (result.contains("ol、 ")) {
                    if (enable) {
                        return;
                    }
                    String text = result.replace("ol、 ", "");

                    int start = EditTextHelper.getLineStartAt(this, position);
                    SpannableString spannableString = new SpannableString(text);

                    Editable editable = getText();
                    if (editable != null) {
                        //去掉段落样式
                        if (alignmentSpans != null) {
                            for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpans) {
                                editable.removeSpan(alignmentSpan);
                            }
                        }
                        if (colorBarSpans != null) {
                            for (ColorBarSpan colorBarSpan : colorBarSpans) {
                                editable.removeSpan(colorBarSpan);
                            }
                        }
                        TitleBoldStyleSpan[] ts = editable.getSpans(start, result.length() + start, TitleBoldStyleSpan.class);
                        if (ts != null) {
                            for (TitleBoldStyleSpan span : ts) {
                                editable.removeSpan(span);
                            }
                        }
                        TitleAbsoluteSizeSpan[] ss = editable.getSpans(start, result.length() + start, TitleAbsoluteSizeSpan.class);
                        if (ss != null) {
                            for (TitleAbsoluteSizeSpan span : ss) {
                                editable.removeSpan(span);
                            }
                        }
                        BulletLeadingMarginSpan[] bs = editable.getSpans(start, result.length() + start, BulletLeadingMarginSpan.class);
                        if (bs != null) {
                            for (BulletLeadingMarginSpan span : bs) {
                                editable.removeSpan(span);
                            }
                        }
                        try {
                            editable.replace(EditTextHelper.getLineStartAt(this, position),
                                    EditTextHelper.getLineEndAt(this, position) + 1, spannableString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // As in toggleOrderedList, removing "ol、 " shifts each saved span's stored
                        // bounds left by 4.
                        if (boldSpans != null) {
                            for (NoteBoldSpan span : boldSpans) {
                                span.setStart(span.getStart() - 4);
                                span.setEnd(span.getEnd() - 4);
                            }
                        }
                        if (italicSpans != null) {
                            for (NoteItalicStyleSpan span : italicSpans) {
                                span.setStart(span.getStart() - 4);
                                span.setEnd(span.getEnd() - 4);
                            }
                        }
                        if (underlineSpans != null) {
                            for (NoteUnderlineSpan span : underlineSpans) {
                                span.setStart(span.getStart() - 4);
                                span.setEnd(span.getEnd() - 4);
                            }
                        }
                        if (delLineSpans != null) {
                            for (NoteDelLineStyleSpan span : delLineSpans) {
                                span.setStart(span.getStart() - 4);
                                span.setEnd(span.getEnd() - 4);
                            }
                        }
                        if (textColorSpans != null) {
                            for (TextColorSpan span : textColorSpans) {
                                span.setStart(span.getStart() - 4);
                                span.setEnd(span.getEnd() - 4);
                            }
                        }
                        if (textBgColorSpans != null) {
                            for (TextBgColorSpan span : textBgColorSpans) {
                                span.setStart(span.getStart() - 4);
                                span.setEnd(span.getEnd() - 4);
                            }
                        }
                        if (absoluteSizeSpans != null) {
                            for (NoteAbsoluteSizeSpan span : absoluteSizeSpans) {
                                span.setStart(span.getStart() - 4);
                                span.setEnd(span.getEnd() - 4);
                            }
                        }
                    }
                } else if (enable) {
                    int start = EditTextHelper.getLineStartAt(this, position);

                    Editable editable = getText();
                    if (editable != null) {
                        //去掉段落样式
                        if (alignmentSpans != null) {
                            for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpans) {
                                editable.removeSpan(alignmentSpan);
                            }
                        }
                        if (colorBarSpans != null) {
                            for (ColorBarSpan colorBarSpan : colorBarSpans) {
                                editable.removeSpan(colorBarSpan);
                            }
                        }
                        CheckboxSpan[] bs = editable.getSpans(start, result.length() + start, CheckboxSpan.class);
                        if (bs != null) {
                            for (CheckboxSpan span : bs) {
                                editable.removeSpan(span);
                            }
                        }
                        TitleBoldStyleSpan[] ts = editable.getSpans(start, result.length() + start, TitleBoldStyleSpan.class);
                        if (ts != null) {
                            for (TitleBoldStyleSpan span : ts) {
                                editable.removeSpan(span);
                            }
                        }
                        CheckBoxImageSpan[] ds = editable.getSpans(start, result.length() + start, CheckBoxImageSpan.class);
                        if (ds != null) {
                            for (CheckBoxImageSpan span : ds) {
                                editable.removeSpan(span);
                            }
                        }
                        BulletSpan[] cs = editable.getSpans(start, result.length() + start, BulletSpan.class);
                        if (cs != null) {
                            for (BulletSpan span : cs) {
                                editable.removeSpan(span);
                            }
                        }
                        TitleAbsoluteSizeSpan[] es = editable.getSpans(start, result.length() + start, TitleAbsoluteSizeSpan.class);
                        if (es != null) {
                            for (TitleAbsoluteSizeSpan span : es) {
                                editable.removeSpan(span);
                            }
                        }

                        String newText = "ol、 " + result.replace("[×] ", "")
                                .replace("[×]", "")
                                .replace("[√] ", "")
                                .replace("[√]", "")
                                .replace("• ", "");

                        // A negative difference moves the spans right by the 4 prefix characters.
                        // It is zero when a checkbox marker of the same length was replaced.
                        if (boldSpans != null) {
                            for (NoteBoldSpan span : boldSpans) {
                                span.setStart(span.getStart() - (result.length() - newText.length()));
                                span.setEnd(span.getEnd() - (result.length() - newText.length()));
                            }
                        }
                        if (italicSpans != null) {
                            for (NoteItalicStyleSpan span : italicSpans) {
                                span.setStart(span.getStart() - (result.length() - newText.length()));
                                span.setEnd(span.getEnd() - (result.length() - newText.length()));
                            }
                        }
                        if (underlineSpans != null) {
                            for (NoteUnderlineSpan span : underlineSpans) {
                                span.setStart(span.getStart() - (result.length() - newText.length()));
                                span.setEnd(span.getEnd() - (result.length() - newText.length()));
                            }
                        }
                        if (delLineSpans != null) {
                            for (NoteDelLineStyleSpan span : delLineSpans) {
                                span.setStart(span.getStart() - (result.length() - newText.length()));
                                span.setEnd(span.getEnd() - (result.length() - newText.length()));
                            }
                        }
                        if (textColorSpans != null) {
                            for (TextColorSpan span : textColorSpans) {
                                span.setStart(span.getStart() - (result.length() - newText.length()));
                                span.setEnd(span.getEnd() - (result.length() - newText.length()));
                            }
                        }
                        if (textBgColorSpans != null) {
                            for (TextBgColorSpan span : textBgColorSpans) {
                                span.setStart(span.getStart() - (result.length() - newText.length()));
                                span.setEnd(span.getEnd() - (result.length() - newText.length()));
                            }
                        }
                        if (absoluteSizeSpans != null) {
                            for (NoteAbsoluteSizeSpan span : absoluteSizeSpans) {
                                span.setStart(span.getStart() - (result.length() - newText.length()));
                                span.setEnd(span.getEnd() - (result.length() - newText.length()));
                            }
                        }

                        SpannableString spannableString = new SpannableString(newText);
                        String label = PrefsUtils.getString("sp_key_of_tool_ul_label", "、");
                        BulletLeadingMarginSpan bulletSpan = new BulletLeadingMarginSpan(0, "1" + label,
                                UiUtils.dpToPx(3));
                        try {
                            // the marker span covers the 4-character "ol、 " prefix
                            spannableString.setSpan(bulletSpan, 0, 4,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // An empty line gets an insert at its start rather than a replace past its
                        // end.
                        if (result.length() == 0) {
                            int start1 = EditTextHelper.getLineStartAt(this, position);
                            try {
                                editable.replace(start1, start1, spannableString);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                editable.replace(EditTextHelper.getLineStartAt(this, position),
                                        EditTextHelper.getLineEndAt(this, position) + 1, spannableString);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The caret goes to one past the line end at position, and the captured inline
                // styles are reapplied.
                int selectionStart = EditTextHelper.getLineEndAt(this, position) + 1;
                try {
                    setSelection(selectionStart);
                    Editable editable = getText();
                    if (editable != null) {
                        updateSpanStyles(editable.toString().trim(), getText(), boldSpans, italicSpans, textColorSpans, textBgColorSpans, absoluteSizeSpans, underlineSpans, delLineSpans, colorBarSpans);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
