/*
 * Exercises the folder tree of NoteDirFragment, hosted in FragmentHostActivity, against the
 * default Realm. Each test seeds rows, opens the fragment and acts through the tree's footer or a
 * row's long-press menu and the name dialog. It then waits with Ui.await for Realm and the adapter
 * to catch up. rowOf finds a folder by name in the adapter's flattened data and throws when it is
 * not shown yet, so awaited conditions catch that error as "not yet".
 */
package me.zhouzhuo810.zznote.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.node.BaseNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * The folder tree of the main screen, hosted in a test activity: add, rename, sub-folder, lock
 * and delete through its footer and long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteDirFragmentTest {

    private Realm realm;
    private NoteDirFragment fragment;
    private RecyclerView tree;

    @Before
    public void setUp() {
        // Both preferences are set before the fragment opens.
        PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_dir_page", false);
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    private void open() {
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        fragment = host.host(NoteDirFragment.newInstance());
        tree = fragment.findViewById(R.id.recycler_view);
        Ui.await("the tree is loaded", () -> tree.getChildCount() > 1);
    }

    private NoteDir dir(String name) {
        // Looks up by name, so it returns null until a folder of that name is stored.
        return realm.where(NoteDir.class).equalTo("name", name).findFirst();
    }

    private int rowOf(String name) {
        java.util.List<BaseNode> data = fragment.noteDirRvAdapter.getData();
        for (int i = 0; i < data.size(); i++) {
            BaseNode node = data.get(i);
            String n = node instanceof NoteDirSortBean ? ((NoteDirSortBean) node).getName()
                    : node instanceof NoteDirSortBean.NoteDirSortChildBean ? ((NoteDirSortBean.NoteDirSortChildBean) node).getName() : null;
            if (name.equals(n)) {
                return i;
            }
        }
        // Throws instead of returning -1, so a missing row fails the test with its name.
        throw new AssertionError("no row " + name);
    }

    /** Long-presses a folder row and taps an entry of its menu. */
    private void longPressMenu(String folder, int entry) {
        Ui.row(tree, rowOf(folder)).performLongClick();
        Ui.settle();
        // The dialog here is the long-press menu, and the entry id chooses the action.
        Ui.dialog().findViewById(entry).performClick();
        Ui.settle();
    }

    /** Types a name into the name-and-colour dialog and confirms it. */
    private static void typeName(String name) {
        Dialog dialog = Ui.dialog();
        ((EditText) dialog.findViewById(R.id.et_2)).setText(name);
        dialog.findViewById(R.id.done_2).performClick();
    }

    private long addNote(long dirId, String title) {
        Note note = new Note();
        // nanoTime gives each note in a test its own id.
        note.setId(System.nanoTime());
        note.setDirId(dirId);
        note.setTitle(title);
        note.setContent(title);
        realm.beginTransaction();
        realm.insert(note);
        realm.commitTransaction();
        return note.getId();
    }

    @Test
    public void addingAFolderFromTheFooterPutsItAtTheEndOfTheTree() {
        open();
        // The footer is the tree's last child, and clicking it opens the add dialog.
        View footer = tree.getChildAt(tree.getChildCount() - 1);
        footer.performClick();
        Ui.settle();
        typeName("Work");

        Ui.await("the folder is stored", () -> dir("Work") != null);
        NoteDir work = dir("Work");
        // A folder added from the footer has parent 0, the top level.
        assertEquals(0L, work.getPid());
        Ui.await("the tree shows it", () -> fragment.noteDirRvAdapter.getData().size() == 2);
        // With two rows in the data, the new folder is the second, after the row that was already
        // there.
        assertEquals(1, rowOf("Work"));
    }

    @Test
    public void renamingAFolderFromItsMenuRenamesItInRealm() {
        realm.beginTransaction();
        NoteDir work = new NoteDir();
        work.setId(500L);
        work.setName("Work");
        realm.insert(work);
        realm.commitTransaction();
        open();

        longPressMenu("Work", R.id.tv_rename);
        EditText name = Ui.dialog().findViewById(R.id.et_2);
        assertEquals("the dialog starts with the old name", "Work", name.getText().toString());
        typeName("Projects");

        // The rename keeps id 500, so the lookup is by id rather than by name.
        Ui.await("the new name is stored", () -> "Projects".equals(realm.where(NoteDir.class).equalTo("id", 500L).findFirst().getName()));
        Ui.await("the tree shows it", () -> {
            try {
                // rowOf throws until the renamed row is shown, so the error counts as not yet.
                return rowOf("Projects") == 1;
            } catch (AssertionError e) {
                return false;
            }
        });
    }

    @Test
    public void deletingAFolderSendsItsSubFoldersNotesToTheRecycleBin() {
        realm.beginTransaction();
        NoteDir work = new NoteDir();
        work.setId(500L);
        work.setName("Work");
        realm.insert(work);
        realm.commitTransaction();
        open();

        // tv_add on a folder's menu makes a sub-folder under it, with parent 500.
        longPressMenu("Work", R.id.tv_add);
        typeName("Reports");
        Ui.await("the sub-folder is stored", () -> dir("Reports") != null);
        NoteDir reports = dir("Reports");
        assertEquals(500L, reports.getPid());
        long noteId = addNote(reports.getId(), "Q3 figures");
        // The note was written straight to Realm, so the tree is reloaded to pick it up.
        fragment.getNoteDirs();
        Ui.await("the tree shows the sub-folder under its folder",
                () -> ((NoteDirSortBean) fragment.noteDirRvAdapter.getData().get(rowOf("Work"))).hasSubItem());

        longPressMenu("Work", R.id.tv_delete);
        // done_2 confirms the delete.
        Ui.dialog().findViewById(R.id.done_2).performClick();
        Ui.settle();

        assertNull(dir("Work"));
        assertNull("sub-folders go with their folder", dir("Reports"));
        Note note = realm.where(Note.class).equalTo("id", noteId).findFirst();
        assertNotNull("the note is kept", note);
        assertTrue("in the recycle bin", note.isDelete());
        // The recycled note's dirId is now 123.
        assertEquals(123L, note.getDirId());
        TextView recycled = fragment.findViewById(R.id.tv_recycle_qty);
        // The recycle-bin counter shows the one recycled note as "(1)".
        Ui.await("the recycle-bin count shows it", () -> "(1)".equals(recycled.getText().toString()));
    }

    @Test
    public void lockingAFolderLocksItsNotesWithTheSettingsPassword() {
        // Password protection is switched on in settings before the lock entry is tapped.
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_pwd", true);
        realm.beginTransaction();
        NoteDir work = new NoteDir();
        work.setId(500L);
        work.setName("Work");
        realm.insert(work);
        realm.commitTransaction();
        long noteId = addNote(500L, "salary");
        open();

        longPressMenu("Work", R.id.tv_password);

        // Locking uses the settings password, so the folder and its note must both carry that same
        // value.
        String password = me.zhouzhuo810.zznote.utils.VipSyncUtils.getSettingPassword();
        assertNotNull(password);
        assertEquals(password, realm.where(NoteDir.class).equalTo("id", 500L).findFirst().getPassword());
        assertEquals(password, realm.where(Note.class).equalTo("id", noteId).findFirst().getPassword());
    }
}
