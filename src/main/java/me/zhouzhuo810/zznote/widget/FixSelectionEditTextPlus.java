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
import android.graphics.Bitmap;
import app.jalvovia.BulletLeadingMarginSpan;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.common.bean.OptRecordPlus;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.widget.span.BoldStyleSpan;
import me.zhouzhuo810.zznote.widget.span.RedForegroundColorSpan;
import android.app.Activity;
import android.content.ClipData;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.UtteranceProgressListener;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.view.DragEvent;
import android.view.MotionEvent;
import androidx.appcompat.app.AppCompatActivity;
import com.baidu.tts.client.TtsMode;
import io.reactivex.rxjava3.disposables.Disposable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.event.FastWordShowEvent;
import me.zhouzhuo810.zznote.event.SmallPicHideOrShowEvent;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.TtsRecorder;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import org.greenrobot.eventbus.EventBus;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.utils.CryptoUtils;
import android.graphics.Typeface;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import me.zhouzhuo810.magpiex.utils.NumberUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.rxjava3.core.Observable;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.widget.span.SignBackgroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.SignForegroundColorSpan;
import me.zhouzhuo810.zznote.utils.LogUtils2;
import android.graphics.DashPathEffect;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import com.yanzhenjie.andserver.util.StringUtils;
import app.jalvovia.RichTextWatcher;
import android.view.KeyEvent;
import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.zznote.common.bean.NoteTitleEntity;
import me.zhouzhuo810.zznote.event.ChooseBgColorEvent;
import me.zhouzhuo810.zznote.event.ChooseGapLineEvent;
import me.zhouzhuo810.zznote.event.ColorCodeEvent;
import me.zhouzhuo810.zznote.event.FindAndReplaceEvent;
import me.zhouzhuo810.zznote.event.SaveEvent;
import me.zhouzhuo810.zznote.utils.SdkVersionUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import android.content.DialogInterface;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeImageDecoder;
import java.io.File;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.event.CropImageEvent;
import me.zhouzhuo810.zznote.event.CropMindMapImageEvent;
import me.zhouzhuo810.zznote.event.EditMindMapImageEvent;
import me.zhouzhuo810.zznote.event.ImageToTextEvent;
import me.zhouzhuo810.zznote.event.MindMapChangeIDEvent;
import me.zhouzhuo810.zznote.event.ScaleImageEvent;
import me.zhouzhuo810.zznote.event.TuYaImageEvent;
import me.zhouzhuo810.zznote.event.TurnLeftEvent;
import me.zhouzhuo810.zznote.event.TurnRightEvent;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import com.zxy.tiny.core.FileKit;
import me.zhouzhuo810.zznote.event.CropTableImageEvent;
import me.zhouzhuo810.zznote.event.EditTableImageEvent;
import me.zhouzhuo810.zznote.event.TableChangeIDEvent;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import app.jalvovia.PositionSpan;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import androidx.core.view.inputmethod.EditorInfoCompat;
import com.baidu.tts.client.SpeechError;
import java.util.HashMap;
import me.zhouzhuo810.zznote.event.CountCharEvent;
import me.zhouzhuo810.zznote.event.CutEvent;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import org.litepal.LitePal;
import android.widget.TextView;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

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
    private IndexedClickableSpan.OnSpanClickListener indexedSpanClickListener;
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
    /**
     * 合成器。
     */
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
    private boolean immersive = false;
    // 为 true 时不滚动到指定位置
    private boolean formatPending = false;
    private ArrayList imagePaths;
    private String lastSearchWord;
    private IndexedClickableSpan.OnSpanClickListener mindMapSpanClickListener;
    //键盘打开高度
    private int keyboardHeight;
    private boolean isSpeaking;
    private List pendingPhrases;
    private boolean ignoreNextChange = false;
    // 批量修改文本期间为 true
    private boolean dirty = false;
    private int lastLength = 0;
    private boolean ttsAvailable = false;
    private int lastListLevel;
    private int extraValue;
    private long noteId;
    private boolean flagC = false;
    private int flagE = 0;
    private RichTextWatcher.Callback richTextCallback;
    private boolean nightMode;
    private boolean ignoreTextChange = false;
    private boolean selectionFixed = false;
    private int editMode = 0;
    private boolean speechPaused = false;
    private IndexedClickableSpan.OnSpanClickListener checkListener;
    private boolean selectionFixing = false;
    private boolean textChanging = false;
    private int changeCount = 0;
    private CharSequence cachedText = null;
    private PositionClickableSpan.OnPositionClickListener onTableSpanClickListener;
    private int savedSelection;
    private boolean editing = false;
    private boolean textChanged = false;
    private boolean selecting = false;
    private boolean speechReady = false;
    private int lastLineCount = 0;
    private boolean flagV = false;              // 是否使用 TextToSpeech 标识
    private int lastSelEnd;                     // Selection End
    private boolean flagT;
    private boolean flag = false;

    public FixSelectionEditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEditor(context);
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
                CheckBoxImageSpan imageSpan = new CheckBoxImageSpan(R.drawable.cb_checked, 2, speaking);
                spannableString.setSpan(imageSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The strike-through and dimmed colour start at offset 3, so they cover only the
                // item text and not the marker.
                if (PreferenceUtils.getBoolean2("sp_key_of_is_todo_del_line", true)) {
                    TodoStrikethroughSpan strikethroughSpan = new TodoStrikethroughSpan();
                    spannableString.setSpan(strikethroughSpan, 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (PreferenceUtils.getBoolean2("sp_key_of_is_todo_text_color", false)) {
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
                CheckBoxImageSpan imageSpan = new CheckBoxImageSpan(R.drawable.cb_normal, 2, speaking);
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
        boolean isToggleVoice = PreferenceUtils.getBoolean2("sp_key_of_is_todo_voice", false);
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
                    canvas.drawLine(0, counter, bgWidth, counter, getDashPaint(true));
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
                canvas.drawLine(0, newBgHeight, bgWidth, newBgHeight, getDashPaint(true));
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
                    canvas.drawLine(0, row, width, row, getDashPaint(false));
                }
            }
        }
    }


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
        String ulLabel = PreferenceUtils.getStringOrDefault("sp_key_of_tool_ul_label", "\u3001");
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
        if (PreferenceUtils.getBoolean2("sp_key_of_is_todo_del_line", true)) {
            if (todoDels != null) {
                for (TodoStrikethroughSpan span : todoDels) {
                    spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (PreferenceUtils.getBoolean2("sp_key_of_is_todo_text_color", false)) {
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
                        if (start >= 0 && key.length() > 0) {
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
                        if (start >= 0 && key.length() > 0) {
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
     * Every pending entry is cast to Bitmap, so the list may hold nothing else. Only with recycle
     * set are the bitmaps recycled, and already recycled ones are skipped so that recycle is not
     * called on them twice. Without it they are only forgotten, because undo snapshots and the
     * spans still in the text keep drawing them.
     */
    private void clearBitmaps(boolean recycle) {
        if (pendingSpans != null && !pendingSpans.isEmpty()) {
            for (Object span : pendingSpans) {
                Bitmap bitmap = (Bitmap) span;
                if (recycle && bitmap != null && !bitmap.isRecycled()) {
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
                // The empty part of a doubled separator, as in "a||b", matches nothing at every
                // offset. Such empty matches are no stops of the search.
                if (start < end) {
                    list.add(new MatchRange(start, end, matchContent));
                }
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
                // The empty part of a doubled separator, as in "a||b", matches nothing at every
                // offset. Such empty matches are no stops of the search.
                if (start < end) {
                    list.add(new MatchRange(start, end, matchContent));
                }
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
            String defLabel = PreferenceUtils.getStringOrDefault("sp_key_of_tool_ul_label", "\u3001");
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
        final int padding = UiUtils.dpToPxInt(PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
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
                                    String path = FileUtils.copyUriToTempFile(getContext(), uri, true);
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
                                            ToastHelper.showShortToast(context.getString(R.string.contains_special_tag));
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
                        if (!PreferenceUtils.getBoolean2("sp_key_of_is_no_pic_mode", false)) {
                            EventBus.getDefault().post(new SmallPicHideOrShowEvent(true));
                        }
                    } else if (keyboardHeight > 200) {
                        EventBus.getDefault().post(new FastWordShowEvent(true, height));
                        if (!PreferenceUtils.getBoolean2("sp_key_of_is_no_pic_mode", false)) {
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
            speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, PreferenceUtils.getStringOrDefault("sp_key_of_tool_voice_type", "0"));// 设置发音人
            speechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "15");// 设置音量
            // Pitch and speed are passed to the engine as strings of the stored integers, with 5
            // as the default.
            speechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, PreferenceUtils.getIntOrDefault("sp_key_of_speech_pitch", 5) + "");
            speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, PreferenceUtils.getIntOrDefault("sp_key_of_speech_speed", 5) + ""); // 设置朗读速度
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
            fullPath = FileUtils.normalizePath(fullPath);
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
                        float speed = (PreferenceUtils.getIntOrDefault("sp_key_of_speech_speed", 5) / 5f);
                        speed = speed > 2f ? 2f : speed;
                        textToSpeech.setSpeechRate(speed);
                        float pitch = (PreferenceUtils.getIntOrDefault("sp_key_of_speech_pitch", 5) / 5f);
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
                                ToastHelper.showShortToast(ResourceUtils.getString(R.string.tts_error));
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
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_load_failed));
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
                    ToastHelper.showToast(ResourceUtils.getString(R.string.title_cannot_align));
                    return;
                }
                if (hasListSpan(spanned)) {
                    ToastHelper.showShortToast(ResourceUtils.getString(R.string.list_cannot_align));
                    return;
                }
                if (hasBulletLeadingSpan(spanned)) {
                    ToastHelper.showShortToast(ResourceUtils.getString(R.string.line_has_bullet_leading));
                    return;
                }
                if (hasBulletSpan(spanned)) {
                    ToastHelper.showShortToast(ResourceUtils.getString(R.string.line_has_bullet));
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
                ToastHelper.showShortToast(ResourceUtils.getString(R.string.line_has_symbol));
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
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_load_failed));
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
            speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, PreferenceUtils.getStringOrDefault("sp_key_of_tool_voice_type", "0"));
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
            ToastHelper.showShortToast(getContext().getString(R.string.last_line_cannot_convert));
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
        setTextSize(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, PreferenceUtils.getIntOrDefault("sp_key_of_note_last_choose_font_size", PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18)), 0L, true);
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
                String label = PreferenceUtils.getString("sp_key_of_tool_ul_label", "、");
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
                                FileUtils.deleteFile(imageName);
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

                    int start = EditTextHelper.findLineStart(this, position);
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
                            editable.replace(EditTextHelper.findLineStart(this, position),
                                    EditTextHelper.findLineEnd(this, position) + 1, spannableString);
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
                    int start = EditTextHelper.findLineStart(this, position);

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
                        String label = PreferenceUtils.getString("sp_key_of_tool_ul_label", "、");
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
                            int start1 = EditTextHelper.findLineStart(this, position);
                            try {
                                editable.replace(start1, start1, spannableString);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                editable.replace(EditTextHelper.findLineStart(this, position),
                                        EditTextHelper.findLineEnd(this, position) + 1, spannableString);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The caret goes to one past the line end at position, and the captured inline
                // styles are reapplied.
                int selectionStart = EditTextHelper.findLineEnd(this, position) + 1;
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

    /**
     * Removes at most one media image span and one indexed link span, and only one whose bounds
     * equal start..end exactly. Spans that only overlap the range are left in place. The bounds
     * may be passed in either order.
     */
    public void removeSpanInRange2(int start, int end, boolean reformat) {
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        Editable editable = getText();
        if (editable != null) {
            MediaImageSpan[] spans = editable.getSpans(0, editable.length(), MediaImageSpan.class);
            if (spans != null) {
                for (MediaImageSpan span : spans) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    if (spanStart == start && spanEnd == end) {
                        getText().removeSpan(span);
                        // When asked to, the ordered labels are renumbered after a media span is
                        // removed, using the span's display name. A failure there is logged and
                        // does not stop the link removal below.
                        if (reformat) {
                            String displayName = span.getDisplayName();
                            try {
                                EditTextHelper.formatOrderedLabels(displayName);
                            } catch (Exception el) {
                                el.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
            IndexedClickableSpan[] linkSpans = editable.getSpans(0, editable.length(), IndexedClickableSpan.class);
            if (linkSpans != null) {
                for (IndexedClickableSpan linkSpan : linkSpans) {
                    int spanStart = editable.getSpanStart(linkSpan);
                    int spanEnd = editable.getSpanEnd(linkSpan);
                    if (spanStart == start && spanEnd == end) {
                        getText().removeSpan(linkSpan);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reformatting is framed by two undo snapshots, one before and one after. A single undo
     * returns to the formatted state and a second returns to the pre-format text. dirty is cleared
     * between the two, so the second snapshot is taken with a clean flag.
     */
    public void refreshStyles() {
        try {
            Editable editable = getText();
            if (editable != null) {
                int selectionStart = getSelectionStart();
                pushUndo(selectionStart, copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The three passes run in this order: titles first, then empty-line removal, then
        // paragraph layout.
        setSmallTitle();
        removeEmptyLines();
        addParagraphSpacing();
        dirty = false;
        try {
            Editable editable = getText();
            if (editable != null) {
                int selectionStart = getSelectionStart();
                pushUndo(selectionStart, copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the lines from last to first so that each toggle only changes text after the lines
     * still to be visited, and their offsets stay valid.
     */
    public void deleteSelectedLines(int startOffset, int endOffset, boolean reformat) {
        Editable editable = getText();
        if (editable != null) {
            if (startOffset > endOffset) {
                int temp = startOffset;
                startOffset = endOffset;
                endOffset = temp;
            }
            if (startOffset < 0 || endOffset > editable.length()) {
                return;
            }
            CharSequence charSequence = editable.subSequence(startOffset, endOffset);
            String s = charSequence.toString();
            String[] split = s.split("\n");
            // endOffset always marks the end of the current line. Subtracting the line length
            // gives that line's start, and the decrement below steps back over its newline. For
            // the text "ab\ncd" with a range of 0..5, "cd" is toggled at 3, endOffset becomes 2,
            // and "ab" is then toggled at 0.
            for (int i = (split.length - 1); i >= 0; i--) {
                String line = split[i];
                // Empty lines are not toggled, but they still cost one decrement for their
                // newline. String.split drops trailing empty strings, so blank lines at the end of
                // the range are never visited.
                if (line.length() > 0) {
                    int index = endOffset - line.length();
                    endOffset = index;
                    setOrderedListAt(index, reformat);
                }
                endOffset--;
            }
        }
    }

    /**
     * Clears the undo and redo history before stripping spans. Earlier snapshots would still carry
     * the removed spans.
     */
    public void clearAllSpans() {
        if (undoStack != null) {
            undoStack.clear();
        }
        if (redoStack != null) {
            redoStack.clear();
        }
        // Only the interactive and embedded span types are removed here. Inline text styles stay.
        // Any exception is logged, and removal stops at that point.
        try {
            Editable editable = getText();
            if (editable != null) {
                AttachmentImageSpan[] attachmentImageSpans = editable.getSpans(0, editable.length(), AttachmentImageSpan.class);
                if (attachmentImageSpans != null) {
                    for (AttachmentImageSpan imageSpan : attachmentImageSpans) {
                        editable.removeSpan(imageSpan);
                    }
                }
                PositionClickableSpan[] dateSpans = editable.getSpans(0, editable.length(), PositionClickableSpan.class);
                if (dateSpans != null) {
                    for (PositionClickableSpan dateSpan : dateSpans) {
                        editable.removeSpan(dateSpan);
                    }
                }
                TagSpan[] tagSpans = editable.getSpans(0, editable.length(), TagSpan.class);
                if (tagSpans != null) {
                    for (TagSpan tagSpan : tagSpans) {
                        editable.removeSpan(tagSpan);
                    }
                }
                ItemClickableSpan[] clickableSpans = editable.getSpans(0, editable.length(), ItemClickableSpan.class);
                if (clickableSpans != null) {
                    for (ItemClickableSpan clickableSpan : clickableSpans) {
                        editable.removeSpan(clickableSpan);
                    }
                }
                MediaImageSpan[] mediaImageSpans = editable.getSpans(0, editable.length(), MediaImageSpan.class);
                if (mediaImageSpans != null) {
                    for (MediaImageSpan mediaImageSpan : mediaImageSpans) {
                        editable.removeSpan(mediaImageSpan);
                    }
                }
                IndexedClickableSpan[] indexedClickableSpans = editable.getSpans(0, editable.length(), IndexedClickableSpan.class);
                if (indexedClickableSpans != null) {
                    for (IndexedClickableSpan clickableSpan : indexedClickableSpans) {
                        editable.removeSpan(clickableSpan);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pasteFromClipboard() {
        CharSequence clipboardText = ClipboardUtils.getClipboardText();
        if (clipboardText != null) {
            int selectionStart = getSelectionStart();
            Editable editable = getText();
            if (editable != null) {
                try {
                    // The text is inserted at the selection start even if the selection is not
                    // empty. A failed insert is ignored, and the markup check below still runs.
                    editable.insert(selectionStart, clipboardText);
                } catch (Exception ignore) {
                }

                //非纯文本
                String nodeText = clipboardText.toString();
                // Clipboard text containing the note's own markup (tables, mind maps, checkboxes,
                // ordered-list or image tags) is parsed again after insertion. This turns the
                // markers back into rich content. Plain text skips this.
                if (nodeText.contains("<table>") || nodeText.contains("</table>")
                        || nodeText.contains("<mindMap>") || nodeText.contains("</mindMap>")
                        || nodeText.contains("[×]") || nodeText.contains("[√]")
                        || nodeText.contains("ol、 ") || nodeText.contains("<img>")
                        || nodeText.contains("</img>")) {
                    // Existing style spans are captured before loadFormattedText rebuilds the
                    // content, so updateSpanStyles can put them back. The query runs from 0 up to
                    // the clipboard text length, not over the whole document.
                    NoteBoldSpan[] boldSpans = editable.getSpans(0, nodeText.length(), NoteBoldSpan.class);
                    NoteItalicStyleSpan[] italicSpans = editable.getSpans(0, nodeText.length(), NoteItalicStyleSpan.class);
                    NoteUnderlineSpan[] underlineSpans = editable.getSpans(0, nodeText.length(), NoteUnderlineSpan.class);
                    NoteDelLineStyleSpan[] dellineSpans = editable.getSpans(0, nodeText.length(), NoteDelLineStyleSpan.class);
                    TextColorSpan[] foregroundColorSpans = editable.getSpans(0, nodeText.length(), TextColorSpan.class);
                    TextBgColorSpan[] backgroundColorSpans = editable.getSpans(0, nodeText.length(), TextBgColorSpan.class);
                    NoteAbsoluteSizeSpan[] absoluteSizeSpans = editable.getSpans(0, nodeText.length(), NoteAbsoluteSizeSpan.class);
                    ColorBarSpan[] colorBarSpans = editable.getSpans(0, nodeText.length(), ColorBarSpan.class);
                    loadFormattedText(getText().toString().trim());
                    updateSpanStyles(getText().toString().trim(), getText(),
                            boldSpans, italicSpans, foregroundColorSpans, backgroundColorSpans, absoluteSizeSpans,
                            underlineSpans, dellineSpans, colorBarSpans);
                }
            }
        } else {
            // A null clipboard only shows a toast. An empty but non-null clipboard text goes
            // through the insert path.
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.msg_clipboard_is_empty));
        }
    }

    public void toggleTitleStyle() {
        String fullText = EditTextHelper.getCurrentLine(this);
        Spanned spanned = (Spanned) EditTextHelper.getCurrentLineSequence(this);
        //检测是否含有非法样式
        if (hasCustomSpans(spanned)) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.msg_line_span_cant_work));
            return;
        }
        // All inline style spans on the line are captured before the line is replaced. The replace
        // drops them from the editable, and updateSpanStyles re-applies them afterwards from their
        // stored start and end values.
        NoteBoldSpan[] boldSpansAll = spanned.getSpans(0, spanned.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] italicSpansAll = spanned.getSpans(0, spanned.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] underlineSpansAll = spanned.getSpans(0, spanned.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] dellineSpansAll = spanned.getSpans(0, spanned.length(), NoteDelLineStyleSpan.class);
        TextColorSpan[] foregroundColorSpansAll = spanned.getSpans(0, spanned.length(), TextColorSpan.class);
        TextBgColorSpan[] backgroundColorSpansAll = spanned.getSpans(0, spanned.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] absoluteSizeSpansAll = spanned.getSpans(0, spanned.length(), NoteAbsoluteSizeSpan.class);
        NoteAlignmentSpan.MyStand[] alignmentSpansAll = spanned.getSpans(0, spanned.length(), NoteAlignmentSpan.MyStand.class);
        ColorBarSpan[] colorBarSpansAll = spanned.getSpans(0, spanned.length(), ColorBarSpan.class);
        TitleBoldStyleSpan[] titleSpans = spanned.getSpans(0, spanned.length(), TitleBoldStyleSpan.class);
        // A title span already on the line means this call removes the title. Without one, the
        // line becomes a title.
        if (titleSpans != null && titleSpans.length > 0) {
            //含有标题
            int start = EditTextHelper.getLineStart(this);
            SpannableString spannableString = new SpannableString(fullText);
            Editable editable = getText();
            if (editable != null) {
                // Alignment and color-bar spans are removed from the editable up front in both
                // branches. These are not among the spans restored at the end.
                if (alignmentSpansAll != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpansAll) {
                        editable.removeSpan(alignmentSpan);
                    }
                }
                if (colorBarSpansAll != null) {
                    for (ColorBarSpan colorBarSpan : colorBarSpansAll) {
                        editable.removeSpan(colorBarSpan);
                    }
                }
                TitleBoldStyleSpan[] styleSpans = editable.getSpans(start, start + fullText.length(), TitleBoldStyleSpan.class);
                TitleAbsoluteSizeSpan[] sizeSpans = editable.getSpans(start, start + fullText.length(), TitleAbsoluteSizeSpan.class);
                if (styleSpans != null) {
                    for (TitleBoldStyleSpan styleSpan : styleSpans) {
                        editable.removeSpan(styleSpan);
                    }
                }
                if (sizeSpans != null) {
                    for (TitleAbsoluteSizeSpan sizeSpan : sizeSpans) {
                        editable.removeSpan(sizeSpan);
                    }
                }
                try {
                    int lineStart = EditTextHelper.getLineStart(this);
                    int lineEnd = EditTextHelper.getLineEnd(this);
                    // The replaced range runs one character past getLineEnd. The new content is
                    // the plain line text without its spans, which removes the title look from the
                    // line.
                    editable.replace(lineStart, lineEnd + 1, spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (boldSpansAll != null) {
                    for (NoteBoldSpan noteBoldSpan : boldSpansAll) {
                        // The line keeps its length when the title is removed, so each span's
                        // stored offsets are written back unchanged.
                        int spanStart = noteBoldSpan.getStart();
                        noteBoldSpan.setStart(spanStart);
                        int spanEnd = noteBoldSpan.getEnd();
                        noteBoldSpan.setEnd(spanEnd);
                    }
                }
                if (italicSpansAll != null) {
                    for (NoteItalicStyleSpan italicSpan : italicSpansAll) {
                        int spanStart = italicSpan.getStart();
                        italicSpan.setStart(spanStart);
                        int spanEnd = italicSpan.getEnd();
                        italicSpan.setEnd(spanEnd);
                    }
                }
                if (underlineSpansAll != null) {
                    for (NoteUnderlineSpan underlineSpan : underlineSpansAll) {
                        int spanStart = underlineSpan.getStart();
                        underlineSpan.setStart(spanStart);
                        int spanEnd = underlineSpan.getEnd();
                        underlineSpan.setEnd(spanEnd);
                    }
                }
                if (dellineSpansAll != null) {
                    for (NoteDelLineStyleSpan dellineSpan : dellineSpansAll) {
                        int spanStart = dellineSpan.getStart();
                        dellineSpan.setStart(spanStart);
                        int spanEnd = dellineSpan.getEnd();
                        dellineSpan.setEnd(spanEnd);
                    }
                }
                if (foregroundColorSpansAll != null) {
                    for (TextColorSpan foregroundColorSpan : foregroundColorSpansAll) {
                        int spanStart = foregroundColorSpan.getStart();
                        foregroundColorSpan.setStart(spanStart);
                        int spanEnd = foregroundColorSpan.getEnd();
                        foregroundColorSpan.setEnd(spanEnd);
                    }
                }
                if (backgroundColorSpansAll != null) {
                    for (TextBgColorSpan backgroundColorSpan : backgroundColorSpansAll) {
                        int spanStart = backgroundColorSpan.getStart();
                        backgroundColorSpan.setStart(spanStart);
                        int spanEnd = backgroundColorSpan.getEnd();
                        backgroundColorSpan.setEnd(spanEnd);
                    }
                }
                if (absoluteSizeSpansAll != null) {
                    for (NoteAbsoluteSizeSpan absoluteSizeSpan : absoluteSizeSpansAll) {
                        int spanStart = absoluteSizeSpan.getStart();
                        absoluteSizeSpan.setStart(spanStart);
                        int spanEnd = absoluteSizeSpan.getEnd();
                        absoluteSizeSpan.setEnd(spanEnd);
                    }
                }
            }
        } else {
            //不包含标记，设置标题
            int start = EditTextHelper.getLineStart(this);
            //先移除非标题的其他样式
            Editable editableRemove = getText();
            if (editableRemove != null) {
                if (alignmentSpansAll != null) {
                    for (NoteAlignmentSpan.MyStand alignmentSpan : alignmentSpansAll) {
                        editableRemove.removeSpan(alignmentSpan);
                    }
                }
                if (colorBarSpansAll != null) {
                    for (ColorBarSpan colorBarSpan : colorBarSpansAll) {
                        editableRemove.removeSpan(colorBarSpan);
                    }
                }
                CheckboxSpan[] checkboxSpans = editableRemove.getSpans(start, start + fullText.length(), CheckboxSpan.class);
                if (checkboxSpans != null) {
                    for (CheckboxSpan checkboxSpan : checkboxSpans) {
                        editableRemove.removeSpan(checkboxSpan);
                    }
                }
                TodoTextColorSpan[] todoTextColorSpans = editableRemove.getSpans(start, start + fullText.length(), TodoTextColorSpan.class);
                if (todoTextColorSpans != null) {
                    for (TodoTextColorSpan todoTextColorSpan : todoTextColorSpans) {
                        editableRemove.removeSpan(todoTextColorSpan);
                    }
                }
                CheckBoxImageSpan[] checkBoxImageSpans = editableRemove.getSpans(start, start + fullText.length(), CheckBoxImageSpan.class);
                if (checkBoxImageSpans != null) {
                    for (CheckBoxImageSpan checkBoxImageSpan : checkBoxImageSpans) {
                        editableRemove.removeSpan(checkBoxImageSpan);
                    }
                }
                TitleBoldStyleSpan[] styleSpans = editableRemove.getSpans(start, start + fullText.length(), TitleBoldStyleSpan.class);
                if (styleSpans != null) {
                    for (TitleBoldStyleSpan styleSpan : styleSpans) {
                        editableRemove.removeSpan(styleSpan);
                    }
                }
                BulletSpan[] bulletSpans = editableRemove.getSpans(start, start + fullText.length(), BulletSpan.class);
                if (bulletSpans != null) {
                    for (BulletSpan bulletSpan : bulletSpans) {
                        editableRemove.removeSpan(bulletSpan);
                    }
                }
                BulletLeadingMarginSpan[] leadingMarginSpans = editableRemove.getSpans(start,
                        start + fullText.length(), BulletLeadingMarginSpan.class);
                if (leadingMarginSpans != null) {
                    for (BulletLeadingMarginSpan leadingMarginSpan : leadingMarginSpans) {
                        editableRemove.removeSpan(leadingMarginSpan);
                    }
                }

                // List and checkbox prefixes are removed from the text before it becomes a title.
                // "[×] " and "[√] " are tried before the bare markers so the trailing space goes
                // with them.
                String s = fullText.replace("[×] ", "")
                        .replace("[×]", "")
                        .replace("[√] ", "")
                        .replace("[√]", "")
                        .replace("• ", "")
                        .replace("ol、 ", "");
                SpannableString spannableString = new SpannableString(s);
                // A line that is empty, or that held only markers, gets no title. The method
                // returns with a toast before anything is inserted.
                if (spannableString.length() == 0) {
                    ToastHelper.showShortToast(ResourceUtils.getString(R.string.msg_nont_empty_line));
                    return;
                }
                // The title size is the user's note font size plus 4. With the default of 18 this
                // gives 22.
                TitleAbsoluteSizeSpan absoluteSizeSpan = new TitleAbsoluteSizeSpan(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18) + 4, true);
                try {
                    absoluteSizeSpan.setStart(0);
                    absoluteSizeSpan.setEnd(s.length());
                    spannableString.setSpan(absoluteSizeSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TitleBoldStyleSpan titleBoldStyleSpan = new TitleBoldStyleSpan(Typeface.BOLD);
                try {
                    titleBoldStyleSpan.setStart(0);
                    titleBoldStyleSpan.setEnd(s.length());
                    // The title span is tagged with this editor's noteId.
                    titleBoldStyleSpan.setId(noteId);
                    spannableString.setSpan(titleBoldStyleSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty line has nothing to replace, so the title text is inserted at the line
                // start. Otherwise the same line-plus-one range as in the other branch is
                // replaced.
                if (fullText.length() == 0) {
                    try {
                        int lineStart = EditTextHelper.getLineStart(this);
                        editableRemove.replace(lineStart, lineStart, spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        int lineStart = EditTextHelper.getLineStart(this);
                        int lineEnd = EditTextHelper.getLineEnd(this);
                        editableRemove.replace(lineStart, lineEnd + 1, spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Stored offsets are shifted left by the number of marker characters stripped. For
                // "[√] Task" (8 characters) becoming "Task" (4), every start and end moves back by
                // 4.
                if (boldSpansAll != null) {
                    for (NoteBoldSpan noteBoldSpan : boldSpansAll) {
                        int spanStart = noteBoldSpan.getStart();
                        noteBoldSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = noteBoldSpan.getEnd();
                        noteBoldSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (italicSpansAll != null) {
                    for (NoteItalicStyleSpan italicSpan : italicSpansAll) {
                        int spanStart = italicSpan.getStart();
                        italicSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = italicSpan.getEnd();
                        italicSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (underlineSpansAll != null) {
                    for (NoteUnderlineSpan underlineSpan : underlineSpansAll) {
                        int spanStart = underlineSpan.getStart();
                        underlineSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = underlineSpan.getEnd();
                        underlineSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (dellineSpansAll != null) {
                    for (NoteDelLineStyleSpan dellineSpan : dellineSpansAll) {
                        int spanStart = dellineSpan.getStart();
                        dellineSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = dellineSpan.getEnd();
                        dellineSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (foregroundColorSpansAll != null) {
                    for (TextColorSpan foregroundColorSpan : foregroundColorSpansAll) {
                        int spanStart = foregroundColorSpan.getStart();
                        foregroundColorSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = foregroundColorSpan.getEnd();
                        foregroundColorSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (backgroundColorSpansAll != null) {
                    for (TextBgColorSpan backgroundColorSpan : backgroundColorSpansAll) {
                        int spanStart = backgroundColorSpan.getStart();
                        backgroundColorSpan.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = backgroundColorSpan.getEnd();
                        backgroundColorSpan.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
                if (absoluteSizeSpansAll != null) {
                    for (NoteAbsoluteSizeSpan absoluteSizeSpan1 : absoluteSizeSpansAll) {
                        int spanStart = absoluteSizeSpan1.getStart();
                        absoluteSizeSpan1.setStart(spanStart - (fullText.length() - s.length()));
                        int spanEnd = absoluteSizeSpan1.getEnd();
                        absoluteSizeSpan1.setEnd(spanEnd - (fullText.length() - s.length()));
                    }
                }
            }
        }
        // The caret is moved past the line before the captured spans are re-applied to the whole
        // text.
        int endOfLine = EditTextHelper.getLineEnd(this) + 1;
        try {
            setSelection(endOfLine);
            Editable editable = getText();
            if (editable != null) {
                updateSpanStyles(editable.toString().trim(), editable,
                        boldSpansAll, italicSpansAll, foregroundColorSpansAll, backgroundColorSpansAll, absoluteSizeSpansAll,
                        underlineSpansAll, dellineSpansAll, colorBarSpansAll);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounds may come in either order. getSpans also returns spans that only partly overlap the
     * range, so such spans are removed in full, including their parts outside the range.
     */
    public void clearStylesInRange(int start, int end) {
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        Editable editable = getText();
        if (editable != null) {
            // The query uses framework base classes, which also match any subclasses of them.
            StyleSpan[] boldSpans = editable.getSpans(start, end, StyleSpan.class);
            TitleBoldStyleSpan[] boldStyleSpans = editable.getSpans(start, end, TitleBoldStyleSpan.class);
            UnderlineSpan[] underlineSpans = editable.getSpans(start, end, UnderlineSpan.class);
            StrikethroughSpan[] dellineSpans = editable.getSpans(start, end, StrikethroughSpan.class);
            ForegroundColorSpan[] foregroundColorSpans = editable.getSpans(start, end, ForegroundColorSpan.class);
            BackgroundColorSpan[] backgroundColorSpans = editable.getSpans(start, end, BackgroundColorSpan.class);
            AbsoluteSizeSpan[] absoluteSizeSpans = editable.getSpans(start, end, AbsoluteSizeSpan.class);
            AlignmentSpan.Standard[] alignmentSpans = editable.getSpans(start, end, AlignmentSpan.Standard.class);
            ColorBarSpan[] colorBarSpansAll = editable.getSpans(start, end, ColorBarSpan.class);
            if (boldSpans != null) {
                for (StyleSpan boldSpan : boldSpans) {
                    editable.removeSpan(boldSpan);
                }
            }
            if (boldStyleSpans != null) {
                for (TitleBoldStyleSpan boldStyleSpan : boldStyleSpans) {
                    editable.removeSpan(boldStyleSpan);
                }
            }
            if (underlineSpans != null) {
                for (UnderlineSpan underlineSpan : underlineSpans) {
                    editable.removeSpan(underlineSpan);
                }
            }
            if (dellineSpans != null) {
                for (StrikethroughSpan dellineSpan : dellineSpans) {
                    editable.removeSpan(dellineSpan);
                }
            }
            if (foregroundColorSpans != null) {
                for (ForegroundColorSpan foregroundColorSpan : foregroundColorSpans) {
                    editable.removeSpan(foregroundColorSpan);
                }
            }
            if (backgroundColorSpans != null) {
                for (BackgroundColorSpan backgroundColorSpan : backgroundColorSpans) {
                    editable.removeSpan(backgroundColorSpan);
                }
            }
            if (absoluteSizeSpans != null) {
                for (AbsoluteSizeSpan absoluteSizeSpan : absoluteSizeSpans) {
                    editable.removeSpan(absoluteSizeSpan);
                }
            }
            if (alignmentSpans != null) {
                for (AlignmentSpan alignmentSpan : alignmentSpans) {
                    editable.removeSpan(alignmentSpan);
                }
            }
            if (colorBarSpansAll != null) {
                for (ColorBarSpan colorBarSpan : colorBarSpansAll) {
                    editable.removeSpan(colorBarSpan);
                }
            }
        }
    }

    /**
     * Either stack may still be null, so each is checked before clearing.
     */
    public void clearUndoStacks() {
        if (undoStack != null) {
            undoStack.clear();
        }
        if (redoStack != null) {
            redoStack.clear();
        }
    }

    /**
     * 切换有序列表序号
     */
    public void toggleNumberedItem(String keyword, int prevLineStart) {
        // Ordered-list toggle for the line that starts at or before prevLineStart. The number is
        // taken from the line above it, so items keep counting on. If the line above reads "3. x"
        // with keyword ". ", this line gets "4. ".
        int curLineStart = EditTextHelper.findLineStart(this, prevLineStart);
        int prevPrevLineStart = EditTextHelper.findLineStart(this, curLineStart - 1);
        // The start of the line above is only smaller than the current line's start when such a
        // line exists. Otherwise, at the first line, numbering starts at 1.
        if (prevPrevLineStart < curLineStart) {
            String prevPrevLineText = EditTextHelper.getLineAt(this, prevPrevLineStart);
            if (prevPrevLineText.contains(keyword)) {
                int k = prevPrevLineText.indexOf(keyword);
                // The text before the keyword on the line above is read as the previous number.
                int j = NumberUtils.parseInt(prevPrevLineText.substring(0, k));
                String curLineStr = EditTextHelper.getCurrentLine(this);
                Editable editable = getText();
                if (!curLineStr.contains(keyword)) {
                    if (editable != null) {
                        editable.insert(curLineStart, (j + 1) + keyword);
                    }
                } else {
                    if (editable != null) {
                        int indexOfKeyword = curLineStr.indexOf(keyword);
                        if (indexOfKeyword >= 0) {
                            String substring = curLineStr.substring(0, indexOfKeyword);
                            int i = NumberUtils.parseInt(substring);
                            // A line that already begins with a positive number before the keyword
                            // loses its number. The deletion covers the digits plus one character
                            // of the keyword. For "4. x" with keyword ". " this leaves " x".
                            if (i > 0 && !substring.isEmpty()) {
                                //删除当前序号
                                editable.delete(curLineStart, curLineStart + indexOfKeyword + 1);
                            } else {
                                // A line that holds the keyword with no positive number before it
                                // gets a number inserted in front instead.
                                editable.insert(curLineStart, (j + 1) + keyword);
                            }
                        }
                    }
                }
            } else {
                String curLineStr = EditTextHelper.getCurrentLine(this);
                Editable editable = getText();
                if (!curLineStr.contains(keyword)) {
                    if (editable != null) {
                        editable.insert(curLineStart, (1) + keyword);
                    }
                } else {
                    if (editable != null) {
                        int indexOfKeyword = curLineStr.indexOf(keyword);
                        if (indexOfKeyword >= 0) {
                            String substring = curLineStr.substring(0, indexOfKeyword);
                            int i = NumberUtils.parseInt(substring);
                            if (i > 0 && !substring.isEmpty()) {
                                //删除当前序号
                                editable.delete(curLineStart, curLineStart + indexOfKeyword + 1);
                            } else {
                                editable.insert(curLineStart, (1) + keyword);
                            }
                        }
                    }
                }
            }
        } else {
            String curLineStr = EditTextHelper.getCurrentLine(this);
            Editable editable = getText();
            if (!curLineStr.contains(keyword)) {
                if (editable != null) {
                    editable.insert(curLineStart, (1) + keyword);
                }
            } else {
                if (editable != null) {
                    // On the first line, a line holding the keyword has its prefix deleted without
                    // checking that it is a number.
                    int indexOfKeyword = curLineStr.indexOf(keyword);
                    //删除当前序号
                    editable.delete(curLineStart, curLineStart + indexOfKeyword + 1);
                }
            }
        }
    }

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
                                FileUtils.deleteFile(filePath);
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
                ToastHelper.showShortToast(ResourceUtils.getString(R.string.no_format_to_copy));
            } else {
                ToastHelper.showShortToast(ResourceUtils.getString(R.string.format_copied));
            }
        }
    }

    /**
     * v marks an action started by the user. With v true, an undo snapshot is pushed first, an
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
                    pushUndoSnapshot();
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
                    ToastHelper.showShortToast(ResourceUtils.getString(R.string.strike_nothing_to_toggle));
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

    /**
     * Rebuilds every styled element from the note's stored plain text. The order matters:
     * line-level spans go in first, then images, tables and mind maps, and bullet numbering runs
     * last so it sees every bullet span. Failures in single steps are printed and skipped, so
     * loading always runs to the end.
     */
    public void loadFormattedText(final String result) {
        try {
            clearBitmaps(false);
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
                public void onCheckboxClick(View view, String text, int index) {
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
                CheckBoxImageSpan iconSpan = new CheckBoxImageSpan(R.drawable.cb_checked, 2, speaking);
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
                public void onCheckboxClick(View view, String text, int index) {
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
                CheckBoxImageSpan iconSpan = new CheckBoxImageSpan(R.drawable.cb_normal, 2, speaking);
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

    /**
     * Puts back styling after the text has been rebuilt. currentText must be an Editable, because
     * every span group casts it to one, and the casts sit outside the try blocks. The cursor
     * position is read before setText and restored after it, because setText moves the selection.
     */
    public void restoreSpans(String previousText, CharSequence currentText,
                             TitleBoldStyleSpan[] boldFontSpan,
                             TitleAbsoluteSizeSpan[] titleFontTypeSpans,
                             NoteAlignmentSpan.MyStand[] alignmentSpan, NoteBoldSpan[] boldSpan,
                             NoteItalicStyleSpan[] noteItalicStyleSpan1,
                             TextColorSpan[] textColorSpan1,
                             TextBgColorSpan[] textBgColorSpan3, NoteAbsoluteSizeSpan[] textsizeSpan3,
                             NoteUnderlineSpan[] underLineSpan2, NoteDelLineStyleSpan[] noteDelLineStyleSpan2,
                             ColorBarSpan[] lineSpace) {
        updateSpanPositions();

        CharSequence spannableString = currentText;
        if (previousText.endsWith("\n")) {
            previousText = previousText + "\n";
        }

        // Colour runs are marked with "<c>" and "</c>" tags. Each run gets a colour span that
        // covers both tags and the text between them. For "ab<c>xy</c>" the parts are "ab" and
        // "xy</c>", so start is 2 and end is 2 + 3 + 2 + 4 = 11, which covers "<c>xy</c>".
        if (previousText.contains("<c>") && previousText.contains("</c>")) {
            String[] split = previousText.split("<c>");
            int start = 0;


            int color = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_color", Color.RED);
            for (String s : split) {
                if (s.contains("</c>")) {
                    int firstIndex = s.indexOf("</c>");
                    int end = start + 3 + firstIndex + "</c>".length();

                    try {
                        applyRedColor(start, end, color, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Split drops the 3-character "<c>" separator, so it is added back here to
                    // keep start aligned with the real text.
                    start = start + 3;
                }
                start = start + s.length();
            }
        }

        // Same walk as the colour tags above. Here the range is handed to setBoldStyle with apply2
        // set, and that call expects the tags to be inside the range.
        if (previousText.contains("<b>") && previousText.contains("</b>")) {
            String[] split = previousText.split("<b>");
            int start = 0;

            for (String s : split) {
                if (s.contains("</b>")) {
                    int firstIndex = s.indexOf("</b>");
                    int end = start + 3 + firstIndex + "</b>".length();

                    try {
                        setBoldStyle(start, end, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Adds back the 3 characters of the "<b>" separator that split removed.
                    start = start + 3;
                }
                start = start + s.length();
            }
        }

        int length = getSelectionStart();
        Spannable spannable;
        if (boldSpan != null) {
            spannable = (Editable) spannableString;

            for (final NoteBoldSpan span : boldSpan) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (noteItalicStyleSpan1 != null) {
            spannable = (Editable) spannableString;

            for (final NoteItalicStyleSpan span : noteItalicStyleSpan1) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (underLineSpan2 != null) {
            spannable = (Editable) spannableString;

            for (final NoteUnderlineSpan span : underLineSpan2) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (noteDelLineStyleSpan2 != null) {
            spannable = (Editable) spannableString;

            for (final NoteDelLineStyleSpan span : noteDelLineStyleSpan2) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Unlike the other groups, these spans are placed at the values the span itself reports as
        // its top and bottom spacing.
        if (lineSpace != null) {
            spannable = (Editable) spannableString;

            for (final ColorBarSpan span : lineSpace) {
                try {
                    spannable.setSpan(span, span.getTopSpacing(), span.getBottomSpacing(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (textColorSpan1 != null) {
            spannable = (Editable) spannableString;

            for (final TextColorSpan span : textColorSpan1) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (textBgColorSpan3 != null) {
            spannable = (Editable) spannableString;

            for (final TextBgColorSpan span : textBgColorSpan3) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (textsizeSpan3 != null) {
            spannable = (Editable) spannableString;

            for (final NoteAbsoluteSizeSpan span : textsizeSpan3) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (boldFontSpan != null) {
            spannable = (Editable) spannableString;

            for (final TitleBoldStyleSpan span : boldFontSpan) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (titleFontTypeSpans != null) {
            spannable = (Editable) spannableString;

            for (final TitleAbsoluteSizeSpan span : titleFontTypeSpans) {
                try {
                    spannable.setSpan(span, span.getStart(), span.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Alignment spans are EXCLUSIVE_INCLUSIVE, so text typed at their end stays aligned. The
        // other style spans are EXCLUSIVE_EXCLUSIVE and do not grow.
        if (alignmentSpan != null) {
            spannable = (Editable) spannableString;

            for (final NoteAlignmentSpan.MyStand mSpan : alignmentSpan) {
                try {
                    spannable.setSpan(mSpan, mSpan.getStart(), mSpan.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            setText(spannableString);

            setSelection(length);
        } catch (Exception e) {

        }
    }

    /**
     * Removes one indent level: two full-width spaces at the start of the cursor's line. A line
     * that does not start with them is left unchanged.
     */
    public void removeIndent() {
        int i = getSelectionStart();
        int i1;

        Editable editable = getText();
        if (editable != null) {
            i1 = EditTextHelper.findLineStart(this, i);
            String currentLineStr = EditTextHelper.getLineAt(this, i);
            if (currentLineStr.isEmpty() || !currentLineStr.startsWith("　　")) {
                return;
            }
            editable.replace(i1, i1 + 2, "");
        }
    }

    /**
     * align 0, 1 and 2 map to normal, centre and opposite. Any other value falls back to normal.
     * An empty range does nothing, and a reversed range is swapped first.
     */
    public void setAlignment(int start, int end, int align, long id, boolean insert) {
        if (start == end) {
            return;
        }
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        Editable editable = getText();
        if (editable != null) {
            Layout.Alignment paramAlignment = Layout.Alignment.ALIGN_NORMAL;
            switch (align) {
                case 0:
                    paramAlignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case 1:
                    paramAlignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case 2:
                    paramAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }
            NoteAlignmentSpan.MyStand paramAlignmentSpan = new NoteAlignmentSpan.MyStand(
                    paramAlignment);
            paramAlignmentSpan.setId(id);
            paramAlignmentSpan.setStart(start);
            paramAlignmentSpan.setEnd(end);
            try {

                // Removes any alignment span that touches the range first, so only one alignment
                // applies to these characters.
                NoteAlignmentSpan.MyStand[] alignmentSpan = editable.getSpans(start, end, NoteAlignmentSpan.MyStand.class);
                if (alignmentSpan != null) {
                    for (NoteAlignmentSpan.MyStand span : alignmentSpan) {
                        editable.removeSpan(span);
                    }
                }

                editable.setSpan(paramAlignmentSpan, start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                if (insert) {
                    setSelection(start, end);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts two full-width spaces at the start of the cursor's line. A blank line is always
     * indented. Checkbox, list, image, table and mind-map marker lines are skipped, and so are
     * lines inside a special range.
     */
    public void addIndent() {
        int i = getSelectionStart();
        int i1;

        Editable editable = getText();
        if (editable != null) {
            i1 = EditTextHelper.findLineStart(this, i);
            String currentLineStr = EditTextHelper.getLineAt(this, i);
            if (StringUtils.trimWhitespace(currentLineStr).isEmpty()) {
                try {
                    editable.insert(i1, "　　");
                } catch (Exception e) {

                }
                return;
            }
            if (currentLineStr.startsWith("[×]") || currentLineStr.startsWith("[√]") || currentLineStr.startsWith("ol、 ") || currentLineStr.startsWith("<img>") || currentLineStr.startsWith("</img>") || currentLineStr.startsWith("<table>") || currentLineStr.startsWith("</table>") || currentLineStr.startsWith("<mindMap>") || currentLineStr.startsWith("</mindMap>")) {
                return;
            }
            if (hasTitleSpanInRange(editable, i, currentLineStr.length() + i)) {
                return;
            }
            try {
                editable.insert(i1, "　　");
            } catch (Exception e) {

            }
        }
    }

    /**
     * Applies each saved style to the selection, in list order. An empty selection only shows a
     * message. A failure in one style skips to the next. The divider and small-title types use
     * only start.
     */
    public void applyStyles(int start, int end) {
        if (start == end) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.choose_text_for_style));
            return;
        } else if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        if (!CollectionUtils.isEmpty(noteStyles)) {
            for (NoteTextStyle style : (List<NoteTextStyle>) noteStyles) {
                if (style != null) {
                    int type = style.getSpanType();
                    int color = style.getTextColor();
                    int size = style.getTextSize();
                    int align = style.getAlignType();
                    long id = style.getId();
                    try {
                        switch (type) {
                            case 0:
                                applyBold(start, end, false);
                                break;
                            case 1:
                                applyTextColor(start, end, color, id, false);
                                break;
                            case 2:
                                setTextSize(start, end, size, id, false);
                                break;
                            case 3:
                                applyBgColor(start, end, color, id, false);
                                break;
                            case 4:
                                setAlignment(start, end, align, id, false);
                                break;
                            case 5:
                                applyUnderline(start, end, false);
                                break;
                            case 6:
                                setLineSmallTitleEnable(start);
                                break;
                            case 7:
                                applyItalicSpan(start, end, false);
                                break;
                            case 8:
                                applyStrikethrough(start, end, false);
                                break;
                            case 9:
                                try {
                                    insertLineDivider(start, color);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        } else {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.no_style_to_apply));
        }
    }

    /**
     * An empty range has the bold at the cursor removed. A range that already holds bold is left
     * as it is, as the markup walks that call this pass runs whose tags and span are already in
     * place. Otherwise the range is made bold.
     */
    public void setBoldStyle(int start, int end, boolean apply2, boolean notice) {
        Editable editable = getText();
        if (editable == null) {
            return;
        }
        if (start == end) {
            removeBoldSpan();
        } else {
            if (start > end) {
                int temp = start;
                start = end;
                end = temp;
            }
            if (hasBoldSpan(editable, start, end)) {
                return;
            }

            CharSequence formattedText = editable.subSequence(start, end);
            // apply2 means the range already includes "<b>" (3 characters) and "</b>" (4
            // characters).
            if (apply2) {
                // the range still holds the <b> and </b> tags, so the span covers only the text between them
                BoldStyleSpan boldStyleSpan = new BoldStyleSpan(Typeface.BOLD);
                try {
                    editable.setSpan(boldStyleSpan, start + 3, end - 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any tags already inside the selection are removed before it is wrapped again, so
                // tags never nest. For "abc" the new text is "<b>abc</b>", and the span covers
                // offsets 3 to 6.
                String formattedString = formattedText.toString();
                String prefix = "<b>";
                String suffix = "</b>";
                String cleanText = formattedString.replace(prefix, "");
                cleanText = cleanText.replace(suffix, "");
                formattedString = cleanText;
                SpannableStringBuilder rs = new SpannedText(prefix + formattedString + suffix);
                String result;
                BoldStyleSpan mySpan = new BoldStyleSpan(Typeface.BOLD);
                try {
                    rs.setSpan(mySpan, 3, rs.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    editable.replace(start, end, rs);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                result = editable.toString();
                // Text that contains an image block is parsed again after the replacement.
                if (result.contains("<img>") && result.contains("</img>")) {
                    loadFormattedText(result);
                }
            }

        }

    }

    /**
     * Replaces every checkbox marker in the whole note, not just the current line. All spans are
     * read before setText because setText drops them. They are then put back through restoreSpans.
     */
    public void toggleCheckMark(boolean paramBoolean) {
        Editable target = getText();
        if (target != null) {
            NoteBoldSpan[] noteBoldSpans = target.getSpans(0, target.length(), NoteBoldSpan.class);
            NoteItalicStyleSpan[] noteItalicStyleSpans = target.getSpans(0, target.length(), NoteItalicStyleSpan.class);
            NoteDelLineStyleSpan[] delLineStyleSpans = target.getSpans(0, target.length(), NoteDelLineStyleSpan.class);
            NoteUnderlineSpan[] noteUnderlineSpans = target.getSpans(0, target.length(), NoteUnderlineSpan.class);
            TextColorSpan[] textColorSpans = target.getSpans(0, target.length(), TextColorSpan.class);
            TextBgColorSpan[] textBgColorSpans = target.getSpans(0, target.length(), TextBgColorSpan.class);
            NoteAbsoluteSizeSpan[] noteAbsoluteSizeSpans = target.getSpans(0, target.length(), NoteAbsoluteSizeSpan.class);
            TitleBoldStyleSpan[] titleBoldStyleSpans = target.getSpans(0, target.length(), TitleBoldStyleSpan.class);
            TitleAbsoluteSizeSpan[] titleAbsoluteSizeSpans = target.getSpans(0, target.length(), TitleAbsoluteSizeSpan.class);
            NoteAlignmentSpan.MyStand[] noteAlignmentSpans = target.getSpans(0, target.length(), NoteAlignmentSpan.MyStand.class);
            ColorBarSpan[] cSpans = target.getSpans(0, target.length(), ColorBarSpan.class);

            String s1 = target.toString();
            String change;
            if (paramBoolean) {
                change = s1.replace("[×]", "[√]");
            } else {
                change = s1.replace("[√]", "[×]");
            }
            setText(change);
            loadFormattedText(getText().toString().trim());
            restoreSpans(getText().toString().trim(), getText(), titleBoldStyleSpans,
                    titleAbsoluteSizeSpans, noteAlignmentSpans, noteBoldSpans, noteItalicStyleSpans,
                    textColorSpans, textBgColorSpans, noteAbsoluteSizeSpans,
                    noteUnderlineSpans, delLineStyleSpans, cSpans);

        }
    }

    /**
     * Pauses only when activeLine is 0. Otherwise it returns -1 without calling the synthesizer.
     */
    public int pauseSpeech() {
        if (activeLine == 0) {
            return speechSynthesizer.pause();
        }
        return -1;
    }

    public void setBoldSelection() {
        applyBold(getSelectionStart(), getSelectionEnd(), true);
    }

    /**
     * Takes the next record from redoStack. Records whose content equals the current text would
     * change nothing, so they are skipped by recursing until a different record or an empty stack
     * is reached.
     */
    public void undo() {
        if (redoStack == null) redoStack = new Stack();

        if (!redoStack.empty()) {
            redoing = true;
            undoing = false;

            OptRecordPlus poped = (OptRecordPlus) redoStack.pop();

            if (poped != null && getText() != null) {
                SpannableStringBuilder target = (SpannableStringBuilder) getText();
                if (target != null && target.equals(poped.getContent())) {
                    undo();
                    return;
                }
            }

            restoreRecord(poped);
        } else {
            redoing = false;
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.nothing_to_redo));
        }
        undoing = false;
    }

    public void setStrikethroughSelection() {
        applyStrikethrough(getSelectionStart(), getSelectionEnd(), true);
    }

    /**
     * When several alignment spans exist, the last one returned decides. Null or span-free content
     * gives null.
     */
    public Layout.Alignment getAlignment2(Spanned content) {
        if (content == null) {
            return null;
        }
        NoteAlignmentSpan.MyStand[] spans = content.getSpans(0, content.length(), NoteAlignmentSpan.MyStand.class);
        if (spans == null || spans.length == 0) {
            return null;
        }
        return spans[spans.length - 1].getAlignment();
    }

    /**
     * Saves an undo snapshot first, then inserts a blank line before every non-empty line except
     * the first. Text-change handling is suppressed while this runs.
     */
    public void addParagraphSpacing() {
        try {
            Editable editable = getText();
            if (editable != null) {
                pushUndo(getSelectionStart(), copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ignoreTextChange = true;
        Editable editable = getText();
        if (editable != null) {
            String content = editable.toString();
            if (content.length() == 0) {
                return;
            }
            // drop the trailing line breaks
            for (int i = 0; i < content.length() && content.substring(content.length() - i - 1, content.length() - i).equals("\n"); i++) {
                editable.delete(editable.length() - 1, editable.length());
            }
            String trimmed = editable.toString();
            if (trimmed.length() == 0) {
                return;
            }
            // walk the lines from the end so that the offsets of earlier lines stay valid
            String[] lines = trimmed.split("\n");
            int position = trimmed.length() - 1;
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i];
                if (line.length() > 0 && position >= 0 && position < trimmed.length()) {
                    int lineStart = EditTextHelper.findLineStart(this, position);
                    // A line starting at offset 0 is the first line, so no blank line is added
                    // above it.
                    if (lineStart > 0) {
                        try {
                            editable.insert(lineStart, "\n");
                        } catch (Exception e) {
                        }
                    }
                }
                // Moves position back over this line and its line break, so that it lands inside
                // the previous line. For lines "ab" and "cd" in "ab\ncd", position goes from 4 to
                // 1.
                position = position - line.length() - 1;
            }
        }
        ignoreTextChange = false;
    }

    /**
     * An empty range removes the size span at the cursor instead of styling. When select is set,
     * the range is prepared first and stays selected afterwards.
     */
    public void setTextSize(int start, int end, int size, long id, boolean select) {
        if (start != end) {
            if (start > end) {
                int temp = start;
                start = end;
                end = temp;
            }
            Spannable editable = getText();
            if (editable != null) {
                if (select) {
                    pushUndoSnapshot();
                }
                NoteAbsoluteSizeSpan span = new NoteAbsoluteSizeSpan(size, true);
                span.setId(id);
                span.setStart(start);
                span.setEnd(end);
                try {
                    editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (select) {
                        setSelection(start, end);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        clearAbsoluteSize();
    }

    /**
     * Returns false for missing text, an empty pattern, or a pattern that does not compile; the
     * last case also shows a message. Otherwise it returns true, even with no matches. All matches
     * are collected before any edit, because editing while matching would shift the offsets. The
     * replacement is inserted as plain text, so "$1"-style group references are not expanded.
     */
    @Override
    public boolean replaceRegexAll(String regex, String replacement, boolean flag) {
        Editable editable = getText();
        if (editable == null) {
            return false;
        }
        if (MagpieStrings.isEmpty(regex)) {
            return false;
        }
        String content = editable.toString();
        Pattern pattern;
        try {
            pattern = Pattern.compile(regex);
        } catch (Exception e) {
            ToastHelper.showShortToast(getContext().getString(R.string.regex_invalid));
            return false;
        }
        Matcher matcher = pattern.matcher(content);
        List<MatchRange> ranges = new ArrayList<>();
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            int min = Math.min(start, end);
            int max = Math.max(start, end);
            String group = matcher.group();
            ranges.add(new MatchRange(min, max, group));
        }
        if (!ranges.isEmpty()) {
            // The styles are saved before the text is rewritten.
            saveNoteStyles();
            pushUndoSnapshot();
            ignoreTextChange = true;
            // replace from the last match so the earlier offsets stay valid
            for (int i = ranges.size() - 1; i >= 0; i--) {
                MatchRange range = ranges.get(i);
                editable.replace(range.start, range.end, replacement);
            }
            ignoreTextChange = false;
        }
        return true;
    }

    /**
     * Returns one shared Paint for dashed lines: 2 px wide, with 8 px dashes and 8 px gaps. It is
     * created once, and its colour is set again on every call from the night mode and the light
     * flag. Callers should not keep the colour across calls.
     */
    public Paint getDashPaint(boolean light) {
        if (dashPaint == null) {
            dashPaint = new Paint();
            dashPaint.setStyle(Paint.Style.STROKE);
            dashPaint.setStrokeWidth(2.0F);
            dashPaint.setAntiAlias(true);
            dashPaint.setPathEffect(new DashPathEffect(new float[]{8.0F, 8.0F}, 0.0F));
        }
        if (light) {
            dashPaint.setColor(nightMode ? ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_25_white)
                    : ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_25_pure_black));
        } else {
            dashPaint.setColor(nightMode ? ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_50_white)
                    : ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_50_pure_black));
        }
        return dashPaint;
    }

    public void setSmallTitle() {
        indentParagraphs(2);
    }

    public void setUnderlineSelection() {
        applyUnderline(getSelectionStart(), getSelectionEnd(), true);
    }

    /**
     * An empty keyword clears the highlights and returns 0. Keywords that equal a structural
     * marker, such as checkbox, list, image, table, mind-map or colour tags, also return 0 and are
     * never highlighted.
     */
    @Override
    public int findNext(String keyword, boolean useRegex) {
        if (TextUtils.isEmpty(keyword)) {
            clearSignColors();
            return 0;
        }
        if (!"[×]".equals(keyword) && !"[√]".equals(keyword) && !"ol、 ".equals(keyword) && !"• ".equals(keyword)
                && !"<img>".equals(keyword) && !"</img>".equals(keyword) && !"<table>".equals(keyword) && !"</table>".equals(keyword)
                && !"<mindMap>".equals(keyword) && !"</mindMap>".equals(keyword) && !"</c>".equals(keyword) && !"<c>".equals(keyword)) {
            if (useRegex) {
                return highlightRegex(keyword);
            }
            return highlightAll(keyword);
        }
        clearSignColors();
        return 0;
    }

    /**
     * 缩进段落
     * @param indentBlankCount 缩进空格字符个数，1单个空格，2两个空格
     */
    public void indentParagraphs(int indentBlankCount) {

        // 保存当前状态到撤回栈
        try {
            Editable editable = getText();
            if (editable != null) {
                pushUndo(getSelectionStart(), copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // 先去除各行的行首缩进
        trimBlankLines(false);

        // dirty marks a batch edit for the whole loop. The early returns below leave it set to
        // true.
        dirty = true;

        Editable editable = getText();
        if (editable != null) {
            String val = editable.toString();
            if (val.isEmpty()) {
                return;
            }

            // 统计末尾的换行
            int blankCount = 0;
            for (int i = 0; i < val.length(); i++) {
                String last = val.substring(val.length() - i - 1, val.length() - i);
                if (last.equals("\n")) {
                    blankCount++;
                } else {
                    break;
                }
            }

            // 去除末尾的换行
            for (int i = 0; i < blankCount; i++) {
                editable.delete(editable.length() - 1, editable.length());
            }

            val = editable.toString();
            if (val.isEmpty()) {
                return;
            }
            String[] lines = val.split("\n");

            // The lines are walked from last to first, so an insert or delete in a later line
            // never shifts the offsets of the earlier lines still to be processed. lineStartOffset
            // starts at the last character of the text. It moves back by the line length plus one
            // for its newline. For example, with "ab\ncd" (length 5), it starts at 4 for "cd" and
            // then moves to 4-2-1=1 for "ab".
            int lineStartOffset = val.length() - 1;
            for (int i = lines.length - 1 ; i >= 0; i--) {
                String line = lines[i];
                // An empty line is skipped, but the offset still moves back by 1 for its newline
                // at the bottom of the loop.
                if (!line.isEmpty()) {
                    if (lineStartOffset >= 0 && lineStartOffset < val.length()) {

                        int startIdx = EditTextHelper.findLineStart(this, lineStartOffset);

                        // A line that is only whitespace takes the else branch and is replaced
                        // outright by the indent.
                        int trimLen = StringUtils.trimWhitespace(line).length();
                        if (trimLen > 0) {

                            //排除待办、有序列表、无序列表、图片、表格、思维导图和受保护的区域，不要缩进
                            if (!line.startsWith("[×]") && !line.startsWith("[√]")
                                    && !line.startsWith("ol、 ") && !line.startsWith("• ")
                                    && !line.startsWith("<img>") && !line.startsWith("</img>")
                                    && !line.startsWith("<table>") && !line.startsWith("</table>")
                                    && !line.startsWith("<mindMap>") && !line.startsWith("</mindMap>")
                                    && !hasTitleSpanInRange(editable, lineStartOffset, lineStartOffset + line.length())
                            ) {
                                // A four-character full-width indent is cut to two characters.
                                // That indent is left by some other path, since trimBlankLines has
                                // already removed leading indents.
                                if (line.startsWith("　　　　")) {
                                    // 四格缩进的段落删去两格
                                    editable.delete(startIdx, startIdx + 2);
                                } else if (!line.startsWith(indentBlankCount == 1 ? "　" : "　　")) {
                                    try {
                                        editable.insert(startIdx, indentBlankCount == 1 ? "　" : "　　");
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {
                            int endIdx = startIdx + line.length();
                            // 只含空白的行替换为缩进
                            editable.replace(startIdx, endIdx, indentBlankCount == 1 ? "　" : "　　");
                        }

                    }
                }

                // The -1 accounts for the newline that split removed. It must run even for skipped
                // lines, or every earlier offset goes wrong.
                lineStartOffset = lineStartOffset - line.length() - 1;
            }
        }

        dirty = false;

    }

    /**
     * 添加红色字体
     *
     * @param flag  为 true 时选中内容已带有标记，不再添加标记
     * @param clear 选中内容已有红色字体时是否提示
     */
    public void applyRedColor(final int start, final int end, int color, boolean flag, boolean clear) {
        Editable editable = this.getText();
        if (null != editable) {
            if (start != end) {
                // 如果选取的光标位置不一样，则可能有选择内容
                int selectStartTemp = start;
                int selectEndTemp = end;
                if (start > end) {
                    // 让选取的起始位置总是在结束位置之前
                    selectStartTemp = end;
                    selectEndTemp = start;
                }

                boolean hasRedSpan = hasRedSpan(editable, selectStartTemp, selectEndTemp);
                if (hasRedSpan) {
                    if (clear) {
                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.cannot_clear_style_of_mark));
                    }
                    return;
                }

                CharSequence cs = editable.subSequence(selectStartTemp, selectEndTemp);
                // When flag is true, the selected text is expected to already hold the 3-char
                // "<c>" and 4-char "</c>". The span therefore covers builder.length()-4 minus 3
                // characters. A selection shorter than 7 characters would give a span end before
                // its start.
                if (flag) {
                    SpannableStringBuilder builder = new SpannedText(cs);
                    RedForegroundColorSpan fcs = new RedForegroundColorSpan(color);
                    builder.setSpan(fcs, 3, builder.length() - 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    try {
                        editable.replace(selectStartTemp, selectEndTemp, builder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Tags inside the selection are stripped first so tags do not nest. For
                    // example, "a<c>b</c>" becomes "<c>ab</c>", and the span then covers offsets 3
                    // to 5.
                    String curStr = cs.toString().replace("<c>", "").replace("</c>", "");
                    SpannableStringBuilder builder = new SpannedText("<c>" + curStr + "</c>");

                    RedForegroundColorSpan fcs = new RedForegroundColorSpan(color);
                    builder.setSpan(fcs, 3, builder.length() - 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    try {
                        editable.replace(selectStartTemp, selectEndTemp, builder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // When images are present, replacing the text does not rebuild them, so the
                    // whole formatted text is loaded again.
                    if (editable.toString().contains("<img>") && editable.toString().contains("</img>")) {
                        // 重新加载文本
                        loadFormattedText(editable.toString());
                    }
                }
            } else {
                // 没有选取内容，移除选择的颜色
                removeRedMark();
            }
        }
    }

    @Override
    public boolean bringPointIntoView(int offset) {
        // Suppresses the framework's auto-scroll to the cursor while formatting is pending, so a
        // reformat does not make the view jump.
        if (formatPending) return false;
        return super.bringPointIntoView(offset);
    }

    @Override
    public boolean isRegular() {
        return isReadOnly;
    }

    /**
     * 查询文字位置，忽略大小写
     */
    public int findTextIndex(String target) {
        int idx = -1;
        if (TextUtils.isEmpty(target)) {
            return idx;
        }

        // 忽略特殊标记
        if ("[×]".equals(target)) {
            return idx;
        }
        if ("[√]".equals(target)) {
            return idx;
        }
        if ("ol、 ".equals(target)) {
            return idx;
        }
        if ("• ".equals(target)) {
            return idx;
        }
        if ("<img>".equals(target)) {
            return idx;
        }
        if ("</img>".equals(target)) {
            return idx;
        }
        if ("<table>".equals(target)) {
            return idx;
        }
        if ("</table>".equals(target)) {
            return idx;
        }
        if ("<mindMap>".equals(target)) {
            return idx;
        }
        if ("</mindMap>".equals(target)) {
            return idx;
        }
        if ("</c>".equals(target)) {
            return idx;
        }
        if ("<c>".equals(target)) {
            return idx;
        }

        Editable editable = this.getText();
        if (null != editable) {
            //全文，且文字全小写
            String text = editable.toString().toLowerCase();

            // The copy is identical to text. The contains check and the indexOf both give the
            // first match.
            String fullTextCopy = text.substring(0);

            target = target.toLowerCase();

            if (fullTextCopy.contains(target)) {
                idx = text.indexOf(target, 0);
            }
        }

        return idx;
    }

    /**
     * Puts a space between runs of CJK ideographs (U+4E00–U+9FA5) and ASCII letters or digits, in
     * both orders. For example, "中文abc测试" becomes "中文 abc 测试". Styles are saved before setText and
     * restored after, because setText drops all spans.
     */
    public void spaceOutChineseAndLatin() {
        Editable editable = this.getText();
        saveNoteStyles();
        if (editable != null) {
            String content = editable.toString();
            String newContent;
            if (!content.isEmpty()) {
                newContent = content.replaceAll("([\\u4e00-\\u9fa5]+)([\\da-zA-Z]+)", "$1 $2")
                        .replaceAll("([\\da-zA-Z]+)([\\u4e00-\\u9fa5]+)", "$1 $2");
                setText(newContent);
                loadFormattedText(newContent);
                applyMarkupTags(newContent);
                restoreStyles();
            }
        }
    }

    public void underlineSelection() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        applyUnderline(start, end, true);
    }

    @Override
    public int clearSpans(Spannable sp) {
        int start = -1;
        if (sp != null) {
            int length = sp.length();
            // 移除搜索标记的文字颜色
            SignForegroundColorSpan[] spans = sp.getSpans(0, length, SignForegroundColorSpan.class);
            for (SignForegroundColorSpan span : spans) {
                if (start <= 0) {
                    start = sp.getSpanStart(span);
                }
                sp.removeSpan(span);
            }
            // 需要移除衍生的文字背景色
            SignBackgroundColorSpan[] backgroundColorSpansPlus = sp.getSpans(0, sp.length(), SignBackgroundColorSpan.class);
            for (SignBackgroundColorSpan backgroundColorSpanPlus : backgroundColorSpansPlus) {
                sp.removeSpan(backgroundColorSpanPlus);
            }
        }

        return start;
    }

    /**
     * 获取选区内的字体大小，没有则返回默认字体大小
     */
    public int getFontSizeAt(int start, int end) {
        int size = PreferenceUtils.getIntOrDefault("sp_key_of_note_last_choose_font_size"
                , PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18));

        if (start != end) {
            if (start > end) {
                // 让选取的起始位置总是在结束位置之前
                int tempStart = start;
                int tempEnd = end;
                start = tempEnd;
                end = tempStart;
            }
            Spanned editable = this.getText();
            if (editable != null) {
                NoteAbsoluteSizeSpan[] spans = editable.getSpans(start, end, NoteAbsoluteSizeSpan.class);
                if (spans != null && spans.length > 0) {
                    return spans[0].getSize();
                }
            }
        }
        return size;
    }

    /**
     * 移除空行
     */
    public void removeEmptyLines() {

        // 保存当前状态到撤回栈
        try {
            Editable editable = getText();
            if (editable != null) {
                pushUndo(getSelectionStart(), copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dirty = true;

        Editable editable = this.getText();
        if (editable != null) {
            // Works on layout lines, which are visual lines, not paragraphs. It returns early,
            // leaving dirty true, if the view has not been laid out yet.
            Layout layout = getLayout();
            if (null == layout) {
                return;
            }
            int lineCount = layout.getLineCount();
            // The loop goes from bottom to top, so deleting a line never invalidates the start
            // offsets of the lines above it.
            for (int i = lineCount - 1; i >= 0; i--) {
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                CharSequence cs = editable.subSequence(lineStart, lineEnd);
                String val = cs.toString();
                if (stripWhitespace(val).length() == 0) {
                    editable.delete(lineStart, lineEnd);
                }
            }
        }

        dirty = false;

    }

    /**
     * Gives a background colour to the selection, replacing older background spans. With
     * noteStyles set, an undo state is saved and the selection is restored afterwards.
     */
    public void applyBgColor(int start, int end, int color, long noteId, boolean noteStyles) {
        if (start != end) {
            // 如果选取的光标位置不一样，则可能有选择内容
            int selectStartTemp = start;
            int selectEndTemp = end;
            if (start > end) {
                // 让选取的起始位置总是在结束位置之前
                selectStartTemp = end;
                selectEndTemp = start;
            }
            Editable editable = getText();
            if (editable != null) {

                if (noteStyles) pushUndoSnapshot();

                // 先移除选取内部的背景色
                TextBgColorSpan[] spans = editable.getSpans(selectStartTemp, selectEndTemp, TextBgColorSpan.class);
                if (spans != null) {


                    for (TextBgColorSpan span : spans) {

                        int spanStart = span.getStart();
                        int spanEnd = span.getEnd();

                        if (spanStart > spanEnd) {
                            // 让选取的起始位置总是在结束位置之前
                            int tempStart = spanStart;
                            int tempEnd = spanEnd;
                            spanStart = tempEnd;
                            spanEnd = tempStart;
                        }

                        // The second operand tests the span end against the selection end, and the
                        // first tests the selection start against the span start, so the removed
                        // spans are those that start before the selection and end inside it.
                        if (selectStartTemp >= spanStart && spanEnd <= selectEndTemp) {
                            editable.removeSpan(span);
                        }

                    }
                }

                TextBgColorSpan span = new TextBgColorSpan(color);
                span.setId(noteId);
                span.setStart(selectStartTemp);
                span.setEnd(selectEndTemp);
                try {
                    editable.setSpan(span, selectStartTemp, selectEndTemp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (noteStyles) {
                        setSelection(selectStartTemp, selectEndTemp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 没有选取内容，移除选择的背景色
            removeBgColorAtSelection();
        }
    }

    /**
     * Ctrl+Shift+D: inserts a styled copy of the cursor's line next to it; the cursor keeps its
     * place in the lower of the two lines.
     */
    private void handleCtrlShiftD() {
        Editable editable = getText();
        if (editable == null) {
            return;
        }
        try {
            int lineStart = EditTextHelper.getLineStart(this);
            int offset = getSelectionStart() - lineStart;
            Spanned line = (Spanned) EditTextHelper.getCurrentLineSequence(this);
            pushUndoSnapshot();
            editable.insert(lineStart, copyStyledText(line, true));
            setSelection(lineStart + line.length() + 1 + offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ctrl+K: deletes from the cursor to the end of its line, keeping the line break. Nothing is
     * deleted while text is selected.
     */
    private void handleCtrlK() {
        Editable editable = getText();
        int start = getSelectionStart();
        if (editable == null || start < 0 || start != getSelectionEnd()) {
            return;
        }
        int end = start;
        while (end < editable.length() && editable.charAt(end) != '\n') {
            end++;
        }
        if (end > start) {
            pushUndoSnapshot();
            editable.delete(start, end);
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Ctrl shortcuts. Cases that return true consume the key. Ctrl+K and, when nothing is
        // copied, Ctrl+X still fall through to the default handling.
        if (event.isCtrlPressed()) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_F:
                    if (event.isShiftPressed()) {
                        // 设置样式
                        EditTextHelper.showEditorActionDialog(this, (BaseActivity) activityRef.get());
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_TAB:
                    // 添加首行缩进
                    try {
                        addIndent();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return true;

                case KeyEvent.KEYCODE_A:
                    if (event.isShiftPressed()) {
                        EventUtils.post(new ChooseBgColorEvent(false));
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_B:
                    if (event.isShiftPressed()) {
                        EventUtils.post(new ChooseBgColorEvent(true));
                    } else {
                        // 添加加粗样式
                        try {
                            setBoldSelection();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_C:
                    if (event.isShiftPressed()) {
                        // 选择文字颜色
                        EventUtils.post(new ColorCodeEvent());
                    } else {
                        copySelection();
                    }
                    return true;

                case KeyEvent.KEYCODE_D:
                    if (event.isShiftPressed()) {
                        handleCtrlShiftD();
                    } else {
                        clearLineStyles();
                    }
                    return true;

                case KeyEvent.KEYCODE_I:
                    // 添加倾斜样式
                    try {
                        applyItalicSpan(getSelectionStart(), getSelectionEnd(), true);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return true;

                case KeyEvent.KEYCODE_J:
                    selectCurrentItem(false);
                    return true;

                case KeyEvent.KEYCODE_K:
                    handleCtrlK();
                    break;

                case KeyEvent.KEYCODE_L:
                    if (event.isShiftPressed()) {
                        EventUtils.post(new ChooseGapLineEvent());
                    } else {
                        try {
                            insertLineDivider(getSelectionStart(), PreferenceUtils.getIntOrDefault("sp_key_of_last_gap_line_color", getCurrentTextColor()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_R:
                    // 查询和替换
                    EventUtils.post(new FindAndReplaceEvent());
                    return true;

                case KeyEvent.KEYCODE_S:
                    // 保存笔记
                    EventUtils.post(new SaveEvent());
                    return true;

                case KeyEvent.KEYCODE_T:
                    if (event.isShiftPressed()) {
                        toggleTodo();
                    } else {
                        // 添加当前时间
                        EditTextHelper.insertTimeText(this, false);
                    }
                    return true;

                case KeyEvent.KEYCODE_U:
                    if (event.isShiftPressed()) {
                        selectCurrentLine();
                    } else {
                        // 添加下划线样式
                        try {
                            underlineSelection();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_V:
                    // 粘贴
                    try {
                        pasteFromClipboard();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;

                case KeyEvent.KEYCODE_W:
                    try {
                        selectCurrentItem(true);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return true;

                case KeyEvent.KEYCODE_X:
                    // 剪切选中文本
                    if (copySelection()) {
                        deleteSelection();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_Y:
                    try {
                        undo();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return true;

                case KeyEvent.KEYCODE_Z:
                    if (event.isShiftPressed()) {
                        undo();
                    } else {
                        undo2();
                    }
                    return true;

                default:
                    break;
            }
        } else if (event.isShiftPressed() && event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
            // 减少首行缩进
            try {
                removeIndent();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            // 分发触摸事件出错时不崩溃
            e.printStackTrace();
            // The exception is swallowed and the event is reported as handled, so a failure in the
            // text view's touch handling does not crash the editor.
            return true;
        }
    }

    @Override
    public int indexOfMatch(String text, boolean scroll) {
        int idx = -1;
        if (TextUtils.isEmpty(text)) {
            return idx;
        }

        // 忽略特殊标记
        if ("[×]".equals(text)) {
            return idx;
        }
        if ("[√]".equals(text)) {
            return idx;
        }
        if ("ol、 ".equals(text)) {
            return idx;
        }
        if ("• ".equals(text)) {
            return idx;
        }
        if ("<img>".equals(text)) {
            return idx;
        }
        if ("</img>".equals(text)) {
            return idx;
        }
        if ("<table>".equals(text)) {
            return idx;
        }
        if ("</table>".equals(text)) {
            return idx;
        }
        if ("<mindMap>".equals(text)) {
            return idx;
        }
        if ("</mindMap>".equals(text)) {
            return idx;
        }
        if ("</c>".equals(text)) {
            return idx;
        }
        if ("<c>".equals(text)) {
            return idx;
        }

        if (scroll) {
            idx = findNextMatch(text);
        } else {
            idx = findNext(text);
        }
        return idx;
    }

    /**
     * 视图刷新
     */
    public void refreshText() {
        // 满足版本条件或长度超过20000时不刷新
        if (SdkVersionUtils.isAndroid11OrLater() || length() > 20000) {
            return;
        }
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            // 只有未选中内容才进行刷新
            try {
                setText(getText());
                setSelection(start, end);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every ASCII space. Full-width spaces used as indents are kept. Styles are saved and
     * restored around setText.
     */
    public void removeSpaces() {
        Editable editable = this.getText();
        saveNoteStyles();
        if (editable != null) {
            String content = editable.toString();
            String newContent;
            if (!content.isEmpty()) {
                newContent = content.replace(" ", "");
                setText(newContent);
                loadFormattedText(newContent);
                applyMarkupTags(newContent);
                restoreStyles();
            }
        }
    }

    /**
     * 添加文字颜色
     *
     * @param noteId     noteId
     * @param noteStyles 是否针对笔记样式处理
     */
    public void applyTextColor(int start, int end, int color, long noteId, boolean noteStyles) {
        if (start != end) {
            // 如果选取的光标位置不一样，则可能有选择内容
            int selectStartTemp = start;
            int selectEndTemp = end;
            if (start > end) {
                // 让选取的起始位置总是在结束位置之前
                selectStartTemp = end;
                selectEndTemp = start;
            }

            Editable editable = getText();
            if (editable != null) {

                if (noteStyles) pushUndoSnapshot();

                // 先移除选取内部的文字颜色
                TextColorSpan[] spans = editable.getSpans(selectStartTemp, selectEndTemp, TextColorSpan.class);
                if (spans != null) {
                    for (TextColorSpan span : spans) {

                        int spanStart = span.getStart();
                        int spanEnd = span.getEnd();

                        if (spanStart > spanEnd) {
                            // 让选取的起始位置总是在结束位置之前
                            int tempStart = spanStart;
                            int tempEnd = spanEnd;
                            spanStart = tempEnd;
                            spanEnd = tempStart;
                        }

                        if (selectStartTemp >= spanStart && spanEnd <= selectEndTemp) {
                            editable.removeSpan(span);
                        }

                    }
                }

                TextColorSpan span = new TextColorSpan(color);
                span.setId(noteId);
                span.setStart(selectStartTemp);
                span.setEnd(selectEndTemp);
                try {
                    editable.setSpan(span, selectStartTemp, selectEndTemp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (noteStyles) {
                        setSelection(selectStartTemp, selectEndTemp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 没有选取内容，移除选择的颜色
            removeTextColorAtSelection();
            // 移除红色字体
            removeRedMark();
        }
    }

    // 去除各行行首缩进，并保存撤回状态
    public void trimBlankLinesAll() {
        trimBlankLines(true);
    }

    /**
     * 应用下划线
     *
     * @param noteStyles 是否针对笔记样式处理
     */
    public void applyUnderline(int start, int end, boolean noteStyles) {
        if (start != end) {
            // 如果选取的光标位置不一样，则可能有选择内容
            int selectStartTemp = start;
            int selectEndTemp = end;
            if (start > end) {
                // 让选取的起始位置总是在结束位置之前
                selectStartTemp = end;
                selectEndTemp = start;
            }
            Spannable editable = getText();
            if (editable != null) {

                if (noteStyles) pushUndoSnapshot();

                if (noteStyles && removeUnderlineInRange(selectStartTemp, selectEndTemp)) {
                    return;
                }

                NoteUnderlineSpan span = new NoteUnderlineSpan();
                span.setStart(selectStartTemp);
                span.setEnd(selectEndTemp);
                try {
                    editable.setSpan(span, selectStartTemp, selectEndTemp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (noteStyles) {
                        setSelection(selectStartTemp, selectEndTemp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!removeUnderlineInRange(start, end)) {
                if (noteStyles) {
                    ToastHelper.showShortToast(ResourceUtils.getString(R.string.underline_nothing_to_remove));
                }
            }
        }
    }

    /**
     * 移除光标处的加粗效果及其标记
     */
    public void removeBoldSpan() {
        // Uses the cursor only. Each bold span found there is removed along with its surrounding
        // 3-char opening tag and 4-char closing tag. The text in between is put back as plain
        // text.
        int start = getSelectionStart();
        int end = start;

        Editable editable = this.getText();
        if (editable != null) {

            BoldStyleSpan[] spans = editable.getSpans(start, end, BoldStyleSpan.class);
            if (spans != null) {
                // Replacing text shifts the offsets of later spans. Each span's offsets are read
                // again from editable before its own replace.
                for (BoldStyleSpan span : spans) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    CharSequence cs = editable.subSequence(spanStart, spanEnd);
                    editable.removeSpan(span);
                    // Offsets assume the bold tags sit right next to the span. A span at the start
                    // of the text would give a negative index.
                    editable.replace(spanStart - 3, spanEnd + 4, cs.toString());
                }
            }
        }
    }

    /**
     * Strips the leading indent of every layout line, bottom to top, so deletions do not shift
     * lines not yet handled. An undo state is pushed only when undo is true. The method returns
     * early, leaving dirty true, if there is no layout.
     */
    public void trimBlankLines(boolean undo) {

        try {
            Editable editable = getText();
            if (editable != null && undo) {
                pushUndo(getSelectionStart(), copyStyledText(editable, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 去除行首缩进
        dirty = true;

        Editable editable = this.getText();
        if (editable != null) {
            Layout layout = getLayout();
            if (null == layout) {
                return;
            }
            int lineCount = layout.getLineCount();
            for (int i = lineCount - 1; i >= 0; i--) {
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                CharSequence cs = editable.subSequence(lineStart, lineEnd);
                if (cs.length() > 0) {
                    CharSequence indent = EditTextHelper.getLeadingIndent(cs, 0, cs.length());
                    int indentLength = indent.length();
                    if (indentLength > 0) {
                        editable.delete(lineStart, lineStart + indentLength);
                    }
                }
            }

        }

        dirty = false;

    }

    public int getSearchSignIndex(String text) {
        // With search marking disabled in settings, 0 is returned without marking anything.
        if (!PreferenceUtils.getBoolean2("sp_key_of_is_enable_search_sign", true)) {
            return 0;
        }
        return findNext(text, false);
    }

    /**
     * 获取所有标题，按位置排序
     */
    public List<NoteTitleEntity> getAllTitles() {
        Editable ed = this.getText();
        if (ed != null) {
            int length = ed.length();

            TitleBoldStyleSpan[] spans = ed.getSpans(0, length, TitleBoldStyleSpan.class);
            if (spans != null) {
                List<NoteTitleEntity> titles = new ArrayList<>();
                for (TitleBoldStyleSpan span : spans) {
                    int start = ed.getSpanStart(span);
                    int end = ed.getSpanEnd(span);
                    if (start > end) {
                        int temp = start;
                        start = end;
                        end = temp;
                    }
                    CharSequence cs = ed.subSequence(start, end);
                    String content = cs.toString();
                    titles.add(new NoteTitleEntity(content, start, end));
                }

                Collections.sort(titles, new Comparator<NoteTitleEntity>() {
                    @Override
                    public int compare(NoteTitleEntity t1, NoteTitleEntity t2) {
                        if (t1.getStart() == t2.getStart()) return 0;

                        return t1.getStart() > t2.getStart() ? 1 : -1;
                    }
                });
                return titles;
            }
        }
        return null;
    }

    public CharSequence getCurLineSeq() {
        return EditTextHelper.getCurrentLineSequence(this);
    }

    public String getCurLineText() {
        return EditTextHelper.getCurrentLine(this);
    }

    @Override
    public int[] getFirstSearchSpanIndex() {
        Editable editable = this.getText();
        if (editable != null) {
            int length = editable.length();
            SignForegroundColorSpan[] spans = editable.getSpans(0, length, SignForegroundColorSpan.class);
            // getSpans gives no order by position, so the "first" span is whichever one is
            // returned first, not always the earliest in the text. The min and max guard against a
            // reversed span.
            if (spans.length > 0) {
                SignForegroundColorSpan span = spans[0];
                int start = editable.getSpanStart(span);
                int end = editable.getSpanEnd(span);
                return new int[]{Math.min(start, end), Math.max(start, end)};
            }
        }
        return null;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * Returns the newest undo snapshot that differs from the current text. Returns null when there
     * is no stack, the stack is empty, a null record is popped, or the view has no text.
     */
    public SpannableStringBuilder getLastContent(){
        if(undoStack == null) {
            return null;
        }
        // An empty stack means there is nothing left to undo.
        if (undoStack.empty()) {
            // 到头了
            return null;
        }
        // Popping here removes the record for good, including the ones skipped below as equal to
        // the current text.
        OptRecordPlus lastOptRecord = (OptRecordPlus) undoStack.pop();
        // A null entry on the stack is treated the same as reaching the bottom.
        if (lastOptRecord == null) {
            // 到头了
            return null;
        }
        if (getText() != null) {
            // The cast assumes the editable buffer is a SpannableStringBuilder; equals then
            // compares the current text with the snapshot stored in the popped record.
            SpannableStringBuilder text = (SpannableStringBuilder) getText();

            SpannableStringBuilder contentLast = lastOptRecord.getContent();
            if(text != null && text.equals(contentLast)) {
                // A snapshot identical to what is on screen would make undo look like it did
                // nothing, so that record is discarded and the next older one is tried. The
                // recursion ends when the stack empties or a differing snapshot is found.
                return getLastContent();
            }else{
                return contentLast;
            }
        }
        return null;
    }

    @Override
    public String getLastSearchWord() {
        return lastSearchWord;
    }

    /**
     * Lazily creates one shared click listener for mind-map image spans and reuses it on later
     * calls. The listener captures this view, so it must not outlive it.
     */
    public IndexedClickableSpan.OnSpanClickListener getMindMapSpanClickListener() {
        if (checkListener == null) {
            checkListener = new IndexedClickableSpan.OnSpanClickListener() {
                @Override
                public void onSpanClick(View view, final int selStart, final int selEnd) {
                    Spanned spanned = getText();
                    if (spanned == null) {
                        return;
                    }
                    //防止重复点击
                    FixSelectionEditTextPlus.this.setEnabled(false);
                    // Only the first MediaImageSpan overlapping the tapped range is acted on. Its
                    // current start and end are captured now, so later menu actions use these
                    // offsets even if the text changes before the dialog is answered.
                    final MediaImageSpan[] spans = spanned.getSpans(selStart, selEnd, MediaImageSpan.class);
                    if (spans != null && spans.length > 0) {
                        final MediaImageSpan span = spans[0];
                        final int start = spanned.getSpanStart(span);
                        final int end = spanned.getSpanEnd(span);
                        KeyboardUtils2.hideSoftInputForView(FixSelectionEditTextPlus.this);
                        //可编辑状态
                        if (isCursorVisible()) {
                            ((BaseActivity) activityRef.get()).showListDialog(getContext().getString(R.string.operation), false, true, new String[]{ResourceUtils.getString(R.string.edit), ResourceUtils.getString(R.string.rehabilitate),
                                            ResourceUtils.getString(R.string.merge_with_last_item),
                                            ResourceUtils.getString(R.string.move_down_one_line),
                                            ResourceUtils.getString(R.string.cut),
                                            ResourceUtils.getString(R.string.add_new_line_ahead),
                                            ResourceUtils.getString(R.string.add_new_line_tail),
                                            ResourceUtils.getString(R.string.save_to_gallary),
                                            ResourceUtils.getString(R.string.share),
                                            ResourceUtils.getString(R.string.change_mind_map_id),
                                            ResourceUtils.getString(R.string.remove)},
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The case numbers must match the order of the item
                                            // array above. Inserting or reordering a menu string
                                            // without renumbering these cases makes a tap run the
                                            // wrong action.
                                            switch (which) {
                                                case 0:
                                                    //编辑
                                                    long id = span.getTimestamp();
                                                    EventBus.getDefault().post(new EditMindMapImageEvent(span.getDisplayName(), id, start, end));
                                                    break;
                                                case 1:
                                                    // The preview index is looked up by matching the
                                                    // span's display name against imagePaths.
                                                    MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(span.getDisplayName()), false);

                                                    break;
                                                case 2:
                                                    //删除上一项
                                                    mergeWithPreviousItemAt(start);
                                                    break;
                                                case 3:
                                                    //和下一项换位置
                                                    moveLineDownAt(start);
                                                    break;
                                                case 4:
                                                    //裁剪
                                                    long id2 = span.getTimestamp();
                                                    EventBus.getDefault().post(new CropMindMapImageEvent(span.getDisplayName(), id2, start, end));
                                                    break;
                                                case 5:
                                                    try {
                                                        Editable text = getText();
                                                        if (text != null) {
                                                            // Inserting at start pushes the image down one line,
                                                            // and the caret is left on the new empty line before
                                                            // it.
                                                            text.insert(start, "\n");
                                                        }
                                                        setSelection(start);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (isFocusable()) {
                                                        KeyboardUtils2.showSoftInput(FixSelectionEditTextPlus.this);
                                                    }
                                                    break;
                                                case 6:
                                                    try {
                                                        Editable text = getText();
                                                        if (text != null) {
                                                            // After inserting at end, end + 1 places the caret
                                                            // just past the new newline, on the fresh line below
                                                            // the image.
                                                            text.insert(end, "\n");
                                                            setSelection(end + 1);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (isFocusable()) {
                                                        KeyboardUtils2.showSoftInput(FixSelectionEditTextPlus.this);
                                                    }
                                                    break;
                                                case 7:
                                                    //保存到相册
                                                    if (ShareImageUtils.saveImageFromPath(getContext(), span.getDisplayName()) != null) {
                                                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.saved_to_photo_album));
                                                    }
                                                    break;
                                                case 8: {
                                                    //分享
                                                    String path = span.getDisplayName();
                                                    try {
                                                        ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(R.string.share), new File(path));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.share_file_not_exists));
                                                    }
                                                    break;
                                                }
                                                case 9:
                                                    //修改导图id
                                                    long id3 = span.getTimestamp();
                                                    EventBus.getDefault().post(new MindMapChangeIDEvent(span.getFileName(), id3, start, end));
                                                    break;
                                                case 10: {
                                                    String path = span.getDisplayName();
                                                    Editable text = getText();
                                                    if (text != null) {
                                                        // The span is detached before its characters are
                                                        // deleted, so the deletion does not leave a span
                                                        // over an empty range.
                                                        text.removeSpan(span);
                                                        try {
                                                            // A failed replace is only logged; the file deletion
                                                            // below still runs.
                                                            text.replace(start, end, "");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Removing the item also deletes the backing file.
                                                        // The success toast appears only when File.delete
                                                        // reports true.
                                                        boolean delete = new File(path).delete();
                                                        if (delete) {
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_delete_success));
                                                        }
                                                    }
                                                }
                                                // This break belongs to case 10, after its block
                                                // closes.
                                                break;
                                            }
                                        }
                                    });
                            //不可编辑状态
                        } else {
                            ((BaseActivity) activityRef.get()).showListDialog(getContext().getString(R.string.operation), false, new String[]{ResourceUtils.getString(R.string.edit), ResourceUtils.getString(R.string.rehabilitate), ResourceUtils.getString(R.string.save_to_gallary), ResourceUtils.getString(R.string.share)}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Read-only menu: four items, so which is 0 to 3 and maps to
                                    // edit, preview, save and share in that order.
                                    switch (which) {
                                        case 0: {
                                            long id = span.getTimestamp();
                                            EventBus.getDefault().post(new EditMindMapImageEvent(span.getDisplayName(), id, start, end));
                                            break;
                                        }
                                        case 1: {
                                            //查看大图
                                            MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(span.getDisplayName()), false);
                                            break;
                                        }
                                        case 2:
                                            //保存到相册
                                            if (ShareImageUtils.saveImageFromPath(getContext(), span.getDisplayName()) != null) {
                                                ToastHelper.showShortToast(ResourceUtils.getString(R.string.saved_to_photo_album));
                                            }
                                            break;
                                        case 3: {
                                            //分享
                                            String path = span.getDisplayName();
                                            try {
                                                ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(R.string.share), new File(path));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ToastHelper.showShortToast(ResourceUtils.getString(R.string.share_file_not_exists));
                                            }
                                            break;
                                        }
                                    }
                                }
                            });
                        }
                    }

                    //防止重复点击
                    FixSelectionEditTextPlus.this.post(new Runnable() {
                        @Override
                        public void run() {
                            FixSelectionEditTextPlus.this.setEnabled(true);
                        }
                    });
                }
            };
        }
        return checkListener;
    }

    /**
     * Lazily creates one shared listener for attachment image spans. Like the mind-map listener,
     * the menu positions below are tied to the order of the string arrays.
     */
    public PositionClickableSpan.OnPositionClickListener getOnPhotoSpanClickListener() {
        if (photoSpanClickListener == null) {
            photoSpanClickListener = new PositionClickableSpan.OnPositionClickListener() {

                @Override
                public void onPositionClick(View view, final int selStart, final int selEnd) {
                    Spanned spanned = getText();
                    if (spanned != null) {
                        //防止重复点击
                        FixSelectionEditTextPlus.this.setEnabled(false);

                        // Only the first AttachmentImageSpan in the tapped range is used. Its
                        // bounds are captured before the dialog opens.
                        final AttachmentImageSpan[] spans = spanned.getSpans(selStart, selEnd, AttachmentImageSpan.class);
                        if (spans != null && spans.length > 0) {
                            KeyboardUtils2.hideSoftInputForView(FixSelectionEditTextPlus.this);
                            final AttachmentImageSpan span = spans[0];
                            final int start = spanned.getSpanStart(span);
                            final int end = spanned.getSpanEnd(span);

                            // When this preference is false, a tap opens the preview directly and
                            // skips the menu. The view is re-enabled at once because no dialog is
                            // shown.
                            if (!PreferenceUtils.getBoolean2("sp_key_of_is_click_see_big_img", true)) {
                                //点击直接查看大图
                                MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(span.getFileName()), false);
                                FixSelectionEditTextPlus.this.setEnabled(true);
                                return;
                            }

                            //可编辑状态
                            if (isCursorVisible()) {
                                BaseActivity activity = (BaseActivity) activityRef.get();
                                // The result is computed once and reused. It picks the label of
                                // menu item 9 and, in the read-only branch, whether a fourth item
                                // exists at all.
                                final Result scanResult = BarcodeImageDecoder.decodeFile(span.getFileName());
                                activity.showListDialog(getContext().getString(R.string.operation), false, true, new String[]{ResourceUtils.getString(R.string.rehabilitate), ResourceUtils.getString(R.string.doodle),
                                                ResourceUtils.getString(R.string.merge_with_last_item),
                                                ResourceUtils.getString(R.string.move_down_one_line),
                                                ResourceUtils.getString(R.string.cut),
                                                ResourceUtils.getString(R.string.add_new_line_ahead),
                                                ResourceUtils.getString(R.string.add_new_line_tail),
                                                ResourceUtils.getString(R.string.save_to_gallary),
                                                ResourceUtils.getString(R.string.share),
                                                (scanResult == null ? ResourceUtils.getString(R.string.qrcode_scan) : ResourceUtils.getString(R.string.copy_attachment_qrcode_scan)),
                                                ResourceUtils.getString(R.string.turn_left),
                                                ResourceUtils.getString(R.string.turn_right),
                                                ResourceUtils.getString(R.string.copy_image_path),
                                                ResourceUtils.getString(R.string.scale),
                                                ResourceUtils.getString(R.string.remove)},
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Fifteen items, so which is 0 to 14. Case 9 changes
                                                // meaning with scanResult, matching the label chosen
                                                // when the array was built.
                                                switch (which) {
                                                    case 0:
                                                        //查看大图
                                                        MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(span.getFileName()), false);
                                                        break;
                                                    case 1:
                                                        //涂鸦
                                                        EventBus.getDefault().post(new TuYaImageEvent(span.getFileName(), start, end));
                                                        break;
                                                    case 2:
                                                        //删除上一项
                                                        mergeWithPreviousItemAt(start);
                                                        break;
                                                    case 3:
                                                        //和下一项换位置
                                                        moveLineDownAt(start);
                                                        break;
                                                    case 4:
                                                        //裁剪
                                                        EventBus.getDefault().post(new CropImageEvent(span.getFileName(), start, end));
                                                        break;
                                                    case 5:
                                                        try {
                                                            Editable text = getText();
                                                            if (text != null) {
                                                                text.insert(start, "\n");
                                                            }
                                                            setSelection(start);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (isFocusable()) {
                                                            KeyboardUtils2.showSoftInput(FixSelectionEditTextPlus.this);
                                                        }
                                                        break;
                                                    case 6:
                                                        try {
                                                            Editable text = getText();
                                                            if (text != null) {
                                                                text.insert(end, "\n");
                                                                setSelection(end + 1);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (isFocusable()) {
                                                            KeyboardUtils2.showSoftInput(FixSelectionEditTextPlus.this);
                                                        }
                                                        break;
                                                    case 7:
                                                        //保存到相册
                                                        if (ShareImageUtils.saveImageFromPath(getContext(), span.getFileName()) != null) {
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.saved_to_photo_album));
                                                        }
                                                        break;
                                                    case 8: {
                                                        //分享
                                                        String path = span.getFileName();
                                                        try {
                                                            ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(R.string.share), new File(path));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.share_file_not_exists));
                                                        }
                                                        break;
                                                    }
                                                    case 9: {
                                                        // When scanResult is null the image is sent off for
                                                        // text recognition. Otherwise scanResult's string
                                                        // form is copied to the clipboard.
                                                        if (scanResult == null) {
                                                            EventBus.getDefault().post(new ImageToTextEvent(span.getFileName(), start, end));
                                                        } else {
                                                            ClipboardUtils.copyToClipboard(ResourceUtils.getString(R.string.qrcode), scanResult.toString());
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.qrcode_detail));
                                                        }
                                                        break;
                                                    }
                                                    case 10: {
                                                        //左转
                                                        EventBus.getDefault().post(new TurnLeftEvent(span.getFileName(), start, end));
                                                        break;
                                                    }
                                                    case 11: {
                                                        //右转
                                                        EventBus.getDefault().post(new TurnRightEvent(span.getFileName(), start, end));
                                                        break;
                                                    }
                                                    case 12: {
                                                        //复制路径
                                                        ClipboardUtils.copyToClipboard(ResourceUtils.getString(R.string.text), span.getFileName());
                                                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.copy_success));
                                                        break;
                                                    }
                                                    case 13: {
                                                        //缩放
                                                        EventBus.getDefault().post(new ScaleImageEvent(span.getFileName(), start, end));
                                                        break;
                                                    }
                                                    case 14: {
                                                        //删除
                                                        String path = span.getFileName();
                                                        Editable text = getText();
                                                        if (text != null) {
                                                            // The span is removed before the text range is
                                                            // cleared, then the attachment file is deleted. The
                                                            // toast appears only when the deletion succeeded.
                                                            text.removeSpan(span);
                                                            try {
                                                                text.replace(start, end, "");
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            boolean delete = new File(path).delete();
                                                            if (delete) {
                                                                ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_delete_success));
                                                            }
                                                        }
                                                    }
                                                    // This break closes case 14 after its block.
                                                    break;
                                                }
                                            }
                                        });
                                //不可编辑状态
                            } else {
                                BaseActivity activity = (BaseActivity) activityRef.get();
                                final Result scanResult = BarcodeImageDecoder.decodeFile(span.getFileName());
                                // The read-only menu has three items when scanResult is null and
                                // four otherwise. Case 3 below can only be chosen when the fourth
                                // item exists, so scanResult is non-null there.
                                activity.showListDialog(getContext().getString(R.string.operation), false, scanResult == null ? new String[]{ResourceUtils.getString(R.string.rehabilitate), ResourceUtils.getString(R.string.save_to_gallary), ResourceUtils.getString(R.string.share)} :
                                                new String[]{ResourceUtils.getString(R.string.rehabilitate), ResourceUtils.getString(R.string.save_to_gallary), ResourceUtils.getString(R.string.share), ResourceUtils.getString(R.string.copy_attachment_qrcode_scan)},
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case 0:
                                                        //查看大图
                                                        MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(span.getFileName()), false);
                                                        break;
                                                    case 1:
                                                        //保存到相册
                                                        if (ShareImageUtils.saveImageFromPath(getContext(), span.getFileName()) != null) {
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.saved_to_photo_album));
                                                        }
                                                        break;
                                                    case 2: {
                                                        //分享
                                                        String path = span.getFileName();
                                                        try {
                                                            ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(R.string.share), new File(path));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.share_file_not_exists));
                                                        }
                                                        break;
                                                    }
                                                    case 3:
                                                        // This is reachable only from the four-item array,
                                                        // so scanResult was non-null when the dialog was
                                                        // built.
                                                        ClipboardUtils.copyToClipboard(ResourceUtils.getString(R.string.qrcode), scanResult.toString());
                                                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.qrcode_detail));
                                                        break;
                                                }
                                            }
                                        });
                            }

                            //防止重复点击
                            FixSelectionEditTextPlus.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    FixSelectionEditTextPlus.this.setEnabled(true);
                                }
                            });
                        }
                    }
                }
            };
        }
        return photoSpanClickListener;
    }

    /**
     * The listener is created lazily and cached, so every table span receives the same instance.
     */
    public PositionClickableSpan.OnPositionClickListener getOnTableSpanClickListener() {
        if (onTableSpanClickListener == null) {
            onTableSpanClickListener = new PositionClickableSpan.OnPositionClickListener() {
                @Override
                public void onPositionClick(View view, final int position, final int position2) {
                    Spanned spanned = getText();
                    if (spanned == null) {
                        return;
                    }

                    // Disabling the view stops a second click from opening another menu while this
                    // one is being set up. The posted Runnable at the end turns the view back on
                    // during a later pass of the message loop.
                    FixSelectionEditTextPlus.this.setEnabled(false);

                    // Only the first PositionSpan found in the clicked range is used. The captured
                    // start and end offsets are fixed at click time, so the menu actions apply to
                    // the span's position as it was at that moment.
                    PositionSpan[] tableSpans = spanned.getSpans(position, position2, PositionSpan.class);
                    if (tableSpans != null && tableSpans.length > 0) {
                        final PositionSpan positionSpan = tableSpans[0];
                        final int start = spanned.getSpanStart(positionSpan);
                        final int end = spanned.getSpanEnd(positionSpan);

                        KeyboardUtils2.hideSoftInputForView(FixSelectionEditTextPlus.this);

                        // A visible cursor means the note is being edited, so the full 12-entry
                        // menu is shown. Otherwise only 5 read-only entries appear. The "which"
                        // indexes differ between the two menus: index 3, for example, merges in
                        // edit mode but saves the image in read mode. Keep the string arrays and
                        // switch cases in step.
                        if (FixSelectionEditTextPlus.this.isCursorVisible()) {
                            ((BaseActivity) activityRef.get()).showListDialog(FixSelectionEditTextPlus.this.getContext().getString(R.string.choose_operation), false, true, new String[]{
                                    ResourceUtils.getString(R.string.edit_table), ResourceUtils.getString(R.string.copy_table), ResourceUtils.getString(R.string.preview),
                                    ResourceUtils.getString(R.string.merge_with_line_above), ResourceUtils.getString(R.string.line_move_down), ResourceUtils.getString(R.string.crop),
                                    ResourceUtils.getString(R.string.add_empty_line_above), ResourceUtils.getString(R.string.add_empty_line_below), ResourceUtils.getString(R.string.save_image),
                                    ResourceUtils.getString(R.string.share_picture), ResourceUtils.getString(R.string.change_table_id), ResourceUtils.getString(R.string.delete_action)
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            long id = positionSpan.getRowId();
                                            EventBus.getDefault().post(new EditTableImageEvent(positionSpan.getPic(), id, start, end));
                                            break;
                                        case 1:
                                            // A row id of 0 or below from copyTable counts as a
                                            // failed copy.
                                            long newRowId = NoteRepository.copyTable(positionSpan.getRowId());
                                            if (newRowId > 0L) {
                                                // The copied image gets a new file name based on the
                                                // current time in milliseconds, so it never
                                                // overwrites the source picture.
                                                String pic = System.currentTimeMillis() + ".jpg";
                                                String fullPicPath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + pic;
                                                String oldPic = FileUtils.normalizePath(positionSpan.getPic());
                                                File picFile = new File(fullPicPath);
                                                boolean result = FileUtils.copyUriToFile((Context) activityRef.get(), FileUtils.getFileUri(oldPic), picFile);
                                                if (result) {
                                                    // The clipboard payload uses the same
                                                    // <table>path,rowId</table> markup as stored notes.
                                                    // It is wrapped in newlines so that a paste starts
                                                    // on its own line.
                                                    String daimonIcon = "\n<table>" + fullPicPath + "," + newRowId + "</table>\n";
                                                    ClipboardUtils.copyToClipboard(ResourceUtils.getString(R.string.table_clip_label) + newRowId, daimonIcon);
                                                    ToastHelper.show(ResourceUtils.getString(R.string.table_copied));
                                                } else {
                                                    ToastHelper.show(ResourceUtils.getString(R.string.table_image_copy_failed) + newRowId);
                                                }
                                            } else {
                                                ToastHelper.show(ResourceUtils.getString(R.string.copy_table_failed));
                                            }
                                            break;
                                        case 2:
                                            MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(positionSpan.getPic()), false);
                                            break;
                                        case 3:
                                            mergeWithPreviousItemAt(start);
                                            break;
                                        case 4:
                                            moveLineDownAt(start);
                                            break;
                                        case 5:
                                            long id2 = positionSpan.getRowId();
                                            EventBus.getDefault().post(new CropTableImageEvent(positionSpan.getPic(), id2, start, end));
                                            break;
                                        case 6:
                                            try {
                                                Editable editable = getText();
                                                if (editable != null) {
                                                    // This inserts a newline before the table and leaves
                                                    // the cursor at the old start, which is now the
                                                    // empty line above it.
                                                    editable.insert(start, "\n");
                                                }
                                                FixSelectionEditTextPlus.this.setSelection(start);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (FixSelectionEditTextPlus.this.isFocusable()) {
                                                KeyboardUtils2.showSoftInput(FixSelectionEditTextPlus.this);
                                            }
                                            break;
                                        case 7:
                                            try {
                                                Editable editable = getText();
                                                if (editable != null) {
                                                    // This inserts a newline after the table. end + 1
                                                    // places the cursor past the new newline, at the
                                                    // start of the line below.
                                                    editable.insert(end, "\n");
                                                    FixSelectionEditTextPlus.this.setSelection(end + 1);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (FixSelectionEditTextPlus.this.isFocusable()) {
                                                KeyboardUtils2.showSoftInput(FixSelectionEditTextPlus.this);
                                            }
                                            break;
                                        case 8:
                                            if (ShareImageUtils.saveImageFromPath(FixSelectionEditTextPlus.this.getContext(), positionSpan.getPic()) == null) {
                                                return;
                                            }
                                            ToastHelper.show(ResourceUtils.getString(R.string.save_image_done));
                                            break;
                                        case 9:
                                            String pic = positionSpan.getPic();
                                            try {
                                                ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(R.string.share_picture), new File(pic));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ToastHelper.show(ResourceUtils.getString(R.string.share_failed_2));
                                            }
                                            break;
                                        case 10:
                                            long rowId3 = positionSpan.getRowId();
                                            EventBus.getDefault().post(new TableChangeIDEvent(positionSpan.getOldId(), rowId3, start, end));
                                            break;
                                        case 11:
                                            String pic2 = positionSpan.getPic();
                                            Editable editable = getText();
                                            if (editable != null) {
                                                // The span is removed before its text is deleted.
                                                // The picture file is deleted afterwards, and the
                                                // success toast appears only if the delete
                                                // succeeded.
                                                editable.removeSpan(positionSpan);
                                                try {
                                                    editable.replace(start, end, "");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                File f = new File(pic2);
                                                if (f.delete()) {
                                                    ToastHelper.show(ResourceUtils.getString(R.string.delete_done));
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        } else {
                            ((BaseActivity) activityRef.get()).showListDialog(FixSelectionEditTextPlus.this.getContext().getString(R.string.choose_operation), false, new String[]{
                                    ResourceUtils.getString(R.string.edit_table), ResourceUtils.getString(R.string.copy_table), ResourceUtils.getString(R.string.preview),
                                    ResourceUtils.getString(R.string.save_image), ResourceUtils.getString(R.string.share_picture)
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            long id = positionSpan.getRowId();
                                            EventBus.getDefault().post(new EditTableImageEvent(positionSpan.getPic(), id, start, end));
                                            break;
                                        case 1:
                                            // Same copy flow as the edit-mode menu: a new row, a
                                            // timestamped image copy, then the markup is placed on
                                            // the clipboard.
                                            long newRowId = NoteRepository.copyTable(positionSpan.getRowId());
                                            if (newRowId > 0L) {
                                                String pic = System.currentTimeMillis() + ".jpg";
                                                String fullPicPath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + pic;
                                                String oldPic = FileUtils.normalizePath(positionSpan.getPic());
                                                File picFile = new File(fullPicPath);
                                                boolean result = FileUtils.copyUriToFile((Context) activityRef.get(), FileUtils.getFileUri(oldPic), picFile);
                                                if (result) {
                                                    String daimonIcon = "\n<table>" + fullPicPath + "," + newRowId + "</table>\n";
                                                    ClipboardUtils.copyToClipboard(ResourceUtils.getString(R.string.table_clip_label) + newRowId, daimonIcon);
                                                    ToastHelper.show(ResourceUtils.getString(R.string.table_copied));
                                                } else {
                                                    ToastHelper.show(ResourceUtils.getString(R.string.table_image_copy_failed) + newRowId);
                                                }
                                            } else {
                                                ToastHelper.show(ResourceUtils.getString(R.string.copy_table_failed));
                                            }
                                            break;
                                        case 2:
                                            MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(positionSpan.getPic()), false);
                                            break;
                                        case 3:
                                            // In read mode, index 3 is "save image" rather than
                                            // "merge". A failed save returns without a toast.
                                            if (ShareImageUtils.saveImageFromPath(FixSelectionEditTextPlus.this.getContext(), positionSpan.getPic()) == null) {
                                                return;
                                            }
                                            ToastHelper.show(ResourceUtils.getString(R.string.save_image_done));
                                            break;
                                        case 4:
                                            String pic = positionSpan.getPic();
                                            try {
                                                ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(R.string.share_picture), new File(pic));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ToastHelper.show(ResourceUtils.getString(R.string.share_failed_2));
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        }
                    }

                    post(new Runnable() {
                        @Override
                        public void run() {
                            FixSelectionEditTextPlus.this.setEnabled(true);
                        }
                    });
                }
            };
        }
        return onTableSpanClickListener;
    }

    /**
     * Returns only the tracked image paths that still appear in the current text, so images
     * removed from the note are dropped. The result is an empty list when nothing is tracked or
     * there is no text.
     */
    public List<String> getRealFilePaths() {
        List<String> realFilePaths = new ArrayList<>();
        if (imagePaths != null) {
            if (getText() == null) {
                return realFilePaths;
            }

            String content = getText().toString();
            for (String imagePath : (ArrayList<String>) imagePaths) {
                if (content.contains(imagePath)) {
                    realFilePaths.add(imagePath);
                }
            }
        }
        return realFilePaths;
    }

    @Override
    public String getSearchSpanContent() {
        // Only the first SignForegroundColorSpan returned by getSpans is read. The result is null
        // when there is no text or no span.
        Editable editable = getText();
        if (editable != null) {
            SignForegroundColorSpan[] colorSpans = editable.getSpans(0, editable.length(), SignForegroundColorSpan.class);
            if (colorSpans != null && colorSpans.length > 0) {
                SignForegroundColorSpan colorSpan = colorSpans[0];
                int start = editable.getSpanStart(colorSpan);
                int end = editable.getSpanEnd(colorSpan);
                CharSequence seq = editable.subSequence(start, end);
                return seq.toString();
            }
        }
        return null;
    }

    @Override
    public int getSelectionEnd() {
        // super can return -1 when there is no selection. Clamping to 0 keeps callers' subSequence
        // and substring calls in range.
        return Math.max(super.getSelectionEnd(), 0);
    }

    public CharSequence getSelectionSeq() {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        // An empty selection returns null rather than an empty sequence.
        if (start == end) {
            return null;
        }

        // The anchor can sit after the cursor when the user selects backwards. For example, start
        // 9 and end 4 are swapped so the range becomes 4..9.
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        CharSequence charSequence = getText();
        if (charSequence != null) {
            return charSequence.subSequence(start, end);
        }

        return null;
    }

    @Override
    public int getSelectionStart() {
        // Clamped for the same reason as getSelectionEnd: -1 means no selection.
        return Math.max(super.getSelectionStart(), 0);
    }

    @Override
    public String getSelectionText() {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        // Same rules as getSelectionSeq, except the result is a plain String with the spans
        // dropped.
        if (start == end) {
            return null;
        }

        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        Editable editable = getText();
        if (editable != null) {
            return editable.toString().substring(start, end);
        }

        return null;
    }

    /**
     * Removes every NoteBoldSpan that covers the probe position. It returns true when at least one
     * was found and removed, and false when there was none or no text. No span is ever added here.
     */
    public boolean toggleBold(int start, int end) {
        Editable editable = getText();

        if (editable != null) {
            if (start == end) {
                NoteBoldSpan[] boldSpans = editable.getSpans(start, start, NoteBoldSpan.class);

                boolean flag = false;

                if (boldSpans != null && boldSpans.length > 0) {
                    flag = true;
                }

                if (boldSpans != null) {
                    for (NoteBoldSpan span : boldSpans) {
                        editable.removeSpan(span);
                    }
                }

                return flag;
            } else {
                // For a range, only its midpoint is checked. For example, start 4 and end 10 probe
                // position 7, so a bold span that covers only the edges of the range is not
                // detected.
                int mid = (start + end) / 2;
                boolean flag = false;
                NoteBoldSpan[] boldSpans = editable.getSpans(mid, mid, NoteBoldSpan.class);
                if (boldSpans != null && boldSpans.length > 0) {
                    flag = true;
                }

                if (boldSpans != null) {
                    for (NoteBoldSpan span : boldSpans) {
                        editable.removeSpan(span);
                    }
                }
                return flag;
            }
        }
        return false;
    }

    /**
     * Each teardown step is guarded on its own, so a failure in one still lets the keyboard
     * listener, bitmaps, subscriptions, both speech engines, the styles and the recorder stream be
     * released.
     */
    public void release() {
        if (activityRef != null) {
            try {
                KeyboardUtils2.unregisterKeyboardListener((Activity) activityRef.get());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the reference means later activityRef.get() calls return null once the view
            // has been released.
            activityRef.clear();
        }

        try {
            clearBitmaps(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (disposables != null) {
            for (Object disposable : disposables) {
                disposeQuietly((Disposable) disposable);
            }
        }

        try {
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
            }
        } catch (Exception e) {
        }

        try {
            // This has no null check of its own. If speechSynthesizer was never set, the exception
            // is caught and logged instead.
            speechSynthesizer.stop();
            speechSynthesizer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (noteStyles != null) {
            noteStyles.clear();
        }

        TtsRecorder.getInstance().closeStream();
    }

    /**
     * Same probe rule as toggleBold: the start position for an empty range, otherwise the
     * midpoint.
     */
    public boolean toggleStrikeThrough(int start, int end) {
        Editable editable = getText();

        if (start == end) {
            boolean removed = false;
            if (editable != null) {
                NoteDelLineStyleSpan[] lineStyleSpans = editable.getSpans(start, start, NoteDelLineStyleSpan.class);

                if (lineStyleSpans != null && lineStyleSpans.length > 0) {
                    removed = true;
                }

                if (removed) {
                    // The undo snapshot is taken before the spans are removed, so it keeps the
                    // struck-through state.
                    pushUndoSnapshot();
                    for (NoteDelLineStyleSpan span : lineStyleSpans) {
                        editable.removeSpan(span);
                    }
                }
            }

            return removed;
        } else {
            int mid = (start + end) / 2;
            boolean removed = false;
            if (editable != null) {
                NoteDelLineStyleSpan[] lineStyleSpans = editable.getSpans(mid, mid, NoteDelLineStyleSpan.class);

                if (lineStyleSpans != null && lineStyleSpans.length > 0) {
                    removed = true;
                }

                if (removed) {
                    pushUndoSnapshot();
                    for (NoteDelLineStyleSpan span : lineStyleSpans) {
                        editable.removeSpan(span);
                    }
                }
            }

            return removed;
        }
    }

    /**
     * Removes all sign foreground and background spans. It returns the end offset of the first
     * foreground span with a positive end, in getSpans order, or 0 when there was none.
     */
    public int clearSignColors() {
        int end = 0;
        Editable editable = getText();
        if (editable != null) {
            SignForegroundColorSpan[] redSpans = editable.getSpans(0, editable.length(), SignForegroundColorSpan.class);

            for (SignForegroundColorSpan predefinedForegroundColorSpan : redSpans) {
                if (end <= 0) {
                    end = editable.getSpanEnd(predefinedForegroundColorSpan);
                }
                editable.removeSpan(predefinedForegroundColorSpan);
            }

            SignBackgroundColorSpan[] redSpans2 = editable.getSpans(0, editable.length(), SignBackgroundColorSpan.class);

            for (SignBackgroundColorSpan predefinedForegroundColorSpan : redSpans2) {
                editable.removeSpan(predefinedForegroundColorSpan);
            }
        }
        return end;
    }

    /**
     * A keyword containing "&" or "|" is searched as several terms. "&" is rewritten to "|", so
     * both separators mean the same thing here, for example "a&b" becomes "a|b".
     */
    public int searchNext(String keyword) {
        boolean multiple = keyword.contains("&") || keyword.contains("|");
        return searchNext(keyword.replace("&", "|"), multiple);
    }

    public void insertImage(final int start, final int end, final String path) {
        this.insertImageSpan(start, end, path, true);
    }

    // Markup tokens of the note format are never searched for.
    public int searchNext(String keyword, boolean multiple) {
        // An empty or null keyword returns -1, the value used for "not found".
        if (TextUtils.isEmpty(keyword)) {
            return -1;
        }
        if (!"[\u00d7]".equals(keyword) && !"[\u221a]".equals(keyword) && !"ol\u3001 ".equals(keyword) && !"\u2022 ".equals(keyword)
                && !"<img>".equals(keyword) && !"</img>".equals(keyword) && !"<table>".equals(keyword) && !"</table>".equals(keyword)
                && !"<mindMap>".equals(keyword) && !"</mindMap>".equals(keyword) && !"</c>".equals(keyword) && !"<c>".equals(keyword)) {
            if (multiple) {
                return findNextMatch(keyword);
            }
            return findNext(keyword);
        }
        return -1;
    }

    public boolean toggleItalic(int start, int end) {
        Editable editable = getText();

        if (editable != null) {
            if (start == end) {
                NoteItalicStyleSpan[] italicSpans = editable.getSpans(start, start, NoteItalicStyleSpan.class);

                boolean flag = false;

                if (italicSpans != null && italicSpans.length > 0) {
                    flag = true;
                }

                if (italicSpans != null) {
                    for (NoteItalicStyleSpan span : italicSpans) {
                        editable.removeSpan(span);
                    }
                }

                return flag;
            } else {
                int mid = (start + end) / 2;
                boolean flag = false;
                NoteItalicStyleSpan[] italicSpans = editable.getSpans(mid, mid, NoteItalicStyleSpan.class);
                if (italicSpans != null && italicSpans.length > 0) {
                    flag = true;
                }

                if (italicSpans != null) {
                    for (NoteItalicStyleSpan span : italicSpans) {
                        editable.removeSpan(span);
                    }
                }
                return flag;
            }
        }
        return false;
    }

    /**
     * The bitmap is scaled to the content width, which is the measured width minus horizontal
     * padding. Before the first measure this can be 0 or less. The span is placed asynchronously
     * when the loader calls back, and the subscription is tracked so that release() can dispose
     * it.
     */
    public void insertImageSpan(int start, int end, final String path, boolean flag) {
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        addDisposable(new ImageSpanLoader(path, start, end).load(width, true, new BitmapCallback() {
            @Override
            public void onBitmapReady(int spanStart, int spanEnd, boolean useSpanLength, Bitmap bitmap) {
                // A failed image load only shows a toast, and the placeholder text stays as it is.
                if (bitmap == null) {
                    ToastHelper.show(ResourceUtils.getString(R.string.image_decode_failed));
                    return;
                }
                SpanUtils utils = new SpanUtils();
                trackBitmap(bitmap);
                utils.appendImage(path, bitmap, getOnPhotoSpanClickListener());
                recordImagePath(path);
                SpannableStringBuilder builder = utils.create();
                try {
                    Editable editable = getText();
                    if (editable != null) {
                        // With useSpanLength, the replaced range runs from spanStart over the new
                        // builder's length, not the original end. For example, spanStart 20 with a
                        // 9-character builder replaces 20..29.
                        if (useSpanLength) {
                            spanEnd = builder.length() + spanStart;
                        }
                        // Existing spans in the range are removed first, so they do not survive on
                        // or around the replaced text.
                        removeSpanInRange(spanStart, spanEnd, false);
                        editable.replace(spanStart, spanEnd, builder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Same separator handling as searchNext(String).
     */
    public int searchPrevious(String keyword) {
        boolean multiple = keyword.contains("&") || keyword.contains("|");
        return multiple ? findPreviousMatch(keyword.replace("&", "|")) : findPrevious(keyword);
    }

    // Removes the red mark at the cursor together with its surrounding <c> and </c> tags.
    public void removeRedMark() {
        // Every red span touching the cursor is unwrapped. With "a<c>xy</c>b", the span covers
        // "xy" at 4..6, so the range 1..10 is replaced with "xy" and the result is "axyb".
        int cursor = getSelectionStart();
        Editable editable = getText();
        if (editable != null) {
            RedForegroundColorSpan[] redSpans = editable.getSpans(cursor, cursor, RedForegroundColorSpan.class);
            if (redSpans != null) {
                for (RedForegroundColorSpan span : redSpans) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    CharSequence content = editable.subSequence(spanStart, spanEnd);
                    editable.removeSpan(span);
                    // 3 is the length of "<c>" and 4 is the length of "</c>", so the tags are
                    // assumed to sit directly against the span. Offsets that fall outside the text
                    // throw, and the exception is caught and logged.
                    int tagStart = spanStart - 3;
                    int tagEnd = spanEnd + 4;
                    try {
                        editable.replace(tagStart, tagEnd, content.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void insertMindMap(int start, int end, String pic, long noteId) {
        insertMindMapSpan(start, end, pic, noteId, true);
    }

    /**
     * The range is normalised so that start <= end before the loader sees it.
     */
    public void insertMindMapSpan(int start, int end, final String pic, final long mindMapId, boolean flag) {
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // The mind map loads with false for its second argument, unlike insertImageSpan, which
        // passes true.
        addDisposable(new ImageSpanLoader(pic, start, end).load(width, false, new BitmapCallback() {
            @Override
            public void onBitmapReady(int spanStart, int spanEnd, boolean useSpanLength, Bitmap bitmap) {
                // Unlike images, a failed mind-map load still inserts a span, using the default
                // image so the map stays clickable.
                if (bitmap == null) {
                    ToastHelper.show(ResourceUtils.getString(R.string.mind_map_load_failed));
                    bitmap = BitmapUtils.loadBitmapFromResource(R.drawable.zz_error_pic);
                }
                Bitmap image = bitmap;
                SpanUtils utils = new SpanUtils();
                trackBitmap(image);
                utils.appendMindMap(pic, image, mindMapId, getMindMapSpanClickListener());
                recordImagePath(pic);
                SpannableStringBuilder builder = utils.create();
                try {
                    Editable editable = getText();
                    if (editable != null) {
                        // Same end recomputation as insertImageSpan: spanStart plus the builder's
                        // length.
                        if (useSpanLength) {
                            spanEnd = builder.length() + spanStart;
                        }
                        // Clears old spans with removeSpanInRange2, not removeSpanInRange, before
                        // the replace.
                        removeSpanInRange2(spanStart, spanEnd, false);
                        editable.replace(spanStart, spanEnd, builder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    public boolean removeBgColorAtSelection() {
        int selStart = getSelectionStart();
        Editable editable = getText();
        if (editable != null) {
            Object[] sps = editable.getSpans(selStart, selStart, TextBgColorSpan.class);
            boolean has = sps != null && sps.length > 0;
            if (has) {
                pushUndoSnapshot();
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
                pushUndoSnapshot();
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
                trackBitmap(bitmap1);
                spanUtils.appendTable(pByte, bitmap1, styleId, getOnTableSpanClickListener());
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
        String engine = PreferenceUtils.getStringOrDefault("sp_key_of_tool_speaker_engine", "0");
        if ("0".equals(engine)) {
            if (this.activeLine == 0) {
                ToastHelper.showShortToast(getContext().getString(R.string.about_to_tts));
                if (isSpeaking) {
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
            if (this.ttsAvailable && this.textToSpeech != null) {
                ToastHelper.showShortToast(getContext().getString(R.string.about_to_tts));
                if (isSpeaking) {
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
                if (start < editable.length() && editable.subSequence(start, start + 1).charAt(0) == '\u0000') {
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
                    pushUndoSnapshot();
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
                    pushUndoSnapshot();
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
                int order = NumberUtils.parseInt(pre.substring(0, pre.indexOf(s)));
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

    /**
     * Pops the newest snapshot and restores it. A snapshot whose content already equals the
     * current text would change nothing, so it is discarded and the next one is tried by
     * recursion. An empty stack shows a toast and clears the undoing flag.
     */
    public void undo2() {
        if (undoStack == null) {
            undoStack = new Stack<OptRecordPlus>();
        }
        if (!undoStack.empty()) {
            undoing = true;
            OptRecordPlus redoBean = (OptRecordPlus) undoStack.pop();
            if (redoBean != null && getText() != null){
                Editable editable = getText();
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) editable;
                // This equality check is what lets repeated identical snapshots be skipped, so one
                // user action never needs two undo presses.
                if (spannableStringBuilder != null && spannableStringBuilder.equals(redoBean.getContent())){
                    undo2();
                    return;
                }
            }
            restoreRecord(redoBean);
        } else {
            undoing = false;
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.nothing_to_undo));
        }
        // redoing is cleared on every path, including after a restore, so a redo in progress never
        // outlives an undo.
        redoing = false;
    }

    /**
     * Selects the cursor's line, including its trailing line break. Empty lines and invalid bounds
     * show a toast instead of selecting.
     */
    public void selectCurrentItem(boolean selectTextEnd) {
        int start = EditTextHelper.getLineStart(this);
        int end = EditTextHelper.getLineEnd(this) + 1;
        String content = EditTextHelper.getCurrentLine(this);
        if (TextUtils.isEmpty(content)) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.current_line_empty));
            return;
        }
        if (start < 0 || end < 0 || start >= end) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.current_line_empty));
        } else {
            try {
                if (!selectTextEnd) {
                    setSelection(start, end);
                } else {
                    // With selectTextEnd set, the current selection start is handed to selectWordAt
                    // together with the line bounds.
                    selectWordAt(start, end, getSelectionStart());
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Line 0 has no previous line and is rejected, since currentLineStart - 1 would be -1.
     */
    public void mergeWithPreviousItem() {
        int lineIndex = EditTextHelper.getCursorLineIndex(this);
        if (lineIndex == 0){
            ToastHelper.showShortToast(getContext().getString(R.string.first_line_cannot_merge));
            return;
        }
        //取到上个item的开始方式
        int currentLineStart = EditTextHelper.getLineStart(this);
        int currentLineEnd = EditTextHelper.getLineEnd(this);
        int lastLineStart = EditTextHelper.findLineStart(this, currentLineStart - 1);
        // The styled text of the line is captured before the delete below removes it from the
        // editable.
        Spanned currentLineSequence = (Spanned) EditTextHelper.getCurrentLineSequence(this);
        if (getText() != null){
            // This removes the line together with the break before it and one character after it.
            // The styled copy is then inserted at the start of the previous line.
            getText().replace(currentLineStart - 1, currentLineEnd + 1, "");
            try {
                int currentStart = lastLineStart;
                getText().insert(currentStart, copyStyledText(currentLineSequence, true));
            } catch (Exception e){
            }
            try {
                // The cursor lands right after the reinserted text.
                setSelection(lastLineStart + currentLineSequence.length());
            } catch (Exception e){}
        }
    }

    /**
     * Engine "0", which is also the default, prepares the Baidu synthesizer; any other stored value
     * prepares the system TextToSpeech.
     */
    public void speak() {
        String engine = PreferenceUtils.getStringOrDefault("sp_key_of_tool_speaker_engine", "0");
        if ("0".equals(engine)){
            initSpeechSynthesizer();
        } else {
            initTts();
        }
    }

    /**
     * Applies bold to the range i..i2, in either order. A non-empty range with selection set first
     * tries toggleBold, which can undo existing bold instead of adding more. An empty range only
     * toggles, and it is the only path that refreshes the bold state.
     */
    public void applyBold(int i, int i2, boolean selection) {
        if (i != i2) {
            // The bounds are swapped so setSpan always receives start <= end; a reversed range
            // makes setSpan throw.
            if (i > i2) {
                int i3 = i2;
                i2 = i;
                i = i3;
            }
            Spannable text = getText();
            if (text == null) {
                return;
            }
            if (selection && toggleBold(i, i2)) {
                return;
            }
            NoteBoldSpan noteBoldSpan = new NoteBoldSpan(1);
            noteBoldSpan.setStart(i);
            noteBoldSpan.setEnd(i2);
            try {
                // The flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so characters typed at either
                // edge of the range are not bolded.
                text.setSpan(noteBoldSpan, i, i2, 33);
                if (selection) {
                    setSelection(i, i2);
                }
            } catch (Exception ignore){
            }
            return;
        }
        // A toast is shown only when the call came from a selection and there was nothing to
        // toggle.
        if (!toggleBold(i, i2) && selection) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.bold_nothing_to_toggle));
        }
        refreshText();
    }

    /**
     * Same as mergeWithPreviousItem, but for the line containing position rather than the cursor.
     */
    public void mergeWithPreviousItemAt(int position) {
        int lineIndex = EditTextHelper.getLineIndexAt(this, position);
        if (lineIndex == 0){
            ToastHelper.showShortToast(getContext().getString(R.string.first_line_cannot_merge));
            return;
        }
        //取到上个item的开始方式
        int currentLineStart = EditTextHelper.findLineStart(this, position);
        int currentLineEnd = EditTextHelper.findLineEnd(this, position);
        int lastLineStart = EditTextHelper.findLineStart(this, currentLineStart - 1);
        Spanned currentLineSequence = (Spanned) EditTextHelper.getLineSequenceAt(this, position);
        if (getText() != null){
            getText().replace(currentLineStart - 1, currentLineEnd + 1, "");
            try {
                int currentStart = lastLineStart;
                getText().insert(currentStart, copyStyledText(currentLineSequence, true));
            } catch (Exception e){
            }
            try {
                setSelection(lastLineStart + currentLineSequence.length());
            } catch (Exception e){}
        }
    }

    /**
     * Records a snapshot before an edit. It is skipped when it equals the top of the stack, so
     * consecutive unchanged states are stored once.
     */
    public void pushUndo(int position, SpannedText originText) {
        if (undoStack == null) {
            undoStack = new Stack();
        }
        if (!undoStack.empty()) {
            OptRecordPlus record = (OptRecordPlus) undoStack.peek();
            if (record != null && record.getContent().equals(originText)){
                return;
            }
        }
        // The oldest record is dropped once the size passes 20, before the push, so the stack
        // holds at most 21 records. A size of 21 drops to 20, then the push brings it back to 21.
        if (undoStack.size() > 20){
            try {
                undoStack.removeElementAt(0);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        undoStack.push(new OptRecordPlus(position, originText));
    }

    /**
     * Paths already found by containsKeyword are ignored, so an image is not inserted twice.
     * Resizing runs off the main thread. The result is inserted at the selection as it stands when
     * the callback runs, not when this method was called.
     */
    public void insertPhoto(String imageUri, Bitmap bitmap) {
        if (containsKeyword(imageUri)) {
            return;
        }
        if (bitmap == null) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_load_failed));
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        AsyncUtils.runAsync(1, new Function<Integer, SpannedText>() {
                    @Override
                    public SpannedText apply(Integer num) {
                        // The height keeps the bitmap's aspect ratio at the content width. For
                        // example, 1000x500 with an 800 px content width gives 800x400.
                        float ratio = h * 1.0f / w;
                        int maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                        Bitmap resizeBitmap = BitmapUtils.resizeBitmap(bitmap, maxWidth, (int) (maxWidth * ratio));
                        FixSelectionEditTextPlus.this.trackBitmap(resizeBitmap);
                        SpanUtils spanUtils = new SpanUtils();
                        if (resizeBitmap != null) {
                            spanUtils.appendLine();
                            FixSelectionEditTextPlus.this.recordImagePath(imageUri);
                            spanUtils.appendImage(imageUri, resizeBitmap, FixSelectionEditTextPlus.this.getOnPhotoSpanClickListener());
                            spanUtils.appendLine();
                            return spanUtils.create();
                        }
                        // When the resize yields null, the builder is empty, and the length check
                        // below skips insertion.
                        return spanUtils.create();
                    }
                }, spanned -> {
                    if (spanned.length() > 0) {
                        int selectionStart = getSelectionStart();
                        Editable editable = getText();
                        if (editable != null) {
                            try {
                                editable.insert(selectionStart, spanned);
                            } catch (Exception e) {
                            }
                        }
                    }
                }, throwable -> {
                });
    }

    public void applyBoldToCurrentLine() {
        // The end is extended by 1 to include the line break, matching how the other line-level
        // edits measure a line.
        applyBold(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, true);
    }

    /**
     * Both flags default to false when no preference has been stored.
     */
    public void loadDrawSettings() {
        drawPageLine = PreferenceUtils.getBoolean2("sp_key_of_draw_page_line", false);
        autoIndent = PreferenceUtils.getBoolean2("sp_key_of_draw_bg_pic_page_line", false);
    }

    /**
     * Same duplicate check as pushUndo, but with no size cap, so the redo stack grows with every
     * distinct pushed state.
     */
    public void pushRedo(int position, SpannedText originText) {
        if (redoStack == null) {
            redoStack = new Stack();
        }
        if (!redoStack.empty()) {
            OptRecordPlus record = (OptRecordPlus) redoStack.peek();
            if (record != null && record.getContent().equals(originText)){
                return;
            }
        }
        redoStack.push(new OptRecordPlus(position, originText));
    }

    /**
     * Synchronous variant that decodes the Uri at the content width. The insertion point is read
     * before the spans are built.
     */
    public void insertPhotoFromUri(String imageUri, Uri uri) {
        if (!containsKeyword(imageUri)) {
            int maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            Bitmap bitmap = ShareImageUtils.decodeUriBitmap(uri, maxWidth);
            if (bitmap == null) {
                ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_load_failed));
                return;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            float ratio = h * 1.0f / w;
            Bitmap resizeBitmap = BitmapUtils.resizeBitmap(bitmap, maxWidth, (int) (maxWidth * ratio));
            trackBitmap(resizeBitmap);
            recordImagePath(imageUri);
            int startSelection = getSelectionStart();
            SpanUtils spanUtils = new SpanUtils();
            spanUtils.appendLine();
            spanUtils.appendImage(imageUri, resizeBitmap, getOnPhotoSpanClickListener());
            spanUtils.appendLine();
            SpannedText spannedText = spanUtils.create();
            Editable editable = getText();
            if (editable != null) {
                try {
                    editable.insert(startSelection, spannedText);
                } catch (Exception e) {
                }
            }
        }
    }

    public void toggleTodo(){
        int currentSelection = getSelectionStart();
        String currentLine = EditTextHelper.getCurrentLine(this);
        Spanned currentLineSpan = (Spanned) EditTextHelper.getCurrentLineSequence(this);
        if (hasCustomSpans(currentLineSpan)){
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_line_cannot_todo));
            return;
        }
        // The style spans are read from the line before the text is replaced. The replace discards
        // them from the editable, and these arrays are what updateSpanStyles re-applies at the
        // end.
        NoteBoldSpan[] tempBoldSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteBoldSpan.class);
        NoteItalicStyleSpan[] tempItalicSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteItalicStyleSpan.class);
        NoteUnderlineSpan[] tempUnderlineSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteUnderlineSpan.class);
        NoteDelLineStyleSpan[] tempDelLineSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteDelLineStyleSpan.class);
        TextColorSpan[] tempColorSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), TextColorSpan.class);
        TextBgColorSpan[] tempBgColorSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), TextBgColorSpan.class);
        NoteAbsoluteSizeSpan[] tempSizeSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteAbsoluteSizeSpan.class);
        NoteAlignmentSpan.MyStand[] tempGravitySpans = currentLineSpan.getSpans(0, currentLineSpan.length(), NoteAlignmentSpan.MyStand.class);
        ColorBarSpan[] tempColorBarSpans = currentLineSpan.getSpans(0, currentLineSpan.length(), ColorBarSpan.class);
        Editable editable = getText();
        // The "[×]" test comes first, so a line holding both markers takes this branch and only
        // its "[×]" markers are removed.
        if (currentLine.contains("[×]")){
            String newLine = currentLine.replace("[×] ", "").replace("[×]", "");
            if (editable != null){
                try {
                    // 1.替换显示的文字
                    editable.replace(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, newLine);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Alignment and color-bar spans are removed rather than shifted. They are still
                // passed to updateSpanStyles afterwards.
                if (tempGravitySpans != null){
                    for (NoteAlignmentSpan.MyStand keepBoldSpan : tempGravitySpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }
                if (tempColorBarSpans != null){
                    for (ColorBarSpan keepBoldSpan : tempColorBarSpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }
                // 2.恢复之前的样式
                if (tempBoldSpans != null){
                    for (NoteBoldSpan keepBoldSpan : tempBoldSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempItalicSpans != null){
                    for (NoteItalicStyleSpan keepBoldSpan : tempItalicSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempUnderlineSpans != null){
                    for (NoteUnderlineSpan keepBoldSpan : tempUnderlineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempDelLineSpans != null){
                    for (NoteDelLineStyleSpan keepBoldSpan : tempDelLineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempColorSpans != null){
                    for (TextColorSpan keepBoldSpan : tempColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempBgColorSpans != null){
                    for (TextBgColorSpan keepBoldSpan : tempBgColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempSizeSpans != null){
                    for (NoteAbsoluteSizeSpan tempSizeSpan : tempSizeSpans) {
                        tempSizeSpan.setStart(tempSizeSpan.getStart() - 3);
                        tempSizeSpan.setEnd(tempSizeSpan.getEnd() - 3);
                    }
                }
            }
        } else if (currentLine.contains("[√]")) {
            // "[×]" markers are stripped here too, in case a checked line also carries one.
            String newLine = currentLine.replace("[×] ", "").replace("[×]", "").replace("[√] ", "").replace("[√]", "");
            if (editable != null){
                try {
                    // 1.替换显示的文字
                    editable.replace(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, newLine);
                } catch (Exception e){
                  e.printStackTrace();
                }
                if (tempGravitySpans != null){
                    for (NoteAlignmentSpan.MyStand keepBoldSpan : tempGravitySpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }
                if (tempColorBarSpans != null){
                    for (ColorBarSpan keepBoldSpan : tempColorBarSpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }
                // 2.恢复之前的样式
                if (tempBoldSpans != null){
                    for (NoteBoldSpan keepBoldSpan : tempBoldSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempItalicSpans != null){
                    for (NoteItalicStyleSpan keepBoldSpan : tempItalicSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempUnderlineSpans != null){
                    for (NoteUnderlineSpan keepBoldSpan : tempUnderlineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempDelLineSpans != null){
                    for (NoteDelLineStyleSpan keepBoldSpan : tempDelLineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempColorSpans != null){
                    for (TextColorSpan keepBoldSpan : tempColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempBgColorSpans != null){
                    for (TextBgColorSpan keepBoldSpan : tempBgColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - 3);
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - 3);
                    }
                }
                if (tempSizeSpans != null){
                    for (NoteAbsoluteSizeSpan tempSizeSpan : tempSizeSpans) {
                        tempSizeSpan.setStart(tempSizeSpan.getStart() - 3);
                        tempSizeSpan.setEnd(tempSizeSpan.getEnd() - 3);
                    }
                }
            }
        } else {
            // 如果前面有序号或标题，就清除它们
            if (editable != null){
                int lineStart = EditTextHelper.getLineStart(this);
                // 0.清除对齐Span
                if (tempGravitySpans != null){
                    for (NoteAlignmentSpan.MyStand keepBoldSpan : tempGravitySpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }
                if (tempColorBarSpans != null){
                    for (ColorBarSpan keepBoldSpan : tempColorBarSpans) {
                        editable.removeSpan(keepBoldSpan);
                    }
                }

                // 1.清除Title相关的Span
                TitleBoldStyleSpan[] boldSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), TitleBoldStyleSpan.class);
                if (boldSpans != null){
                    for (TitleBoldStyleSpan boldSpan : boldSpans) {
                        editable.removeSpan(boldSpan);
                    }
                }
                TitleAbsoluteSizeSpan[] sizeSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), TitleAbsoluteSizeSpan.class);
                if (sizeSpans != null){
                    for (TitleAbsoluteSizeSpan sizeSpan : sizeSpans){
                        editable.removeSpan(sizeSpan);
                    }
                }
                // 2.清除列表的Span
                BulletSpan[] bulletSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), BulletSpan.class);
                if (bulletSpans != null){
                    for (BulletSpan bulletSpan : bulletSpans) {
                        editable.removeSpan(bulletSpan);
                    }
                }
                BulletLeadingMarginSpan[] bulletLeadingMarginSpans = editable.getSpans(lineStart, lineStart + currentLine.length(), BulletLeadingMarginSpan.class);
                if (bulletLeadingMarginSpans != null){
                    for (BulletLeadingMarginSpan bulletLeadingMarginSpan : bulletLeadingMarginSpans){
                        editable.removeSpan(bulletLeadingMarginSpan);
                    }
                }
                // 2.替换显示的文字
                StringBuilder sb = new StringBuilder();
                // The marker is always 3 characters. The optional space after it is controlled by
                // a preference that defaults to on.
                sb.append("[×]");
                if (PreferenceUtils.getBoolean2("sp_key_of_is_todo_space", true)){
                    sb.append(" ");
                }
                sb.append(currentLine.replace("• ", "").replace("ol、 ", ""));
                String newLine = sb.toString();
                // 3.创建新的Span
                SpannableString checkLine = new SpannableString(newLine);
                // The listener reads the span's tip. "[×]" means the item is unchecked and the
                // click checks it; anything else unchecks it. undoing is cleared first so the
                // toggle's own edit is recorded.
                CheckboxSpan confirmBoxSpan = new CheckboxSpan("[×]", currentSelection, new CheckboxSpan.OnCheckboxClickListener() {
                    @Override
                    public void onCheckboxClick(View widget, String tip, int pos) {
                        undoing = false;
                        if (tip != null && tip.equals("[×]")) {
                            // 要勾选
                            try {
                                toggleCheckItem(true, pos);
                                playToggleSound(true);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else {
                            // 要取消
                            try {
                                toggleCheckItem(false, pos);
                                playToggleSound(false);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                });
                try {
                    // Both the click span and the image span cover offsets 0..3, exactly the
                    // marker characters. The flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text
                    // typed at either edge does not join the marker.
                    checkLine.setSpan(confirmBoxSpan, 0, 3, 33);
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    checkLine.setSpan(new CheckBoxImageSpan(R.drawable.cb_normal, 2, speaking), 0, 3, 33);
                } catch (Exception e){
                    e.printStackTrace();
                }

                // 已经是空行，增加待办项
                if (currentLine.length() == 0){
                    int start = EditTextHelper.getLineStart(this);
                    try {
                        getText().replace(start, start, checkLine);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // 不为空行，要清除前面的文字
                    try {
                        getText().replace(EditTextHelper.getLineStart(this), EditTextHelper.getLineEnd(this) + 1, checkLine);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Offsets shift by the length change of the line. For example, "ab" becomes "[×]
                // ab", a difference of -4, so a span at 0..2 moves to 4..6. Removing a "• " prefix
                // reduces the shift by 2.
                if (tempBoldSpans != null){
                    for (NoteBoldSpan keepBoldSpan : tempBoldSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempItalicSpans != null){
                    for (NoteItalicStyleSpan keepBoldSpan : tempItalicSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempUnderlineSpans != null){
                    for (NoteUnderlineSpan keepBoldSpan : tempUnderlineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempDelLineSpans != null){
                    for (NoteDelLineStyleSpan keepBoldSpan : tempDelLineSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempColorSpans != null){
                    for (TextColorSpan keepBoldSpan : tempColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempBgColorSpans != null){
                    for (TextBgColorSpan keepBoldSpan : tempBgColorSpans) {
                        keepBoldSpan.setStart(keepBoldSpan.getStart() - (currentLine.length() - newLine.length()));
                        keepBoldSpan.setEnd(keepBoldSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
                if (tempSizeSpans != null){
                    for (NoteAbsoluteSizeSpan tempSizeSpan : tempSizeSpans) {
                        tempSizeSpan.setStart(tempSizeSpan.getStart() - (currentLine.length() - newLine.length()));
                        tempSizeSpan.setEnd(tempSizeSpan.getEnd() - (currentLine.length() - newLine.length()));
                    }
                }
            }
        }
        // The cursor moves to just past the end of the resulting line. This is measured after the
        // edit, so it reflects the new line length.
        int nextPosition = EditTextHelper.getLineEnd(this) + 1;
        try {
            setSelection(nextPosition);
            // updateSpanStyles runs after setSelection inside the same try. If the selection
            // throws, the styles are not re-applied.
            updateSpanStyles(editable.toString().trim(), editable, tempBoldSpans, tempItalicSpans, tempColorSpans, tempBgColorSpans, tempSizeSpans, tempUnderlineSpans, tempDelLineSpans, tempColorBarSpans);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The same stored pitch (default 5) feeds both engines. The first receives it as a string.
     * TextToSpeech receives value/5, clamped at 2, so 5 gives 1.0, 3 gives 0.6, and 10 or more
     * gives 2.0.
     */
    public void applySpeechPitch() {
        try {
            if (speechSynthesizer != null) {
                speechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, PreferenceUtils.getIntOrDefault("sp_key_of_speech_pitch",5) + "");
            }
            if (textToSpeech != null) {
                float progress = PreferenceUtils.getIntOrDefault("sp_key_of_speech_pitch", 5) / 5f;
                if (progress > 2) {
                    progress = 2;
                }
                textToSpeech.setPitch(progress);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inserts at the given position p instead of at the selection. Nothing is inserted when the
     * resize returns null, although the bitmap is still passed to trackBitmap.
     */
    public void insertPhotoAt(int p, final String imageUri, Bitmap bitmap) {
        if (containsKeyword(imageUri)) {
            return;
        }
        if (bitmap == null) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_load_failed));
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float ratio = h * 1.0f / w;
        int maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        Bitmap resizeBitmap = BitmapUtils.resizeBitmap(bitmap, maxWidth, (int) (maxWidth * ratio));
        trackBitmap(resizeBitmap);
        SpanUtils spanUtils = new SpanUtils();
        // The leading line break is appended before the null check. It is discarded with the
        // builder when no image is produced.
        spanUtils.appendLine();
        if (resizeBitmap != null) {
            recordImagePath(imageUri);
            spanUtils.appendImage(imageUri, resizeBitmap, getOnPhotoSpanClickListener());
            spanUtils.appendLine();
            SpannedText spannedText = spanUtils.create();
            int startSelection = p;
            Editable editable = getText();
            if (editable != null) {
                try {
                    editable.insert(startSelection, spannedText);
                } catch (Exception e) {
                }
            }
        }
    }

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
        String lineString = EditTextHelper.getLineAt(this, pos);
        android.text.Spanned spanned = (android.text.Spanned) EditTextHelper.getLineSequenceAt(this, pos);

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
                    et.replace(EditTextHelper.findLineStart(FixSelectionEditTextPlus.this, pos), EditTextHelper.findLineEnd(FixSelectionEditTextPlus.this, pos) + 1, newLineString);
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
                    et.replace(EditTextHelper.findLineStart(FixSelectionEditTextPlus.this, pos), EditTextHelper.findLineEnd(FixSelectionEditTextPlus.this, pos) + 1, newLineString);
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
                    int lineStart = EditTextHelper.findLineStart(FixSelectionEditTextPlus.this, pos);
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
                        public void onCheckboxClick(View widget, String text, int what) {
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
                        ss.setSpan(new CheckBoxImageSpan(R.drawable.cb_normal, 2, speaking), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty line has no characters to replace, so the marked text is inserted
                    // at the line start instead.
                    if (lineString.length() == 0) {
                        int lineStart2 = EditTextHelper.findLineStart(FixSelectionEditTextPlus.this, pos);
                        try {
                            getText().replace(lineStart2, lineStart2, ss);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            getText().replace(EditTextHelper.findLineStart(FixSelectionEditTextPlus.this, pos), EditTextHelper.findLineEnd(FixSelectionEditTextPlus.this, pos) + 1, ss);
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
        int selectionPos = EditTextHelper.findLineEnd(FixSelectionEditTextPlus.this, pos) + 1;
        try {
            setSelection(selectionPos);
            // The spans captured before the edit are applied again to the changed text. Any
            // failure here is logged, not thrown, so a toggle never crashes the editor.
            updateSpanStyles(getText().toString().trim(), getText(), boldSpans, italicSpans, textColorSpans, textBgColorSpans, absoluteSizeSpans, underlineSpans, delLineStyleSpans, colorBarSpans);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

    public interface OnBitmapLoadedListener {
        void onLoaded(int start, int end, boolean useSpanLength, Bitmap bitmap);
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
            this.source = FileUtils.normalizePath(source);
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
                        Bitmap b = ShareImageUtils.decodePathBitmap(source,
                                w);
                        if (b != null) {
                            int width = b.getWidth();
                            int height = b.getHeight();
                            // The decoded bitmap's own size sets the scale, so the final height
                            // keeps its aspect ratio at the requested width w.
                            float scale = 1f * height / width;
                            return BitmapUtils.resizeBitmapWithBorder(b, w,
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
                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_decode_failed));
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
                String path = FileUtils.copyUriToTempFile(editText.getContext(), supportUri, true);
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
                    EditTextHelper.handleEnterKey(editText);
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
                    EditTextHelper.handleEnterKey(editText);
                    return true;
                }
            }
            return super.sendKeyEvent(event);
        }
    }
}
