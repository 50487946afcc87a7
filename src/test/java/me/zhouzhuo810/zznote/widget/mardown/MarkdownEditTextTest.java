/*
 * Tests MarkdownEditText's editing commands on a view attached to a Robolectric activity. setUp
 * wires a TextWatcher to recordBeforeChange and clearRedoOnEdit, because the undo and redo tests
 * need those hooks to see every change. type() replaces the text and places the cursor before each
 * command. Each test runs one command and compares the resulting text, and in some tests the
 * cursor or the search span.
 */
package me.zhouzhuo810.zznote.widget.mardown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Markdown editor's own editing rules: the line marks it toggles, Enter continuing a list,
 * moving and deleting lines, and the undo history the tool bar and the PC link use.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkdownEditTextTest {

    private MarkdownEditText editText;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editText = new MarkdownEditText(activity, null);
        activity.setContentView(editText);
        // The editor's history hooks run only through this watcher: recordBeforeChange before each
        // change, and clearRedoOnEdit after it.
        editText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                editText.recordBeforeChange(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                editText.clearRedoOnEdit(s);
            }
        });
    }

    private void type(String text, int cursor) {
        editText.setText(text);
        editText.setSelection(cursor);
    }

    @Test
    public void headingGoesUpToSixLevelsThenBackToOne() {
        // The cursor at 2 sits inside "title", yet the mark goes at the start of the line.
        type("title", 2);
        editText.toggleHeading();
        assertEquals("# title", editText.getText().toString());
        // Five more toggles take "#" to "######", and the seventh toggle wraps back to "#".
        for (int i = 0; i < 5; i++) {
            editText.toggleHeading();
        }
        assertEquals("###### title", editText.getText().toString());
        editText.toggleHeading();
        assertEquals("# title", editText.getText().toString());
    }

    @Test
    public void quoteGoesUpToThreeLevelsThenBackToOne() {
        // "a\n" is 2 characters, so the cursor at 3 is in "said" and only that line gets the quote
        // marks.
        type("a\nsaid", 3);
        editText.toggleQuote();
        editText.toggleQuote();
        editText.toggleQuote();
        assertEquals("a\n>>> said", editText.getText().toString());
        editText.toggleQuote();
        assertEquals("a\n> said", editText.getText().toString());
    }

    @Test
    public void orderedListContinuesThePreviousNumberAndTogglesOff() {
        // "1. first\n" is 9 characters, so the cursor at 12 is on "second"; it takes the number
        // after the previous line's 1.
        type("1. first\nsecond", 12);
        editText.toggleOrderedList();
        assertEquals("1. first\n2. second", editText.getText().toString());
        editText.toggleOrderedList();
        assertEquals("1. first\nsecond", editText.getText().toString());
    }

    @Test
    public void taskTurnsFromDoneToTodoToPlain() {
        // The cursor at 7 is in "job", after the 6-character "- [x] " prefix.
        type("- [x] job", 7);
        editText.toggleTaskTodo();
        assertEquals("- [ ] job", editText.getText().toString());
        editText.toggleTaskTodo();
        assertEquals("job", editText.getText().toString());
    }

    @Test
    public void boldWrapsTheSelectionOrLeavesTheCursorBetweenTheMarks() {
        type("a word", 2);
        // The selection 2 to 6 covers "word".
        editText.setSelection(2, 6);
        editText.toggleBold();
        assertEquals("a **word**", editText.getText().toString());
        type("", 0);
        // With nothing selected, both mark pairs are inserted and the cursor is left at 2, between
        // them.
        editText.toggleBold();
        assertEquals("****", editText.getText().toString());
        assertEquals(2, editText.getSelectionStart());
    }

    @Test
    public void enterContinuesTheListOfTheCurrentLine() {
        type("- milk", 6);
        // IME_ACTION_DONE acts as Enter: the line gets two trailing spaces before the newline, and
        // the next line starts with the same marker.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("- milk  \n- ", editText.getText().toString());

        type("3. eggs", 7);
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An ordered marker is carried over with its number raised by one, here from 3 to 4.
        assertEquals("3. eggs  \n4. ", editText.getText().toString());

        type("- [ ] call", 10);
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("- [ ] call  \n- [ ] ", editText.getText().toString());
    }

    @Test
    public void linesMoveUpAndDownAndTheCurrentLineIsDeleted() {
        // "one\n" is 4 characters, so the cursor at 5 is on "two" for all three commands.
        type("one\ntwo\nthree", 5);
        editText.moveLineUp();
        assertEquals("two\none\nthree", editText.getText().toString());
        type("one\ntwo\nthree", 5);
        editText.moveLineDown();
        assertEquals("one\nthree\ntwo", editText.getText().toString());
        type("one\ntwo\nthree", 5);
        // deleteChar removes the whole current line, including its line break.
        editText.deleteChar();
        assertEquals("one\nthree", editText.getText().toString());
    }

    @Test
    public void undoStepsBackThroughEditsAndANewEditDropsTheRedoSteps() {
        type("", 0);
        // Each append is one recorded step: two undos remove c and then b, and one redo restores
        // b.
        editText.getText().append("a");
        editText.getText().append("b");
        editText.getText().append("c");
        editText.undo();
        assertEquals("ab", editText.getText().toString());
        editText.undo();
        assertEquals("a", editText.getText().toString());
        editText.redo();
        assertEquals("ab", editText.getText().toString());

        // This new edit drops the redo step for "c", so the redo that follows changes nothing.
        editText.getText().append("x");
        editText.redo();
        assertEquals("abx", editText.getText().toString());
    }

    @Test
    public void plainSearchSkipsTheEmptyPartOfADoubledSeparator() throws InterruptedException {
        // searched on a worker thread, so a search that never ends fails the test instead of hanging it
        MarkdownEditText detached = new MarkdownEditText(editText.getContext(), null);
        detached.setText("milk and eggs");
        // A one-element array, because the lambda cannot assign to a local variable.
        int[] found = {-1};
        Thread search = new Thread(() -> found[0] = detached.findNext("milk&&bread", false));
        // As a daemon, a stuck search thread does not keep the JVM alive after the test fails.
        search.setDaemon(true);
        search.start();
        search.join(5000);
        assertFalse("the search ends", search.isAlive());
        assertEquals(1, found[0]);
    }

    @Test
    public void regexFindNextWrapsToTheFirstMatchWithItsOwnLength() {
        type("ab abc", 0);
        // Searching from cursor 0 first returns the match at 3, and the next call wraps around to
        // the match at 0.
        assertEquals(3, editText.indexOfMatch("abc?", true));
        assertEquals(0, editText.indexOfMatch("abc?", true));
        // The span is 0 to 2, the length of "ab" as matched, not the 3 characters of "abc".
        assertArrayEquals(new int[]{0, 2}, editText.getFirstSearchSpanIndex());
    }

    @Test
    public void undoHistoryKeepsTheLastThirtyOneSteps() {
        type("", 0);
        for (int i = 0; i < 40; i++) {
            editText.getText().append("x");
        }
        for (int i = 0; i < 40; i++) {
            editText.undo();
        }
        // Forty single-character edits and forty undos leave 40 - 31 = 9 characters, since only 31
        // steps are kept.
        assertEquals(40 - 31, editText.getText().length());
    }
}
