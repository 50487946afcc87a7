/*
 * Drives the tool bar of the rich-text editors through Robolectric. Each test opens a stored or
 * new note in an editor, taps one tool by its function code or calls an editor method directly,
 * and then checks the text, the spans or the dialog that appeared. The labelled helper finds a
 * dialog's input field by the text of the label just before it. The find-and-replace and
 * insert-link tests both use labelled to fill their fields.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.jalvovia.ColorBarSpan;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.span.NoteItalicStyleSpan;
import me.zhouzhuo810.zznote.widget.span.NoteUnderlineSpan;

/** The rich-text editors' tool bar: each tool code does its own job. */
@RunWith(RobolectricTestRunner.class)
public class EditorToolBarTest {

    @Test
    public void outdentToolRemovesTheLineIndent() {
        // The two characters before the words are the indent that the outdent tool must strip.
        SpanPicWordDetailImmersiveActivityTest.storeNote(6001L, "\u3000\u3000indented line");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = SpanPicWordDetailImmersiveActivityTest.open(6001L);
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        // The cursor sits inside the indented line, at offset 5, so the tool acts on that line.
        et.setSelection(5);
        SpanPicWordAddImmersiveActivityTest.tapTool(c.get(), R.id.top_tool_recycler, FunctionEntity.FUNCTION_CODE_FAST_NO_TAB);
        // Only the indent goes, so "indented line" is left exactly as typed.
        assertEquals("indented line", et.getText().toString());
    }

    @Test
    public void pasteToolInsertsTheClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds "pasted " (with a trailing space), so inserting it at offset 0 of
        // "text" gives "pasted text".
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "pasted "));
        SpanPicWordDetailImmersiveActivityTest.storeNote(6002L, "text");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = SpanPicWordDetailImmersiveActivityTest.open(6002L);
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        et.setSelection(0);
        SpanPicWordAddImmersiveActivityTest.tapTool(c.get(), R.id.top_tool_recycler, FunctionEntity.FUNCTION_CODE_PASTE);
        assertEquals("pasted text", et.getText().toString());
    }

    @Test
    public void copiedUnderlineAppliesAsUnderline() {
        SpanPicWordDetailImmersiveActivityTest.storeNote(6004L, "under plain");
        FixSelectionEditTextPlus et = SpanPicWordDetailImmersiveActivityTest.open(6004L).get().findViewById(R.id.et_content);
        // Underlines offsets 0 to 5, the word "under" in "under plain".
        et.applyUnderline(0, 5, false);
        // Reads the styles found on 0 to 5 and keeps them for the next applyStyles call.
        et.collectTextStyles(0, 5);
        // Applies the kept styles to offsets 6 to 11, the word "plain" after the space at offset
        // 5.
        et.applyStyles(6, 11);
        // Exactly one underline span is expected on "plain", and no italic span, so only styles
        // that were actually collected get applied.
        assertEquals(1, et.getText().getSpans(6, 11, NoteUnderlineSpan.class).length);
        assertEquals(0, et.getText().getSpans(6, 11, NoteItalicStyleSpan.class).length);
    }

    @Test
    public void dividerGoesInWithTheCursorAtTheEndOfTheNote() {
        SpanPicWordDetailImmersiveActivityTest.storeNote(6005L, "last line");
        FixSelectionEditTextPlus et = SpanPicWordDetailImmersiveActivityTest.open(6005L).get().findViewById(R.id.et_content);
        // Inserting at et.length() puts the divider after the last character, the edge case where
        // no text follows the cursor.
        et.insertLineDivider(et.length(), Color.RED);
        assertEquals(1, et.getText().getSpans(0, et.length(), ColorBarSpan.class).length);
    }

    @Test
    public void foldButtonHidesAndShowsTheToolBar() {
        ActivityController<SpanPicWordAddImmersiveActivity> c = SpanPicWordAddImmersiveActivityTest.open(SpanPicWordAddImmersiveActivityTest.newNote(123L));
        View bar = c.get().findViewById(R.id.bottom_panel);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Each click on iv_fc switches bottom_panel between VISIBLE and GONE, so two clicks bring
        // it back.
        c.get().findViewById(R.id.iv_fc).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        c.get().findViewById(R.id.iv_fc).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
    }
    @Test
    public void moveToFolderToolOpensTheFolderChooser() throws Exception {
        ActivityController<SpanPicWordAddImmersiveActivity> c = SpanPicWordAddImmersiveActivityTest.open(SpanPicWordAddImmersiveActivityTest.newNote(123L));
        SpanPicWordAddImmersiveActivityTest.tapTool(c.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_MOVE_TO_DIR);
        Dialog chooser = null;
        // The folder chooser appears later, not within the click. The loop polls up to 500 times,
        // about five seconds, and stops at the first showing dialog that contains a recycler_view.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.recycler_view) != null) {
                chooser = d;
            }
            // The sleep lets work on other threads finish, and the idle call then runs whatever
            // they posted back to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(chooser);
    }

    @Test
    public void findAndReplaceToolOpensItsDialog() {
        SpanPicWordDetailImmersiveActivityTest.storeNote(6003L, "old words");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = SpanPicWordDetailImmersiveActivityTest.open(6003L);
        SpanPicWordAddImmersiveActivityTest.tapTool(c.get(), R.id.top_tool_recycler, FunctionEntity.FUNCTION_CODE_FIND_AND_REPLACE);
        // The latest dialog must be the find-and-replace one, which the title compared with the
        // search_and_replace string confirms.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(c.get().getString(R.string.search_and_replace),
                ((android.widget.TextView) d.findViewById(R.id.tv_title)).getText().toString());

        // The user types under the labels; the button that replaces says so.
        labelled(d, "Find").setText("old");
        labelled(d, "Replace with").setText("new");
        // done_2 is the button whose label reads "Replace". Clicking it changes "old words" into
        // "new words".
        TextView replace = d.findViewById(R.id.done_2);
        assertEquals("Replace", replace.getText().toString());
        replace.performClick();
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        assertEquals("new words", et.getText().toString());
    }

    /** The field that follows the label with this text. */
    static EditText labelled(Dialog d, String label) {
        // Only touchable views can be input fields here, so the search walks the dialog window's
        // touchables rather than every view.
        for (View v : d.getWindow().getDecorView().getTouchables()) {
            ViewGroup parent = (ViewGroup) v.getParent();
            int at = parent.indexOfChild(v);
            // A field matches when the sibling just before it in the same parent is a TextView
            // whose text equals the label. The check at > 0 excludes a first child, which has no
            // such sibling.
            if (v instanceof EditText && at > 0 && parent.getChildAt(at - 1) instanceof TextView
                    && label.equals(((TextView) parent.getChildAt(at - 1)).getText().toString())) {
                return (EditText) v;
            }
        }
        // Failing with an AssertionError makes the calling test fail, and the message names the
        // missing label.
        throw new AssertionError("no field labelled " + label);
    }
}
