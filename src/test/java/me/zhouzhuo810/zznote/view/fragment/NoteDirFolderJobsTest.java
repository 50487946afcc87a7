/*
 * Exercises NoteDirFragment inside FragmentHostActivity against the default Realm. Each test
 * inserts NoteDir and Note rows, opens the fragment and drives it with long presses, dialog taps
 * and clicks. It then checks both the stored rows and the adapter's flattened list of nodes. Rows
 * are found by folder name, because positions shift as folders expand, collapse and move.
 * Ui.settle and Ui.await let posted and background work finish, and dir refreshes the Realm so
 * that writes made by the fragment are seen.
 */
package me.zhouzhuo810.zznote.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * Folder jobs of the folder tree beyond add/rename/delete/lock: a folder three levels deep,
 * moving folders (one from its menu, several in multi-select), hiding a folder's note count and
 * collapsing/expanding every folder from a long press on the bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteDirFolderJobsTest {

    private Realm realm;
    private NoteDirFragment fragment;
    private RecyclerView tree;

    @Before
    public void setUp() {
        // Both preferences are set before the fragment opens.
        PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_dir_page", false);
        // One Realm instance per test, closed in tearDown.
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    /**
     * Each folder is written in its own transaction. A pid of 0 puts it at the top level, sortNum
     * orders it among its siblings, and expand decides whether its children show as rows.
     */
    private void addDir(long id, String name, long pid, int sortNum, boolean expand) {
        NoteDir dir = new NoteDir();
        dir.setId(id);
        dir.setName(name);
        dir.setPid(pid);
        dir.setSortNum(sortNum);
        dir.setExpand(expand);
        realm.beginTransaction();
        realm.insert(dir);
        realm.commitTransaction();
    }

    private void open() {
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        fragment = host.host(NoteDirFragment.newInstance());
        tree = fragment.findViewById(R.id.recycler_view);
        // Waits until the RecyclerView has laid out more than one child before any row is used.
        Ui.await("the tree is loaded", () -> tree.getChildCount() > 1);
    }

    private NoteDir dir(long id) {
        // Refreshing brings in commits the fragment has made since this instance last read.
        realm.refresh();
        return realm.where(NoteDir.class).equalTo("id", id).findFirst();
    }

    private int rowOrMinus(String name) {
        // The adapter's data is the flattened list of rows shown now, with one node type per
        // folder depth. A child of a collapsed folder is absent, which gives -1.
        List<BaseNode> data = fragment.noteDirRvAdapter.getData();
        for (int i = 0; i < data.size(); i++) {
            BaseNode node = data.get(i);
            String n = node instanceof NoteDirSortBean ? ((NoteDirSortBean) node).getName()
                    : node instanceof NoteDirSortBean.NoteDirSortChildBean ? ((NoteDirSortBean.NoteDirSortChildBean) node).getName()
                    : node instanceof NoteDirSortBean.NoteDirSortChildChildBean ? ((NoteDirSortBean.NoteDirSortChildChildBean) node).getName() : null;
            if (name.equals(n)) {
                return i;
            }
        }
        return -1;
    }

    private int rowOf(String name) {
        int row = rowOrMinus(name);
        assertTrue("no row " + name, row >= 0);
        return row;
    }

    private void longPress(int row) {
        Ui.row(tree, row).performLongClick();
        Ui.settle();
    }

    /** Multi-select from the first folder's menu. */
    private void enterMultiSelect() {
        // Long-pressing the first row opens its menu, which has the multi-select entry.
        longPress(0);
        try {
            Ui.dialog().findViewById(R.id.tv_multi).performClick();
        } catch (ClassCastException mainScreenOnly) {
            // multi-select also locks the main screen's pager, which the test host does not have
        }
        Ui.settle();
        // Sort mode is the adapter's multi-select state.
        assertTrue(fragment.noteDirRvAdapter.isSortMode());
    }

    private static void tap(int entry) {
        Ui.dialog().findViewById(entry).performClick();
        Ui.settle();
    }

    /** Picks a top-level folder in the move-folder chooser and confirms it. */
    private static void moveInto(String folder) {
        // Waits until the newest showing dialog is the chooser, the one with a folder list, before
        // picking from it.
        Ui.await("the folder chooser opens", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.recycler_view) != null;
        });
        Dialog chooser = Ui.dialog();
        Ui.chooseFolder(chooser, folder);
        chooser.findViewById(R.id.done_2).performClick();
        Ui.settle();
    }

    @Test
    public void aSubFoldersMenuAddsAFolderOneLevelDeeper() {
        addDir(500L, "Work", 0L, 1, true);
        // Work is stored expanded so that the Reports row is shown and can be long-pressed.
        addDir(510L, "Reports", 500L, 0, false);
        open();

        longPress(rowOf("Reports"));
        tap(R.id.tv_add);
        Dialog name = Ui.dialog();
        ((EditText) name.findViewById(R.id.et_2)).setText("2026");
        name.findViewById(R.id.done_2).performClick();

        Ui.await("the folder is stored", () -> {
            realm.refresh();
            return realm.where(NoteDir.class).equalTo("name", "2026").count() == 1;
        });
        // The new folder's parent is Reports (510), which itself sits under Work (500), so it is
        // three levels deep.
        assertEquals(510L, realm.where(NoteDir.class).equalTo("name", "2026").findFirst().getPid());
    }

    @Test
    public void aFolderMovedFromItsMenuGoesUnderTheChosenFolder() {
        addDir(500L, "Work", 0L, 1, false);
        addDir(600L, "Travel", 0L, 2, false);
        open();

        longPress(rowOf("Travel"));
        tap(R.id.tv_move);
        moveInto("Work");

        Ui.await("the folder is moved", () -> dir(600L).getPid() == 500L);
        // Checks that the tree's node for Work now has a sub item, not only that the parent was
        // stored.
        Ui.await("the tree shows it under Work", () -> fragment.noteDirRvAdapter.getData().get(rowOf("Work")) instanceof NoteDirSortBean
                && ((NoteDirSortBean) fragment.noteDirRvAdapter.getData().get(rowOf("Work"))).hasSubItem());
    }

    @Test
    public void multiSelectMovesSeveralFoldersAtOnce() {
        addDir(500L, "Work", 0L, 1, false);
        addDir(600L, "Travel", 0L, 2, false);
        addDir(700L, "Home", 0L, 3, false);
        open();

        enterMultiSelect();
        // In multi-select, a plain click marks a row.
        Ui.row(tree, rowOf("Travel")).performClick();
        Ui.row(tree, rowOf("Home")).performClick();
        Ui.settle();

        // Clicking id_773 with two rows marked opens the folder chooser for both.
        fragment.findViewById(R.id.id_773).performClick();
        moveInto("Work");

        Ui.await("both folders are moved", () -> dir(600L).getPid() == 500L && dir(700L).getPid() == 500L);
        // The target folder itself stays at the top level.
        assertEquals(0L, dir(500L).getPid());
    }

    @Test
    public void backInMultiSelectLeavesItAndKeepsTheScreenOpen() {
        addDir(500L, "Work", 0L, 1, false);
        open();
        enterMultiSelect();

        try {
            // The back press is sent to the host activity directly.
            fragment.requireActivity().onBackPressed();
        } catch (ClassCastException mainScreenOnly) {
            // leaving it unlocks the main screen's pager again
        }
        Ui.settle();
        assertFalse(fragment.noteDirRvAdapter.isSortMode());
        // Back only leaves multi-select; the screen stays open.
        assertFalse(fragment.requireActivity().isFinishing());
    }

    @Test
    public void hidingAFoldersNoteCountHidesItInTheTreeAndKeepsIt() {
        addDir(500L, "Work", 0L, 1, false);
        Note note = new Note();
        note.setId(1L);
        note.setDirId(500L);
        note.setTitle("n");
        realm.beginTransaction();
        realm.insert(note);
        realm.commitTransaction();
        open();
        // tv_tips shows the row's note count, visible while Work holds one note.
        View count = Ui.row(tree, rowOf("Work")).findViewById(R.id.tv_tips);
        assertEquals(View.VISIBLE, count.getVisibility());

        longPress(rowOf("Work"));
        tap(R.id.tv_hide_number);

        // The flag is already stored in Realm when the menu tap returns.
        assertTrue(dir(500L).isHideNumber());
        Ui.await("the count is hidden", () -> Ui.row(tree, rowOf("Work")).findViewById(R.id.tv_tips).getVisibility() == View.GONE);

        // A second tap on the same entry turns the count back on.
        longPress(rowOf("Work"));
        tap(R.id.tv_hide_number);
        assertFalse(dir(500L).isHideNumber());
        Ui.await("the count shows again", () -> Ui.row(tree, rowOf("Work")).findViewById(R.id.tv_tips).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLongPressOnTheBottomBarExpandsThenCollapsesEveryFolder() {
        addDir(500L, "Work", 0L, 1, false);
        addDir(510L, "Reports", 500L, 0, false);
        addDir(600L, "Travel", 0L, 2, false);
        addDir(610L, "Tickets", 600L, 0, false);
        open();
        // Work and Travel are stored collapsed, so their children start out hidden.
        assertEquals(-1, rowOrMinus("Reports"));

        fragment.findViewById(R.id.rl_bottom).performLongClick();
        Ui.settle();
        // Once expanded, each child row comes after its parent's row.
        assertTrue(rowOrMinus("Reports") > rowOf("Work"));
        assertTrue(rowOrMinus("Tickets") > rowOf("Travel"));
        assertTrue("the expanded state is kept", dir(500L).isExpand() && dir(600L).isExpand());

        // The same long press now collapses every folder.
        fragment.findViewById(R.id.rl_bottom).performLongClick();
        Ui.settle();
        assertEquals(-1, rowOrMinus("Reports"));
        assertEquals(-1, rowOrMinus("Tickets"));
        assertFalse(dir(500L).isExpand() || dir(600L).isExpand());
    }
}
