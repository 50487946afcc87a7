/*
 * Robolectric tests for the table screens. The first measures cell heights directly. The second
 * runs the full round trip: the note editor's insert-table tool starts TableInsertActivity, a tap
 * fills the first cell through the input dialog, and saving stores a NoteTable and its cells in
 * LitePal. The editor then receives the result and saves the note to Realm, and TableEditActivity
 * reopens the table with the cell's text. Because much of this work is posted to the main looper,
 * idle is called after every step that posts work.
 */
package me.zhouzhuo810.zznote.view.act.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.FreshShareCanvas;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.entity.NoteTableCol;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivityTest;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

@RunWith(RobolectricTestRunner.class)
public class TableInsertActivityTest {

    /**
     * Runs everything queued on the main looper, such as dialogs and layout posted by the last
     * action.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the table at (x, y). */
    static void tapTable(View table, float x, float y) {
        // Both events share the down time t, and the up follows 50 ms later, well within the
        // long-press timeout, so the table sees a plain tap at the given point.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        table.dispatchTouchEvent(down);
        table.dispatchTouchEvent(up);
        // Idling lets a dialog that the tap opens be shown before the caller asks for it.
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowHeightFollowsTheCellsOwnTextSizeWhateverCellWasMeasuredLast() {
        TableInsertActivity a = Robolectric.buildActivity(TableInsertActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TableInsertActivity.class).putExtra("noteId", 1L)).setup().get();
        idle();
        // The cell text sizes are set directly on the model, with 60 for cell (0,0) and 20 for
        // cell (0,1).
        a.rows.get(0).cells.get(0).textSize = 60;
        a.rows.get(0).cells.get(1).textSize = 20;
        TextCellSize big = new TextCellSize(a, "Big", 0, 0);
        big.measureWidth();
        int height = big.measureHeight();

        // Measuring the smaller cell in between must not change the big cell's result, so a height
        // that is left over from whichever cell was measured last fails here.
        new TextCellSize(a, "small", 0, 1).measureWidth();
        assertEquals(height, big.measureHeight());
    }

    @Test
    public void tableInsertedIntoNoteOpensAgainWithItsText() throws Exception {
        FreshShareCanvas.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ActivityController<SpanPicWordAddImmersiveActivity> editor = Robolectric.buildActivity(SpanPicWordAddImmersiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SpanPicWordAddImmersiveActivity.class).putExtra("dirId", 123L)).setup();
        idle();
        FixSelectionEditTextPlus et = editor.get().findViewById(R.id.et_content);
        et.setText("Shopping");
        et.setSelection(et.length());
        // The insert-table tool starts TableInsertActivity for a result, and the noteId it passes
        // is the note the table should belong to.
        SpanPicWordAddImmersiveActivityTest.tapTool(editor.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_INSERT_TABLE);
        Intent intent = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
        assertEquals(TableInsertActivity.class.getName(), intent.getComponent().getClassName());
        long noteId = intent.getLongExtra("noteId", 0);

        ActivityController<TableInsertActivity> c = Robolectric.buildActivity(TableInsertActivity.class, intent).setup();
        idle();
        View table = c.get().findViewById(R.id.tl);
        // A tap near the top-left corner, at (10, 10), lands in the first cell and opens its text
        // input dialog.
        tapTable(table, 10, 10);
        Dialog input = ShadowDialog.getLatestDialog();
        assertNotNull(input);
        ((EditText) input.findViewById(R.id.et_2)).setText("Milk");
        input.findViewById(R.id.done_2).performClick();
        idle();

        c.get().findViewById(R.id.tv_save).performClick();
        Activity a = c.get();
        // Saving finishes asynchronously, so the test polls up to 1000 times at 10 ms, about 10
        // seconds, and idles the looper each time until the screen is finishing.
        for (int i = 0; i < 1000 && !a.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        long tableId = result.getLongExtra("tableId", 0);
        assertNotNull(result.getStringExtra("filePath"));
        // The result's tableId must name a stored table that belongs to the editor's note.
        NoteTable stored = LitePal.find(NoteTable.class, tableId);
        assertEquals(noteId, stored.getNoteId());
        // Exactly one cell of that table holds the typed text.
        List<NoteTableCol> cells = LitePal.where("tableId = ? and text = ?", "" + tableId, "Milk").find(NoteTableCol.class);
        assertEquals(1, cells.size());

        // back in the editor the table goes into the note, which is saved with it
        shadowOf(editor.get()).receiveResult(intent, Activity.RESULT_OK, result);
        idle();
        // Pausing the editor is what saves the note to Realm, so the query below reads the saved
        // content.
        editor.pause();
        idle();
        Note note = Realm.getDefaultInstance().where(Note.class).equalTo("id", noteId).findFirst();
        assertTrue(note.getContent().startsWith("Shopping"));
        // The table is embedded as a tag ending in its id. For example, a tableId of 7 gives
        // content containing ",7</table>" after the earlier text "Shopping".
        assertTrue(note.getContent().contains("," + tableId + "</table>"));

        // reopened in the table editor, the first cell holds the text
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), TableEditActivity.class).putExtra("tableId", tableId);
        ActivityController<TableEditActivity> e = Robolectric.buildActivity(TableEditActivity.class, edit).setup();
        idle();
        View tableView = e.get().findViewById(R.id.tb_view);
        tapTable(tableView, 10, 10);
        Dialog again = ShadowDialog.getLatestDialog();
        // A different dialog must have opened, so the check cannot pass by reading the insert
        // screen's old dialog.
        assertTrue(again != input);
        // The new input dialog is prefilled with the stored cell text, which shows the table was
        // loaded from the database.
        assertEquals("Milk", ((EditText) again.findViewById(R.id.et_2)).getText().toString());
    }
}
