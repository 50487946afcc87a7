package me.zhouzhuo810.zznote.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import androidx.appcompat.widget.AppCompatEditText;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.zxy.tiny.core.m_2;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.event.CropTableImageEvent;
import me.zhouzhuo810.zznote.event.EditTableImageEvent;
import me.zhouzhuo810.zznote.event.TableChangeIDEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.TtsRecorder;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.span.NoteBoldSpan;
import me.zhouzhuo810.zznote.widget.span.NoteDelLineStyleSpan;
import me.zhouzhuo810.zznote.widget.span.NoteItalicStyleSpan;
import me.zhouzhuo810.zznote.widget.span.RedForegroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.SignBackgroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.SignForegroundColorSpan;

import org.greenrobot.eventbus.EventBus;

import app.jalvovia.PositionClickableSpan;
import jalvovia.PositionSpan;

/**
 * Rich-text note editor that handles images, tables and mind maps as spans, along with formatting
 * toggles, keyword search and speech playback. Most span operations work on getText() and quietly
 * do nothing when it returns null.
 */
public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, TextSearchUtils.SearchController {

    List disposables;
    private PositionClickableSpan.OnPositionClickListener onTableSpanClickListener;
    private int savedSelection;
    private Stack undoStack;
    private Stack redoStack;
    private ArrayList imagePaths;
    private WeakReference activityRef;
    private long noteId;
    SpeechSynthesizer speechSynthesizer;
    private boolean speaking;
    private TextToSpeech textToSpeech;
    private List noteStyles;
    private boolean drawPageLine = false;
    private boolean editing = false;
    private boolean textChanged = false;
    private boolean selecting = false;
    private int counter = 0;
    private CharSequence cachedText = null;
    private boolean speechReady = false;
    private boolean speechPaused = false;
    private int lastLineCount = 0;

    public interface OnBitmapLoadedListener {
        void onLoaded(int start, int end, boolean useSpanLength, Bitmap bitmap);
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
                            ((BaseActivity) activityRef.get()).showListDialog(FixSelectionEditTextPlus.this.getContext().getString(2131886508), false, true, new String[]{
                                    ResourceUtils.getString(2131886911), ResourceUtils.getString(2131886658), ResourceUtils.getString(2131887913),
                                    ResourceUtils.getString(2131888494), ResourceUtils.getString(2131886851), ResourceUtils.getString(2131886680),
                                    ResourceUtils.getString(2131886124), ResourceUtils.getString(2131886125), ResourceUtils.getString(2131887870),
                                    ResourceUtils.getString(2131887956), ResourceUtils.getString(2131886450), ResourceUtils.getString(2131886761)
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
                                            long newRowId = NoteDbUtils.copyTable(positionSpan.getRowId());
                                            if (newRowId > 0L) {
                                                // The copied image gets a new file name based on the
                                                // current time in milliseconds, so it never
                                                // overwrites the source picture.
                                                String pic = System.currentTimeMillis() + ".jpg";
                                                String fullPicPath = m_2.g().getAbsolutePath() + File.separator + pic;
                                                String oldPic = NoteFileUtils.resolvePath(positionSpan.getPic());
                                                File picFile = new File(fullPicPath);
                                                boolean result = NoteFileUtils.copyFile((Context) activityRef.get(), oldPic, picFile);
                                                if (result) {
                                                    // The clipboard payload uses the same
                                                    // <table>path,rowId</table> markup as stored notes.
                                                    // It is wrapped in newlines so that a paste starts
                                                    // on its own line.
                                                    String daimonIcon = "\n<table>" + fullPicPath + "," + newRowId + "</table>\n";
                                                    ClipboardUtils.copy(ResourceUtils.getString(2131887586) + newRowId, daimonIcon);
                                                    ToastHelper.show(ResourceUtils.getString(2131888059));
                                                } else {
                                                    ToastHelper.show(ResourceUtils.getString(2131888058) + newRowId);
                                                }
                                            } else {
                                                ToastHelper.show(ResourceUtils.getString(2131886648));
                                            }
                                            break;
                                        case 2:
                                            MediaUtils.previewImages((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(positionSpan.getPic()), false);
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
                                            if (ShareImageUtils.saveImage(FixSelectionEditTextPlus.this.getContext(), positionSpan.getPic()) == null) {
                                                return;
                                            }
                                            ToastHelper.show(ResourceUtils.getString(2131887859));
                                            break;
                                        case 9:
                                            String pic = positionSpan.getPic();
                                            try {
                                                ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(2131887956), new File(pic));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ToastHelper.show(ResourceUtils.getString(2131887953));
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
                                                    ToastHelper.show(ResourceUtils.getString(2131886762));
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        } else {
                            ((BaseActivity) activityRef.get()).showListDialog(FixSelectionEditTextPlus.this.getContext().getString(2131886508), false, new String[]{
                                    ResourceUtils.getString(2131886911), ResourceUtils.getString(2131886658), ResourceUtils.getString(2131887913),
                                    ResourceUtils.getString(2131887870), ResourceUtils.getString(2131887956)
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
                                            long newRowId = NoteDbUtils.copyTable(positionSpan.getRowId());
                                            if (newRowId > 0L) {
                                                String pic = System.currentTimeMillis() + ".jpg";
                                                String fullPicPath = m_2.g().getAbsolutePath() + File.separator + pic;
                                                String oldPic = NoteFileUtils.resolvePath(positionSpan.getPic());
                                                File picFile = new File(fullPicPath);
                                                boolean result = NoteFileUtils.copyFile((Context) activityRef.get(), oldPic, picFile);
                                                if (result) {
                                                    String daimonIcon = "\n<table>" + fullPicPath + "," + newRowId + "</table>\n";
                                                    ClipboardUtils.copy(ResourceUtils.getString(2131887586) + newRowId, daimonIcon);
                                                    ToastHelper.show(ResourceUtils.getString(2131888059));
                                                } else {
                                                    ToastHelper.show(ResourceUtils.getString(2131888058) + newRowId);
                                                }
                                            } else {
                                                ToastHelper.show(ResourceUtils.getString(2131886648));
                                            }
                                            break;
                                        case 2:
                                            MediaUtils.previewImages((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(positionSpan.getPic()), false);
                                            break;
                                        case 3:
                                            // In read mode, index 3 is "save image" rather than
                                            // "merge". A failed save returns without a toast.
                                            if (ShareImageUtils.saveImage(FixSelectionEditTextPlus.this.getContext(), positionSpan.getPic()) == null) {
                                                return;
                                            }
                                            ToastHelper.show(ResourceUtils.getString(2131887859));
                                            break;
                                        case 4:
                                            String pic = positionSpan.getPic();
                                            try {
                                                ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(2131887956), new File(pic));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ToastHelper.show(ResourceUtils.getString(2131887953));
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
            clearBitmaps();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (disposables != null) {
            for (Object disposable : disposables) {
                disposeSubscription((Disposable) disposable);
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
                    // refreshStrikeState runs before the spans are removed, so it still sees the
                    // struck-through state.
                    refreshStrikeState();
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
                    refreshStrikeState();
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
                return searchNextMulti(keyword);
            }
            return searchNextSingle(keyword);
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
        addDisposable(new SpanBitmapLoader(path, start, end).load(width, true, new OnBitmapLoadedListener() {
            @Override
            public void onLoaded(int spanStart, int spanEnd, boolean useSpanLength, Bitmap bitmap) {
                // A failed image load only shows a toast, and the placeholder text stays as it is.
                if (bitmap == null) {
                    ToastHelper.show(ResourceUtils.getString(2131887152));
                    return;
                }
                SpanUtils utils = new SpanUtils();
                cacheBitmap(bitmap);
                utils.appendImage(path, bitmap, getOnPhotoSpanClickListener());
                addImagePath(path);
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
        return searchPrevious(keyword.replace("&", "|"), multiple);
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
        addDisposable(new SpanBitmapLoader(pic, start, end).load(width, false, new OnBitmapLoadedListener() {
            @Override
            public void onLoaded(int spanStart, int spanEnd, boolean useSpanLength, Bitmap bitmap) {
                // Unlike images, a failed mind-map load still inserts a span, using the default
                // image so the map stays clickable.
                if (bitmap == null) {
                    ToastHelper.show(ResourceUtils.getString(2131887374));
                    bitmap = ShareImageUtils.getDefaultImage(FixSelectionEditTextPlus.this.getContext());
                }
                Bitmap image = bitmap;
                SpanUtils utils = new SpanUtils();
                cacheBitmap(image);
                utils.appendMindMap(pic, image, mindMapId, getMindMapSpanClickListener());
                addImagePath(pic);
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
}
