package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.text.style.BulletSpan;
import android.util.AttributeSet;
import android.view.View;
import androidx.appcompat.widget.AppCompatEditText;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.qmuiteam.qmui.util.QMUIColorHelper;

import app.jalvovia.AttachmentImageSpan;
import app.jalvovia.CheckBoxImageSpan;
import app.jalvovia.CheckboxSpan;
import app.jalvovia.ColorBarSpan;
import app.jalvovia.IndexedClickableSpan;
import app.jalvovia.ItemClickableSpan;
import app.jalvovia.MediaImageSpan;
import app.jalvovia.PositionClickableSpan;
import app.jalvovia.TagSpan;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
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
import me.zhouzhuo810.zznote.widget.span.TodoStrikethroughSpan;
import me.zhouzhuo810.zznote.widget.span.TodoTextColorSpan;

/**
 * Editor view for note text with rich spans, checklist toggling, tag parsing and page-line
 * drawing. It also receives SpeechSynthesizer callbacks and acts as a search controller for
 * TextSearchUtils.
 */
public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchController {

    private boolean contentChanged;
    private String keyword;
    List pendingSpans;
    private ItemClickableSpan.OnItemClickListener tableSpanClickListener;
    private IndexedClickableSpan.OnIndexedClickListener indexedSpanClickListener;
    private int highlightStart;
    private int highlightEnd;
    private Stack undoStack;
    private Stack redoStack;
    private Handler handler;
    private List noteStyles;
    private ArrayList itemList;
    private WeakReference activityRef;
    private long lastTime;
    private int savedPosition;
    SpeechSynthesizer speechSynthesizer;
    private boolean isReadOnly;
    private MovementMethod savedMovementMethod;
    private PositionClickableSpan.OnPositionClickListener photoSpanClickListener;
    private boolean speaking;
    private TextToSpeech textToSpeech;
    private Paint dashPaint;
    private List disposables;
    private boolean undoing = false;
    private boolean redoing = false;
    private boolean copying = false;
    private boolean pasting = false;
    private int editCount = 0;
    private CharSequence pendingText = null;
    private int activeLine = -1;
    private boolean searchMode = false;
    private boolean drawPageLine = false;
    private boolean autoIndent = false;
    private double bgPicRatio = 0.0;
    private boolean highlightOn = false;
    private int counter = 0;

    public FixSelectionEditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Writes each span's current start and end offsets back into the span object, because the
     * stored values go stale after edits shift the text. Call it before anything that reads those
     * stored offsets. With no text, nothing is updated.
     */
    private void updateSpanPositions() {
        Editable editable = getText();
        int start;
        int end;
        if (editable != null) {
            NoteBoldSpan[] noteBoldSpans = editable.getSpans(0, editable.length(), NoteBoldSpan.class);
            if (noteBoldSpans != null) {
                for (NoteBoldSpan span : noteBoldSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setStart(start);
                    span.setEnd(end);
                }
            }
            TitleBoldStyleSpan[] titleBoldStyleSpans = editable.getSpans(0, editable.length(), TitleBoldStyleSpan.class);
            if (titleBoldStyleSpans != null) {
                for (TitleBoldStyleSpan span : titleBoldStyleSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setStart(start);
                    span.setEnd(end);
                }
            }
            NoteUnderlineSpan[] noteUnderlineSpans = editable.getSpans(0, editable.length(), NoteUnderlineSpan.class);
            if (noteUnderlineSpans != null) {
                for (NoteUnderlineSpan span : noteUnderlineSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setStart(start);
                    span.setEnd(end);
                }
            }
            NoteDelLineStyleSpan[] noteDelLineStyleSpans = editable.getSpans(0, editable.length(), NoteDelLineStyleSpan.class);
            if (noteDelLineStyleSpans != null) {
                for (NoteDelLineStyleSpan span : noteDelLineStyleSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setStart(start);
                    span.setEnd(end);
                }
            }
            TextColorSpan[] textColorSpans = editable.getSpans(0, editable.length(), TextColorSpan.class);
            if (textColorSpans != null) {
                for (TextColorSpan span : textColorSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setStart(start);
                    span.setEnd(end);
                }
            }
            TextBgColorSpan[] textBgColorSpans = editable.getSpans(0, editable.length(), TextBgColorSpan.class);
            if (textBgColorSpans != null) {
                for (TextBgColorSpan span : textBgColorSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setStart(start);
                    span.setEnd(end);
                }
            }
            NoteAbsoluteSizeSpan[] noteAbsoluteSizeSpans = editable.getSpans(0, editable.length(), NoteAbsoluteSizeSpan.class);
            if (noteAbsoluteSizeSpans != null) {
                for (NoteAbsoluteSizeSpan span : noteAbsoluteSizeSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setStart(start);
                    span.setEnd(end);
                }
            }
            NoteAlignmentSpan.MyStand[] noteAlignmentMyStands = editable.getSpans(0, editable.length(), NoteAlignmentSpan.MyStand.class);
            if (noteAlignmentMyStands != null) {
                for (NoteAlignmentSpan.MyStand span : noteAlignmentMyStands) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setStart(start);
                    span.setEnd(end);
                }
            }
            // ColorBarSpan gets the start offset through setTopSpacing and the end offset through
            // setBottomSpacing. The values are text offsets, not pixel spacing.
            ColorBarSpan[] colorBarSpans = editable.getSpans(0, editable.length(), ColorBarSpan.class);
            if (colorBarSpans != null) {
                for (ColorBarSpan span : colorBarSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setTopSpacing(start);
                    span.setBottomSpacing(end);
                }
            }
            // The clickable spans store the start through setIndex and the end through
            // setPosition.
            PositionClickableSpan[] positionClickableSpans = editable.getSpans(0, editable.length(), PositionClickableSpan.class);
            if (positionClickableSpans != null) {
                for (PositionClickableSpan span : positionClickableSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setIndex(start);
                    span.setPosition(end);
                }
            }
            ItemClickableSpan[] itemClickableSpans = editable.getSpans(0, editable.length(), ItemClickableSpan.class);
            if (itemClickableSpans != null) {
                for (ItemClickableSpan span : itemClickableSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setIndex(start);
                    span.setPosition(end);
                }
            }
            IndexedClickableSpan[] indexedClickableSpans = editable.getSpans(0, editable.length(), IndexedClickableSpan.class);
            if (indexedClickableSpans != null) {
                for (IndexedClickableSpan span : indexedClickableSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setIndex(start);
                    span.setPosition(end);
                }
            }
            // Checkbox spans only need their start offset, since the marker always begins at the
            // span start.
            CheckboxSpan[] checkboxSpans = editable.getSpans(0, editable.length(), CheckboxSpan.class);
            if (checkboxSpans != null) {
                for (CheckboxSpan span : checkboxSpans) {
                    start = editable.getSpanStart(span);
                    span.setPosition(start);
                }
            }
            TodoTextColorSpan[] todoTextColorSpans = editable.getSpans(0, editable.length(), TodoTextColorSpan.class);
            if (todoTextColorSpans != null) {
                for (TodoTextColorSpan span : todoTextColorSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setStart(start);
                    span.setEnd(end);
                }
            }
            TitleAbsoluteSizeSpan[] titleAbsoluteSizeSpans = editable.getSpans(0, editable.length(), TitleAbsoluteSizeSpan.class);
            if (titleAbsoluteSizeSpans != null) {
                for (TitleAbsoluteSizeSpan span : titleAbsoluteSizeSpans) {
                    start = editable.getSpanStart(span);
                    end = editable.getSpanEnd(span);
                    span.setStart(start);
                    span.setEnd(end);
                }
            }
        }
    }

    /**
     * Rebuilds the whole line at selectionStart with the checkbox marker flipped. The line's spans
     * are captured before the replace, because replace drops them along with the old text. The
     * view is disabled until the posted runnable runs, so taps cannot start a second toggle while
     * the line is being swapped.
     */
    private void toggleCheckItem(boolean isCheck, final int selectionStart) {
        setSelection(selectionStart);
        setEnabled(false);
        String line = EditTextHelper.getLineAt(this, selectionStart);
        String replaceStr;
        // Spans are read from the line as it is before the edit, and then reapplied by
        // updateSpanStyles.
        Spanned spanned = (Spanned) EditTextHelper.getLineSequenceAt(this, selectionStart);
        NoteBoldSpan[] noteBoldSpans = spanned.getSpans(0, spanned.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] noteItalicStyleSpans = spanned.getSpans(0, spanned.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] noteUnderlineSpans = spanned.getSpans(0, spanned.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] noteDelLineStyleSpans = spanned.getSpans(0, spanned.length(), NoteDelLineStyleSpan.class);
        TextColorSpan[] textColorSpans = spanned.getSpans(0, spanned.length(), TextColorSpan.class);
        TextBgColorSpan[] textBgColorSpans = spanned.getSpans(0, spanned.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] noteAbsoluteSizeSpans = spanned.getSpans(0, spanned.length(), NoteAbsoluteSizeSpan.class);
        NoteAlignmentSpan.MyStand[] noteAlignmentMyStands = spanned.getSpans(0, spanned.length(), NoteAlignmentSpan.MyStand.class);
        ColorBarSpan[] colorBarSpans = spanned.getSpans(0, spanned.length(), ColorBarSpan.class);
        if (isCheck) {
            // This checks the box. Every "[×]" in the line becomes "[√]", not only the leading
            // marker.
            replaceStr = line.replace("[×]", "[√]");
            SpannableString spannableString = new SpannableString(replaceStr);
            // The new span carries this line's start offset. Its click handler calls back into
            // this method, so the next toggle keeps flipping the same line.
            CheckboxSpan checkboxSpan = new CheckboxSpan("[√]", selectionStart, new CheckboxSpan.OnCheckboxClickListener() {
                @Override
                public void onCheckboxClick(View widget, String line, int index) {
                    undoing = false;
                    // When the clicked marker is the unchecked "[×]", the item gets checked. Any
                    // other marker unchecks it.
                    if (line != null && line.equals("[×]")) {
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
                // Offsets 0 to 3 cover the three-character marker. If the line is shorter than 3,
                // setSpan throws, and the catch leaves the line without a clickable marker.
                spannableString.setSpan(checkboxSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                CheckBoxImageSpan imageSpan = new CheckBoxImageSpan(com.qmuiteam.qmui.R.drawable.cb_checked, 2, speaking);
                spannableString.setSpan(imageSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The strike-through and dimmed colour start at offset 3, so they cover only the
                // item text and not the marker.
                if (PrefsUtils.getBoolean2("sp_key_of_is_todo_del_line", true)) {
                    TodoStrikethroughSpan strikethroughSpan = new TodoStrikethroughSpan();
                    spannableString.setSpan(strikethroughSpan, 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (PrefsUtils.getBoolean2("sp_key_of_is_todo_text_color", false)) {
                    // The colour is the current text colour blended 40% toward black or white, and
                    // speaking picks which one. Speaking is the flag the image span also receives.
                    TodoTextColorSpan todoTextColorSpan = new TodoTextColorSpan(QMUIColorHelper.computeColor(getCurrentTextColor(), speaking ? Color.BLACK : Color.WHITE, 0.4f));
                    spannableString.setSpan(todoTextColorSpan, 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Editable editable = getText();
                if (editable != null) {
                    // Alignment and colour-bar spans are removed explicitly, because they would
                    // otherwise survive the replace at their old offsets.
                    if (noteAlignmentMyStands != null) {
                        for (NoteAlignmentSpan.MyStand span : noteAlignmentMyStands) {
                            editable.removeSpan(span);
                        }
                    }
                    if (colorBarSpans != null) {
                        for (ColorBarSpan span : colorBarSpans) {
                            editable.removeSpan(span);
                        }
                    }
                    int lineStartIndex = EditTextHelper.findLineStart(this, selectionStart);
                    int lineEndIndex = EditTextHelper.findLineEnd(this, selectionStart);
                    // The end is lineEndIndex + 1 so the trailing line break is also replaced. The
                    // replacement string holds only the line's text.
                    editable.replace(lineStartIndex, lineEndIndex + 1, spannableString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            replaceStr = line.replace("[√]", "[×]");
            SpannableString spannableString = new SpannableString(replaceStr);
            CheckboxSpan checkboxSpan = new CheckboxSpan("[×]", selectionStart, new CheckboxSpan.OnCheckboxClickListener() {
                @Override
                public void onCheckboxClick(View widget, String line, int index) {
                    undoing = false;
                    if (line != null && line.equals("[×]")) {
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
                spannableString.setSpan(checkboxSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                CheckBoxImageSpan imageSpan = new CheckBoxImageSpan(com.qmuiteam.qmui.R.drawable.cb_normal, 2, speaking);
                spannableString.setSpan(imageSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Editable editable = getText();
                if (editable != null) {
                    if (noteAlignmentMyStands != null) {
                        for (NoteAlignmentSpan.MyStand span : noteAlignmentMyStands) {
                            editable.removeSpan(span);
                        }
                    }
                    if (colorBarSpans != null) {
                        for (ColorBarSpan span : colorBarSpans) {
                            editable.removeSpan(span);
                        }
                    }
                    int lineStartIndex = EditTextHelper.findLineStart(this, selectionStart);
                    int lineEndIndex = EditTextHelper.findLineEnd(this, selectionStart);
                    editable.replace(lineStartIndex, lineEndIndex + 1, spannableString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Editable editable = getText();
        if (editable != null) {
            // Reapplies the spans captured before the replace onto the new text.
            updateSpanStyles(editable.toString().trim(), getText(), noteBoldSpans, noteItalicStyleSpans, textColorSpans, textBgColorSpans, noteAbsoluteSizeSpans, noteUnderlineSpans, noteDelLineStyleSpans, colorBarSpans);
        }
        // Posted so the caret moves after the replace has been laid out. setEnabled(true) runs
        // even when moving the caret throws, so the view cannot stay disabled.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    int lineEndIndex = EditTextHelper.findLineEnd(FixSelectionEditTextPlus.this, selectionStart);
                    // Puts the caret just past the line break, at the start of the next line.
                    setSelection(lineEndIndex + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setEnabled(true);
            }
        });
    }

    /**
     * Reports whether the line holds an attachment, media image or tag span. A null line counts as
     * having none. Such lines must not be rewritten as plain strings, because that would lose the
     * embedded objects.
     */
    private boolean hasCustomSpans(Spanned line) {
        if (line == null) {
            return false;
        }
        AttachmentImageSpan[] attachmentImageSpans = line.getSpans(0, line.length(), AttachmentImageSpan.class);
        MediaImageSpan[] mediaImageSpans = line.getSpans(0, line.length(), MediaImageSpan.class);
        TagSpan[] tagSpans = line.getSpans(0, line.length(), TagSpan.class);
        boolean hasAttachment = attachmentImageSpans != null && attachmentImageSpans.length > 0;
        boolean hasTag = tagSpans != null && tagSpans.length > 0;
        boolean hasMediaImage = mediaImageSpans != null && mediaImageSpans.length > 0;
        return hasAttachment || hasTag || hasMediaImage;
    }

    /**
     * Copies the selected text under a fixed clip label. It returns false and shows a toast when
     * nothing is selected.
     */
    private boolean copySelection() {
        if (!hasSelection()) {
            ToastHelper.showShortToast("请选择要复制的文字");
            return false;
        }
        ClipboardUtils.copyToClipboard("简记便签复制内容", getSelectionText());
        ToastHelper.showShortToast("已复制到剪贴板");
        return true;
    }

    private void playToggleSound(boolean isChecked) {
        boolean isToggleVoice = PrefsUtils.getBoolean2("sp_key_of_is_todo_voice", false);
        if (!isToggleVoice) {
            return;
        }
        MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), isChecked ? R.raw.en_select_done : R.raw.en_select_none);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    mp.release(); // 释放 MediaPlayer 资源
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {
                    mp.release(); // 释放 MediaPlayer 资源
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // If MediaPlayer.create fails it returns null, and this line would then throw.
        mediaPlayer.start();
    }

    /**
     * 删除当前选中的文字
     */
    private void deleteSelection() {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        // 检查是否有选区
        if (selectionStart != selectionEnd) {
            // 删除选区文字
            int start = Math.min(selectionStart, selectionEnd);
            int end = Math.max(selectionStart, selectionEnd);
            Editable editable = getText();
            if (editable != null) {
                editable.replace(start, end, ""); // 用空字符串替换选区
            }
        }
    }

    // 解析脑图图片的方法
    private void parseMindMaps(String text) {
        // 使用正则表达式提取标签中的内容
        Pattern pattern = Pattern.compile("<mindMap>(.*?)</mindMap>");
        Matcher matcher = pattern.matcher(text);

        // 提取所有 <mindMap> 标签的内容
        while (matcher.find()) {
            String imageDesc = matcher.group();
            if (imageDesc != null) {
                int start = matcher.start();
                int end = matcher.end();
                // matcher.start() is never greater than matcher.end(), so this swap never runs.
                if (start > end) {
                    int tempStart = start;
                    start = end;
                    end = tempStart;
                }
                try {
                    // The offset 9 is the length of "<mindMap>".
                    String uri = imageDesc.substring(imageDesc.indexOf("<mindMap>") + 9, imageDesc.lastIndexOf(","));
                    long time = Long.parseLong(imageDesc.substring(imageDesc.lastIndexOf(",") + 1, imageDesc.lastIndexOf("</mindMap>")));
                    insertMindMapSpan(start, end, uri, time, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 解析图片的方法
    private void parseImages(String text) {
        // 使用正则表达式提取标签中的内容
        Pattern pattern = Pattern.compile("<img>(.*?)</img>");
        Matcher matcher = pattern.matcher(text);

        // 提取所有 <img> 标签的内容
        while (matcher.find()) {
            String imageDesc = matcher.group();
            if (imageDesc != null) {
                int start = matcher.start();
                int end = matcher.end();
                try {
                    // 5 is the length of "<img>" and 6 is the length of "</img>". For example,
                    // "<img>a.png</img>" gives "a.png".
                    String uri = imageDesc.substring(imageDesc.indexOf("<img>") + 5, imageDesc.length() - 6);
                    insertImageSpan(start, end, uri, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns the line at selection into a bullet line, stripping checkbox and "ol、 " markers first.
     * Lines that hold attachments, media or tags are left unchanged. With isMulti set, tag
     * reparsing is left to the caller, so it runs once after several lines are processed.
     */
    private void insertBullet(int selection, boolean isMulti) {
        String line = EditTextHelper.getLineAt(this, selection);
        Spanned spanned = (Spanned) EditTextHelper.getLineSequenceAt(this, selection);
        boolean hasCustomSpans = hasCustomSpans(spanned);
        if (hasCustomSpans) {
            return;
        }
        String replaceStr = line.replace("[×] ", "");
        replaceStr = replaceStr.replace("[×]", "");
        replaceStr = replaceStr.replace("[√] ", "");
        replaceStr = replaceStr.replace("[√]", "");
        replaceStr = replaceStr.replace("ol、 ", "");
        SpannableString spannableString = new SpannableString(replaceStr);
        BulletSpan bulletSpan = new BulletSpan(0, 0);
        try {
            // This covers the first two characters. When fewer remain, setSpan throws and no
            // bullet is added.
            spannableString.setSpan(bulletSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty line is handled by inserting at the line start instead of replacing, so the
        // next line's break is not consumed.
        if (line.length() == 0) {
            int index = EditTextHelper.findLineStart(this, selection);
            try {
                Editable editable = getText();
                if (editable != null) {
                    editable.replace(index, index, spannableString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Editable editable = getText();
                if (editable != null) {
                    // The end is + 1 so the line break is replaced too.
                    editable.replace(EditTextHelper.findLineStart(this, selection), EditTextHelper.findLineEnd(this, selection) + 1, spannableString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!isMulti) {
            Editable editable = getText();
            if (editable != null) {
                applyMarkupTags(editable.toString().trim());
            }
        }
    }

    /**
     * Draws one dashed line where the background picture's height ends. It draws only when
     * autoIndent is set and bgPicRatio is non-zero.
     */
    private void drawRuleLine(Canvas canvas) {
        if (!autoIndent) {
            return;
        }
        if (bgPicRatio == 0) {
            return;
        }
        int bgWidth = getWidth();
        int bgHeight = getHeight();
        if (bgWidth != 0 && bgHeight != 0) {
            // once computed, the line position is reused
            if (counter != 0) {
                if (bgHeight >= counter) {
                    canvas.drawLine(0, counter, bgWidth, counter, getDashedPaint(true));
                }
                return;
            }
            int padding = getPaddingLeft() * 2;
            // The picture height is the padded width times the ratio. For example, width 1000,
            // left padding 20 and ratio 1.5 give (1000 + 40) × 1.5 = 1560.
            double cuHeight = (bgWidth + padding) * bgPicRatio;
            double floatHeight = ShareImageUtils.calcWaterTextHeight(bgWidth + padding, getPaddingLeft());
            if (floatHeight > 0) {
                floatHeight += getPaddingLeft();
            }
            // From that height, subtract four paddings and any watermark height plus one padding,
            // then add back the two side paddings. In the example with no watermark, 1560 − 80 +
            // 40 = 1520.
            double bgHeight2 = cuHeight - getPaddingLeft() * 4 - (floatHeight > 0 ? floatHeight : 0);
            bgHeight2 += padding;
            // The line is drawn and cached only once the view is at least that tall, so a shorter
            // view tries again on the next draw.
            if (bgHeight >= bgHeight2) {
                int newBgHeight = (int) bgHeight2;
                canvas.drawLine(0, newBgHeight, bgWidth, newBgHeight, getDashedPaint(true));
                counter = newBgHeight;
            }
        }
    }

    /**
     * Draws a dashed line after every full page height. No line is drawn for a final partial page.
     */
    private void drawGridLines(Canvas canvas) {
        if (!drawPageLine) {
            return;
        }
        // 获取视图的宽度和高度
        final int width = getWidth();
        final int height = getHeight();

        // 如果视图有效
        if (width != 0 && height != 0) {
            // 计算网格大小（1.4:1）
            final int gridHeight = (int) (width * 1.4142857f + 0.5f);
            final int numRows = height / gridHeight;

            // 绘制网格线
            if (numRows >= 1) {
                for (int i = 0; i < numRows; i++) {
                    int row = (i + 1) * gridHeight;
                    // 绘制横线
                    canvas.drawLine(0, row, width, row, getDashedPaint(false));
                }
            }
        }
    }

}
