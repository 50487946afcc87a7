/*
 * Follows a mind map created for a note. The insert screen is opened with a note id, and its
 * confirm button starts the edit screen for a result. A child node is added there and the map is
 * saved, then the stored nodes and the results passed back are checked. The edit screen is built
 * from the intent taken from the insert screen's shadow, and its result intent is handed back to
 * the insert screen by hand, since Robolectric does not route results between activities itself.
 */
package me.zhouzhuo810.zznote.view.act.mind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.FreshShareCanvas;
import me.zhouzhuo810.zznote.common.bean.MindMapFunctionEntity;
import me.zhouzhuo810.zznote.entity.NoteMapNodeTable;

@RunWith(RobolectricTestRunner.class)
public class MindMapInsertActivityTest {

    /**
     * Runs all tasks queued on the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep each round, so about ten seconds at most. The
     * looper is drained every round so results posted back to the main thread get applied. The
     * final assertion fails the test if the condition never held.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void mindMapOfNoteKeepsItsNodesUnderTheNote() throws Exception {
        FreshShareCanvas.install();
        // Note id 777 is what every saved node must carry at the end.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MindMapInsertActivity.class).putExtra("noteId", 777L);
        ActivityController<MindMapInsertActivity> insert = Robolectric.buildActivity(MindMapInsertActivity.class, intent).setup();
        idle();
        ((EditText) insert.get().findViewById(R.id.et_root)).setText("Trip");
        insert.get().findViewById(R.id.tv_confirm).performClick();
        // The confirm handling completes asynchronously, so the started activity is peeked for
        // until it appears and only then taken.
        waitFor(() -> shadowOf(insert.get()).peekNextStartedActivityForResult() != null);
        Intent editIntent = shadowOf(insert.get()).getNextStartedActivityForResult().intent;

        ActivityController<MindMapEditActivity> edit = Robolectric.buildActivity(MindMapEditActivity.class, editIntent).setup();
        idle();
        // "add child" on the centre node
        RecyclerView rv = edit.get().findViewById(R.id.recyclerView);
        @SuppressWarnings("unchecked")
        List<MindMapFunctionEntity> functions = ((me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter<MindMapFunctionEntity>) ((com.yanzhenjie.recyclerview.SwipeRecyclerView) rv).getOriginAdapter()).getData();
        int pos = -1;
        for (int i = 0; i < functions.size(); i++) {
            // Code 3 is the add-child function named in the comment above; if several entries
            // match, the last index wins.
            if (functions.get(i).getFunctionCode() == 3) pos = i;
        }
        // Scrolling first makes sure the item is bound, so findViewHolderForAdapterPosition finds
        // a holder for it.
        rv.scrollToPosition(pos);
        idle();
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_2)).setText("Tickets");
        input.findViewById(R.id.done_2).performClick();
        idle();

        edit.get().findViewById(R.id.tv_save_and_exit).performClick();
        Activity e = edit.get();
        waitFor(e::isFinishing);

        // The edit screen's intent carries the table id under which its nodes are stored.
        long tableId = editIntent.getLongExtra("tableId", 0);
        List<NoteMapNodeTable> nodes = LitePal.where("tableId = ?", "" + tableId).find(NoteMapNodeTable.class);
        // Two nodes: the root typed on the insert screen and the child added here.
        assertEquals(2, nodes.size());
        for (NoteMapNodeTable node : nodes) {
            assertEquals(777L, node.getNoteId());
        }

        Intent result = shadowOf(e).getResultIntent();
        assertNotNull(result);
        // Delivers the edit screen's result to the insert screen as if it came back from that
        // screen. The insert screen must then finish with the same table id and a file path.
        shadowOf(insert.get()).receiveResult(editIntent, Activity.RESULT_OK, result);
        idle();
        assertTrue(insert.get().isFinishing());
        assertEquals(tableId, shadowOf(insert.get()).getResultIntent().getLongExtra("tableId", 0));
        assertNotNull(shadowOf(insert.get()).getResultIntent().getStringExtra("filePath"));
    }
}
