package me.zhouzhuo810.zznote.widget;

import android.text.Editable;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.baidu.tts.client.SpeechSynthesizerListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.widget.EditorCallbacks;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.widget.span.NoteAbsoluteSizeSpan;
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
import app.jalvovia.BulletLeadingMarginSpan;
import app.jalvovia.CheckBoxImageSpan;
import app.jalvovia.CheckboxSpan;
import app.jalvovia.ColorBarSpan;
import app.jalvovia.ItemClickableSpan;
import app.jalvovia.TagSpan;

public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, EditorCallbacks.SearchWordListener {

    private WeakReference activityRef;

    private boolean undoing = false;
    private boolean flagC = false;
    private int flagE = 0;
    private long noteId;//当前笔记id
    private boolean drawPageLine = false;
    private List<NoteTextStyle> noteStyles;
    private List pendingSpans;

    /**
     * Removes at most one TagSpan and one ItemClickableSpan per call, because each loop stops at
     * its first match. A span is removed only if it lies wholly inside [start, end]; a span that
     * only overlaps the range is kept.
     */
    public void removeSpansInRange(int start, int end, boolean delFile) {
        // The bounds may arrive in either order, as with a backwards selection, so they are
        // swapped to make start <= end.
        if (start > end) {
            int tmp = start;
            start = end;
            end = tmp;
        }

        Editable editable = getText();
        if (editable != null) {
            int length = editable.length();
            TagSpan[] spans = editable.getSpans(0,
                    length, TagSpan.class);
            if (spans != null) {
                for (TagSpan item : spans) {
                    int tmpStart = editable.getSpanStart(item);
                    int tmpEnd = editable.getSpanEnd(item);
                    if (tmpStart >= start && tmpEnd <= end) {
                        getText().removeSpan(item);
                        // With delFile set, the file behind the removed TagSpan is deleted too. A
                        // failed delete is printed and ignored, and the span stays removed.
                        if (delFile) {
                            String filePath = item.getFilePath();
                            try {
                                NoteFileUtils.deleteFile(filePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Only the first TagSpan found inside the range is handled.
                        break;
                    }
                }
            }

            // This runs after the tag search whether or not a tag was found, so one call can
            // remove one span of each kind.
            ItemClickableSpan[] checkBoxSpans = editable.getSpans(0,
                    editable.length(), ItemClickableSpan.class);
            if (checkBoxSpans != null) {
                for (ItemClickableSpan item : checkBoxSpans) {
                    int tmpStart = editable.getSpanStart(item);
                    int tmpEnd = editable.getSpanEnd(item);
                    if (tmpStart >= start && tmpEnd <= end) {
                        getText().removeSpan(item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sorts lines by their pinyin form, so Chinese lines sort by pronunciation rather than by char
     * code. With a selection, only the selected lines are sorted and replaced. With no selection,
     * empty lines are removed first and the whole note is sorted and rewritten.
     */
    public void sortSelectedLines() {
        final String selection = getSelectionText();
        if (selection != null) {
            // Sorting runs on the schedulers from AsyncUtils.applySchedulers(), and the result is
            // applied in the subscriber. AutoDispose ties the stream to ON_DESTROY of the owner in
            // activityRef, so a result that arrives after destroy is dropped. The cast requires
            // that owner to be a LifecycleOwner.
            Observable.just(selection).map(new Function<String, String>() {

                public String sortLines(String c) {
                    // String.split drops trailing empty strings, so a selection ending in "\n"
                    // loses that last line break. For an empty string it returns [""], so the
                    // result is "" again.
                    String[] arr = c.split("\n");
                    List<String> list = new ArrayList<>(Arrays.asList(arr));
                    Collections.sort(list, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            String s1 = PinyinUtils2.toPinyin(o1);
                            String s2 = PinyinUtils2.toPinyin(o2);
                            return s1.compareTo(s2);
                        }
                    });
                    StringBuilder sb = new StringBuilder();
                    for (String s : list) {
                        // Every line gets a "\n" and the last one is cut below. For "b\na" this
                        // builds "a\nb\n", and cutting gives "a\nb". The list always has at least
                        // one entry, so the delete never runs on an empty builder.
                        sb.append(s).append("\n");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    return sb.toString();
                }

                @Override
                public String apply(String s) throws Exception {
                    return sortLines(s);
                }
            }).compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from((LifecycleOwner) activityRef.get(), Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String s) throws Exception {
                            Editable editable = getText();
                            if (editable != null) {
                                // The range is read when the result arrives, not when the sort
                                // started. If the selection moved in the meantime, a different
                                // range is replaced.
                                editable.replace(getSelectionStart(), getSelectionEnd(), s);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // 异常
                        }
                    });
        } else {
            // Empty lines are dropped before the whole-text sort, so blank lines do not all
            // collect at the top.
            removeEmptyLines();
            final Editable editable = getText();
            if (editable != null) {
                Observable.just(editable.toString()).map(new Function<String, String>() {
                    public String sortLines(String c) {
                        String[] arr = c.split("\n");
                        List<String> list = new ArrayList<>(Arrays.asList(arr));
                        Collections.sort(list, new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                // Whitespace is stripped only for the sort key, so indented lines
                                // sort by their text. The lines themselves keep their whitespace.
                                String s1 = PinyinUtils2.toPinyin(stripWhitespace(o1));
                                String s2 = PinyinUtils2.toPinyin(stripWhitespace(o2));
                                return s1.compareTo(s2);
                            }
                        });
                        StringBuilder sb = new StringBuilder();
                        for (String s : list) {
                            sb.append(s).append("\n");
                        }
                        sb.deleteCharAt(sb.length() - 1);
                        return sb.toString();
                    }

                    @Override
                    public String apply(String s) throws Exception {
                        return sortLines(s);
                    }
                }).compose(AsyncUtils.applySchedulers())
                        .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from((LifecycleOwner) activityRef.get(), Lifecycle.Event.ON_DESTROY)))
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                // setText with a plain String replaces the whole content, so spans
                                // on the note do not survive this sort.
                                setText(s);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // 异常
                            }
                        });

            }
        }
    }

    /**
     * 设置或取消行前缀
     *
     * @param num     序号在列表中的顺序
     * @param content 内容
     * @param lineNum 行号
     */
    public void toggleLinePrefix(int num, String content, int lineNum, boolean allowAppend) {
        int lineStart = EditTextHelper.findLineStart(this, lineNum);
        String line = EditTextHelper.getLineAt(this, lineNum);
        if (!line.contains(content)) {
            Editable editable = getText();
            if (editable != null && allowAppend) {
                editable.insert(lineStart, num + content);
            }
        } else {
            Editable editable = getText();
            if (editable != null && !allowAppend) {
                // The delete runs from the line start to one char past where content begins. For
                // the line "3. x" with content ". ", indexOf is 1, so chars 0..2 are deleted
                // ("3.").
                editable.delete(lineStart, lineStart + line.indexOf(content) + 1);
            }
        }
    }

    /**
     * Same flow as sortSelectedLines, but ordered by line length. Collections.sort is stable, so
     * lines of equal length keep their relative order.
     */
    public void sortLinesByLength() {
        final String selection = getSelectionText();
        if (selection != null) {
            Observable.just(selection).map(new Function<String, String>() {

                public String sortLines(String c) {
                    String[] arr = c.split("\n");
                    List<String> list = new ArrayList<>(Arrays.asList(arr));
                    Collections.sort(list, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return Integer.compare(o1.length(), o2.length());
                        }
                    });
                    StringBuilder sb = new StringBuilder();
                    for (String s : list) {
                        sb.append(s).append("\n");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    return sb.toString();
                }

                @Override
                public String apply(String s) throws Exception {
                    return sortLines(s);
                }
            }).compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from((LifecycleOwner) activityRef.get(), Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String s) throws Exception {
                            Editable editable = getText();
                            if (editable != null) {
                                editable.replace(getSelectionStart(), getSelectionEnd(), s);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // 异常
                        }
                    });
        } else {
            removeEmptyLines();
            final Editable editable = getText();
            if (editable != null) {
                Observable.just(editable.toString()).map(new Function<String, String>() {
                    public String sortLines(String c) {
                        String[] arr = c.split("\n");
                        List<String> list = new ArrayList<>(Arrays.asList(arr));
                        Collections.sort(list, new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                return Integer.compare(o1.length(), o2.length());
                            }
                        });
                        StringBuilder sb = new StringBuilder();
                        for (String s : list) {
                            sb.append(s).append("\n");
                        }
                        sb.deleteCharAt(sb.length() - 1);
                        return sb.toString();
                    }

                    @Override
                    public String apply(String s) throws Exception {
                        return sortLines(s);
                    }
                }).compose(AsyncUtils.applySchedulers())
                        .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from((LifecycleOwner) activityRef.get(), Lifecycle.Event.ON_DESTROY)))
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                setText(s);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // 异常
                            }
                        });
            }
        }
    }

    public void selectCurrentLine() {
        int start = EditTextHelper.getLineStart(this);
        int end = EditTextHelper.getLineEnd(this);
        // end + 1 takes in the line's trailing newline, so the underline covers the line break
        // too.
        applyUnderline(start, end + 1, true);
    }

    /**
     * 获取选中区域的样式
     */
    @SuppressWarnings("all")
    public void collectTextStyles(int start, int end) {
        if (start > end) {
            int tmp = start;
            start = end;
            end = tmp;
        }

        Editable editable = getText();
        if (editable != null) {
            // Each span kind gets its own spanType code: 0 bold, 7 italic, 6 title bold, 5
            // underline, 8 strikethrough, 1 text color, 3 background, 2 size, 4 alignment, 9 color
            // bar. Stored styles depend on these codes, so they must not be renumbered.
            StyleSpan[] styleSpans = editable.getSpans(start, end, StyleSpan.class);
            TitleBoldStyleSpan[] titleBoldStyleSpans = editable.getSpans(start, end, TitleBoldStyleSpan.class);
            UnderlineSpan[] underlineSpans = editable.getSpans(start, end, UnderlineSpan.class);
            StrikethroughSpan[] strikethroughSpans = editable.getSpans(start, end, StrikethroughSpan.class);
            ForegroundColorSpan[] foregroundColorSpans = editable.getSpans(start, end, ForegroundColorSpan.class);
            BackgroundColorSpan[] backgroundColorSpans = editable.getSpans(start, end, BackgroundColorSpan.class);
            AbsoluteSizeSpan[] absoluteSizeSpans = editable.getSpans(start, end, AbsoluteSizeSpan.class);
            AlignmentSpan.Standard[] standards = editable.getSpans(start, end, AlignmentSpan.Standard.class);
            ColorBarSpan[] colorBarSpans = editable.getSpans(start, end, ColorBarSpan.class);

            if (noteStyles == null) {
                noteStyles = new ArrayList<>();
            } else {
                noteStyles.clear();
            }
            if (styleSpans != null) {
                for (StyleSpan styleSpan : styleSpans) {
                    // TitleBoldStyleSpan is also a StyleSpan and is recorded below with type 6.
                    // Skipping it here keeps it from being counted twice as type 0.
                    if (styleSpan instanceof TitleBoldStyleSpan) {
                        continue;
                    }
                    NoteTextStyle style = new NoteTextStyle();
                    // nanoTime gives each style an increasing stamp, which keeps the order in
                    // which styles were collected.
                    style.setCreateTime(System.nanoTime());
                    if (styleSpan instanceof NoteItalicStyleSpan) {
                        style.setSpanType(7);
                    } else {
                        style.setSpanType(0);
                    }
                    style.setNoteId(noteId);
                    noteStyles.add(style);
                }
            }
            if (titleBoldStyleSpans != null) {
                for (TitleBoldStyleSpan titleBoldStyleSpan : titleBoldStyleSpans) {
                    NoteTextStyle style = new NoteTextStyle();
                    style.setCreateTime(System.nanoTime());
                    style.setSpanType(6);
                    style.setNoteId(noteId);
                    noteStyles.add(style);
                }
            }
            if (underlineSpans != null) {
                for (UnderlineSpan underlineSpan : underlineSpans) {
                    NoteTextStyle style = new NoteTextStyle();
                    style.setCreateTime(System.nanoTime());
                    style.setSpanType(5);
                    style.setNoteId(noteId);
                    noteStyles.add(style);
                }
            }
            if (strikethroughSpans != null) {
                for (StrikethroughSpan strikethroughSpan : strikethroughSpans) {
                    if (strikethroughSpan instanceof TodoStrikethroughSpan) {
                        continue;
                    }
                    NoteTextStyle style = new NoteTextStyle();
                    style.setCreateTime(System.nanoTime());
                    style.setSpanType(8);
                    style.setNoteId(noteId);
                    noteStyles.add(style);
                }
            }
            if (foregroundColorSpans != null) {
                for (ForegroundColorSpan foregroundColorSpan : foregroundColorSpans) {
                    if (foregroundColorSpan instanceof RedForegroundColorSpan ||
                            foregroundColorSpan instanceof SignForegroundColorSpan ||
                            foregroundColorSpan instanceof TodoTextColorSpan) {
                        continue;
                    }
                    NoteTextStyle style = new NoteTextStyle();
                    style.setTextColor(foregroundColorSpan.getForegroundColor());
                    style.setCreateTime(System.nanoTime());
                    style.setSpanType(1);
                    style.setNoteId(noteId);
                    noteStyles.add(style);
                }
            }
            if (backgroundColorSpans != null) {
                for (BackgroundColorSpan backgroundColorSpan : backgroundColorSpans) {
                    if (backgroundColorSpan instanceof SignBackgroundColorSpan) {
                        continue;
                    }
                    NoteTextStyle style = new NoteTextStyle();
                    // The background color goes into the textColor field; the spanType (3) is what
                    // tells it apart from a text color. A color bar uses the same field with type
                    // 9.
                    style.setTextColor(backgroundColorSpan.getBackgroundColor());
                    style.setCreateTime(System.nanoTime());
                    style.setSpanType(3);
                    style.setNoteId(noteId);
                    noteStyles.add(style);
                }
            }
            if (absoluteSizeSpans != null) {
                for (AbsoluteSizeSpan absoluteSizeSpan : absoluteSizeSpans) {
                    if (absoluteSizeSpan instanceof TitleAbsoluteSizeSpan) {
                        continue;
                    }
                    NoteTextStyle style = new NoteTextStyle();
                    style.setTextSize(absoluteSizeSpan.getSize());
                    style.setCreateTime(System.nanoTime());
                    style.setSpanType(2);
                    style.setNoteId(noteId);
                    noteStyles.add(style);
                }
            }
            if (standards != null) {
                for (AlignmentSpan.Standard standard : standards) {
                    NoteTextStyle style = new NoteTextStyle();
                    style.setCreateTime(System.nanoTime());
                    style.setSpanType(4);
                    style.setCreateTime(System.nanoTime());
                    // An alignment outside these three cases leaves alignType at whatever default
                    // NoteTextStyle has.
                    switch (standard.getAlignment()) {
                        case ALIGN_CENTER:
                            style.setAlignType(1);
                            break;
                        case ALIGN_OPPOSITE:
                            style.setAlignType(2);
                            break;
                        case ALIGN_NORMAL:
                            style.setAlignType(0);
                            break;
                        default:
                            break;
                    }
                    style.setNoteId(noteId);
                    noteStyles.add(style);
                }
            }

            if (colorBarSpans != null) {
                for (ColorBarSpan colorBarSpan : colorBarSpans) {
                    NoteTextStyle style = new NoteTextStyle();
                    style.setTextColor(colorBarSpan.getColor());
                    style.setCreateTime(System.nanoTime());
                    style.setSpanType(9);
                    style.setNoteId(noteId);
                    noteStyles.add(style);
                }
            }

            if (CollectionUtils.isEmpty(noteStyles)) {
                // The toast depends only on whether anything was collected; it carries no count.
                ToastHelper.showShortToast(ResourceUtils.getString(2131887523));
            } else {
                ToastHelper.showShortToast(ResourceUtils.getString(2131887002));
            }
        }
    }

    /**
     * v marks an action started by the user. With v true, beforeStyleChange runs first, an
     * existing strikethrough is toggled if there is one, and a new span is added only when no
     * toggle happened; the range is then reselected. With v false, a span is always added without
     * a toggle or a toast.
     */
    public void applyStrikethrough(int start, int end, boolean v) {
        // With a collapsed range nothing new is added. An existing strikethrough can only be
        // toggled, and a user action that toggles nothing shows a toast.
        if (start != end) {
            if (start > end) {
                int tmp = start;
                start = end;
                end = tmp;
            }
            Spannable spannable = getText();
            if (spannable != null) {
                if (v) {
                    beforeStyleChange();
                }
                if (!v || !toggleStrikeThrough(start, end)) {
                    NoteDelLineStyleSpan span = new NoteDelLineStyleSpan();
                    // The span also stores its own bounds and the note id, apart from the span
                    // positions held by the Spannable.
                    span.setStart(start);
                    span.setEnd(end);
                    span.setId(noteId);
                    try {
                        // Exceptions from setSpan, such as bounds outside the text, are printed
                        // and ignored, and the selection is left unchanged.
                        spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (v) {
                            setSelection(start, end);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (!toggleStrikeThrough(start, end)) {
                if (v) {
                    ToastHelper.showShortToast(ResourceUtils.getString(2131886523));
                }
            }
        }
    }

    /**
     * 清除光标所在行的样式并删除该行
     */
    public void clearLineStyles() {
        String currentLine = EditTextHelper.getCurrentLine(this);
        int lineStart = EditTextHelper.getLineStart(this);

        Editable spannable = getText();
        if (spannable != null) {
            // 查找并移除所有的TitleBoldStyleSpan对象
            TitleBoldStyleSpan[] spans = spannable.getSpans(lineStart, lineStart + currentLine.length(), TitleBoldStyleSpan.class);
            if (spans != null) {
                for (TitleBoldStyleSpan span : spans) {
                    spannable.removeSpan(span);
                }
            }

            TitleAbsoluteSizeSpan[] spans7 = spannable.getSpans(lineStart, lineStart + currentLine.length(), TitleAbsoluteSizeSpan.class);
            if (spans7 != null) {
                for (TitleAbsoluteSizeSpan span : spans7) {
                    spannable.removeSpan(span);
                }
            }

            BulletSpan[] spans1 = spannable.getSpans(lineStart, lineStart + currentLine.length(), BulletSpan.class);
            if (spans1 != null) {
                for (BulletSpan span : spans1) {
                    spannable.removeSpan(span);
                }
            }

            CheckboxSpan[] spans2 = spannable.getSpans(lineStart, lineStart + currentLine.length(), CheckboxSpan.class);
            if (spans2 != null) {
                for (CheckboxSpan span : spans2) {
                    spannable.removeSpan(span);
                }
            }

            TodoTextColorSpan[] spans4 = spannable.getSpans(lineStart, lineStart + currentLine.length(), TodoTextColorSpan.class);
            if (spans4 != null) {
                for (TodoTextColorSpan span : spans4) {
                    spannable.removeSpan(span);
                }
            }

            CheckBoxImageSpan[] spans5 = spannable.getSpans(lineStart, lineStart + currentLine.length(), CheckBoxImageSpan.class);
            if (spans5 != null) {
                for (CheckBoxImageSpan span : spans5) {
                    spannable.removeSpan(span);
                }
            }
            BulletLeadingMarginSpan[] spans6 = spannable.getSpans(lineStart, lineStart + currentLine.length(), BulletLeadingMarginSpan.class);
            if (spans6 != null) {
                for (BulletLeadingMarginSpan span : spans6) {
                    spannable.removeSpan(span);
                }
            }

            NoteBoldSpan[] boldSpans = spannable.getSpans(lineStart, lineStart + currentLine.length(), NoteBoldSpan.class);
            if (boldSpans != null) {
                for (NoteBoldSpan span : boldSpans) {
                    spannable.removeSpan(span);
                }
            }

            NoteItalicStyleSpan[] noteItalicStyleSpans = spannable.getSpans(lineStart, lineStart + currentLine.length(), NoteItalicStyleSpan.class);
            if (noteItalicStyleSpans != null) {
                for (NoteItalicStyleSpan span : noteItalicStyleSpans) {
                    spannable.removeSpan(span);
                }
            }

            NoteUnderlineSpan[] noteUnderlineSpans = spannable.getSpans(lineStart, lineStart + currentLine.length(), NoteUnderlineSpan.class);
            if (noteUnderlineSpans != null) {
                for (NoteUnderlineSpan span : noteUnderlineSpans) {
                    spannable.removeSpan(span);
                }
            }

            NoteDelLineStyleSpan[] noteDelLineStyleSpans = spannable.getSpans(lineStart, lineStart + currentLine.length(), NoteDelLineStyleSpan.class);
            if (noteDelLineStyleSpans != null) {
                for (NoteDelLineStyleSpan span : noteDelLineStyleSpans) {
                    spannable.removeSpan(span);
                }
            }

            TextColorSpan[] textColorSpans = spannable.getSpans(lineStart, lineStart + currentLine.length(), TextColorSpan.class);
            if (textColorSpans != null) {
                for (TextColorSpan span : textColorSpans) {
                    spannable.removeSpan(span);
                }
            }

            TextBgColorSpan[] textBgColorSpans = spannable.getSpans(lineStart, lineStart + currentLine.length(), TextBgColorSpan.class);
            if (textBgColorSpans != null) {
                for (TextBgColorSpan span : textBgColorSpans) {
                    spannable.removeSpan(span);
                }
            }

            NoteAbsoluteSizeSpan[] textSizeSpans = spannable.getSpans(lineStart, lineStart + currentLine.length(), NoteAbsoluteSizeSpan.class);
            if (textSizeSpans != null) {
                for (NoteAbsoluteSizeSpan span: textSizeSpans) {
                    spannable.removeSpan(span);
                }
            }

            AlignmentSpan.Standard[] alignSpans = spannable.getSpans(lineStart, lineStart + currentLine.length(), AlignmentSpan.Standard.class);
            if (alignSpans != null) {
                for (AlignmentSpan.Standard span : alignSpans) {
                    spannable.removeSpan(span);
                }
            }

            // An empty line is deleted by removing the newline before it. On the first line there
            // is no newline before it, so the replace in the else branch is an empty no-op.
            if (currentLine.length() == 0) {
                int start = EditTextHelper.getLineStart(this);
                try {
                    // start - 1 points at the preceding "\n". Removing it joins this line onto the
                    // one above.
                    int lineStartOffset = start - 1;
                    if (lineStartOffset >= 0 && spannable.length() > 0) {
                        spannable.replace(lineStartOffset, start, "");
                    } else {
                        spannable.replace(start, start, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                int start = EditTextHelper.getLineStart(this);
                try {
                    int lineStartOffset = start - 1;
                    if (lineStartOffset >= 0) {
                        // For a non-empty line that is not the first, this removes the preceding
                        // newline, the line, and one char past its end. For "a\nbc\nd" with the
                        // cursor on "bc", start is 2, the line end is 4, and chars 1..4 are
                        // removed, leaving "ad".
                        spannable.replace(lineStartOffset, EditTextHelper.getLineEnd(this) + 1, "");
                    } else {
                        spannable.replace(start, EditTextHelper.getLineEnd(this) + 1, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
