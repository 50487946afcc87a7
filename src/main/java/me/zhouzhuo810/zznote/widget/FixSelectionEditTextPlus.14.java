package me.zhouzhuo810.zznote.widget;

import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatEditText;
import app.jalvovia.BulletLeadingMarginSpan;
import app.jalvovia.CheckBoxImageSpan;
import app.jalvovia.CheckboxSpan;
import app.jalvovia.ColorBarSpan;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import java.util.ArrayList;
import java.util.List;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.widget.span.NoteAbsoluteSizeSpan;
import me.zhouzhuo810.zznote.widget.span.NoteAlignmentSpan;
import me.zhouzhuo810.zznote.widget.span.NoteBoldSpan;
import me.zhouzhuo810.zznote.widget.span.NoteDelLineStyleSpan;
import me.zhouzhuo810.zznote.widget.span.NoteItalicStyleSpan;
import me.zhouzhuo810.zznote.widget.span.NoteUnderlineSpan;
import me.zhouzhuo810.zznote.widget.span.RedForegroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.SignBackgroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.SignForegroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.TextBgColorSpan;
import me.zhouzhuo810.zznote.widget.span.TextColorSpan;
import me.zhouzhuo810.zznote.widget.span.TitleAbsoluteSizeSpan;
import me.zhouzhuo810.zznote.widget.span.TitleBoldStyleSpan;
import me.zhouzhuo810.zznote.widget.span.TodoStrikethroughSpan;
import me.zhouzhuo810.zznote.widget.span.TodoTextColorSpan;
import org.litepal.LitePal;

/**
 * EditText for notes that toggles title lines, inserts colour bars, and saves its style spans to
 * the NoteTextStyle table keyed by noteId.
 */
public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchController {

    SpeechSynthesizer speechSynthesizer;
    private int activeLine = -1;
    private boolean speaking;

    private TextToSpeech textToSpeech;

    private boolean isReadOnly;

    private long noteId;
    private boolean formatPending = false;

    public void setLineSmallTitleEnable(int line) {
        String text = EditTextHelper.getLineAt(this, line);
        Spanned spanned = (Spanned) EditTextHelper.getLineSequenceAt(this, line);
        NoteBoldSpan[] noteBoldStyleSpan = spanned.getSpans(0, spanned.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] noteItalicStyleSpan = spanned.getSpans(0, spanned.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] noteUnderlineSpan = spanned.getSpans(0, spanned.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] noteDelLineStyleSpan = spanned.getSpans(0, spanned.length(), NoteDelLineStyleSpan.class);

        TextColorSpan[] textColorSpans = spanned.getSpans(0, spanned.length(), TextColorSpan.class);
        TextBgColorSpan[] textBgColorSpans = spanned.getSpans(0, spanned.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] noteAbsoluteSizeSpan = spanned.getSpans(0, spanned.length(), NoteAbsoluteSizeSpan.class);

        NoteAlignmentSpan.MyStand[] textAlignmentSpan = spanned.getSpans(0, spanned.length(), NoteAlignmentSpan.MyStand.class);
        ColorBarSpan[] colorBarSpans = spanned.getSpans(0, spanned.length(), ColorBarSpan.class);
        TitleBoldStyleSpan[] titleBoldStyleSpan = spanned.getSpans(0, spanned.length(), TitleBoldStyleSpan.class);

        // Title already present: remove title bold and size spans, then replace the line with an
        // unstyled copy of its text.
        if (titleBoldStyleSpan != null && titleBoldStyleSpan.length > 0) {
            int lineStart = EditTextHelper.findLineStart(this, line);

            SpannableString spannableString = new SpannableString(text);
            Editable s = getText();
            if (s != null) {
                if (textAlignmentSpan != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : textAlignmentSpan) {
                        s.removeSpan(alignmentSpan);
                    }
                }
                if (colorBarSpans != null) {
                    for (ColorBarSpan colorBarSpan : colorBarSpans) {
                        s.removeSpan(colorBarSpan);
                    }
                }
                // remove title spans within the line
                TitleBoldStyleSpan[] spans = s.getSpans(lineStart, lineStart + text.length(), TitleBoldStyleSpan.class);
                TitleAbsoluteSizeSpan[] sizeSpans = s.getSpans(lineStart, lineStart + text.length(), TitleAbsoluteSizeSpan.class);
                if (spans != null) {
                    for (TitleBoldStyleSpan span : spans) {
                        s.removeSpan(span);
                    }
                }
                if (sizeSpans != null) {
                    for (TitleAbsoluteSizeSpan span : sizeSpans) {
                        s.removeSpan(span);
                    }
                }

                try {
                    // Replacing with a fresh SpannableString drops spans attached to the replaced
                    // characters. A failure is only logged, and the later steps still run.
                    s.replace(EditTextHelper.findLineStart(this, line),
                            EditTextHelper.findLineEnd(this, line) + 1, spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // resize span position
                if (noteBoldStyleSpan != null) {
                    for (NoteBoldSpan styleSpan : noteBoldStyleSpan) {
                        styleSpan.setStart(styleSpan.getStart());
                        styleSpan.setEnd(styleSpan.getEnd());
                    }
                }
                if (noteItalicStyleSpan != null) {
                    for (NoteItalicStyleSpan styleSpan : noteItalicStyleSpan) {
                        styleSpan.setStart(styleSpan.getStart());
                        styleSpan.setEnd(styleSpan.getEnd());
                    }
                }
                if (noteUnderlineSpan != null) {
                    for (NoteUnderlineSpan underlineSpan : noteUnderlineSpan) {
                        underlineSpan.setStart(underlineSpan.getStart());
                        underlineSpan.setEnd(underlineSpan.getEnd());
                    }
                }
                if (noteDelLineStyleSpan != null) {
                    for (NoteDelLineStyleSpan sp1 : noteDelLineStyleSpan) {
                        sp1.setStart(sp1.getStart());
                        sp1.setEnd(sp1.getEnd());
                    }
                }

                if (textColorSpans != null) {
                    for (TextColorSpan sp1 : textColorSpans) {
                        sp1.setStart(sp1.getStart());
                        sp1.setEnd(sp1.getEnd());
                    }
                }
                if (textBgColorSpans != null) {
                    for (TextBgColorSpan sp1 : textBgColorSpans) {
                        sp1.setStart(sp1.getStart());
                        sp1.setEnd(sp1.getEnd());
                    }
                }
                if (noteAbsoluteSizeSpan != null) {
                    for (NoteAbsoluteSizeSpan sp1 : noteAbsoluteSizeSpan) {
                        sp1.setStart(sp1.getStart());
                        sp1.setEnd(sp1.getEnd());
                    }
                }
            }
        } else {
            int lineStart = EditTextHelper.findLineStart(this, line);
            Editable s = getText();
            if (s != null) {
                if (textAlignmentSpan != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : textAlignmentSpan) {
                        s.removeSpan(alignmentSpan);
                    }
                }
                if (colorBarSpans != null) {
                    for (ColorBarSpan colorBarSpan : colorBarSpans) {
                        s.removeSpan(colorBarSpan);
                    }
                }
                CheckboxSpan[] checkboxSpans = s.getSpans(lineStart, lineStart + text.length(), CheckboxSpan.class);
                if (checkboxSpans != null) {
                    for (CheckboxSpan checkboxSpan : checkboxSpans) {
                        s.removeSpan(checkboxSpan);
                    }
                }
                TodoTextColorSpan[] todoTextColorSpans = s.getSpans(lineStart, lineStart + text.length(), TodoTextColorSpan.class);
                if (todoTextColorSpans != null) {
                    for (TodoTextColorSpan span : todoTextColorSpans) {
                        s.removeSpan(span);
                    }
                }
                CheckBoxImageSpan[] checkBoxImageSpans = s.getSpans(lineStart, lineStart + text.length(), CheckBoxImageSpan.class);
                if (checkBoxImageSpans != null) {
                    for (CheckBoxImageSpan checkBoxImageSpan : checkBoxImageSpans) {
                        s.removeSpan(checkBoxImageSpan);
                    }
                }

                // remove title bold span within the line
                TitleBoldStyleSpan[] spans = s.getSpans(lineStart, lineStart + text.length(), TitleBoldStyleSpan.class);
                if (spans != null) {
                    for (TitleBoldStyleSpan span : spans) {
                        s.removeSpan(span);
                    }
                }

                BulletSpan[] bulletSpans = s.getSpans(lineStart, lineStart + text.length(), BulletSpan.class);
                if (bulletSpans != null) {
                    for (BulletSpan span : bulletSpans) {
                        s.removeSpan(span);
                    }
                }

                BulletLeadingMarginSpan[] bulletLeadingMarginSpans = s.getSpans(lineStart, lineStart + text.length(), BulletLeadingMarginSpan.class);
                if (bulletLeadingMarginSpans != null) {
                    for (BulletLeadingMarginSpan span : bulletLeadingMarginSpans) {
                        s.removeSpan(span);
                    }
                }
                // Markers with a trailing space are removed before the bare form, so the space
                // goes with them. For example, "[√] buy milk" becomes "buy milk", which is 4
                // characters shorter.
                String str = text.replace("[×] ", "").replace("[×]", "").replace("[√] ", "").replace("[√]", "").replace("• ", "").replace("ol、 ", "");
                SpannableString spannableString = new SpannableString(str);
                // A line that held only markers, or nothing, returns here. The spans removed above
                // stay removed, and the selection is not moved.
                if (spannableString.length() == 0) {
                    return;
                }
                // Title size is the note font size preference plus 4: the default 18 gives 22. The
                // true flag makes the size dip rather than px.
                TitleAbsoluteSizeSpan titleAbsoluteSizeSpan = new TitleAbsoluteSizeSpan(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18) + 4, true);
                try {
                    spannableString.setSpan(titleAbsoluteSizeSpan, 0, str.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                me.zhouzhuo810.zznote.widget.span.TitleBoldStyleSpan styleSpan = new TitleBoldStyleSpan(Typeface.BOLD);
                try {
                    styleSpan.setStart(0);
                    styleSpan.setEnd(str.length());
                    // The note id is stored on the title span itself.
                    styleSpan.setId(noteId);
                    spannableString.setSpan(styleSpan, 0, str.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty line has nothing to replace, so the title text is inserted at the line
                // start instead.
                if (text.length() == 0) {
                    int lineStartTmp = EditTextHelper.findLineStart(this, line);
                    try {
                        s.replace(lineStartTmp, lineStartTmp, spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        s.replace(EditTextHelper.findLineStart(this, line),
                                EditTextHelper.findLineEnd(this, line) + 1, spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // resize span position
                if (noteBoldStyleSpan != null) {
                    for (NoteBoldSpan boldSpan : noteBoldStyleSpan) {
                        // Captured spans move left by the number of marker characters removed. For
                        // example, "• abc" (5) becoming "abc" (3) shifts every span by 2. This
                        // assumes the removed markers came before the styled text.
                        boldSpan.setStart(boldSpan.getStart() - (text.length() - str.length()));
                        boldSpan.setEnd(boldSpan.getEnd() - (text.length() - str.length()));
                    }
                }
                if (noteItalicStyleSpan != null) {
                    for (NoteItalicStyleSpan italicStyleSpan : noteItalicStyleSpan) {
                        italicStyleSpan.setStart(italicStyleSpan.getStart() - (text.length() - str.length()));
                        italicStyleSpan.setEnd(italicStyleSpan.getEnd() - (text.length() - str.length()));
                    }
                }
                if (noteUnderlineSpan != null) {
                    for (NoteUnderlineSpan span : noteUnderlineSpan) {
                        span.setStart(span.getStart() - (text.length() - str.length()));
                        span.setEnd(span.getEnd() - (text.length() - str.length()));
                    }
                }
                if (noteDelLineStyleSpan != null) {
                    for (NoteDelLineStyleSpan span : noteDelLineStyleSpan) {
                        span.setStart(span.getStart() - (text.length() - str.length()));
                        span.setEnd(span.getEnd() - (text.length() - str.length()));
                    }
                }

                if (textColorSpans != null) {
                    for (TextColorSpan span : textColorSpans) {
                        span.setStart(span.getStart() - (text.length() - str.length()));
                        span.setEnd(span.getEnd() - (text.length() - str.length()));
                    }
                }
                if (textBgColorSpans != null) {
                    for (TextBgColorSpan span : textBgColorSpans) {
                        span.setStart(span.getStart() - (text.length() - str.length()));
                        span.setEnd(span.getEnd() - (text.length() - str.length()));
                    }
                }
                if (noteAbsoluteSizeSpan != null) {
                    for (NoteAbsoluteSizeSpan span : noteAbsoluteSizeSpan) {
                        span.setStart(span.getStart() - (text.length() - str.length()));
                        span.setEnd(span.getEnd() - (text.length() - str.length()));
                    }
                }

            }
        }

        // The cursor is placed just past the end of the current line. The captured spans are then
        // re-applied to the whole text. Any failure here is logged, not thrown.
        int p = EditTextHelper.getLineEnd(this) + 1;
        try {
            setSelection(p);
            Editable editable = getText();
            if (editable != null) {
                updateSpanStyles(editable.toString().trim(), editable,
                        noteBoldStyleSpan, noteItalicStyleSpan,
                        textColorSpans, textBgColorSpans,
                        noteAbsoluteSizeSpan,
                        noteUnderlineSpan, noteDelLineStyleSpan,
                        colorBarSpans);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the flag in the speaking field.
     */
    public void setNightMode(boolean night) {
        this.speaking = night;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    @Override
    public void setRegular(boolean regular) {
        this.isReadOnly = regular;
    }

    /**
     * Exceptions from the platform setSelection, such as an out-of-range index, are logged rather
     * than thrown.
     */
    @Override
    public void setSelection(int index) {
        try {
            super.setSelection(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSuppressScroll(boolean suppressScroll) {
        this.formatPending = suppressScroll;
    }

    /**
     * Exceptions thrown while setting text are logged. The view keeps whatever state the super
     * call left.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        try {
            super.setText(text, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTextColor(int color) {
        // Read the old colour before applying the new one. When it is unchanged, the costly reload
        // below is skipped.
        int originColor = getCurrentTextColor();
        super.setTextColor(color);
        if (originColor == color) {
            return;
        }
        Editable editable = getText();
        if (editable != null) {
            try {
                TodoTextColorSpan[] spans = editable.getSpans(0, editable.length(), TodoTextColorSpan.class);
                if (spans != null && spans.length > 0) {
                    // save other span style
                    NoteBoldSpan[] noteBoldStyleSpan = editable.getSpans(0, editable.length(), NoteBoldSpan.class);
                    NoteItalicStyleSpan[] noteItalicStyleSpan = editable.getSpans(0, editable.length(), NoteItalicStyleSpan.class);
                    NoteUnderlineSpan[] noteUnderlineSpan = editable.getSpans(0, editable.length(), NoteUnderlineSpan.class);
                    NoteDelLineStyleSpan[] noteDelLineStyleSpan = editable.getSpans(0, editable.length(), NoteDelLineStyleSpan.class);
                    TextColorSpan[] textColorSpans = editable.getSpans(0, editable.length(), TextColorSpan.class);
                    TextBgColorSpan[] textBgColorSpans = editable.getSpans(0, editable.length(), TextBgColorSpan.class);
                    NoteAbsoluteSizeSpan[] noteAbsoluteSizeSpan = editable.getSpans(0, editable.length(), NoteAbsoluteSizeSpan.class);
                    ColorBarSpan[] colorBarSpans = editable.getSpans(0, editable.length(), ColorBarSpan.class);

                    // reload text
                    loadFormattedText(editable.toString().trim());
                    updateSpanStyles(editable.toString().trim(), getText(), noteBoldStyleSpan,
                            noteItalicStyleSpan, textColorSpans,
                            textBgColorSpans, noteAbsoluteSizeSpan,
                            noteUnderlineSpan, noteDelLineStyleSpan,
                            colorBarSpans);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 without touching the synthesizer unless activeLine is 0.
     */
    public int resumeSpeech() {
        if (activeLine == 0) {
            return speechSynthesizer.resume();
        }
        return -1;
    }

    /**
     * Removes every ideographic full-width space and ASCII space anywhere in the string, not only
     * at the ends.
     */
    public String stripWhitespace(String input) {
        return input.replace("　", "")
                .replace(" ", "").trim();
    }

    public void insertBlockSpan(int line, int color) {
        // The bar spans the content width minus a 4dp inset, and it is one line tall.
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - UiUtils.dpToPxInt(4);
        Editable e = getText();
        if (e != null) {
            // A single "\0" character carries the bar span.
            SpannableStringBuilder sp = new SpannedText("\0");
            ColorBarSpan colorBarSpan = new ColorBarSpan(color, width, getLineHeight());
            colorBarSpan.setTopSpacing(line);
            colorBarSpan.setBottomSpacing(line + 1);
            sp.setSpan(colorBarSpan, 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            try {
                // Inserts "\n\0\n" at offset line, so the bar sits on its own line. The argument
                // is used as a character offset. Any exception is swallowed, so a failure part-way
                // can leave some of the inserts in place.
                e.insert(line, "\n");
                e.insert(line + 1, sp, 0, sp.length());
                e.insert(line + 2, "\n");
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Rewrites every stored style row for this note. All existing rows are deleted first, even
     * when there is no text to save. The new rows are saved asynchronously, so they may not be
     * persisted when this returns.
     */
    public void saveNoteStyles() {
        LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", "" + noteId);
        Editable editable = getText();
        if (editable != null) {
            // bold span
            StyleSpan[] styleSpans = editable.getSpans(0, editable.length(), StyleSpan.class);
            TitleBoldStyleSpan[] titleBoldStyleSpans = editable.getSpans(0, editable.length(), TitleBoldStyleSpan.class);
            UnderlineSpan[] underlineSpans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
            StrikethroughSpan[] strikethroughSpans = editable.getSpans(0, editable.length(), StrikethroughSpan.class);
            ForegroundColorSpan[] foregroundColorSpans = editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
            BackgroundColorSpan[] backgroundColorSpans = editable.getSpans(0, editable.length(), BackgroundColorSpan.class);
            AbsoluteSizeSpan[] absoluteSizeSpans = editable.getSpans(0, editable.length(), AbsoluteSizeSpan.class);
            AlignmentSpan.Standard[] standardSpans = editable.getSpans(0, editable.length(), AlignmentSpan.Standard.class);
            ColorBarSpan[] colorBarSpans = editable.getSpans(0, editable.length(), ColorBarSpan.class);

            // Span type codes stored: 0 bold or other StyleSpan, 1 text colour, 2 size, 3
            // background, 4 alignment, 5 underline, 6 title bold, 7 italic, 8 strikethrough, 9
            // colour bar.
            List<NoteTextStyle> list = new ArrayList<>();
            if (styleSpans != null) {
                for (StyleSpan styleSpan : styleSpans) {
                    // TitleBoldStyleSpan also matches StyleSpan. It is skipped here so it is
                    // stored once, as type 6, below.
                    if (styleSpan instanceof TitleBoldStyleSpan) {
                        continue;
                    }
                    int start = editable.getSpanStart(styleSpan);
                    int end = editable.getSpanEnd(styleSpan);
                    NoteTextStyle n = new NoteTextStyle();
                    n.setSpanStart(start);
                    n.setSpanEnd(end);
                    n.setCreateTime(System.nanoTime());
                    // Any StyleSpan other than NoteItalicStyleSpan is stored as type 0.
                    if (styleSpan instanceof NoteItalicStyleSpan) {
                        n.setSpanType(7);
                    } else {
                        n.setSpanType(0);
                    }
                    n.setNoteId(noteId);
                    list.add(n);
                }
            }

            if (titleBoldStyleSpans != null) {
                for (TitleBoldStyleSpan styleSpan : titleBoldStyleSpans) {
                    int start = editable.getSpanStart(styleSpan);
                    int end = editable.getSpanEnd(styleSpan);
                    NoteTextStyle n = new NoteTextStyle();
                    n.setSpanStart(start);
                    n.setSpanEnd(end);
                    n.setCreateTime(System.nanoTime());
                    n.setSpanType(6);
                    n.setNoteId(noteId);
                    list.add(n);
                }
            }

            if (underlineSpans != null) {
                for (UnderlineSpan styleSpan : underlineSpans) {
                    int start = editable.getSpanStart(styleSpan);
                    int end = editable.getSpanEnd(styleSpan);
                    NoteTextStyle n = new NoteTextStyle();
                    n.setSpanStart(start);
                    n.setSpanEnd(end);
                    n.setCreateTime(System.nanoTime());
                    n.setSpanType(5);
                    n.setNoteId(noteId);
                    list.add(n);
                }
            }

            if (strikethroughSpans != null) {
                for (StrikethroughSpan styleSpan : strikethroughSpans) {
                    if (styleSpan instanceof TodoStrikethroughSpan) {
                        continue;
                    }
                    int start = editable.getSpanStart(styleSpan);
                    int end = editable.getSpanEnd(styleSpan);
                    NoteTextStyle n = new NoteTextStyle();
                    n.setSpanStart(start);
                    n.setSpanEnd(end);
                    n.setCreateTime(System.nanoTime());
                    n.setSpanType(8);
                    n.setNoteId(noteId);
                    list.add(n);
                }
            }

            if (foregroundColorSpans != null) {
                for (ForegroundColorSpan styleSpan : foregroundColorSpans) {
                    if (styleSpan instanceof RedForegroundColorSpan ||
                            styleSpan instanceof SignForegroundColorSpan ||
                            styleSpan instanceof TodoTextColorSpan) {
                        continue;
                    }
                    int start = editable.getSpanStart(styleSpan);
                    int end = editable.getSpanEnd(styleSpan);
                    NoteTextStyle n = new NoteTextStyle();
                    n.setSpanStart(start);
                    n.setSpanEnd(end);
                    n.setTextColor(styleSpan.getForegroundColor());
                    n.setCreateTime(System.nanoTime());
                    n.setSpanType(1);
                    n.setNoteId(noteId);
                    list.add(n);
                }
            }

            if (backgroundColorSpans != null) {
                for (BackgroundColorSpan styleSpan : backgroundColorSpans) {
                    // Sign background spans are excluded from the saved styles.
                    if (styleSpan instanceof SignBackgroundColorSpan) {
                        continue;
                    }
                    int start = editable.getSpanStart(styleSpan);
                    int end = editable.getSpanEnd(styleSpan);
                    NoteTextStyle n = new NoteTextStyle();
                    n.setSpanStart(start);
                    n.setSpanEnd(end);
                    n.setTextColor(styleSpan.getBackgroundColor());
                    n.setCreateTime(System.nanoTime());
                    n.setSpanType(3);
                    n.setNoteId(noteId);
                    list.add(n);
                }
            }

            if (absoluteSizeSpans != null) {
                for (AbsoluteSizeSpan styleSpan : absoluteSizeSpans) {
                    // Title sizes are not stored as size styles.
                    if (styleSpan instanceof TitleAbsoluteSizeSpan) {
                        continue;
                    }
                    int start = editable.getSpanStart(styleSpan);
                    int end = editable.getSpanEnd(styleSpan);
                    NoteTextStyle n = new NoteTextStyle();
                    n.setSpanStart(start);
                    n.setSpanEnd(end);
                    n.setTextSize(styleSpan.getSize());
                    n.setCreateTime(System.nanoTime());
                    n.setSpanType(2);
                    n.setNoteId(noteId);
                    list.add(n);
                }
            }

            if (standardSpans != null) {
                for (AlignmentSpan.Standard styleSpan : standardSpans) {
                    int start = editable.getSpanStart(styleSpan);
                    int end = editable.getSpanEnd(styleSpan);
                    NoteTextStyle n = new NoteTextStyle();
                    n.setSpanStart(start);
                    n.setSpanEnd(end);
                    n.setCreateTime(System.nanoTime());
                    n.setSpanType(4);
                    n.setCreateTime(System.nanoTime());
                    // Alignment is stored as 0 normal, 1 center, 2 opposite. Any other value
                    // leaves the alignType default.
                    switch (styleSpan.getAlignment()) {
                        case ALIGN_NORMAL:
                            n.setAlignType(0);
                            break;

                        case ALIGN_CENTER:
                            n.setAlignType(1);
                            break;

                        case ALIGN_OPPOSITE:
                            n.setAlignType(2);
                            break;
                    }
                    n.setNoteId(noteId);
                    list.add(n);
                }
            }

            if (colorBarSpans != null) {
                for (ColorBarSpan colorBarSpan : colorBarSpans) {
                    int start = editable.getSpanStart(colorBarSpan);
                    int end = editable.getSpanEnd(colorBarSpan);
                    NoteTextStyle n = new NoteTextStyle();
                    n.setSpanStart(start);
                    n.setSpanEnd(end);
                    // The bar colour is stored in the textColor field.
                    n.setTextColor(colorBarSpan.getColor());
                    n.setCreateTime(System.nanoTime());
                    n.setSpanType(9);
                    n.setNoteId(noteId);
                    list.add(n);
                }
            }

            // Nothing is saved when no spans qualified. The earlier delete still stands, so the
            // note ends up with no style rows.
            if (!CollectionUtils.isEmpty(list)) {
                LitePal.saveAllAsync(list).listen(null);
            }
        }
    }

}
