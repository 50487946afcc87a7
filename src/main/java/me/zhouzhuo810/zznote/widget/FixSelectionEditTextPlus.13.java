package me.zhouzhuo810.zznote.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import app.jalvovia.ColorBarSpan;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.event.CountCharEvent;
import me.zhouzhuo810.zznote.event.CutEvent;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.TtsRecorder;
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

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchController {

    private boolean undoing = false;
    private boolean redoing = false;
    private WeakReference activityRef;

    private TextToSpeech textToSpeech;               // 文字转语音
    private List noteStyles;
    private long noteId;                        // 笔记Id
    private int flagE = 0;
    private Handler handler;                    // 消息处理

    private int activeLine = -1;

    private boolean flagV = false;              // 是否使用 TextToSpeech 标识
    private String lastSearchWord;              // 上次查找的单词
    private boolean speaking;                   // 是否正在合成语音
    private MovementMethod savedMovementMethod; // EditText 的 MovementMethod 保存
    private boolean drawPageLine = false;
    private int lastSelEnd;                     // Selection End
    private int lastListLevel;                  // Selection Start
    private Stack redoStack;
    private int keyboardHeight;                 // 键盘高度
    private double bgPicRatio = 0.0;            // 背景图片比例
    SpeechSynthesizer speechSynthesizer;
    private boolean flagT;

    public boolean removeBgColorAtSelection() {
        int selStart = getSelectionStart();
        Editable editable = getText();
        if (editable != null) {
            Object[] sps = editable.getSpans(selStart, selStart, TextBgColorSpan.class);
            boolean has = sps != null && sps.length > 0;
            if (has) {
                saveHistory();
                for (Object sp : sps) {
                    editable.removeSpan(sp);
                }
            }
            return has;
        } else {
            return false;
        }
    }

    public void insertTableAndSave(int start, int end, String pByte, long styleId ) {
        this.insertTable(start, end, pByte, styleId, true);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        EditorInfoCompat.setContentMimeTypes(outAttrs, new String[]{"image/png", "image/jpeg"});
        InputConnection connection = null;
        try {
            connection = super.onCreateInputConnection(outAttrs);
        } catch (Exception ignored) {}
        if (connection == null) {
            return null;
        }
        return new EditorInputConnection(connection, true, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        // 绘制规则线
        this.drawRuleLine(canvas);

        // 绘制网格线
        this.drawGridLines(canvas);
    }

    @Override
    public void onError(String s, SpeechError speechError) {
        this.handler.sendEmptyMessage(23);
    }

    @Override
    public boolean onPreDraw() {
        try {
            return super.onPreDraw();
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        try {
            super.onSelectionChanged(selStart, selEnd);
        } catch (Exception ignored) {}
        if (selStart != selEnd) {
            EventBus.getDefault().post(new CountCharEvent());
        } else {
            if (this.lastListLevel != this.lastSelEnd) {
                EventBus.getDefault().post(new CountCharEvent());
            }
        }
        this.lastListLevel = selStart;
        this.lastSelEnd = selEnd;
    }

    @Override
    public void onSpeechFinish(String s) {
        this.handler.sendEmptyMessage(23);
    }

    @Override
    public void onSynthesizeDataArrived(String s, byte[] bytes, int i, int i1) {
        if (bytes != null) {
            TtsRecorder.getInstance().writeData(bytes);
        }
    }

    // 语音合成完成
    @Override
    public void onSynthesizeFinish(String s) {
        TtsRecorder.getInstance().convertToWav();
    }

    // 开始语音合成
    @Override
    public void onSynthesizeStart(String s) {
        this.handler.sendEmptyMessage(22);
        TtsRecorder.getInstance().prepareFiles(s);
        TtsRecorder.getInstance().openOutputStream(s);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        try {
            Editable editable = getText();
            if (editable != null) {
                TitleBoldStyleSpan[] paraStyleSpan = getText().getSpans(0, getText().length(), TitleBoldStyleSpan.class);
                TitleAbsoluteSizeSpan[] paraSizeSpan = getText().getSpans(0, getText().length(), TitleAbsoluteSizeSpan.class);
                NoteBoldSpan[] boldSpan = getText().getSpans(0, getText().length(), NoteBoldSpan.class);
                NoteItalicStyleSpan[] italicSpan = getText().getSpans(0, getText().length(), NoteItalicStyleSpan.class);
                NoteAlignmentSpan.MyStand[] alignmentSpan = getText().getSpans(0, getText().length(), NoteAlignmentSpan.MyStand.class);
                TextColorSpan[] colorSpan = getText().getSpans(0, getText().length(), TextColorSpan.class);
                TextBgColorSpan[] bgSpan = getText().getSpans(0, getText().length(), TextBgColorSpan.class);
                NoteAbsoluteSizeSpan[] sizeSpan = getText().getSpans(0, getText().length(), NoteAbsoluteSizeSpan.class);
                NoteUnderlineSpan[] unSpan = getText().getSpans(0, getText().length(), NoteUnderlineSpan.class);
                NoteDelLineStyleSpan[] dSpan = getText().getSpans(0, getText().length(), NoteDelLineStyleSpan.class);
                ColorBarSpan[] cSpan = getText().getSpans(0, getText().length(), ColorBarSpan.class);
                boolean result = super.onTextContextMenuItem(id);

                if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
                    this.loadFormattedText(this.getText().toString().trim());
                    this.restoreSpans(this.getText().toString().trim(), this.getText(), paraStyleSpan, paraSizeSpan, alignmentSpan,
                            boldSpan, italicSpan, colorSpan, bgSpan, sizeSpan, unSpan, dSpan, cSpan);
                } else if (id == android.R.id.cut) {
                    EventBus.getDefault().post(new CutEvent());
                }
                return result;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean removeTextColorAtSelection() {
        int selStart = getSelectionStart();
        Editable editable = getText();
        if (editable != null) {
            Object[] sps = editable.getSpans(selStart, selStart, TextColorSpan.class);
            boolean has = sps != null && sps.length > 0;
            if (has) {
                saveHistory();
                for (Object sp : sps) {
                    editable.removeSpan(sp);
                }
            }
            return has;
        } else {
            return false;
        }
    }

    public void insertTable(int start, int end, final String pByte,
                            final long styleId, boolean addHistory) {
        if (start > end) {
            int t = end;
            end = start;
            start = t;
        }
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

        ImageSpanLoader loader = new ImageSpanLoader(pByte, start, end);
        addDisposable(loader.load(w, false, new BitmapCallback() {
            @Override
            public void onBitmapReady(int start, int end, boolean appendNewline, Bitmap bitmap) {
                if (bitmap == null) {
                    ToastHelper.showShortToast(ResourceUtils.getString(R.string.tips_create_image_fail));
                    bitmap = ShareImageUtils.createTipBitmap(getContext());
                }
                Bitmap bitmap1 = bitmap;
                SpanUtils spanUtils = new SpanUtils();
                cacheBitmap(bitmap1);
                spanUtils.appendImage(pByte, bitmap1, styleId, getOnTableSpanClickListener());
                recordImagePath(pByte);
                SpannableStringBuilder stringBuilder = spanUtils.create();
                try {
                    Editable editable = getText();
                    if (editable != null) {
                        int replaceEnd = end;
                        if (appendNewline) {
                            replaceEnd = start + stringBuilder.length();
                        }
                        removeSpansInRange(start, replaceEnd, false);
                        editable.replace(start, replaceEnd, stringBuilder);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }));
    }

    @Override
    public boolean performLongClick() {
        try {
            return super.performLongClick();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean hasAbsoluteSizeAtSelection() {
        int selStart = getSelectionStart();
        Editable editable = getText();
        if (editable != null) {
            Object[] sps = editable.getSpans(selStart, selStart, NoteAbsoluteSizeSpan.class);
            boolean has = sps != null && sps.length > 0;
            return has;
        } else {
            return false;
        }
    }

    public int speak(String pText) {
        String engine = PrefsUtils.getStringOrDefault("sp_key_of_tool_speaker_engine", "0");
        if ("0".equals(engine)) {
            if (this.activeLine == 0) {
                ToastHelper.showShortToast(getContext().getString(R.string.about_to_tts));
                if (speaking) {
                    return -1;
                }
                // 分段合成，最后一段的 id 以 _end 结尾
                String text = "" + DateTimeUtils.getCurrentTimestampForFileName();
                if (pText.length() > 50) {
                    int step = 50;
                    int start = 0;
                    int requestCount = pText.length() / 50;
                    for (int i = 0; i < requestCount; i++) {
                        speechSynthesizer.speak(pText.substring(start, start + step), text);
                        start += 50;
                    }
                    return speechSynthesizer.speak(pText.substring(start), text + "_end");
                } else {
                    return speechSynthesizer.speak(pText, text + "_end");
                }
            }
            return -1;
        } else {
            if (this.flagV && this.textToSpeech != null) {
                ToastHelper.showShortToast(getContext().getString(R.string.about_to_tts));
                if (speaking) {
                    return -1;
                }
                // 分段合成，最后一段的 id 以 _end 结尾
                String text = "" + DateTimeUtils.getCurrentTimestampForFileName();
                if (pText.length() > 100) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("utteranceId", text);
                    int start = 0;
                    int step = 100;
                    int requestCount = pText.length() / 100;
                    for (int i = 0; i < requestCount; i++) {
                        this.textToSpeech.speak(pText.substring(start, start + step),
                                TextToSpeech.QUEUE_ADD, params);
                        start += 100;
                    }
                    params.remove("utteranceId");
                    params.put("utteranceId", text + "_end");
                    return this.textToSpeech.speak(pText.substring(start), TextToSpeech.QUEUE_ADD, params);
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("utteranceId", text + "_end");
                    return this.textToSpeech.speak(pText, TextToSpeech.QUEUE_ADD, params);
                }
            }
        }
        return -1;
    }

    public void insertLineDivider(int start, int color) {
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - UiUtils.dpToPxInt(4);
        Editable editable = getText();
        if (editable != null) {
            SpannableStringBuilder spanned = new SpannedText("\u0000");
            ColorBarSpan cSpan = new ColorBarSpan(color, w, getLineHeight());
            cSpan.setTopSpacing(start);
            cSpan.setBottomSpacing(start + 1);
            spanned.setSpan(cSpan, 0, spanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            try {
                if (editable.subSequence(start, start + 1).charAt(0) == '\u0000') {
                    editable.replace(start, start + 1, spanned, 0, spanned.length());
                    return;
                }
                editable.insert(start, spanned);
            } catch (Exception ignored) {}
        }
    }

    public boolean removeUnderlineInRange(int start, int end) {
        Editable editable = getText();
        if (editable != null) {
            if (start == end) {
                Object[] sps = editable.getSpans(start, start, NoteUnderlineSpan.class);
                boolean has = sps != null && sps.length > 0;
                if (has) {
                    saveHistory();
                    for (Object sp : sps) {
                        editable.removeSpan(sp);
                    }
                }
                return has;
            } else {
                int s = (start + end) / 2;
                Object[] sps = editable.getSpans(s, s, NoteUnderlineSpan.class);
                boolean has = sps != null && sps.length > 0;
                if (has) {
                    saveHistory();
                    for (Object sp : sps) {
                        editable.removeSpan(sp);
                    }
                }
                return has;
            }
        } else {
            return false;
        }
    }

    public void restoreStyles() {
        List<NoteTextStyle> styles = LitePal.where("noteId = ?", "" + this.noteId).find(NoteTextStyle.class);
        if (!CollectionUtils.isEmpty(styles)) {
            for (NoteTextStyle style : styles) {
                if (style == null) {
                    continue;
                }
                int x = style.getSpanType();
                int start = style.getSpanStart();
                int end = style.getSpanEnd();
                int t;
                if (start > end) {
                    t = end;
                } else {
                    t = start;
                    start = end;
                }
                int color = style.getTextColor();
                int size = style.getTextSize();
                int align = style.getAlignType();
                long id = style.getId();
                switch (x) {
                    case 0:
                        try {
                            applyBold(t, start, false);
                        } catch (Exception ignored) {}
                        break;
                    case 1:
                        try {
                            applyTextColor(t, start, color, id, false);
                        } catch (Exception ignored) {}
                        break;
                    case 2:
                        try {
                            setTextSize(t, start, size, id, false);
                        } catch (Exception ignored) {}
                        break;
                    case 3:
                        try {
                            applyBgColor(t, start, color, id, false);
                        } catch (Exception ignored) {}
                        break;
                    case 4:
                        try {
                            setAlignment(t, start, align, id, false);
                        } catch (Exception ignored) {}
                        break;
                    case 5:
                        try {
                            applyUnderline(t, start, false);
                        } catch (Exception ignored) {}
                        break;
                    case 6:
                        try {
                            setLineSmallTitleEnable(t);
                        } catch (Exception ignored) {}
                        break;
                    case 7:
                        try {
                            applyItalicSpan(t, start, false);
                        } catch (Exception ignored) {}
                        break;
                    case 8:
                        try {
                            applyStrikethrough(t, start, false);
                        } catch (Exception ignored) {}
                        break;
                    case 9:
                        try {
                            insertLineDivider(t, color);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    default:
                        break;
                }
            }
        }
    }

    public void editTableAtCursor() {
        int lineIndex = EditTextHelper.getCursorLineIndex(this);
        if (lineIndex == 0) {
            ToastHelper.showShortToast(getContext().getString(R.string.table_unwritable));
            return;
        }
        int start = EditTextHelper.getLineStart(this);
        int end = EditTextHelper.getLineEnd(this);
        Spanned line = (Spanned) EditTextHelper.getCurrentLineSequence(this);
        if (getText() != null) {
            getText().replace(start - 1, end + 1, "");
            try {
                getText().insert(0, copyStyledText(line, true));
                setSelection(line.length());
            } catch (Exception ignored) {}
        }
    }

    public void setBgPicRatio(double bgPicRatio) {
        this.bgPicRatio = bgPicRatio;
    }

    public void setCurLineUL(String s) {
        int start = EditTextHelper.getLineStart(this);
        int preStart = EditTextHelper.findLineStart(this, start - 1);
        if (preStart < start) {
            String pre = EditTextHelper.getLineAt(this, preStart);
            if (pre.contains(s)) {
                int order = Integer.parseInt(pre.substring(0, pre.indexOf(s)));
                if (!EditTextHelper.getCurrentLine(this).contains(s)) {
                    Editable editable = getText();
                    if (editable != null) {
                        editable.insert(start, (order + 1) + s);
                    }
                }
            } else {
                if (!EditTextHelper.getCurrentLine(this).contains(s)) {
                    Editable editable = getText();
                    if (editable != null) {
                        editable.insert(start, "1" + s);
                    }
                }
            }
        } else {
            if (!EditTextHelper.getCurrentLine(this).contains(s)) {
                Editable editable = getText();
                if (editable != null) {
                    editable.insert(start, "1" + s);
                }
            }
        }
    }

    public void setDrawPageLine(boolean drawPageLine) {
        this.drawPageLine = drawPageLine;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            savedMovementMethod = getMovementMethod();
        }
        super.setEnabled(enabled);
        if (enabled) {
            if (savedMovementMethod != null) {
                setMovementMethod(savedMovementMethod);
            }
        }
    }

    public void setKeyboardHeight(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    @Override
    public void setLastSearchWord(String pWord) {
        this.lastSearchWord = pWord;
    }

    public interface BitmapCallback {
        void onBitmapReady(int start, int end, boolean appendNewline, Bitmap pBitmap);
    }
}
