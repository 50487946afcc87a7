/*
 * Runs NoteRepository's Realm queries and changes against the default Realm, with folders and
 * notes inserted by small helpers that each commit their own transaction. Preferences set partway
 * through a test change the results of later queries in that same test, so the order of steps
 * matters. The last test uses the LitePal table classes instead, to copy a note table.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.entity.NoteTableCol;
import me.zhouzhuo810.zznote.entity.NoteTableRow;

/**
 * The Realm queries under the folder tree, the note list and the recycle bin.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteRepositoryTest {

    private Realm realm;

    @Before
    public void setUp() {
        // Opened for each test and closed in tearDown; every helper and repository call in a test
        // shares this one instance.
        realm = Realm.getDefaultInstance();
        // only the notes made here, not the welcome note
        NoteRepository.deleteNote(realm, 1585801347L);
    }

    @After
    public void tearDown() {
        realm.close();
    }

    private void dir(long id, long pid, String name) {
        NoteDir dir = new NoteDir();
        dir.setId(id);
        dir.setPid(pid);
        dir.setName(name);
        realm.beginTransaction();
        realm.insert(dir);
        realm.commitTransaction();
    }

    private Note note(long dirId, String title, long created, long modified) {
        Note note = new Note();
        // nanoTime gives each note a distinct id without a counter.
        note.setId(System.nanoTime());
        note.setDirId(dirId);
        note.setTitle(title);
        // Taken from the title's first character, so the first-letter styles below follow the
        // titles.
        note.setFirstLetter(title.substring(0, 1));
        note.setCreateTimeMills(created);
        note.setTimeMills(modified);
        realm.beginTransaction();
        realm.insert(note);
        realm.commitTransaction();
        // insert keeps no managed copy, so the note is fetched back. The returned managed object
        // then shows the repository's later changes, which the tests assert on directly.
        return realm.where(Note.class).equalTo("id", note.getId()).findFirst();
    }

    /**
     * Changes to managed objects must happen inside a write transaction.
     */
    private void edit(Runnable change) {
        realm.beginTransaction();
        change.run();
        realm.commitTransaction();
    }

    private static List<String> titles(List<Note> notes) {
        List<String> titles = new ArrayList<>();
        for (Note note : notes) {
            titles.add(note.getTitle());
        }
        return titles;
    }

    @Test
    public void aFolderListsPinnedNotesFirstThenInItsOwnOrderOrTheGlobalOne() {
        dir(500L, 0L, "Work");
        // The times are chosen so each style gives a different order. By created time the order is
        // gamma 3000, alpha 2000, beta 1000; by modified time it is alpha 1000, gamma 2000, beta
        // 3000.
        note(500L, "beta", 1000L, 3000L);
        Note alpha = note(500L, "alpha", 2000L, 1000L);
        note(500L, "gamma", 3000L, 2000L);
        // The recycled zeta has the newest times of all, yet it never appears in the folder list.
        Note recycled = note(500L, "zeta", 4000L, 4000L);
        edit(() -> recycled.setDelete(true));

        // default global style 1: created time, newest first
        assertEquals(Arrays.asList("gamma", "alpha", "beta"), titles(NoteRepository.queryNotesInDir(realm, 500L)));
        // Style 8 is stored globally, and it applies here because the folder has no style of its
        // own yet.
        PreferenceUtils.putInt2("sp_key_of_note_sort_style", 8);
        assertEquals("modified time, oldest first", Arrays.asList("alpha", "gamma", "beta"), titles(NoteRepository.queryNotesInDir(realm, 500L)));
        NoteRepository.setDirSortStyle(realm, 500L, "9");
        assertEquals("the folder's own style, first letter, wins", Arrays.asList("alpha", "beta", "gamma"), titles(NoteRepository.queryNotesInDir(realm, 500L)));

        // Pinning alpha puts it first under any style; under style 10 the rest then follow as
        // gamma, beta.
        NoteRepository.setNoteTop(realm, alpha.getId());
        NoteRepository.setDirSortStyle(realm, 500L, "10");
        assertEquals("pinned first, then first letter backwards", Arrays.asList("alpha", "gamma", "beta"), titles(NoteRepository.queryNotesInDir(realm, 500L)));
    }

    @Test
    public void theAllNotesViewLeavesOutRecycledAndLockedNotesAsTheSettingsSay() {
        dir(500L, 0L, "Work");
        // Folder 123 is never created here; the quick note only carries that id.
        note(123L, "quick", 1000L, 1000L);
        note(500L, "work", 2000L, 2000L);
        Note locked = note(500L, "locked", 3000L, 3000L);
        Note recycled = note(500L, "recycled", 4000L, 4000L);
        edit(() -> {
            locked.setPassword("secret");
            recycled.setDelete(true);
        });

        // By default notes come newest created first (locked 3000, work 2000, quick 1000), and the
        // recycled note is left out.
        assertEquals(Arrays.asList("locked", "work", "quick"), titles(NoteRepository.queryVisibleNotes(realm)));
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_pwd", true);
        assertEquals("with folder passwords on, locked notes stay hidden", Arrays.asList("work", "quick"), titles(NoteRepository.queryVisibleNotes(realm)));
        // The password setting is still on, so the next list applies both filters.
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_sui_shou_ji", true);
        assertEquals("the quick-notes mode shows folder 123 only", Arrays.asList("quick"), titles(NoteRepository.queryVisibleNotes(realm)));
        // The recycled note is counted whatever these settings are.
        assertEquals(1L, NoteRepository.countDeletedNotes(realm));
    }

    @Test
    public void deletingAFolderRecyclesTheNotesOfItsWholeTreeAndMovesTheSelectionHome() {
        dir(500L, 0L, "Work");
        dir(501L, 500L, "Reports");
        dir(502L, 501L, "2024");
        dir(600L, 0L, "Home");
        Note top = note(500L, "top", 1000L, 1000L);
        Note deep = note(502L, "deep", 2000L, 2000L);
        Note kept = note(600L, "kept", 3000L, 3000L);
        edit(() -> {
            deep.setPassword("secret");
            realm.where(NoteDir.class).equalTo("id", 500L).findFirst().setSelected(true);
        });
        PreferenceUtils.putLong2("sp_key_of_selected_dir_id_new", 500L);
        PreferenceUtils.putString2("sp_key_of_selected_dir_pwd", "secret");

        // The results are checked straight after the call, with no wait.
        NoteRepository.deleteDirAsync(realm, 500L);

        assertNull(NoteRepository.findDirById(realm, 500L));
        assertNull(NoteRepository.findDirById(realm, 501L));
        assertNull(NoteRepository.findDirById(realm, 502L));
        // Notes in the top folder and two levels down are treated alike: recycled, moved to folder
        // 123 and stripped of their password.
        for (Note note : Arrays.asList(top, deep)) {
            assertTrue(note.getTitle(), note.isDelete());
            assertEquals(note.getTitle(), 123L, note.getDirId());
            assertNull(note.getTitle(), note.getPassword());
        }
        // A note in the unrelated Home folder is left untouched.
        assertEquals(false, kept.isDelete());
        assertEquals(600L, kept.getDirId());
        // The selection moves to folder 123 both in the preference and on the folder row, and the
        // stored folder password is removed.
        assertEquals(123L, PreferenceUtils.getLong2("sp_key_of_selected_dir_id_new"));
        assertNull(PreferenceUtils.getString2("sp_key_of_selected_dir_pwd"));
        assertTrue(NoteRepository.findDirById(realm, 123L).isSelected());
    }

    @Test
    public void restoringANoteWithoutAFolderPutsItInTheDefaultFolder() {
        dir(500L, 0L, "Work");
        Note note = note(500L, "draft", 1000L, 1000L);
        NoteRepository.markNoteDeleted(realm, note.getId());
        assertTrue(note.isDelete());

        // A folder id of 0 with no password sends the note to folder 123.
        NoteRepository.restoreNote(realm, note.getId(), 0L, null);
        assertEquals(false, note.isDelete());
        assertEquals(123L, note.getDirId());

        NoteRepository.markNoteDeleted(realm, note.getId());
        // Given a folder and a password, the note goes into that folder and takes that password.
        NoteRepository.restoreNote(realm, note.getId(), 500L, "folder-key");
        assertEquals(500L, note.getDirId());
        assertEquals("it takes the chosen folder's password", "folder-key", note.getPassword());
    }

    @Test
    public void aCopiedTableKeepsItsCellsWhenTheOriginalIsCleared() {
        NoteTable table = new NoteTable();
        table.setCreateTime(1000L);
        assertTrue(table.save());
        NoteTableRow row = new NoteTableRow();
        row.setTableId(table.getId());
        assertTrue(row.save());
        NoteTableCol col = new NoteTableCol();
        col.setTableId(table.getId());
        col.setRowId(row.getId());
        col.setText("cell");
        assertTrue(col.save());

        // copyTable returns the new table's id. Clearing the original's rows and columns
        // afterwards still leaves the copy's single cell, so the copy has rows and columns of its
        // own.
        long copy = NoteRepository.copyTable(table.getId());
        NoteRepository.deleteTableRowsAndCols(table.getId());

        List<NoteTableCol> cells = LitePal.where("tableId = ?", copy + "").find(NoteTableCol.class);
        assertEquals(1, cells.size());
        assertEquals("cell", cells.get(0).getText());
    }
}
