/*
 * Turns an AppCompat EditText into a Markdown editor. Command methods insert or toggle Markdown
 * and HTML markup at the cursor or around the selection, and an editor-action handler continues
 * ordered lists, task items, quotes and bullets when Enter or an IME send/done action arrives.
 * Search marks matches with SignForegroundColorSpan and SignBackgroundColorSpan, and the find-next
 * methods step onward from the current mark. Undo and redo keep whole-text snapshots in two
 * stacks: recordBeforeChange fills them before a change and clearRedoOnEdit runs after it, with
 * the undoing and redoing flags choosing the stack. A keyboard-height listener posts EventBus show
 * and hide events.
 */
package me.zhouzhuo810.zznote.widget.mardown;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.OptRecord;
import me.zhouzhuo810.zznote.event.KeyboardHideOrShowEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.SpannedText;
import me.zhouzhuo810.zznote.widget.span.SignBackgroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.SignForegroundColorSpan;

import org.greenrobot.eventbus.EventBus;

public class MarkdownEditText extends AppCompatEditText implements TextSearchUtils.SearchController {

    /**
     * Kept only for the SearchController getter and setter; nothing in this class reads it.
     */
    private String lastSearchWord;
    /**
     * Flag exposed through isRegular and setRegular. The search methods take their own regex
     * argument and do not read it.
     */
    private boolean regular;
    /**
     * Weak reference to the hosting Activity, used to register and unregister the keyboard
     * listener. It is cleared on detach, after which get() returns null.
     */
    private WeakReference activityRef;
    /**
     * Last height the keyboard listener reported. It is compared against 200 to detect the change
     * from shown to hidden.
     */
    private int keyboardHeight;

    /**
     * Snapshots of the whole text taken before changes. Created lazily, and capped by pushUndo at
     * 31 entries.
     */
    private Stack<OptRecord> undoStack;
    /**
     * Snapshots pushed while an undo is restoring text. Created lazily, with no size cap.
     */
    private Stack<OptRecord> redoStack;
    /**
     * Set by undo so that recordBeforeChange sends the next snapshot to the redo stack instead of
     * the undo stack.
     */
    private boolean undoing = false;
    private boolean redoing = false;
    /**
     * Length of the text seen by the last recordBeforeChange. clearRedoOnEdit compares the new
     * length against it.
     */
    private int lastTextLength = 0;
    /**
     * Stays null until the first recordBeforeChange, so the first change after construction pushes
     * no undo snapshot.
     */
    private CharSequence lastText = null;


    /**
     * Only the XML-inflation constructor exists. init casts the context to Activity, so a
     * non-Activity context throws ClassCastException here.
     */
    public MarkdownEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Restores only records whose action is 0, which is the only action this class pushes. The
     * text is replaced by the snapshot, set again from the editor's own Editable, and the cursor
     * goes back to the index stored with the record.
     */
    private void restoreRecord(OptRecord opt) {
        if (opt != null && opt.getAction() == 0) {
            int selA = opt.getIndex();
            setText(opt.getContent());
            try {
                setText(getText());
                // An index past the end of the restored text is caught by the setSelection
                // override and logged, so the restore itself still stands.
                setSelection(selA);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void init(Context context) {
        // Cast fails with ClassCastException when the view is built with a context that is not an
        // Activity.
        activityRef = new WeakReference((Activity) context);

        // Always returns true, so every editor action is consumed, including ones this handler
        // does nothing for.
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for IME send or done actions, or for a hardware Enter key-down. Because &&
                // binds tighter than ||, the key checks apply only to the event case.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_DOWN == event.getAction()) {

                    // All three values describe the line holding the cursor before anything is
                    // inserted.
                    String curLineText = EditTextHelper.getCurrentLine(MarkdownEditText.this);
                    int lineStart = EditTextHelper.getLineStart(MarkdownEditText.this);
                    CharSequence curLineSequence = EditTextHelper.getCurrentLineSequence(MarkdownEditText.this);

                    // Each branch inserts "  \n" at the cursor; the two trailing spaces make a
                    // Markdown hard line break. setSelection(start + 3) then puts the cursor on
                    // the new line so the toggle call prefixes that line. Example: "3. foo" with
                    // the cursor at its end becomes "3. foo  " followed by a new line that starts
                    // with "4. ".
                    int start = getSelectionStart();
                    if (curLineText != null) {
                        // Matches ". " anywhere in the line, not only after a number. When the
                        // text before it is not an integer, toggleOrderedList throws
                        // NumberFormatException; the catch logs it and the inserted line break
                        // stays.
                        if (curLineText.contains(". ")) {
                            Editable edit = getText();
                            if (edit != null) {
                                edit.insert(start, "  \n");
                            }
                            try {
                                setSelection(start + 3);
                                toggleOrderedList();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else if (curLineText.startsWith("- [ ] ")) {
                            Editable edit = getText();
                            if (edit != null) {
                                edit.insert(start, "  \n");
                            }
                            try {
                                setSelection(start + 3);
                                toggleTaskTodo();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else if (curLineText.startsWith("> ")
                                || curLineText.startsWith(">> ")
                                || curLineText.startsWith(">>> ")) {
                            Editable edit = getText();
                            if (edit != null) {
                                edit.insert(start, "  \n");
                            }
                            try {
                                setSelection(start + 3);
                                toggleQuote();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else if (curLineText.startsWith("- [x] ")) {
                            Editable edit = getText();
                            if (edit != null) {
                                edit.insert(start, "  \n");
                            }
                            try {
                                setSelection(start + 3);
                                toggleTaskDone();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else if (curLineText.startsWith("- ")) {
                            Editable edit = getText();
                            if (edit != null) {
                                edit.insert(start, "  \n");
                            }
                            try {
                                setSelection(start + 3);
                                toggleUnorderedList();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else {
                            Editable edit = getText();
                            if (edit != null) {
                                // With the preference on (it defaults to true), the new line
                                // repeats the leading indent of the current line, measured from
                                // lineStart to lineStart plus the line's length.
                                edit.insert(start, PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_fast_tab_markdown", true) ? "  \n" + EditTextHelper.getLeadingIndent(edit, lineStart, lineStart + curLineSequence.length()) : "  \n");
                            }
                        }
                    } else {
                        // When no current line can be read, the auto-indent preference adds two
                        // ideographic spaces (U+3000) after the break instead of copying an
                        // indent.
                        Editable edit = getText();
                        if (edit != null) {
                            edit.insert(start, PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_fast_tab_markdown", true) ? "  \n　　" : "  \n");
                        }
                    }
                }
                return true;
            }
        });

        try {
            // The old listener is unregistered and the new one registered inside one try block; an
            // exception from either is printed and init carries on without a keyboard listener.
            KeyboardUtils2.unregisterKeyboardListener((Activity) activityRef.get());
            KeyboardUtils2.registerKeyboardListener(((Activity) activityRef.get()), new KeyboardUtils2.KeyboardListener() {
                @Override
                public void onHeightChanged(int keyboardHeight) {
                    // A height above 200 counts as shown. Every such report posts a shown event
                    // with that height, even when the keyboard was already shown.
                    if (keyboardHeight > 200) {
                        EventBus.getDefault().post(new KeyboardHideOrShowEvent(true, keyboardHeight));
                    } else {
                        // Reads the field, which still holds the previous height. A hidden event
                        // is posted and the text refreshed only on the change from above 200 to
                        // 200 or less, so repeated low reports post nothing.
                        if (MarkdownEditText.this.keyboardHeight > 200) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Here keyboardHeight is the listener parameter, the new small
                                    // height, not the field. The event is posted through the
                                    // view's message queue, so it arrives after refreshText below
                                    // has run.
                                    EventBus.getDefault().post(new KeyboardHideOrShowEvent(false, keyboardHeight));
                                }
                            });
                            refreshText();
                        }
                    }
                    // Updated last so that both comparisons above see the previous height.
                    MarkdownEditText.this.keyboardHeight = keyboardHeight;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlights every case-insensitive, non-overlapping occurrence and returns how many it
     * marked. Example: "aaa" searched for "aa" marks only offset 0, because the scan resumes at 0
     * + 2. Old highlights are removed first, the marks go onto a SpannedText copy, and that copy
     * replaces the editor text.
     */
    private int highlightAllPlain(String word) {
        int size = 0;

        clearColorSpans();

        Editable text = getText();
        SpannedText spannable = new SpannedText(text);
        if (text != null) {
            String fullText = text.toString();
            String lowerCaseText = fullText.toLowerCase();
            String lowerCaseWord = word.toLowerCase();
            // The whole word is tried first. The '&' and '|' splitting below happens only when the
            // whole word never occurs.
            if (lowerCaseText.contains(lowerCaseWord)) {
                int index = lowerCaseText.indexOf(lowerCaseWord);
                if (index >= 0) {
                    TextSearchUtils.highlightMatch(spannable, word, index);
                    size += 1;
                    index += word.length();
                    while (index < fullText.length()) {
                        int nextIndex = lowerCaseText.indexOf(lowerCaseWord, index);
                        if (nextIndex >= 0) {
                            size += 1;
                            TextSearchUtils.highlightMatch(spannable, word, nextIndex);
                            index = nextIndex + word.length();
                        } else {
                            break;
                        }
                    }
                }
            } else {
                // Each '&' part is highlighted on its own, so a part counts even when the others
                // are absent. Example: "foo&bar" against "bar baz" marks "bar" once and returns 1.
                // '&' is tested before '|', so "a&b|c" splits into "a" and "b|c".
                if (lowerCaseWord.contains("&")) {
                    String[] split = lowerCaseWord.split("&");
                    for (String s : split) {
                        int index = lowerCaseText.indexOf(s);
                        // Skips empty parts such as the middle of "a&&b". Without the length
                        // check, indexOf("") would return 0 and the loop would mark zero-length
                        // matches.
                        if (index >= 0 && s.length() > 0) {
                            TextSearchUtils.highlightMatch(spannable, s, index);
                            size += 1;
                            index += s.length();
                            while (index < fullText.length()) {
                                int nextIndex = lowerCaseText.indexOf(s, index);
                                if (nextIndex >= 0) {
                                    size += 1;
                                    TextSearchUtils.highlightMatch(spannable, s, nextIndex);
                                    index = nextIndex + s.length();
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                } else if (lowerCaseWord.contains("|")) {
                    // split takes a regex, so the pipe must be escaped; an unescaped "|" would
                    // split between every character.
                    String[] split = lowerCaseWord.split("\\|");
                    for (String s : split) {
                        int index = lowerCaseText.indexOf(s);
                        if (index >= 0 && s.length() > 0) {
                            TextSearchUtils.highlightMatch(spannable, s, index);
                            size += 1;
                            index += s.length();
                            while (index < fullText.length()) {
                                int nextIndex = lowerCaseText.indexOf(s, index);
                                if (nextIndex >= 0) {
                                    size += 1;
                                    TextSearchUtils.highlightMatch(spannable, s, nextIndex);
                                    index = nextIndex + s.length();
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Runs even when nothing matched, which still leaves the editor text without the old
            // highlights.
            setText(spannable);
        }

        return size;
    }

    /**
     * Highlights every match of a case-sensitive java.util.regex pattern and returns the match
     * count. word must be valid regex: Pattern.compile throws PatternSyntaxException otherwise,
     * and this method does not catch it.
     */
    private int highlightAllRegex(String word) {
        int size = 0;

        Editable text = getText();
        if (text == null) {
            return 0;
        }

        SpannedText spannable = new SpannedText(text);

        String fullText = getText().toString();
        // An empty pattern clears the highlights from the live text and counts as zero matches.
        if (MagpieStrings.isEmpty(word)) {
            clearColorSpans();
            return 0;
        }
        Pattern pattern = Pattern.compile(word);
        Matcher matcher = pattern.matcher(fullText);

        List<FixSelectionEditTextPlus.MatchRange> matches = new ArrayList<>();
        // All matches are collected before any span is added, so highlighting cannot change what
        // the matcher sees. matcher.start() never exceeds end(), so the min/max pair keeps them in
        // order.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            int styleStart = Math.min(start, end);
            int styleEnd = Math.max(start, end);

            String matchText = matcher.group();
            FixSelectionEditTextPlus.MatchRange match = new FixSelectionEditTextPlus.MatchRange(styleStart, styleEnd, matchText);

            matches.add(match);
        }
        // Old marks are stripped from the copy, not from the live text, before the new ones are
        // added.
        clearSpans(spannable);
        // The text is replaced and the cursor moved to the first match only when something
        // matched.
        if (matches.size() > 0) {
            size = matches.size();
            for (FixSelectionEditTextPlus.MatchRange m : matches) {
                TextSearchUtils.highlightMatch(spannable, m.matchContent, m.start);
            }

            setText(spannable);
            setSelection(matches.get(0).start);
        }

        return size;
    }

    /**
     * Moves the single highlight to the next case-insensitive occurrence, wrapping to the start of
     * the text. Returns its offset, or -1 when the word does not occur. Example: in "ab ab" with
     * "ab" marked at 0..2, markIndex is 2 and the next hit is 3. From 3..5, markIndex is 5,
     * nothing follows, so it wraps back to 0.
     */
    private int findNextPlain(String word) {
        // markIndex is the end of the first removed foreground span, or 0 when nothing was
        // highlighted, so a fresh search starts from the top.
        int markIndex = clearColorSpans();

        Editable text = getText();
        SpannedText spannable = new SpannedText(text);
        if (text != null) {
            String lowerCaseText = text.toString().toLowerCase();
            String lowerCaseSubText = lowerCaseText.substring(markIndex);
            String lowerCaseWord = word.toLowerCase();
            if (lowerCaseSubText.contains(lowerCaseWord)) {
                int index = lowerCaseText.indexOf(lowerCaseWord, markIndex);
                if (index >= 0) {
                    TextSearchUtils.highlightMatch(spannable, word, index);

                    setText(spannable);
                    setSelection(index);
                    return index;
                }
            } else {
                // Wraps only when something has been passed over, that is when markIndex is above
                // 0 and the word occurs before it.
                if (markIndex > 0) {
                    String subText = lowerCaseText.substring(0, markIndex);
                    if (subText.contains(lowerCaseWord)) {
                        int index = lowerCaseText.indexOf(lowerCaseWord);
                        if (index >= 0) {
                            TextSearchUtils.highlightMatch(spannable, word, index);

                            setText(spannable);
                            setSelection(index);
                            return index;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Regex form of find-next. It selects the first match that starts after the current highlight,
     * or wraps to the first match. Returns that match's start, or -1 when the pattern is empty or
     * nothing matches.
     */
    private int findNextRegex(String word) {
        Editable text = getText();
        if (text == null) {
            return -1;
        }

        SpannedText spannable = new SpannedText(text);

        String fullText = getText().toString();
        if (MagpieStrings.isEmpty(word)) {
            clearColorSpans();
            return -1;
        }
        Pattern pattern = Pattern.compile(word);
        Matcher matcher = pattern.matcher(fullText);

        List<FixSelectionEditTextPlus.MatchRange> matches = new ArrayList<>();
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            int styleStart = Math.min(start, end);
            int styleEnd = Math.max(start, end);

            String matchText = matcher.group();
            FixSelectionEditTextPlus.MatchRange match = new FixSelectionEditTextPlus.MatchRange(styleStart, styleEnd, matchText);

            matches.add(match);
        }

        // Unlike findNextPlain, the step point here is the start of the first removed foreground
        // span, taken from the copy. Example: matches at 2, 7 and 12 with 7 highlighted give
        // markIndex 7 and select 12.
        int markIndex = clearSpans(spannable);
        int matchResultSize = matches.size();
        for (int x = 0; x < matches.size(); x++) {
            final FixSelectionEditTextPlus.MatchRange m = matches.get(x);
            if (markIndex < 0) {
                TextSearchUtils.highlightMatch(spannable, m.matchContent, m.start);

                setText(spannable);
                setSelection(m.start);
                return m.start;
            }

            if (m.start > markIndex) {
                TextSearchUtils.highlightMatch(spannable, m.matchContent, m.start);

                setText(spannable);
                setSelection(m.start);
                return m.start;
            } else {
                // Reached only when no match starts after markIndex. On the last match the search
                // wraps to the first one. Example: with 12 highlighted in the list above, the
                // search returns 2.
                if (x == matchResultSize - 1) {
                    FixSelectionEditTextPlus.MatchRange mm = matches.get(0);

                    TextSearchUtils.highlightMatch(spannable, mm.matchContent, mm.start);

                    setText(spannable);
                    setSelection(mm.start);
                    return mm.start;
                }
            }
        }

        return -1;
    }

    // Simulates a double tap at the cursor so the selection handles show, then selects the range.
    private void selectByTouch(final int lineStartIndex, final int lineEndIndex, final int curIndex) {
        // The target line is taken from lineEndIndex in the layout, which gives the y position.
        // The x position is measured separately from the logical line start.
        int line = getLayout().getLineForOffset(lineEndIndex);
        int baseline = getLayout().getLineBaseline(line);
        int ascent = getLayout().getLineTop(line);
        int descent = getLayout().getLineBottom(line);
        float x = getLayout().getLineLeft(line);
        // The padding preference is in dp, with 16 as the default. It is added to both touch
        // coordinates so they land inside the padded text area.
        int padding = UiUtils.dpToPxInt(PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        int curLineStartIndex = EditTextHelper.findLineStart(this, lineStartIndex);
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        // Runs only when there is no selection and the cursor is not before the line start;
        // otherwise the method does nothing.
        if (curLineStartIndex <= curIndex) {
            if (selStart == selEnd) {
                Editable text = getText();
                if (text != null) {
                    String subText = text.toString().substring(curLineStartIndex, curIndex);
                    // x is the drawn width of the text between the line start and the cursor, plus
                    // the line's left edge and the padding, so the taps land on the cursor's
                    // character.
                    float len = getPaint().measureText(subText) + x + padding;
                    long downTime = SystemClock.uptimeMillis();
                    long eventTime = SystemClock.uptimeMillis();
                    // Down, up, down, up are dispatched straight to this view, so they are handled
                    // as a double tap at that point.
                    MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime,
                            MotionEvent.ACTION_DOWN, len, baseline + padding, 0);
                    dispatchTouchEvent(downEvent);

                    downTime = SystemClock.uptimeMillis();
                    eventTime = SystemClock.uptimeMillis();
                    MotionEvent upEvent = MotionEvent.obtain(downTime, eventTime,
                            MotionEvent.ACTION_UP, len, baseline + padding, 0);
                    dispatchTouchEvent(upEvent);

                    downTime = SystemClock.uptimeMillis();
                    eventTime = SystemClock.uptimeMillis();
                    MotionEvent twoDownEvent = MotionEvent.obtain(downTime, eventTime,
                            MotionEvent.ACTION_DOWN, len, baseline + padding, 0);
                    dispatchTouchEvent(twoDownEvent);

                    downTime = SystemClock.uptimeMillis();
                    eventTime = SystemClock.uptimeMillis();
                    MotionEvent twoUpEvent = MotionEvent.obtain(downTime, eventTime,
                            MotionEvent.ACTION_UP, len, baseline + padding, 0);
                    dispatchTouchEvent(twoUpEvent);
                    // The 200 ms delay lets the tap handling finish first; the range set here then
                    // replaces whatever that tap selected with the whole line.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setSelection(lineStartIndex, lineEndIndex);
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * Removes the two-ideographic-space indent only when the line starts with it; any other
     * leading whitespace is left alone.
     */
    public void removeIndent() {
        int lineStartIndex = EditTextHelper.getLineStart(this);
        String curLineText = EditTextHelper.getCurrentLine(this);
        Editable text = getText();
        if (text != null && curLineText.startsWith("　　")) {
            text.replace(lineStartIndex, lineStartIndex + "　　".length(), "");
        }
    }

    /**
     * Always inserts at the start of the line holding the selection start, even when that line is
     * already indented.
     */
    public void addIndent() {
        int start = getSelectionStart();
        Editable edit = getText();
        if (edit != null) {
            edit.insert(EditTextHelper.findLineStart(this, start), "　　");
        }
    }

    /**
     * Sets the text to its own Editable again and puts the cursor back at the saved start. Called
     * when the keyboard hides.
     */
    public void refreshText() {
        int selectionStart = getSelectionStart();
        try {
            setText(getText());
            setSelection(selectionStart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor lands at the inserted text's length minus one, just before the final '>' of
     * "</audio>". selEnd is not read, so a selection is not replaced.
     */
    public void insertAudio(int selStart, int selEnd, String src) {
        String text = "<audio src=\"" + src + "\" controls=\"\" preload=\"none\"> </audio>";
        Editable edit = getText();
        if (edit != null) {
            edit.insert(selStart, text);
            try {
                setSelection(selStart + text.length() - 1);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * With no selection it inserts "$$\n\n$$" and puts the cursor on the empty middle line, 3
     * characters in.
     */
    public void insertMathBlock() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            Editable edit = getText();
            if (edit != null) {
                edit.insert(start, "$$\n" + "\n$$");
                try {
                    setSelection(start + 3);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable edit = getText();
            if (edit != null) {
                // Put the offsets in order, since selection start may follow selection end.
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                edit.insert(start, "$$\n");
                // The opening "$$\n" shifts the selected text by 3, so the closing goes at end +
                // 3. Example: a selection 5..9 moves to 8..12 and "\n$$" is inserted at 12, with
                // the cursor left there after the wrapped text.
                edit.insert(start + 3 + end - start, "\n$$");
                try {
                    setSelection(start + 3 + end - start);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

    }

    /**
     * Same layout as insertAudio: inserted at selStart, cursor just before the closing '>'. poster
     * and src are placed into the attributes unescaped.
     */
    public void insertVideo(int selStart, int selEnd, String poster, String src) {
        String text = "<video poster=\"" + poster + "\" src=\"" + src + "\" controls=\"\" preload=\"none\"> </video>";
        Editable edit = getText();
        if (edit != null) {
            edit.insert(selStart, text);
            try {
                setSelection(selStart + text.length() - 1);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Inserts at the selection start without deleting a selected range. A null clipboard does
     * nothing, and insert failures are swallowed.
     */
    public void pasteFromClipboard() {
        CharSequence text = ClipboardUtils.getClipboardText();
        if (text != null) {
            int start = getSelectionStart();
            Editable edit = getText();
            if (edit != null) {
                try {
                    edit.insert(start, text);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * The opening tag grows with the digits of size. Example: size 3 gives `<font size="3">`, 15
     * characters, so an empty selection leaves the cursor at start + 15, between the two tags.
     */
    public void insertFontSize(int start, int end, int size) {
        String strStart = "<font size=\"" + size + "\">";
        if (start == end) {
            Editable edit = getText();
            if (edit != null) {
                edit.insert(start, strStart + "</font>");
                try {
                    setSelection(start + strStart.length());
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable edit = getText();
            if (edit != null) {
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                edit.insert(start, strStart);
                // Closing tag goes at end plus the opening tag's length, because the opening
                // insert shifted the selected text right by that much.
                edit.insert(start + strStart.length() + end - start, "</font>");
                try {
                    setSelection(start + strStart.length() + end - start);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Pops snapshots until one differs from the current text and restores it. Equal snapshots are
     * dropped on the way by the recursion, whose depth is at most the stack size.
     */
    public void redo() {
        if (redoStack == null) {
            redoStack = new Stack<>();
        }
        if (!redoStack.empty()) {
            // undoing is cleared, so if the restoring setText triggers recordBeforeChange, the
            // text before the redo goes onto the undo stack and can be undone again.
            redoing = true;
            undoing = false;
            OptRecord peek = redoStack.pop();
            if (peek != null && getText() != null && getText().toString().equals(peek.getContent())) {
                redo();
            } else {
                restoreRecord(peek);
            }
        } else {
            redoing = false;
        }
        undoing = false;
    }

    /**
     * Strips every search highlight from the live text and returns the end offset of the first
     * foreground span with a positive end, or 0 when there is none or the text is null.
     */
    public int clearColorSpans() {
        Editable text = getText();
        if (text != null) {
            int markIndex = 0;

            SignForegroundColorSpan[] spans = text.getSpans(0, text.length(), SignForegroundColorSpan.class);
            for (SignForegroundColorSpan span : spans) {
                // Only the first positive end is kept. Later spans are removed without changing
                // markIndex.
                if (markIndex <= 0) {
                    markIndex = text.getSpanEnd(span);
                }
                text.removeSpan(span);
            }

            SignBackgroundColorSpan[] spansBg = text.getSpans(0, text.length(), SignBackgroundColorSpan.class);
            for (SignBackgroundColorSpan span : spansBg) {
                text.removeSpan(span);
            }

            return markIndex;
        }
        return 0;
    }

    public void selectCurrentLine(boolean shortClick) {
        int lineStartIndex = EditTextHelper.getLineStart(this);
        // The +1 takes in the character after the line end so the selection covers the line break.
        int lineEndIndex = EditTextHelper.getLineEnd(this) + 1;

        String curLineText = EditTextHelper.getCurrentLine(this);
        if (TextUtils.isEmpty(curLineText)) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.text_is_empty));
            return;
        }

        // A non-empty line can still give unusable offsets; those get the same empty-text toast.
        if (lineStartIndex < 0 || lineEndIndex < 0 || lineStartIndex >= lineEndIndex) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.text_is_empty));
            return;
        }

        try {
            // A short click goes through simulated touches so the selection handles appear.
            // Otherwise the range is set directly.
            if (shortClick) {
                int curIndex = getSelectionStart();
                selectByTouch(lineStartIndex, lineEndIndex, curIndex);
            } else {
                setSelection(lineStartIndex, lineEndIndex);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Adds or removes a leading "- " on the cursor's line. Only a prefix at the very start of the
     * line counts.
     */
    public void toggleUnorderedList() {
        int lineStartIndex = EditTextHelper.getLineStart(this);
        String curLineText = EditTextHelper.getCurrentLine(this);

        Editable text = getText();
        if (text != null) {
            if (curLineText.startsWith("- ")) {
                try {
                    text.delete(lineStartIndex, lineStartIndex + 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                text.insert(lineStartIndex, "- ");
            }
        }
    }

    /**
     * Cycles the quote depth. No '>' gives "> ", one or two become one deeper, and three drop back
     * to one by deleting the first two characters. Example: "> a" → ">> a" → ">>> a" → "> a".
     */
    public void toggleQuote() {
        int lineStartIndex = EditTextHelper.getLineStart(this);
        String curLineText = EditTextHelper.getCurrentLine(this);
        Editable text = getText();
        if (text != null) {
            if (curLineText.startsWith(">")) {
                if (curLineText.startsWith(">>>")) {
                    try {
                        text.delete(lineStartIndex, lineStartIndex + 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    text.insert(lineStartIndex, ">");
                }
            } else {
                text.insert(lineStartIndex, ">" + " ");
            }
        }
    }

    /**
     * Cycles heading levels the same way. A line without '#' gets "# ", one to five '#' get one
     * more, and "######" loses five, going back to "# ". Example: "###### T" → "# T".
     */
    public void toggleHeading() {
        int lineStartIndex = EditTextHelper.getLineStart(this);
        String curLineText = EditTextHelper.getCurrentLine(this);

        Editable text = getText();
        if (text != null) {
            if (curLineText.startsWith("#")) {
                if (curLineText.startsWith("######")) {
                    try {
                        text.delete(lineStartIndex, lineStartIndex + 5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    text.insert(lineStartIndex, "#");
                }
            } else {
                text.insert(lineStartIndex, "#" + " ");
            }
        }
    }

    /**
     * findLineStart on the offset just before this line gives the previous line's start. It is
     * lower than lineStartIndex only when a previous line exists.
     */
    public void toggleOrderedList() {
        int lineStartIndex = EditTextHelper.getLineStart(this);
        int startIndex = EditTextHelper.findLineStart(this, lineStartIndex - 1);
        if (startIndex < lineStartIndex) {
            String preLine = EditTextHelper.getLineAt(this, startIndex);
            if (preLine.contains(". ")) {
                // The previous line's text up to its first ". " must parse as an integer;
                // Integer.valueOf throws NumberFormatException otherwise, for example on "Note.
                // x".
                String strDot = preLine.substring(0, preLine.indexOf(". "));
                int preIndex = Integer.valueOf(strDot);
                String curLineText = EditTextHelper.getCurrentLine(this);
                // Removal deletes everything up to and including the first ". ", wherever it falls
                // in the line.
                if (curLineText.contains(". ")) {
                    int index = curLineText.indexOf(". ");
                    Editable text = getText();
                    if (text != null) {
                        text.delete(lineStartIndex, lineStartIndex + index + 2);
                    }
                } else {
                    Editable text = getText();
                    if (text != null) {
                        // Numbers continue from the previous line. Example: a previous line "7. x"
                        // gives this line "8. ".
                        text.insert(lineStartIndex, (preIndex + 1) + ". ");
                    }
                }
            } else {
                // When the previous line has no ". ", the list restarts at "1. ".
                String curLineText = EditTextHelper.getCurrentLine(this);
                if (curLineText.contains(". ")) {
                    int index = curLineText.indexOf(". ");
                    Editable text = getText();
                    if (text != null) {
                        text.delete(lineStartIndex, lineStartIndex + index + 2);
                    }
                } else {
                    Editable text = getText();
                    if (text != null) {
                        text.insert(lineStartIndex, 1 + ". ");
                    }
                }
            }
        } else {
            // With no previous line, the first line toggles a "1. " prefix.
            String curLineText = EditTextHelper.getCurrentLine(this);
            if (curLineText.contains(". ")) {
                int index = curLineText.indexOf(". ");
                Editable text = getText();
                if (text != null) {
                    text.delete(lineStartIndex, lineStartIndex + index + 2);
                }
            } else {
                Editable text = getText();
                if (text != null) {
                    text.insert(lineStartIndex, 1 + ". ");
                }
            }
        }

    }

    /**
     * Always wraps with "~~"; it never removes existing markers. An empty selection gets "~~~~"
     * with the cursor 2 characters in.
     */
    public void insertStrikethrough() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        if (selStart == selEnd) {
            Editable text = getText();
            if (text != null) {
                text.insert(selStart, "~~" + "~~");
                try {
                    setSelection(selStart + 2);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable text = getText();
            if (text != null) {
                if (selStart > selEnd) {
                    int tmp = selStart;
                    selStart = selEnd;
                    selEnd = tmp;
                }
                text.insert(selStart, "~~");
                // The closing marker goes at selEnd + 2, the end shifted by the opening "~~", and
                // the cursor is left there.
                text.insert(selStart + 2 + selEnd - selStart, "~~");
                try {
                    setSelection(selStart + 2 + selEnd - selStart);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Pops snapshots until one differs from the current text and restores it. Example: with [A, B]
     * on the stack and B showing, B is dropped and A is restored.
     */
    public void undo() {
        if (undoStack == null) {
            undoStack = new Stack<>();
        }
        if (!undoStack.empty()) {
            // undoing stays true through the restore, so if the restoring setText calls
            // recordBeforeChange, the text before the undo goes to the redo stack. clearRedoOnEdit
            // resets the flag afterwards.
            undoing = true;
            OptRecord peek = undoStack.pop();
            if (peek != null && getText() != null && getText().toString().equals(peek.getContent())) {
                undo();
            } else {
                restoreRecord(peek);
            }
        } else {
            undoing = false;
        }
        redoing = false;
    }

    public void moveLineUp() {
        int line = EditTextHelper.getCursorLineIndex(this);
        // The first line cannot move up.
        if (line == 0) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.move_line_up_error));
            return;
        }
        int lineStartIndex = EditTextHelper.getLineStart(this);
        int lineEndIndex = EditTextHelper.getLineEnd(this);
        // Start of the line above, found from the character just before this line's start.
        int upLineStartIndex = EditTextHelper.findLineStart(this, lineStartIndex - 1);
        CharSequence curLineText = EditTextHelper.getCurrentLineSequence(this);
        if (getText() != null) {
            // The cut starts at the newline before the line and ends one past the line end, and
            // the line text plus "\n" is put back at the start of the line above. The cursor then
            // sits at the end of the moved line's text.
            getText().replace(lineStartIndex - 1, lineEndIndex + 1, "");
            getText().insert(upLineStartIndex, curLineText + "\n");
            try {
                setSelection(upLineStartIndex + curLineText.length());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Replaces every regex match with newValue and returns true, even when nothing matched; it
     * returns false only for a null text or an empty key. newValue is inserted as is, so "$1"
     * stays literal. mRegex is not read, and key is always compiled as a pattern, which throws
     * PatternSyntaxException when it is invalid.
     */
    @Override
    public boolean replaceRegexAll(String key, String newValue, boolean mRegex) {
        Editable text = getText();
        if (text == null) {
            return false;
        }
        if (MagpieStrings.isEmpty(key)) {
            return false;
        }
        String fixValue = text.toString();
        Pattern pattern = Pattern.compile(key);
        Matcher matcher = pattern.matcher(fixValue);

        List<FixSelectionEditTextPlus.MatchRange> matches = new ArrayList<>();
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            int styleStart = Math.min(start, end);
            int styleEnd = Math.max(start, end);

            String matchText = matcher.group();
            FixSelectionEditTextPlus.MatchRange match = new FixSelectionEditTextPlus.MatchRange(styleStart, styleEnd, matchText);

            matches.add(match);
        }

        if (!matches.isEmpty()) {
            clearSpans(text);
            // One undo snapshot of the text before any replacement is pushed, so undo restores the
            // state from before all the replacements together.
            pushUndo(0, getSelectionStart(), text.toString(), null);
            // Replacing from last to first keeps the stored offsets of the earlier matches valid.
            // Example: matches at 2..4 and 8..10 with "xyz": after 8..10 is replaced, 2..4 still
            // points at the right text.
            for (int x = matches.size() - 1; x >= 0; x--) {
                final FixSelectionEditTextPlus.MatchRange m = matches.get(x);
                text.replace(m.start, m.end, newValue);
            }
        }

        return true;
    }

    /**
     * Despite the name, this marks every match and returns the count, not a position. An empty
     * query clears the highlights and returns 0.
     */
    @Override
    public int findNext(String text, boolean regex) {
        if (TextUtils.isEmpty(text)) {
            clearColorSpans();
            return 0;
        }
        if (regex) {
            //正则：高亮全部
            return highlightAllRegex(text);
        }
        //非正则：高亮全部
        return highlightAllPlain(text);
    }

    @Override
    public boolean isRegular() {
        return regular;
    }

    /**
     * Like clearColorSpans, but it works on the given Spannable and returns the start, not the
     * end, of the first foreground span with a positive start. Returns 0 for null or when there is
     * no such span.
     */
    @Override
    public int clearSpans(Spannable spans) {
        int markIndex = 0;
        if (spans != null) {
            SignForegroundColorSpan[] fgspans = spans.getSpans(0, spans.length(), SignForegroundColorSpan.class);
            for (SignForegroundColorSpan span : fgspans) {
                if (markIndex <= 0) {
                    markIndex = spans.getSpanStart(span);
                }
                spans.removeSpan(span);
            }

            SignBackgroundColorSpan[] bgspans = spans.getSpans(0, spans.length(), SignBackgroundColorSpan.class);
            for (SignBackgroundColorSpan span : bgspans) {
                spans.removeSpan(span);
            }
        }
        return markIndex;
    }

    /**
     * Moves to the next single match and returns its offset, -1 when there is none, or -1 for an
     * empty query.
     */
    @Override
    public int indexOfMatch(String text, boolean regex) {
        int size = 0;
        if (TextUtils.isEmpty(text)) {
            size = -1;
        } else {
            if (regex) {
                //正则：查找匹配对象
                size = findNextRegex(text);
            } else {
                //非正则：查找匹配项
                size = findNextPlain(text);
            }
        }
        return size;
    }

    public String getCurLineText() {
        return EditTextHelper.getCurrentLine(this);
    }

    /**
     * Returns the ordered [start, end] of the first foreground highlight that getSpans gives back,
     * or null when nothing is highlighted.
     */
    @Override
    public int[] getFirstSearchSpanIndex() {
        Editable text = getText();
        if (text != null) {
            SignForegroundColorSpan[] spans = text.getSpans(0, text.length(), SignForegroundColorSpan.class);
            if (spans.length > 0) {
                SignForegroundColorSpan span = spans[0];
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                int starts = Math.min(start, end);
                int ends = Math.max(start, end);

                return new int[]{starts, ends};
            }
        }
        return null;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    @Override
    public String getLastSearchWord() {
        return lastSearchWord;
    }

    /**
     * Text covered by the first foreground highlight, or null when there is none.
     */
    @Override
    public String getSearchSpanContent() {
        Editable text = getText();
        if (text != null) {
            SignForegroundColorSpan[] spans = text.getSpans(0, text.length(), SignForegroundColorSpan.class);
            if (spans != null && spans.length > 0) {
                SignForegroundColorSpan span = spans[0];
                return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            }
        }
        return null;
    }

    /**
     * Returns null for an empty selection. A backwards selection is put in order before the
     * substring.
     */
    @Override
    public String getSelectionText() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            return null;
        }

        if (start > end) {
            int tmp = start;
            start = end;
            end = tmp;
        }

        Editable text = this.getText();
        if (text != null) {
            return text.toString().substring(start, end);
        }
        return null;
    }

    /**
     * Always inserts "**" markers and never removes them. An empty selection gets "****" with the
     * cursor in the middle. For a selection 4..7 the closing "**" goes at 4 + 2 + 3 = 9, and the
     * cursor is left there.
     */
    public void toggleBold() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            Editable text = getText();
            if (text != null) {
                text.insert(start, "**" + "**");
                try {
                    setSelection(start + 2);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable text = getText();
            if (text != null) {
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                text.insert(start, "**");
                text.insert(start + 2 + end - start, "**");
                try {
                    setSelection(start + 2 + end - start);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * The fence "```\n" is 4 characters, so an empty selection leaves the cursor on the empty line
     * inside the block. A selection is fenced before and after, with the cursor at selEnd + 4.
     */
    public void insertCodeBlock() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        if (selStart == selEnd) {
            Editable text = getText();
            if (text != null) {
                text.insert(selStart, "```\n" + "\n```");
                try {
                    setSelection(selStart + 4);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable text = getText();
            if (text != null) {
                if (selStart > selEnd) {
                    int tmp = selStart;
                    selStart = selEnd;
                    selEnd = tmp;
                }
                text.insert(selStart, "```\n");
                text.insert(selStart + 4 + selEnd - selStart, "\n```");
                try {
                    setSelection(selStart + 4 + selEnd - selStart);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * With no selection on a non-empty line: an open task "- [ ] " becomes done, a done task loses
     * its "- [x] " prefix, and any other line gets "- [x] " at its start.
     */
    public void toggleTaskDone() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            String curLineText = EditTextHelper.getCurrentLine(this);
            Editable text = getText();
            if (text != null) {
                if (curLineText.length() > 0) {
                    if (curLineText.startsWith("- [ ] ")) {
                        int lineStartIndex = EditTextHelper.getLineStart(this);
                        text.replace(lineStartIndex, lineStartIndex + "- [ ] ".length(), "- [x] ");
                    } else if (curLineText.startsWith("- [x] ")) {
                        int lineStartIndex = EditTextHelper.getLineStart(this);
                        text.replace(lineStartIndex, lineStartIndex + "- [x] ".length(), "");
                    } else {
                        int lineStartIndex = EditTextHelper.getLineStart(this);
                        text.insert(lineStartIndex, "- [x] ");
                    }
                } else {
                    text.insert(start, "- [x] ");
                    try {
                        setSelection(start + 6);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        } else {
            Editable text = getText();
            if (text != null) {
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                // With a selection, the prefix goes at the selection start, not at the line start,
                // and the cursor goes to the old end + 6.
                text.insert(start, "- [x] ");
                try {
                    setSelection(start + 6 + end - start);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * 18 is the length of `<font color="red">`. An empty selection leaves the cursor between the
     * tags; a selection is wrapped, with the cursor before the closing tag.
     */
    public void insertRedText() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        if (selStart == selEnd) {
            Editable text = getText();
            if (text != null) {
                text.insert(selStart, "<font color=\"red\">" + "</font>");
                try {
                    setSelection(selStart + 18);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable text = getText();
            if (text != null) {
                if (selStart > selEnd) {
                    int tmp = selStart;
                    selStart = selEnd;
                    selEnd = tmp;
                }
                text.insert(selStart, "<font color=\"red\">");
                text.insert(selStart + 18 + selEnd - selStart, "</font>");
                try {
                    setSelection(selStart + 18 + selEnd - selStart);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * On a non-empty line, "\n***\n" puts the rule on its own line, with the cursor 5 characters
     * on, after it. On an empty line only "***\n" is needed, with the cursor 4 on.
     */
    public void insertHorizontalRule() {
        String curLineText = EditTextHelper.getCurrentLine(this);
        int selStart = getSelectionStart();
        if (curLineText.length() > 0) {
            Editable text = getText();
            if (text != null) {
                text.insert(selStart, "\n" + "***" + "\n");
                try {
                    setSelection(selStart + 5);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable text = getText();
            if (text != null) {
                text.insert(selStart, "***" + "\n");
                try {
                    setSelection(selStart + 4);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Single-character form of toggleBold. It always inserts '*' markers, with the cursor 1 in for
     * an empty selection or at end + 1 for a selection.
     */
    public void toggleItalic() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            Editable text = getText();
            if (text != null) {
                text.insert(start, "*" + "*");
                try {
                    setSelection(start + 1);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable text = getText();
            if (text != null) {
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                text.insert(start, "*");
                text.insert(start + 1 + end - start, "*");
                try {
                    setSelection(start + 1 + end - start);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Same as toggleItalic with backticks; it never removes existing ones.
     */
    public void toggleInlineCode() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            Editable text = getText();
            if (text != null) {
                text.insert(start, "`" + "`");
                try {
                    setSelection(start + 1);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable text = getText();
            if (text != null) {
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                text.insert(start, "`");
                text.insert(start + 1 + end - start, "`");
                try {
                    setSelection(start + 1 + end - start);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * A null title gives empty brackets. With no selection the full link is inserted and the
     * cursor goes after it.
     */
    public void insertLink(String url, String title) {
        String text = "[" + (title == null ? "" : title) + "](" + url + ")";
        String textStart = "[" + (title == null ? "" : title) + "](";
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            Editable edit = getText();
            if (edit != null) {
                edit.insert(start, text);
                try {
                    setSelection(start + text.length());
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable edit = getText();
            if (edit != null) {
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                // With a selection, the selected text becomes the link target between "(" and ")".
                // The cursor goes to end + textStart length + 1, just after the closing
                // parenthesis.
                edit.insert(start, textStart);
                edit.insert(start + textStart.length() + end - start, ")");
                try {
                    setSelection(start + textStart.length() + end - start + 1);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }


    /**
     * Unregisters the keyboard listener and clears the Activity reference. Only the constructor
     * registers the listener, so a view that is attached again gets no new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (activityRef != null) {
            try {
                KeyboardUtils2.unregisterKeyboardListener(((Activity) activityRef.get()));
            } catch (Exception e) {
                // ignore
            }
            activityRef.clear();
        }
    }

    /**
     * Any exception from the standard touch handling is swallowed and reported as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    public void insertLocalImage(String absolutePath, String desc) {
        String text = "![" + desc + "](file://" + absolutePath + ")\n";
        String textStart = "![" + desc + "](file://";
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            Editable edit = getText();
            if (edit != null) {
                edit.insert(start, text);
                try {
                    setSelection(start + text.length());
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable edit = getText();
            if (edit != null) {
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                edit.insert(start, textStart);
                edit.insert(start + textStart.length() + end - start, ")\n");
                try {
                    setSelection(start + textStart.length() + end - start + 2);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Unlike insertLocalImage, the path is used as given. With no selection the cursor stops one
     * before the end, just inside ")".
     */
    public void insertImage(String absolutePath, String desc) {
        String text = "![" + desc + "](" + absolutePath + ")";
        String textStart = "![" + desc + "](";
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            Editable edit = getText();
            if (edit != null) {
                edit.insert(start, text);
                try {
                    setSelection(start + text.length() - 1);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable edit = getText();
            if (edit != null) {
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                edit.insert(start, textStart);
                edit.insert(start + textStart.length() + end - start, ")");
                try {
                    setSelection(start + textStart.length() + end - start + 1);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Builds tableSize rows, the first being the header. Each row is chooseSize + 1 " | "
     * separators, so it has chooseSize empty cells. After the header comes an alignment row with
     * one centered ":------:" per column. Example: 2 rows of 2 columns gives " |  |  | ", then " |
     * :------: | :------: | ", then " |  |  | ", each followed by a newline.
     */
    public void insertTable(int tableSize, int chooseSize, int insertPosition) {
        StringBuilder sbBuilder = new StringBuilder();
        for (int i = 0; i < tableSize; i++) {
            for (int j = 0; j < chooseSize; j++) {
                sbBuilder.append(" | ");
            }
            sbBuilder.append(" | ");
            sbBuilder.append("\n");
            if (i == 0) {
                for (int j = 0; j < chooseSize; j++) {
                    sbBuilder.append(" | ");
                    sbBuilder.append(":------:");
                }
                sbBuilder.append(" | ");
                sbBuilder.append("\n");
            }
        }

        String curLineText = EditTextHelper.getLineAt(this, insertPosition);
        // A newline goes first when the line at insertPosition already has text, so the table
        // starts on its own line.
        if (curLineText.length() > 0) {
            Editable edit = getText();
            if (edit != null) {
                edit.insert(insertPosition, "\n" + sbBuilder.toString());
            }
        } else {
            Editable edit = getText();
            if (edit != null) {
                edit.insert(insertPosition, sbBuilder.toString());
            }
        }
    }

    /**
     * A snapshot equal to the top entry is skipped, so repeated saves of the same text are stored
     * once.
     */
    public void pushUndo(int action, int index, String content, List list) {
        if (undoStack == null) {
            undoStack = new Stack<>();
        }
        if (!undoStack.empty()) {
            OptRecord top = undoStack.peek();
            if (top != null && top.getContent().equals(content)) {
                return;
            }
        }
        // Checked before the push, so the stack tops out at 31. At 31 entries the oldest is
        // dropped, leaving 30, and the push brings it back to 31.
        if (undoStack.size() > 30) {
            try {
                undoStack.removeElementAt(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        undoStack.push(new OptRecord(action, index, content, list));
    }

    @Override
    public void setLastSearchWord(String searchWord) {
        this.lastSearchWord = searchWord;
    }

    @Override
    public void setRegular(boolean regular) {
        this.regular = regular;
    }

    /**
     * Every single-argument setSelection in this class, including the calls already inside try
     * blocks, goes through this override, so an offset past the text length is logged rather than
     * thrown.
     */
    @Override
    public void setSelection(int start) {
        try {
            super.setSelection(start);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dedupe against the top entry as pushUndo, but with no size limit.
     */
    public void pushRedo(int action, int index, String content, List list) {
        if (redoStack == null) {
            redoStack = new Stack<>();
        }
        if (!redoStack.empty()) {
            OptRecord top = redoStack.peek();
            if (top != null && top.getContent().equals(content)) {
                return;
            }
        }
        redoStack.push(new OptRecord(action, index, content, list));
    }

    /**
     * Mirror of toggleTaskDone. A done task becomes open, an open task loses its prefix, and other
     * lines get "- [ ] ". Both prefixes are 6 characters, so replacing "- [x] " over the length of
     * "- [ ] " swaps exactly the prefix.
     */
    public void toggleTaskTodo() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            String curLineText = EditTextHelper.getCurrentLine(this);
            Editable text = getText();
            if (text != null) {
                if (curLineText.length() > 0) {
                    if (curLineText.startsWith("- [x] ")) {
                        int lineStartIndex = EditTextHelper.getLineStart(this);
                        text.replace(lineStartIndex, lineStartIndex + "- [ ] ".length(), "- [ ] ");
                    } else if (curLineText.startsWith("- [ ] ")) {
                        int lineStartIndex = EditTextHelper.getLineStart(this);
                        text.replace(lineStartIndex, lineStartIndex + "- [ ] ".length(), "");
                    } else {
                        int lineStartIndex = EditTextHelper.getLineStart(this);
                        text.insert(lineStartIndex, "- [ ] ");
                    }
                } else {
                    text.insert(start, "- [ ] ");
                    try {
                        setSelection(start + 6);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        } else {
            Editable text = getText();
            if (text != null) {
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                text.insert(start, "- [ ] ");
                try {
                    setSelection(start + 6 + end - start);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * A change in length counts as a real edit. Outside undo or redo it clears the redo stack, and
     * either way it resets both flags. A same-length edit, such as typing over a selected
     * character, does neither, so the flags and the redo stack survive it.
     */
    public void clearRedoOnEdit(Editable s) {
        if (s.length() != lastTextLength) {
            if (redoStack != null && !redoing && !undoing) {
                redoStack.clear();
            }
            undoing = false;
            redoing = false;
        }
    }

    public void insertCenterAlign() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        if (selStart == selEnd) {
            Editable text = getText();
            if (text != null) {
                text.insert(selStart, "<p align=\"center\">" + "</p>");
                try {
                    setSelection(selStart + 18);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            Editable text = getText();
            if (text != null) {
                if (selStart > selEnd) {
                    int tmp = selStart;
                    selStart = selEnd;
                    selEnd = tmp;
                }
                text.insert(selStart, "<p align=\"center\">");
                text.insert(selStart + 18 + selEnd - selStart, "</p>");
                try {
                    setSelection(selStart + 18 + selEnd - selStart);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Parameters match TextWatcher.beforeTextChanged, but only s is used. The whole text before
     * the change goes to the undo stack normally, or to the redo stack while an undo is restoring
     * text.
     */
    public void recordBeforeChange(CharSequence s, int start, int count, int after) {
        if (!undoing) {
            if (lastText != null) {
                int selectionStart = getSelectionStart();
                try {
                    // The cast comes before the push, so a CharSequence that is not Editable
                    // throws ClassCastException here and nothing is stored.
                    Editable text = (Editable) s;
                    pushUndo(0, selectionStart, s.toString(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            int selectionStart = getSelectionStart();
            try {
                Editable text = (Editable) s;
                pushRedo(0, selectionStart, s.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // lastText is used only as a has-run-before check, and lastTextLength gives
        // clearRedoOnEdit its baseline.
        lastText = s;
        lastTextLength = s.length();
    }

    /**
     * Despite the name, this deletes the cursor's whole line. An empty line loses only the newline
     * before it; otherwise the span from that newline, or from offset 0 on the first line, to one
     * past the line end is removed.
     */
    public void deleteChar() {
        String curLineText = EditTextHelper.getCurrentLine(this);
        Editable text = getText();
        if (text != null) {
            if (curLineText.length() == 0) {
                int lineStartIndex = EditTextHelper.getLineStart(this);
                try {
                    int i = lineStartIndex - 1;
                    if (i >= 0 && text.length() > 0) {
                        text.replace(i, lineStartIndex, "");
                    } else {
                        // Replacing an empty range with "" changes nothing; this is the path for
                        // an empty line at offset 0.
                        text.replace(lineStartIndex, lineStartIndex, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                int lineStartIndex = EditTextHelper.getLineStart(this);
                try {
                    if (lineStartIndex - 1 >= 0) {
                        int lineEndIndex = EditTextHelper.getLineEnd(this) + 1;
                        text.replace(lineStartIndex - 1, lineEndIndex, "");
                    } else {
                        int lineEndIndex = EditTextHelper.getLineEnd(this) + 1;
                        text.replace(lineStartIndex, lineEndIndex, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Swaps the cursor's line with the line below it. The last line, or a text without lines, gets
     * a toast instead.
     */
    public void moveLineDown() {

        int line = EditTextHelper.getCursorLineIndex(this);
        int lineCount = EditTextHelper.getLineCount(this);

        if (lineCount == 0) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.move_line_down_error));
            return;
        }

        if (line >= lineCount - 1) {
            ToastHelper.showShortToast(ResourceUtils.getString(R.string.move_line_down_error));
            return;
        }

        int lineStartIndex = EditTextHelper.getLineStart(this);

        // Two past the current line end lands inside the following line. It is used to find that
        // line's start, end and text.
        int downLineIndex = EditTextHelper.getLineEnd(this) + 2;
        int downLineStartIndex = EditTextHelper.findLineStart(this, downLineIndex);
        int downLineEndIndex = EditTextHelper.findLineEnd(this, downLineIndex);

        CharSequence downLineText = EditTextHelper.getLineSequenceAt(this, downLineIndex);
        if (getText() != null) {
            // The line below is cut along with the newline before it and one character past its
            // end, then put back with "\n" at the start of the current line. The current line
            // therefore ends up below it.
            getText().replace(downLineStartIndex - 1, downLineEndIndex + 1, "");
            getText().insert(lineStartIndex, downLineText + "\n");
        }
    }

    /**
     * Two-argument version of the exception-swallowing override. selectByTouch and
     * selectCurrentLine use it for line ranges that can end past the text.
     */
    @Override
    public void setSelection(int start, int stop) {
        try {
            super.setSelection(start, stop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
