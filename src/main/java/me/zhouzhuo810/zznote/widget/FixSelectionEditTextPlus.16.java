package me.zhouzhuo810.zznote.widget;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import androidx.appcompat.widget.AppCompatEditText;
import app.jalvovia.BulletLeadingMarginSpan;
import app.jalvovia.CheckBoxImageSpan;
import app.jalvovia.CheckboxSpan;
import app.jalvovia.ColorBarSpan;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import java.util.List;
import java.util.Stack;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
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

public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchController {


    private Stack redoStack;
    private boolean undoing = false;
    private boolean flag = false;
    private boolean autoIndent = false;
    private boolean formatPending = false;

    /**
     * 切换待办
     * @param pos 索引
     * @param isRemove 为 true 时仅在无待办时添加待办，为 false 时仅移除已有待办
     */
    public void toggleTodo(int pos, boolean isRemove) {
        if (pos < 0) {
            return;
        }
        Editable editable = getText();
        if (editable != null && pos > editable.length()) {
            return;
        }
        // The cursor offset is read before any edit and stored in the new CheckboxSpan. Later
        // edits do not change this value.
        final int cursorPos = getSelectionStart();
        String lineString = EditTextHelper.getLineText(this, pos);
        android.text.Spanned spanned = (android.text.Spanned) EditTextHelper.getLineCharSequence(this, pos);

        // Lines that carry any span checked by hasCustomSpans are left untouched, so the checkbox
        // is never mixed into such a line.
        if (hasCustomSpans(spanned)){
            return;
        }
        // The style spans are collected before the line text is replaced, because the replace can
        // drop or move them. They are then re-positioned by hand and passed to updateSpanStyles
        // afterwards.
        NoteBoldSpan[] boldSpans = spanned.getSpans(0, spanned.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] italicSpans = spanned.getSpans(0, spanned.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] underlineSpans = spanned.getSpans(0, spanned.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] delLineStyleSpans = spanned.getSpans(0, spanned.length(), NoteDelLineStyleSpan.class);
        TextColorSpan[] textColorSpans = spanned.getSpans(0, spanned.length(), TextColorSpan.class);
        TextBgColorSpan[] textBgColorSpans = spanned.getSpans(0, spanned.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] absoluteSizeSpans = spanned.getSpans(0, spanned.length(), NoteAbsoluteSizeSpan.class);
        NoteAlignmentSpan.MyStand[] alignmentSpans = spanned.getSpans(0, spanned.length(), NoteAlignmentSpan.MyStand.class);
        ColorBarSpan[] colorBarSpans = spanned.getSpans(0, spanned.length(), ColorBarSpan.class);

        // A line with "[×]" has its marker removed only when isRemove is false. When isRemove is
        // true the call does nothing, so repeated "add" calls never stack a second marker.
        if (lineString.contains("[×]")) {
            if (isRemove) {
                return;
            }
            String newLineString = lineString.replace("[×] ", "").replace("[×]", "");
            Editable et = getText();
            if (et != null) {
                try {
                    // The range runs to one character past the line end, so it also covers the
                    // character that follows the line.
                    et.replace(EditTextHelper.getLineStart(FixSelectionEditTextPlus.this, pos), EditTextHelper.getLineEnd(FixSelectionEditTextPlus.this, pos) + 1, newLineString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //移除span
                if (alignmentSpans != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpans) {
                        et.removeSpan(alignmentSpan);
                    }
                }
                if (colorBarSpans != null) {
                    for (ColorBarSpan colorBarSpan : colorBarSpans) {
                        et.removeSpan(colorBarSpan);
                    }
                }

                //重设span位置
                if (boldSpans != null) {
                    for (NoteBoldSpan boldSpan : boldSpans) {
                        // The value 3 is the length of the "[×]" marker. Each span moves left by
                        // that many characters to follow the text, e.g. a bold run at 5..9 becomes
                        // 2..6.
                        boldSpan.setStart(boldSpan.getStart() - 3);
                        boldSpan.setEnd(boldSpan.getEnd() - 3);
                    }
                }
                if (italicSpans != null) {
                    for (NoteItalicStyleSpan italicSpan : italicSpans) {
                        italicSpan.setStart(italicSpan.getStart() - 3);
                        italicSpan.setEnd(italicSpan.getEnd() - 3);
                    }
                }
                if (underlineSpans != null) {
                    for (NoteUnderlineSpan span : underlineSpans) {
                        span.setStart(span.getStart() - 3);
                        span.setEnd(span.getEnd() - 3);
                    }
                }
                if (delLineStyleSpans != null) {
                    for (NoteDelLineStyleSpan span : delLineStyleSpans) {
                        span.setStart(span.getStart() - 3);
                        span.setEnd(span.getEnd() - 3);
                    }
                }
                if (textColorSpans != null) {
                    for (TextColorSpan span : textColorSpans) {
                        span.setStart(span.getStart() - 3);
                        span.setEnd(span.getEnd() - 3);
                    }
                }
                if (textBgColorSpans != null) {
                    for (TextBgColorSpan span : textBgColorSpans) {
                        span.setStart(span.getStart() - 3);
                        span.setEnd(span.getEnd() - 3);
                    }
                }
                if (absoluteSizeSpans != null) {
                    for (NoteAbsoluteSizeSpan span : absoluteSizeSpans) {
                        span.setStart(span.getStart() - 3);
                        span.setEnd(span.getEnd() - 3);
                    }
                }

            }
        } else if (lineString.contains("[√]")) {
            // The "[√]" branch follows the same rules as the "[×]" branch: isRemove true does
            // nothing, and isRemove false strips the marker.
            if (isRemove) {
                return;
            }
            // Both marker forms are stripped, with and without a trailing space, so a line holding
            // a mix of markers is fully cleared.
            String newLineString = lineString.replace("[√] ", "").replace("[×] ", "");
            newLineString = newLineString.replace("[√] ", "").replace("[√]", "");
            Editable et = getText();
            if (et != null) {
                try {
                    et.replace(EditTextHelper.getLineStart(FixSelectionEditTextPlus.this, pos), EditTextHelper.getLineEnd(FixSelectionEditTextPlus.this, pos) + 1, newLineString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //移除span
                if (alignmentSpans != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpans) {
                        et.removeSpan(alignmentSpan);
                    }
                }
                if (colorBarSpans != null) {
                    for (ColorBarSpan colorBarSpan : colorBarSpans) {
                        et.removeSpan(colorBarSpan);
                    }
                }

                //重设span位置
                if (boldSpans != null) {
                    for (NoteBoldSpan boldSpan : boldSpans) {
                        // The shift is again the three characters of the marker.
                        boldSpan.setStart(boldSpan.getStart() - 3);
                        boldSpan.setEnd(boldSpan.getEnd() - 3);
                    }
                }
                if (italicSpans != null) {
                    for (NoteItalicStyleSpan italicSpan : italicSpans) {
                        italicSpan.setStart(italicSpan.getStart() - 3);
                        italicSpan.setEnd(italicSpan.getEnd() - 3);
                    }
                }
                if (underlineSpans != null) {
                    for (NoteUnderlineSpan span : underlineSpans) {
                        span.setStart(span.getStart() - 3);
                        span.setEnd(span.getEnd() - 3);
                    }
                }
                if (delLineStyleSpans != null) {
                    for (NoteDelLineStyleSpan span : delLineStyleSpans) {
                        span.setStart(span.getStart() - 3);
                        span.setEnd(span.getEnd() - 3);
                    }
                }
                if (textColorSpans != null) {
                    for (TextColorSpan span : textColorSpans) {
                        span.setStart(span.getStart() - 3);
                        span.setEnd(span.getEnd() - 3);
                    }
                }
                if (textBgColorSpans != null) {
                    for (TextBgColorSpan span : textBgColorSpans) {
                        span.setStart(span.getStart() - 3);
                        span.setEnd(span.getEnd() - 3);
                    }
                }
                if (absoluteSizeSpans != null) {
                    for (NoteAbsoluteSizeSpan span : absoluteSizeSpans) {
                        span.setStart(span.getStart() - 3);
                        span.setEnd(span.getEnd() - 3);
                    }
                }
            }
        } else {
            // A line with no marker is changed only when isRemove is true, and then it gets a new
            // unchecked "[×]" marker. When isRemove is false the line stays as it is.
            if (isRemove) {
                Editable et = getText();
                if (et != null) {
                    int lineStart = EditTextHelper.getLineStart(FixSelectionEditTextPlus.this, pos);
                    //移除span
                    if (alignmentSpans != null) {
                        for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpans) {
                            et.removeSpan(alignmentSpan);
                        }
                    }
                    if (colorBarSpans != null) {
                        for (ColorBarSpan colorBarSpan : colorBarSpans) {
                            et.removeSpan(colorBarSpan);
                        }
                    }

                    TitleBoldStyleSpan[] titleBoldStyleSpans = et.getSpans(lineStart, lineStart + lineString.length(), TitleBoldStyleSpan.class);
                    if (titleBoldStyleSpans != null) {
                        for (TitleBoldStyleSpan titleBoldStyleSpan : titleBoldStyleSpans) {
                            et.removeSpan(titleBoldStyleSpan);
                        }
                    }
                    TitleAbsoluteSizeSpan[] titleAbsoluteSizeSpans = et.getSpans(lineStart, lineStart + lineString.length(), TitleAbsoluteSizeSpan.class);
                    if (titleAbsoluteSizeSpans != null) {
                        for (TitleAbsoluteSizeSpan titleAbsoluteSizeSpan : titleAbsoluteSizeSpans) {
                            et.removeSpan(titleAbsoluteSizeSpan);
                        }
                    }
                    BulletSpan[] bulletSpans = et.getSpans(lineStart, lineStart + lineString.length(), BulletSpan.class);
                    if (bulletSpans != null) {
                        for (BulletSpan bulletSpan : bulletSpans) {
                            et.removeSpan(bulletSpan);
                        }
                    }
                    BulletLeadingMarginSpan[] bulletLeadingMarginSpans = et.getSpans(lineStart, lineStart + lineString.length(), BulletLeadingMarginSpan.class);
                    if (bulletLeadingMarginSpans != null) {
                        for (BulletLeadingMarginSpan bulletLeadingMarginSpan : bulletLeadingMarginSpans) {
                            et.removeSpan(bulletLeadingMarginSpan);
                        }
                    }

                    // Existing "· " and "ol、 " list prefixes are dropped before the marker is
                    // prepended. A space follows the marker unless the "sp_key_of_is_todo_space"
                    // preference is turned off.
                    String newLineString = "[×]" + (PreferenceUtils.getBoolean("sp_key_of_is_todo_space", true) ? " " : "") + lineString.replace("· ", "").replace("ol、 ", "");
                    SpannableString ss = new SpannableString(newLineString);
                    // Clicking the checkbox reports its current marker text. "[×]" goes to
                    // toggleCheckItem(true, what); any other text goes to toggleCheckItem(false,
                    // what). undoing is cleared first so the click counts as a normal edit.
                    CheckboxSpan checkboxSpan = new CheckboxSpan("[×]", cursorPos, new CheckboxSpan.OnCheckboxClickListener() {
                        @Override
                        public void onTodoClick(View widget, String text, int what) {
                            undoing = false;
                            if (text != null && text.equals("[×]")) {
                                try {
                                    toggleCheckItem(true, what);
                                    playToggleSound(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                try {
                                    toggleCheckItem(false, what);
                                    playToggleSound(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    try {
                        // Both spans cover only offsets 0..3, the marker itself.
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge from joining
                        // the checkbox.
                        ss.setSpan(checkboxSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The image span draws the checkbox over the marker text. It is built with
                        // the current speaking flag.
                        ss.setSpan(new CheckBoxImageSpan(com.qmuiteam.qmui.R.drawable.cb_normal, 2, speaking), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty line has no characters to replace, so the marked text is inserted
                    // at the line start instead.
                    if (lineString.length() == 0) {
                        int lineStart2 = EditTextHelper.getLineStart(FixSelectionEditTextPlus.this, pos);
                        try {
                            getText().replace(lineStart2, lineStart2, ss);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            getText().replace(EditTextHelper.getLineStart(FixSelectionEditTextPlus.this, pos), EditTextHelper.getLineEnd(FixSelectionEditTextPlus.this, pos) + 1, ss);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //重设span位置
                    if (boldSpans != null) {
                        for (NoteBoldSpan boldSpan : boldSpans) {
                            // Here the new line is longer than the old one, so the difference is
                            // negative and the spans move right. For example, "abc" (3) becoming
                            // "[×] abc" (7) gives 3 - 7 = -4, so a span at 0..3 becomes 4..7. If
                            // list prefixes were removed, the difference shrinks by their length.
                            boldSpan.setStart(boldSpan.getStart() - (lineString.length() - newLineString.length()));
                            boldSpan.setEnd(boldSpan.getEnd() - (lineString.length() - newLineString.length()));
                        }
                    }
                    if (italicSpans != null) {
                        for (NoteItalicStyleSpan italicSpan : italicSpans) {
                            italicSpan.setStart(italicSpan.getStart() - (lineString.length() - newLineString.length()));
                            italicSpan.setEnd(italicSpan.getEnd() - (lineString.length() - newLineString.length()));
                        }
                    }
                    if (underlineSpans != null) {
                        for (NoteUnderlineSpan span : underlineSpans) {
                            span.setStart(span.getStart() - (lineString.length() - newLineString.length()));
                            span.setEnd(span.getEnd() - (lineString.length() - newLineString.length()));
                        }
                    }
                    if (delLineStyleSpans != null) {
                        for (NoteDelLineStyleSpan span : delLineStyleSpans) {
                            span.setStart(span.getStart() - (lineString.length() - newLineString.length()));
                            span.setEnd(span.getEnd() - (lineString.length() - newLineString.length()));
                        }
                    }
                    if (textColorSpans != null) {
                        for (TextColorSpan span : textColorSpans) {
                            span.setStart(span.getStart() - (lineString.length() - newLineString.length()));
                            span.setEnd(span.getEnd() - (lineString.length() - newLineString.length()));
                        }
                    }
                    if (textBgColorSpans != null) {
                        for (TextBgColorSpan span : textBgColorSpans) {
                            span.setStart(span.getStart() - (lineString.length() - newLineString.length()));
                            span.setEnd(span.getEnd() - (lineString.length() - newLineString.length()));
                        }
                    }
                    if (absoluteSizeSpans != null) {
                        for (NoteAbsoluteSizeSpan span : absoluteSizeSpans) {
                            span.setStart(span.getStart() - (lineString.length() - newLineString.length()));
                            span.setEnd(span.getEnd() - (lineString.length() - newLineString.length()));
                        }
                    }
                }
            }
        }
        // After the edit the caret goes just past the end of the edited line.
        int selectionPos = EditTextHelper.getLineEnd(FixSelectionEditTextPlus.this, pos) + 1;
        try {
            setSelection(selectionPos);
            // The spans captured before the edit are applied again to the changed text. Any
            // failure here is logged, not thrown, so a toggle never crashes the editor.
            updateSpanStyles(getText().toString().trim(), getText(), boldSpans, italicSpans, textColorSpans, textBgColorSpans, absoluteSizeSpans, underlineSpans, delLineStyleSpans, colorBarSpans);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private List pendingSpans;
    private Handler handler;
    private TextToSpeech textToSpeech;

    /**
     * 合成器。
     */
    SpeechSynthesizer speechSynthesizer;

    private boolean speaking;

    public void updateSpeechSpeed() {
        try {
            // The speech engine receives the raw speed preference (default 5) as a string.
            if (speechSynthesizer != null) {
                speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED,
                        "" + PreferenceUtils.getInt("sp_key_of_speech_speed", 5));
            }
            if (textToSpeech != null) {
                // The same preference is mapped to a platform speech rate by dividing by 5. The
                // default 5 gives 1.0, 8 gives 1.6, and anything above 10 is capped at 2.0.
                float rate = PreferenceUtils.getInt("sp_key_of_speech_speed", 5) / 5.0F;
                if (rate > 2.0f) {
                    rate = 2.0f;
                }
                textToSpeech.setSpeechRate(rate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSpeechStart(String s) {

    }

    @Override
    public void onSpeechProgressChanged(String s, int i) {

    }

    @Override
    public void setSelection(int start, int stop) {
        // Out-of-range selections throw inside TextView. They are caught here so callers may pass
        // offsets computed from stale text.
        try {
            super.setSelection(start, stop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A match in the text, from start to end, together with the text that was matched.
     */
    public static class MatchRange {
        /**
         * 开始坐标
         */
        public int start;
        /**
         * 结束坐标
         */
        public int end;
        /**
         * 匹配的内容
         */
        public String matchContent;

        public MatchRange(int start, int end, String matchContent) {
            this.start = start;
            this.end = end;
            this.matchContent = matchContent;
        }

        @Override
        public String toString() {
            // The output looks like JSON. A null matchContent is written as the bare word null;
            // any other value is wrapped in double quotes as it is.
            return "{" +
                    "\"start\":" + start +
                    ", \"end\":" + end +
                    ", \"matchContent\":" + (matchContent == null ? "null" : '"' + matchContent + '"') +
                    '}';
        }
    }

    /**
     * A single load may call this twice: first with isFull false and a placeholder or cached
     * bitmap, then with isFull true once decoding ends. Either call may pass a null bitmap.
     */
    public interface BitmapCallback {
        /**
         * 回调
         *
         * @param start  开始
         * @param end    结束
         * @param isFull 是否为异步加载完成后的回调
         * @param bitmap 位图
         */
        void onBitmapReady(int start, int end, boolean isFull, Bitmap bitmap);
    }

    /**
     * Holds one image source path, resolved on construction, with its text range and its decoded
     * bitmap, which is cached after a successful load.
     */
    static class ImageSpanLoader {
        public String source;
        public Bitmap bitmap;
        public int start;
        public int end;
        public int width;
        public int height;

        public ImageSpanLoader(String source, int start, int end) {
            this.source = NoteFileUtils.resolvePath(source);
            this.start = start;
            this.end = end;
        }

        /**
         * If a bitmap is already cached, the callback fires at once with isFull false and no work
         * is started, so null is returned. Otherwise the Disposable of the background decode is
         * returned so the caller can cancel it.
         */
        public Disposable load(int maxWidth, boolean needBorder, final BitmapCallback callback) {
            if (bitmap != null) {
                if (callback != null) {
                    callback.onBitmapReady(start, end, false, bitmap);
                }
                return null;
            }
            final int[] imageSize = ShareImageUtils.getImageSize(source);
            width = imageSize[0];
            height = imageSize[1];
            // A zero or unknown width means the size could not be read. In that case only a null,
            // non-full callback is made.
            if (width > 0) {
                // The placeholder is a blank bitmap with the image's aspect ratio at maxWidth. For
                // example, an 800x400 image with maxWidth 600 gives a 600x300 placeholder, so the
                // layout does not jump when the real bitmap arrives.
                Bitmap bmp = Bitmap.createBitmap(maxWidth,
                        (int) (maxWidth * (1f * height / width)), Bitmap.Config.ARGB_8888);
                if (bmp != null && callback != null) {
                    callback.onBitmapReady(start, end, false, bmp);
                }
                return AsyncUtils.runAsync(maxWidth, new Function<Integer, Bitmap>() {
                    @Override
                    public Bitmap apply(Integer w) {
                        Bitmap b = ShareImageUtils.decodeBitmap(source,
                                w);
                        if (b != null) {
                            int width = b.getWidth();
                            int height = b.getHeight();
                            // The decoded bitmap's own size sets the scale, so the final height
                            // keeps its aspect ratio at the requested width w.
                            float scale = 1f * height / width;
                            return BitmapUtils.scaleBitmap(b, w,
                                    (int) (w * scale), false, needBorder);
                        }

                        return null;
                    }
                }, new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap b) {
                        if (b == null) {
                            if (callback != null) {
                                callback.onBitmapReady(start, end, true, null);
                            }
                            return;
                        }
                        // Only a successful decode is cached. A null result is reported but not
                        // stored, so a later load tries again.
                        bitmap = b;
                        if (callback != null) {
                            callback.onBitmapReady(start, end, true, bitmap);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        // A decode error shows a toast, and no isFull callback is made.
                        ToastHelper.showShortToast(ResourceUtils.getString(2131887152));
                    }
                });
            } else {
                if (callback != null) {
                    callback.onBitmapReady(start, end, false, null);
                }
            }
            return null;
        }
    }

    /**
     * Wraps the keyboard connection so that Enter and content committed by the keyboard, such as
     * images, are handled by the editor instead of being passed straight to the text.
     */
    static class EditorInputConnection extends InputConnectionWrapper {

        FixSelectionEditTextPlus editText;

        public EditorInputConnection(InputConnection target, boolean mutable, FixSelectionEditTextPlus editText) {
            super(target, mutable);
            this.editText = editText;
        }

        @Override
        public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
            // try to grant read permissions
            if (Build.VERSION.SDK_INT >= 25
                    && (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    // If the read grant cannot be obtained, the content is refused by returning
                    // false.
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }

            // On API 25 and later the content URI is always taken as a photo insert and reported
            // as consumed. The default handling is used only on older versions or when no editor
            // is attached.
            if (Build.VERSION.SDK_INT >= 25 && editText != null) {
                Uri supportUri = inputContentInfo.getContentUri();
                String path = NoteFileUtils.getPathFromUri(editText.getContext(), supportUri, true);
                editText.insertPhotoFromUri(path, supportUri);
                return true;
            }
            return super.commitContent(inputContentInfo, flags, opts);

        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // A lone newline committed as text is treated the same as an Enter key press. Both
            // clear formatPending and go through handleEnter, so auto-formatting of the next line
            // stays in one place.
            if (text.length() == 1 && text.charAt(0) == '\n') {
                if (editText != null) {
                    editText.formatPending = false;
                    EditTextHelper.handleEnter(editText);
                    return true;
                }
            }
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only ACTION_DOWN is taken over. The matching key-up still goes to the wrapped
            // connection.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (editText != null) {
                    editText.formatPending = false;
                    EditTextHelper.handleEnter(editText);
                    return true;
                }
            }
            return super.sendKeyEvent(event);
        }
    }
}
