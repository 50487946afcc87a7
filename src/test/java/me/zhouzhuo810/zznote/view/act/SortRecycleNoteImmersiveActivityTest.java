/*
 * Opens SortRecycleNoteImmersiveActivity over notes placed in the recycle bin, acts on its
 * SwipeRecyclerView through the Ui helpers, and then checks Realm, LitePal and the list. setUp
 * marks privacy consent and the bin's first visit as done and inserts folder 500, named Work, to
 * restore into. Each test adds recycled notes with recycledNote before calling open. In these
 * tests list position 0 is the search header, so note row i sits at position i + 1 and the adapter
 * count is the number of notes plus one.
 */
package me.zhouzhuo810.zznote.view.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.DefaultItemTouchHelper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * The recycle bin: restore a note into a folder, delete one for good, empty the bin.
 */
@RunWith(RobolectricTestRunner.class)
public class SortRecycleNoteImmersiveActivityTest {

    /**
     * The default Realm instance is opened in setUp and closed in tearDown; note() reads through
     * it after the activity has written.
     */
    private Realm realm;
    private SortRecycleNoteImmersiveActivity bin;
    private RecyclerView list;

    @Before
    public void setUp() {
        PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_trash_page", false);
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        NoteDir work = new NoteDir();
        work.setId(500L);
        work.setName("Work");
        realm.insert(work);
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    /**
     * Inserts a note in folder 123 with its delete flag set and returns its id. The id comes from
     * System.nanoTime, so two notes made one after another get different ids. The created value
     * sets both the creation time and the change time.
     */
    private long recycledNote(String title, long created) {
        Note note = new Note();
        note.setId(System.nanoTime());
        note.setDirId(123L);
        note.setTitle(title);
        note.setContent(title);
        note.setPreviewContent(title);
        note.setCreateTimeMills(created);
        note.setTimeMills(created);
        note.setDelete(true);
        realm.beginTransaction();
        realm.insert(note);
        realm.commitTransaction();
        return note.getId();
    }

    private void open() {
        bin = Robolectric.buildActivity(SortRecycleNoteImmersiveActivity.class).setup().get();
        list = bin.findViewById(R.id.rv);
        Ui.settle();
    }

    private Note note(long id) {
        // Returns null once a note has been deleted for good, which the delete tests assert.
        return realm.where(Note.class).equalTo("id", id).findFirst();
    }

    @Test
    public void restoringANoteMovesItBackIntoTheChosenFolder() {
        long id = recycledNote("draft", 1000L);
        open();

        // row 0 is the search header; the swipe menu's first button is "move back"
        Ui.clickSwipeMenu(list, 1, 0);
        Ui.settle();
        Dialog chooser = Ui.dialog();
        // Work is folder 500 from setUp, so the restored note's dirId becomes 500 and its delete
        // flag goes back to false.
        Ui.chooseFolder(chooser, "Work");
        chooser.findViewById(R.id.done_2).performClick();
        Ui.settle();

        assertFalse(note(id).isDelete());
        assertEquals(500L, note(id).getDirId());
        assertEquals("only the header is left", 1, list.getAdapter().getItemCount());
    }

    @Test
    public void deletingANoteForGoodRemovesItAndItsTextStyles() {
        long id = recycledNote("old", 1000L);
        // A second, older note and a text style for the first show that the delete removes only
        // one note and also reaches LitePal.
        long kept = recycledNote("older", 500L);
        NoteTextStyle style = new NoteTextStyle();
        style.setNoteId(id);
        style.save();
        open();

        // Swipe button 1 on position 1 is expected to delete the note made at 1000, which the list
        // places ahead of the one made at 500.
        Ui.clickSwipeMenu(list, 1, 1);
        Ui.settle();
        assertEquals(bin.getString(R.string.tip_delete_rubbish), ((TextView) Ui.dialog().findViewById(R.id.tv_message)).getText().toString());
        Ui.dialog().findViewById(R.id.done_2).performClick();
        Ui.settle();

        assertNull(note(id));
        // Text styles are kept in LitePal, keyed by noteId, so they are counted there rather than
        // in Realm.
        assertEquals(0, LitePal.where("noteId = ?", "" + id).count(NoteTextStyle.class));
        assertEquals("the other recycled note stays", true, note(kept).isDelete());
        // The header plus the one kept note.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyingTheBinDeletesEveryRecycledNoteOnly() {
        long first = recycledNote("one", 1000L);
        long second = recycledNote("two", 2000L);
        open();

        View empty = bin.findViewById(R.id.iv_empty_trash);
        empty.performClick();
        Ui.settle();
        Ui.dialog().findViewById(R.id.done_2).performClick();
        Ui.settle();

        assertNull(note(first));
        assertNull(note(second));
        assertEquals("the welcome note is not in the bin and stays", 1, realm.where(Note.class).count());
        assertEquals(View.VISIBLE, bin.findViewById(R.id.ll_empty_view).getVisibility());
    }

    @Test
    public void oneLineListShowsANoteOfOnlyLineBreaksWithAnEmptyTitle() {
        recycledNote("\n\n", 1000L);
        // The show mode is stored before open so the list is built with it.
        PreferenceUtils.putInt2("sp_key_of_note_show_mode", 5);
        open();

        assertEquals(2, list.getAdapter().getItemCount());
        // A title of only line breaks shows as an empty string in the row at position 1.
        assertEquals("", ((TextView) list.getLayoutManager().findViewByPosition(1).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void tappingARowUnderTheSearchHeaderOpensThatNoteAndALongPressSelectsIt() {
        recycledNote("one", 1000L);
        recycledNote("two", 2000L);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_long_press_trash_page", false);
        open();
        // rows is the adapter's own data behind the swipe wrapper and has no header entry, so
        // rows.get(i) matches list position i + 1.
        List<?> rows = ((me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter<?>) ((SwipeRecyclerView) list).getOriginAdapter()).getData();

        for (int i = 0; i < 2; i++) {
            // row i of the notes is list position i + 1, under the search header
            list.getLayoutManager().findViewByPosition(i + 1).performClick();
            // Each click starts a screen with the row's id in the noteId extra.
            // getNextStartedActivity takes that intent off the queue, so the next round sees its
            // own.
            assertEquals(((NoteSortBean) rows.get(i)).getId(),
                    shadowOf(bin).getNextStartedActivity().getLongExtra("noteId", -1));
        }

        // A long press on position 2 selects rows.get(1) and leaves rows.get(0) unselected.
        list.getLayoutManager().findViewByPosition(2).performLongClick();
        Ui.settle();
        assertFalse(((NoteSortBean) rows.get(0)).isSelected());
        assertTrue(((NoteSortBean) rows.get(1)).isSelected());
    }

    @Test
    public void draggingTheFirstNoteUnderTheSearchHeaderDownSavesTheNewOrder() {
        recycledNote("one", 1000L);
        recycledNote("two", 2000L);
        open();
        List<?> rows = ((me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter<?>) ((SwipeRecyclerView) list).getOriginAdapter()).getData();
        long first = ((NoteSortBean) rows.get(0)).getId();
        long second = ((NoteSortBean) rows.get(1)).getId();

        // the drag of the first note (list position 1, under the header) onto the second, then let go
        DefaultItemTouchHelper drag = ReflectionHelpers.getField(list, "mItemTouchHelper");
        assertTrue(drag.getOnItemMoveListener().onItemMove(list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(2)));
        // Reporting the idle state ends the drag, and the levels checked below show the new order
        // was saved.
        drag.getOnItemStateChangedListener().onSelectedChanged(null, androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_IDLE);
        Ui.settle();

        // After the move the former second note has level 0 and the former first note has level 1.
        assertEquals(0, note(second).getLevel());
        assertEquals(1, note(first).getLevel());
    }
}
