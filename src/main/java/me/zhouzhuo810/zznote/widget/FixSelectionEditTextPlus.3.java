package me.zhouzhuo810.zznote.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import io.reactivex.rxjava3.disposables.Disposable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.event.FastWordShowEvent;
import me.zhouzhuo810.zznote.event.SmallPicHideOrShowEvent;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.TtsRecorder;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.widget.span.NoteAbsoluteSizeSpan;
import me.zhouzhuo810.zznote.widget.span.NoteAlignmentSpan;
import me.zhouzhuo810.zznote.widget.span.TitleBoldStyleSpan;

import org.greenrobot.eventbus.EventBus;

import app.jalvovia.BulletLeadingMarginSpan;
import jalvovia.MindMapSpan;
import jalvovia.TableSpan;

public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchController {

    private boolean isReadOnly;
    private String lastSearchWord;
    List disposables;
    private TableSpan.OnClickListener tableSpanClickListener;
    private MindMapSpan.OnClickListener mindMapSpanClickListener;
    private Stack<SpannedText> undoStack;
    private Stack<SpannedText> redoStack;
    private Handler handler;
    private List<Bitmap> pendingSpans;
    private ArrayList imagePaths;
    private WeakReference<AppCompatActivity> activityRef;
    private int keyboardHeight;
    SpeechSynthesizer speechSynthesizer;
    private boolean isSpeaking;
    private boolean speaking;
    private TextToSpeech textToSpeech;
    private Paint dashPaint;
    private List pendingPhrases;
    private boolean undoing = false;
    private boolean redoing = false;
    private boolean ignoreNextChange = false;
    private boolean dirty = false;
    private int lastLength = 0;
    private CharSequence pendingText = null;
    private int activeLine = -1;
    private boolean ttsAvailable = false;
    private boolean drawPageLine = false;
    private boolean autoIndent = false;
    private double bgPicRatio = 0;

    private void numberBulletSpans(final Editable editable) {
        if (editable == null) {
            return;
        }
        BulletLeadingMarginSpan[] spans = editable.getSpans(0, editable.length(), BulletLeadingMarginSpan.class);
        if (spans == null) {
            return;
        }
        List<BulletLeadingMarginSpan> nbs = new ArrayList<>(Arrays.asList(spans));
        if (!nbs.isEmpty()) {
            final Spanned text = getText();
            if (text != null) {
                // Spans are sorted by their start offset in the text, because getSpans does not
                // promise document order. The first span gets "1" plus the label, the next "2"
                // plus the label, and so on.
                Collections.sort(nbs, new Comparator<BulletLeadingMarginSpan>() {
                    @Override
                    public int compare(BulletLeadingMarginSpan lhs, BulletLeadingMarginSpan rhs) {
                        return Integer.compare(text.getSpanStart(lhs), text.getSpanStart(rhs));
                    }
                });
            }
            // The separator after each number comes from the preferences. When none is stored, the
            // default shown here is used.
            String defLabel = PrefsUtils.getStringOrDefault("sp_key_of_tool_ul_label", "\u3001");
            for (int i = 0; i < nbs.size(); i++) {
                BulletLeadingMarginSpan nb = nbs.get(i);
                nb.setBulletText((i + 1) + defLabel);
            }
        }
    }

    private boolean hasTitleSpanInRange(Editable editable, int start, int end) {
        TitleBoldStyleSpan[] spans = editable.getSpans(start, end, TitleBoldStyleSpan.class);
        return spans != null && spans.length > 0;
    }

    private void selectWordAt(final int start, final int end, final int curr) {
        Layout layout = getLayout();
        final int line = layout.getLineForOffset(end);
        int y = layout.getLineBaseline(line);
        final int lineTop = layout.getLineTop(line);
        int ty = layout.getLineBottom(line) ;

        final float leftX = layout.getLineLeft(line);
        final int padding = UiUtils.dpToPxInt(PrefsUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        int lineStart = EditTextHelper.findLineStart(this, start);
        int actualStart = getSelectionStart();
        final int actualEnd = getSelectionEnd();
        // Nothing is done when the word lies before the line start or when a range is already
        // selected, because simulated taps would disturb an existing selection.
        if (lineStart > curr || actualStart != actualEnd) {
            return;
        }
        Editable currText = getText();
        if (currText != null) {
            String s = currText.toString().substring(lineStart, curr);
            float textWidth = getPaint().measureText(s);
            // The tap point is the line's left edge plus the measured width of the text before
            // curr. The editor padding is added on both axes, and y is the baseline, so the tap
            // lands inside the line.
            float fx = leftX + textWidth + padding;
            float fy = y + padding;

            // 模拟两次点击
            long time1 = SystemClock.uptimeMillis();
            long time2 = SystemClock.uptimeMillis();
            MotionEvent motionEvent0 = MotionEvent.obtain(time1, time2, MotionEvent.ACTION_DOWN, fx, fy, 0);
            dispatchTouchEvent(motionEvent0);

            time1 = SystemClock.uptimeMillis();
            time2 = SystemClock.uptimeMillis();
            MotionEvent motionEvent1 = MotionEvent.obtain(time1, time2, MotionEvent.ACTION_UP, fx, fy, 0);
            dispatchTouchEvent(motionEvent1);

            time1 = SystemClock.uptimeMillis();
            time2 = SystemClock.uptimeMillis();
            MotionEvent motionEvent2 = MotionEvent.obtain(time1, time2, MotionEvent.ACTION_DOWN, fx, fy, 0);
            dispatchTouchEvent(motionEvent2);

            time1 = SystemClock.uptimeMillis();
            time2 = SystemClock.uptimeMillis();
            MotionEvent motionEvent3 = MotionEvent.obtain(time1, time2, MotionEvent.ACTION_UP, fx, fy, 0);
            dispatchTouchEvent(motionEvent3);

            // The requested range is applied after a delay so that it wins over the selection the
            // simulated taps produce.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSelection(start, end);
                }
            }, 200);
        }
    }

    /**
     * Bitmaps inserted into the text are kept in this list.
     */
    private void trackBitmap(Bitmap bitmap) {
        if (pendingSpans == null) {
            pendingSpans = new ArrayList<>();
        }
        pendingSpans.add(bitmap);
    }

    /**
     * The context must be an AppCompatActivity, because it is cast and kept as a weak reference
     * for keyboard and speech setup.
     */
    private void initEditor(Context context) {
        disposables = new ArrayList<>();
        this.pendingSpans = new ArrayList<>();
        activityRef = new WeakReference<>((AppCompatActivity)context);
        try {
            setOnDragListener(new OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                        case DragEvent.ACTION_DRAG_ENTERED:
                        case DragEvent.ACTION_DRAG_LOCATION:
                        case DragEvent.ACTION_DRAG_EXITED:
                            break;
                        case DragEvent.ACTION_DROP:
                            ClipData clip = event.getClipData();

                            // Only the first dropped item is used. A URI is copied into the note's
                            // files and inserted as a photo.
                            int itemC = clip.getItemCount();
                            if (itemC > 0) {
                                ClipData.Item item = clip.getItemAt(0);
                                Uri uri = item.getUri();
                                if (uri != null) {
                                    String path = NoteFileUtils.copyUriToFile(getContext(), uri, true);
                                    insertPhotoFromUri(path, uri);
                                } else {
                                    CharSequence text = item.getText();
                                    if (text != null) {
                                        // Dropped text that contains note markup tags is refused
                                        // with a message, and the drop counts as handled.
                                        if (text.toString().contains("<img>")
                                                || text.toString().contains("</img>")
                                                || text.toString().contains("<table>")
                                                || text.toString().contains("</table>")
                                                || text.toString().contains("<mindMap>")
                                                || text.toString().contains("</mindMap>")) {
                                            ToastHelper.showShortToast(context.getString(2131886638));
                                            return true;
                                        }
                                    }
                                }

                            }
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                    }
                    // Every case except a refused markup drop returns false.
                    return false;
                }
            });
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        try {
            // The listener is unregistered first so that a repeat init on the same activity does
            // not stack listeners.
            KeyboardUtils2.unregisterKeyboardListener((Activity)activityRef.get());
            KeyboardUtils2.registerKeyboardListener((Activity)activityRef.get(), new KeyboardUtils2.KeyboardListener() {
                @Override
                public void onHeightChanged(int height) {
                    // A height above 200 px is taken to mean the keyboard is shown.
                    if (height > 200) {
                        EventBus.getDefault().post(new FastWordShowEvent(false, height));
                        if (!PrefsUtils.getBoolean2("sp_key_of_is_no_pic_mode", false)) {
                            EventBus.getDefault().post(new SmallPicHideOrShowEvent(true));
                        }
                    } else if (keyboardHeight > 200) {
                        EventBus.getDefault().post(new FastWordShowEvent(true, height));
                        if (!PrefsUtils.getBoolean2("sp_key_of_is_no_pic_mode", false)) {
                            // Posting defers showing small pictures until after the current layout
                            // pass.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new SmallPicHideOrShowEvent(false));
                                }
                            });
                        }
                        refreshText();
                    }
                    keyboardHeight = height;
                }
            });
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        undoStack = new Stack<>();
        redoStack = new Stack<>();
        // Speech and draw settings are loaded last, after the undo and redo stacks exist.
        speak();
        loadDrawSettings();
    }

    private void initSpeechSynthesizer() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Messages 22 and 23 mark the start and end of playback. Any other code is
                    // ignored.
                    switch (msg.what) {
                        case 22:// 开始播放
                            isSpeaking = true;
                            break;
                        case 23:// 播放结束
                            isSpeaking = false;
                            break;
                        default:
                            break;
                    }
                }

            };
        }
        if (speechSynthesizer == null) {
            speechSynthesizer = SpeechSynthesizer.getInstance();
            speechSynthesizer.setAppId("YOUR_APP_ID");
            speechSynthesizer.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY");
            speechSynthesizer.setContext((Context) activityRef.get());
            speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, PrefsUtils.getStringOrDefault("sp_key_of_tool_voice_type", "0"));// 设置发音人
            speechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "15");// 设置音量
            // Pitch and speed are passed to the engine as strings of the stored integers, with 5
            // as the default.
            speechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, PrefsUtils.getIntOrDefault("sp_key_of_speech_pitch", 5) + "");
            speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, PrefsUtils.getIntOrDefault("sp_key_of_speech_speed", 5) + ""); // 设置朗读速度
            speechSynthesizer.setSpeechSynthesizerListener(this);
            int result = speechSynthesizer.initTts(TtsMode.ONLINE); // 初始化合成引擎
            // The return code of initTts is stored in activeLine.
            this.activeLine = result;
        }
    }


    private void recordImagePath(String fullPath) {
        if (imagePaths == null) {
            imagePaths = new ArrayList();
        }
        if (fullPath != null) {
            // Markup tags are stripped so that the list holds bare, normalised file names. A name
            // already in the list is not added again.
            fullPath = fullPath.replace("<img>", "")
                    .replace("</img>", "")
                    .replace("<table>", "")
                    .replace("</table>", "")
                    .replace("<mindMap>", "")
                    .replace("</mindMap>", "")
                    .trim();
            fullPath = NoteFileUtils.normalizeImageName(fullPath);
            if (!imagePaths.contains(fullPath)) {
                imagePaths.add(fullPath);
            }

        }
    }

    private void initTts() {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = textToSpeech.setLanguage(Locale.CHINA);
                        //设置发音语言
                        if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_AVAILABLE) {

                        } else {
                            ttsAvailable = false;
                            return;
                        }
                        // The stored setting is scaled so that 5 means normal rate. Setting 5
                        // gives 1.0, setting 10 gives 2.0, and setting 15 would give 3.0 but is
                        // capped at 2.0. Pitch below follows the same rule.
                        float speed = (PrefsUtils.getIntOrDefault("sp_key_of_speech_speed", 5) / 5f);
                        speed = speed > 2f ? 2f : speed;
                        textToSpeech.setSpeechRate(speed);
                        float pitch = (PrefsUtils.getIntOrDefault("sp_key_of_speech_pitch", 5) / 5f);
                        pitch = pitch > 2f ? 2f : pitch;
                        textToSpeech.setPitch(pitch);

                        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                // Each utterance is also written out by TtsRecorder. The stream
                                // opens on start, is fed raw audio chunks, and is converted to WAV
                                // when done.
                                isSpeaking = true;
                                TtsRecorder.getInstance().prepareFiles(utteranceId);
                                TtsRecorder.getInstance().openOutputStream(utteranceId);
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                isSpeaking = false;
                                TtsRecorder.getInstance().convertToWav();
                            }

                            @Override
                            public void onError(String utteranceId) {
                                isSpeaking = false;
                                ToastHelper.showShortToast(ResourceUtils.getString(2131888528));
                                TtsRecorder.getInstance().closeStream();
                            }

                            @Override
                            public void onStop(String utteranceId, boolean interrupted) {
                                super.onStop(utteranceId, interrupted);
                                // The recording stream is closed only when playback was
                                // interrupted. Completed utterances are finalised in onDone
                                // instead.
                                if (interrupted) {
                                    TtsRecorder.getInstance().closeStream();
                                }
                            }

                            @Override
                            public void onAudioAvailable(String utteranceId, byte[] audio) {
                                super.onAudioAvailable(utteranceId, audio);
                                TtsRecorder.getInstance().writeData(audio);
                            }
                        });
                        ttsAvailable = true;
                    }
                }
            });
        }
    }

    private void pushUndoSnapshot() {
        try {
            Editable text = getText();
            if (text != null) {
                // The undo entry holds a copy of the styled text, so later edits do not change it.
                // Failures are logged and no entry is added.
                pushUndo(getSelectionStart(), copyStyledText(text, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null disposables are ignored. The list is created on first use.
     */
    private void addDisposable(Disposable disposable) {
        if (disposables == null) {
            disposables = new ArrayList<>();
        }
        if (disposable != null) {
            disposables.add(disposable);
        }
    }

    public void onEditableChanged(Editable s) {
        int currentLen = s.length();
        // Only a change in length counts as a real edit. A normal edit that changes length clears
        // the redo history, while changes made by undo or redo keep it. The undo and redo flags
        // are reset once that edit has been seen.
        if (currentLen != lastLength) {
            if (redoStack != null  && !redoing) {
                if (!undoing) {
                    redoStack.clear();
                }
            }
            undoing = false;
            redoing = false;
        }
        ignoreNextChange = false;
        updateSpanPositions();
        // Bullets are renumbered after every change so that labels follow document order.
        numberBulletSpans(getText());
    }

    /**
     * 插入思维导图图片
     *
     * @param fullPath 图片路径
     * @param uri      图片uri
     */
    public void insertImageFromUri(String fullPath, final Uri uri, long borderColor) {
        if (containsKeyword(fullPath)) {
            return;
        }

        final int measuredWidth = getMeasuredWidth();

        // The content width excludes padding. It is read from the measured width, so the view must
        // already be measured.
        int newWidth = measuredWidth - getPaddingLeft() - getPaddingRight();

        Bitmap bitmap = ShareImageUtils.decodeUriBitmap(uri, newWidth);
        if (bitmap == null) {
            ToastHelper.showShortToast(ResourceUtils.getString(2131887138));
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The aspect ratio is kept when fitting the bitmap to the content width. An 800x400 image
        // in a 1000 px content area becomes 1000x500.
        float scale = height * 1.0f / width;

        Bitmap newBitmap = BitmapUtils.resizeBitmap(bitmap, newWidth, (int) (newWidth * scale));

        trackBitmap(newBitmap);
        recordImagePath(fullPath);

        int cursor = getSelectionStart();

        SpanUtils spanUtils = new SpanUtils();
        // A newline is added before the picture when the cursor is not at a line start, so the
        // picture always sits on its own line. Another newline is added after it.
        if (EditTextHelper.getLineStart(this) != getSelectionStart()) {
            spanUtils.appendLine();
        }
        spanUtils.appendMindMap(fullPath, newBitmap, borderColor, getMindMapSpanClickListener());
        spanUtils.appendLine();

        SpannedText sb = spanUtils.create();
        Editable editable = this.getText();
        if (editable != null) {
            try {
                // Insert failures are dropped silently. The bitmap and path are still recorded.
                editable.insert(cursor, sb);
            } catch (Exception ignore) {
            }
        }
    }

    public void toggleTodoInRange(int start, int end, boolean check) {
        Editable editable = getText();
        if (editable == null) {
            return;
        }
        // 确保 start < end
        int s = Math.min(start, end);
        int e = Math.max(start, end);
        // Start and end may come in either order. An out-of-range pair is ignored, not clamped.
        if (s < 0 || e > editable.length()) {
            return; // 非法区间
        }
        CharSequence subSequence = editable.subSequence(s, e);
        if (subSequence != null) {
            String s1 = subSequence.toString();
            String[] split = s1.split("\n");
            int sum = e;
            // Lines are visited from last to first so that a length change made by toggleTodo on
            // one line does not shift the offsets of lines not yet visited.
            for (int i = split.length - 1; i >= 0; i--) {
                String s2 = split[i];
                // Empty lines are skipped for toggling, but sum still steps back one for their
                // newline.
                if (s2.length() > 0) {
                    // sum steps back over the line and then over its newline, landing on each
                    // line's start. For "ab\ncd" with s=0 and e=5, "cd" gives 5-2=3, then 2 after
                    // the newline, and "ab" gives 2-2=0.
                    sum -= s2.length();
                    toggleTodo(sum, check);
                }
                sum--;
            }
        }
    }

    /**
     * 当前行对齐
     *
     * @param alignment 对齐样式
     */
    public void setAlignment(Layout.Alignment alignment) {
        Editable editable = this.getText();
        if (editable != null) {
            CharSequence cText = EditTextHelper.getCurrentLineSequence(this);
            if (cText != null && cText.length() != 0) {
                Spanned spanned = (Spanned) cText;
                // Alignment is refused on titles, lists and bullet lines. Each case shows its own
                // message.
                if (hasTitleSpan(spanned)) {
                    ToastHelper.showToast(ResourceUtils.getString(2131888163));
                    return;
                }
                if (hasListSpan(spanned)) {
                    ToastHelper.showShortToast(ResourceUtils.getString(2131888185));
                    return;
                }
                if (hasBulletLeadingSpan(spanned)) {
                    ToastHelper.showShortToast(ResourceUtils.getString(2131887621));
                    return;
                }
                if (hasBulletSpan(spanned)) {
                    ToastHelper.showShortToast(ResourceUtils.getString(2131887251));
                    return;
                }
                int lineStart = EditTextHelper.getLineStart(this);
                // The +1 includes the line's trailing newline in the replaced range.
                int lineEnd = EditTextHelper.getLineEnd(this) + 1;
                AlignmentSpan[] spans = spanned.getSpans(0, spanned.length(), AlignmentSpan.Standard.class);
                if (spans != null && spans.length > 0) {
                    for (AlignmentSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        // Only alignment spans lying wholly inside this line are removed. Spans
                        // that reach into other lines are kept.
                        if (spanStart >= lineStart && spanEnd <= lineEnd) {
                            editable.removeSpan(span);
                        }
                    }
                }


                // The line is read again after the old spans are removed, so the copy carries only
                // the new alignment.
                cText = EditTextHelper.getCurrentLineSequence(this);
                SpannedText symbolStyle = new SpannedText(cText);
                try {
                    symbolStyle.setSpan(new NoteAlignmentSpan.MyStand(alignment), 0, symbolStyle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                try {
                    editable.replace(lineStart, lineEnd, symbolStyle);
                    setSelection(lineEnd);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            } else {
                ToastHelper.showShortToast(ResourceUtils.getString(2131887510));
            }
        }
    }

    /**
     * 插入表格图片
     *
     * @param fullPath 图片路径
     * @param uri      图片uri
     */
    public void insertTableFromUri(String fullPath, Uri uri, long borderColor) {
        if (containsKeyword(fullPath)) {
            return;
        }

        final int measuredWidth = getMeasuredWidth();

        int newWidth = measuredWidth - getPaddingLeft() - getPaddingRight();

        Bitmap bitmap = ShareImageUtils.decodeUriBitmap(uri, newWidth);
        if (bitmap == null) {
            ToastHelper.showShortToast(ResourceUtils.getString(2131887138));
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scale = height * 1.0f / width;

        Bitmap newBitmap = BitmapUtils.resizeBitmap(bitmap, newWidth, (int) (newWidth * scale));

        trackBitmap(newBitmap);
        recordImagePath(fullPath);

        int cursor = getSelectionStart();
        SpanUtils spanUtils = new SpanUtils();
        // A newline is added first when the cursor is mid-line, so the table always starts its own
        // line.
        if (EditTextHelper.getLineStart(this) != getSelectionStart()) {
            spanUtils.appendLine();
        }
        spanUtils.appendTable(fullPath, newBitmap, borderColor, getOnTableSpanClickListener());
        spanUtils.appendLine();

        SpannedText sb = spanUtils.create();
        Editable editable = this.getText();
        if (editable != null) {
            try {
                editable.insert(cursor, sb);

            } catch (Exception ignore) {
            }
        }
    }

    public void updateVoice() {
        if (speechSynthesizer != null) {
            speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, PrefsUtils.getStringOrDefault("sp_key_of_tool_voice_type", "0"));
        }
    }

    /**
     * 记录文本变化
     *
     * @param s 变化后的文本
     */
    public void onTextChangedRecord(CharSequence s, int start, int before, int count) {
        // While a change is being ignored or the editor is dirty, nothing is recorded and
        // pendingText and lastLength stay as they were.
        if (ignoreNextChange || dirty) {
            return;
        }
        // A normal edit pushes the new text onto the undo stack, but only once an earlier change
        // has set pendingText. The first change after loading records nothing.
        if (!undoing) {
            if (pendingText != null) {
                int selectionStart = getSelectionStart();
                try {
                    Spanned before1 = (Spanned) s;
                    SpannedText afterText = copyStyledText(before1, false);
                    pushUndo(selectionStart, afterText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            int selectionStart = getSelectionStart();
            try {
                Spanned before1 = (Spanned) s;
                SpannedText afterText = copyStyledText(before1, false);
                pushRedo(selectionStart, afterText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pendingText = s;
        lastLength = s.length();
    }


    /**
     * 当前行删除线
     */
    public void applyStrikethroughToLine() {
        // The +1 extends the range over the line's newline, so the style covers the whole line.
        applyStrikethrough(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, true);
    }

    /**
     * 行转块
     */
    public void convertLineToBlock() {
        int index = EditTextHelper.getCursorLineIndex(this);
        int lineCount = EditTextHelper.getLineCount(this);
        if (lineCount == 0 || index >= lineCount - 1) {
            ToastHelper.showShortToast(getContext().getString(2131887244));
            return;
        }
        int lineStart = EditTextHelper.getLineStart(this);
        int lineEnd = EditTextHelper.getLineEnd(this);
        lineEnd += 2;
        int nextLineStart = EditTextHelper.findLineStart(this, lineEnd);
        if (getText() != null) {
            CharSequence charSequence = getText().subSequence(lineEnd, length());
            Spanned cSp = (Spanned) charSequence;
            getText().replace(nextLineStart - 1, length(), "");
            SpannedText symbolStyle = null;
            try {
                symbolStyle = copyStyledText(cSp, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (symbolStyle != null) {
                try {
                    getText().insert(lineStart, symbolStyle);
                } catch (Exception ignore) {
                }
            }
        }
    }

    public boolean hasBulletSpan(Spanned spanned) {
        if (spanned == null) {
            return false;
        } else {
            BulletSpan[] spans = spanned.getSpans(0, spanned.length(), BulletSpan.class);
            return spans != null && spans.length > 0;
        }
    }

    /**
     * 当前行斜体
     */
    public void applyItalicToLine() {
        applyItalicSpan(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, true);
    }

    /**
     * Disposes only when not already disposed, so repeated calls are harmless.
     */
    public void disposeQuietly(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public boolean hasBulletLeadingSpan(Spanned spanned) {
        if (spanned == null) {
            return false;
        } else {
            BulletLeadingMarginSpan[] spans = spanned.getSpans(0, spanned.length(), BulletLeadingMarginSpan.class);
            return spans != null && spans.length > 0;
        }
    }

    public void setFontSizeToLine() {
        // The last chosen font size is used when one is stored. Otherwise the note font size is
        // used, and 18 when neither is stored.
        setTextSize(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, PrefsUtils.getIntOrDefault("sp_key_of_note_last_choose_font_size", PrefsUtils.getIntOrDefault("sp_key_of_note_font_size", 18)), 0L, true);
    }

    public void clearAbsoluteSize() {
        int start = getSelectionStart();
        Editable text = getText();
        if (text != null) {
            // A zero-width range at the cursor returns the spans that touch or cover the cursor
            // position.
            NoteAbsoluteSizeSpan[] spans = text.getSpans(start, start, NoteAbsoluteSizeSpan.class);
            if (spans != null && spans.length > 0) {
                // A snapshot is pushed only when there is a size span at the cursor to remove, so
                // a no-op does not create an undo step.
                pushUndoSnapshot();
                for (NoteAbsoluteSizeSpan span : spans) {
                    text.removeSpan(span);
                }
            }
        }
    }

    /**
     * Checks whether s begins with an ordered-list number of one to three digits with no leading
     * zero, followed by end. With end ". ", "12. x" matches but "0. x" and "1234. x" do not.
     */
    public boolean matchesOrderedPrefix(String s, String end) {
        String regex;
        if (end.equals(". ")) {
            // The dot is escaped here. For any other end the text is inserted into the regex as it
            // is, so regex metacharacters in it change the meaning.
            regex = "^([1-9]\\d{0,2}\\. )";
        } else {
            regex = "^([1-9]\\d{0,2}" + end + ")";
        }

        Pattern pattern;
        try {
            pattern = Pattern.compile(regex);
        } catch (Exception e0) {
            return false;
        }

        Matcher matcher = pattern.matcher(s);
        return matcher.find();
    }
}
