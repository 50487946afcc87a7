/*
 * Robolectric tests for the detail editor's colour, highlight and size tools on the top tool bar.
 * Each test stores a note, selects a range, applies a tool through its dialog, and pauses. It then
 * waits for the matching NoteTextStyle row in LitePal, destroys the activity, and reopens the note
 * to find the span at the same offsets. The colour tests also check the colour history that
 * NoteRepository keeps for the picker: text colours under index 0 and highlights under index 1.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

/** The detail editor's text colour tool: colour of the selection, kept after reopen, and its history. */
@RunWith(RobolectricTestRunner.class)
public class TextColorToolTest {

    /**
     * Parsed from the same string the test types into the picker, so comparisons are on the exact
     * ARGB int, alpha included.
     */
    static final int BLUE = Color.parseColor("#FF2196F3");

    /** Text colour tool -> picker's "input" button -> types the colour -> confirm. */
    static void pickTypedColor(SpanPicWordDetailImmersiveActivity activity, String color) {
        SpanPicWordAddImmersiveActivityTest.tapTool(activity, R.id.top_tool_recycler, FunctionEntity.FUNCTION_CODE_FONT_COLOR);
        // The picker is the latest dialog; its neutral button is expected to open the input for a
        // typed colour.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) Ui.dialog().findViewById(R.id.et)).setText(color);
        Ui.dialog().findViewById(R.id.done_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns true only for a ForegroundColorSpan with this colour and exactly these bounds; a
     * span over a wider or narrower range does not count.
     */
    static boolean colored(FixSelectionEditTextPlus et, int start, int end, int color) {
        for (ForegroundColorSpan s : et.getText().getSpans(0, et.length(), ForegroundColorSpan.class)) {
            if (s.getForegroundColor() == color && et.getText().getSpanStart(s) == start && et.getText().getSpanEnd(s) == end) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pickedColorColoursSelectionSurvivesReopenAndJoinsHistory() {
        SpanPicWordDetailImmersiveActivityTest.storeNote(7301L, "the blue word");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = SpanPicWordDetailImmersiveActivityTest.open(7301L);
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        // Offsets 4 to 8 are "blue" in "the blue word".
        et.setSelection(4, 8);
        pickTypedColor(c.get(), "#FF2196F3");
        assertTrue(colored(et, 4, 8, BLUE));
        c.pause();
        // spanType "1" is the row kind expected for text colour. The row is written after pause,
        // so the test waits for it before reading.
        Ui.await("text colour stored", () -> !LitePal.where("noteId = ? and spanType = ?", "7301", "1").find(NoteTextStyle.class).isEmpty());
        List<NoteTextStyle> rows = LitePal.where("noteId = ? and spanType = ?", "7301", "1").find(NoteTextStyle.class);
        assertEquals(BLUE, rows.get(0).getTextColor());
        // stop and destroy end the first activity before the note is reopened in a new one, so the
        // reopen reads only stored data.
        c.stop().destroy();

        ActivityController<SpanPicWordDetailImmersiveActivity> again = SpanPicWordDetailImmersiveActivityTest.open(7301L);
        assertTrue(colored(again.get().findViewById(R.id.et_content), 4, 8, BLUE));
        // the picker now offers the colour in its history row
        assertEquals(java.util.Collections.singletonList(BLUE), NoteRepository.getHistoryColors(0));
    }

    @Test
    public void highlightToolMarksSelectionAndSurvivesReopen() {
        SpanPicWordDetailImmersiveActivityTest.storeNote(7302L, "a marked word");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = SpanPicWordDetailImmersiveActivityTest.open(7302L);
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        // Offsets 2 to 8 are "marked" in "a marked word".
        et.setSelection(2, 8);
        SpanPicWordAddImmersiveActivityTest.tapTool(c.get(), R.id.top_tool_recycler, FunctionEntity.FUNCTION_CODE_TEXT_BG);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) Ui.dialog().findViewById(R.id.et)).setText("#80FFEB3B");
        // done_2 confirms the typed highlight colour, following the same input steps
        // pickTypedColor uses for text colour.
        Ui.dialog().findViewById(R.id.done_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.pause();
        // spanType "3" is the row kind expected for highlights.
        Ui.await("highlight stored", () -> !LitePal.where("noteId = ? and spanType = ?", "7302", "3").find(NoteTextStyle.class).isEmpty());
        c.stop().destroy();

        FixSelectionEditTextPlus reopened = SpanPicWordDetailImmersiveActivityTest.open(7302L).get().findViewById(R.id.et_content);
        boolean marked = false;
        for (BackgroundColorSpan s : reopened.getText().getSpans(0, reopened.length(), BackgroundColorSpan.class)) {
            marked |= s.getBackgroundColor() == Color.parseColor("#80FFEB3B") && reopened.getText().getSpanStart(s) == 2 && reopened.getText().getSpanEnd(s) == 8;
        }
        assertTrue(marked);
        // Index 1 of the history holds highlight colours, kept apart from the text colours under
        // index 0.
        assertEquals(java.util.Collections.singletonList(Color.parseColor("#80FFEB3B")), NoteRepository.getHistoryColors(1));
    }

    @Test
    public void sizeToolResizesSelectionAndSurvivesReopen() {
        // the app keeps its view dialog in a static field; one left showing by an earlier test blocks this one
        DialogUtils.dismissViewDialog();
        // Offsets 6 to 9 are "BIG" in "small BIG small".
        SpanPicWordDetailImmersiveActivityTest.storeNote(7303L, "small BIG small");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = SpanPicWordDetailImmersiveActivityTest.open(7303L);
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        et.setSelection(6, 9);
        SpanPicWordAddImmersiveActivityTest.tapTool(c.get(), R.id.top_tool_recycler, FunctionEntity.FUNCTION_CODE_FONT_SIZE);
        ((SeekBar) Ui.dialog().findViewById(R.id.atv_size)).setProgress(50);
        // tv_confirm applies the size the seek bar is set to. The test expects progress 50 to read
        // back as size 29 from getFontSizeAt over the same range after reopening.
        Ui.dialog().findViewById(R.id.tv_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.pause();
        // spanType "2" is the row kind expected for font sizes.
        Ui.await("size stored", () -> !LitePal.where("noteId = ? and spanType = ?", "7303", "2").find(NoteTextStyle.class).isEmpty());
        c.stop().destroy();

        FixSelectionEditTextPlus reopened = SpanPicWordDetailImmersiveActivityTest.open(7303L).get().findViewById(R.id.et_content);
        assertEquals(29, reopened.getFontSizeAt(6, 9));
    }
}
