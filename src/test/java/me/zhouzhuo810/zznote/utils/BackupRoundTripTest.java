/*
 * Exercises local backup and restore through BackupUtils, BackupUtils2 and BackupRestorer. It
 * covers Realm notes and folders, LitePal tables and mind maps, preferences, and pictures shipped
 * in a zip. Most tests write a JSON backup by hand through restore(), which starts restoreFromJson
 * and waits for the static restoring flag to drop, and then read Realm and LitePal. Backups from
 * another phone are expected to have picture paths, folder parents, passwords and table ids
 * rewritten for this phone. One test registers on the default EventBus to check that the progress
 * display always ends with a complete event.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.zxy.tiny.core.FileKit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteMapNodeTable;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.entity.NoteTableCol;
import me.zhouzhuo810.zznote.entity.NoteTableRow;
import me.zhouzhuo810.zznote.event.RestoreProgressEvent;
import me.zhouzhuo810.zznote.view.act.manage.BackupManageLocalActivity;

/** Local backup by hand and restore from a backup file: notes, folders, tables and settings. */
@RunWith(RobolectricTestRunner.class)
public class BackupRoundTripTest {

    private BackupManageLocalActivity activity;
    /**
     * Types of the RestoreProgressEvents received in order; only restoreEndsTheProgressDisplay
     * registers to fill it.
     */
    private final List<RestoreProgressEvent.RestoreFileType> progress = new ArrayList<>();

    @Subscribe
    public void onRestoreProgress(RestoreProgressEvent event) {
        progress.add(event.type);
    }

    @Before
    public void setUp() {
        // Both flags are static; a leftover true would make the waits in a test end wrongly or
        // hang.
        MyApplication.setIsBackuping(false);
        MyApplication.setIsRestoring(false);
        activity = Screens.open(BackupManageLocalActivity.class);
    }

    @After
    public void tearDown() {
        Screens.closeAll();
    }

    private static File write(String path, String text) throws Exception {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Every call writes to the same file name and so overwrites the previous backup; zipPath may
     * be null when no pictures come with the backup.
     */
    private void restore(String json, String zipPath) throws Exception {
        File file = write(FileUtils.getBackupPath() + "2024_05_01_09_00_00.json", json);
        BackupRestorer.restoreFromJson(activity, file.getAbsolutePath(), zipPath, null);
        Waits.until(() -> !MyApplication.isIsRestoring());
    }

    @Test
    public void backupByHandThenRestoreIntoEmptiedData() throws Exception {
        Realm realm = activity.getRealm();
        realm.executeTransaction(r -> {
            NoteDir dir = new NoteDir();
            dir.setId(500L);
            dir.setName("Work");
            dir.setSortNum(3);
            r.insert(dir);
            Note note = new Note();
            note.setId(9001L);
            note.setDirId(500L);
            note.setTitle("Shopping");
            note.setContent("Milk and bread");
            note.setTimeMills(1000L);
            r.insert(note);
        });
        // LitePal's save() gives each row its id, which the child row and column below then use as
        // their links.
        NoteTable table = new NoteTable();
        table.setNoteId(9001L);
        table.setCreateTime(111L);
        table.setUpdateTime(111L);
        assertTrue(table.save());
        NoteTableRow row = new NoteTableRow();
        row.setTableId(table.getId());
        row.setNoteId(9001L);
        row.setCreateTime(222L);
        assertTrue(row.save());
        NoteTableCol col = new NoteTableCol();
        col.setRowId(row.getId());
        col.setTableId(table.getId());
        col.setText("cell");
        col.setCreateTime(333L);
        assertTrue(col.save());
        // A preference is set so the test can check that settings survive the round trip too.
        PreferenceUtils.putInt2("sp_key_of_note_font_size", 23);

        BackupUtils.backup(activity, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.done_2).performClick();
        File dir = new File(FileUtils.getBackupPath());
        // The test waits both for the backup time to be stamped and for the backing-up flag to
        // drop before listing the folder.
        Waits.until(() -> PreferenceUtils.getLong2("sp_key_of_last_back_up_time") > 0 && !MyApplication.isIsBackuping());
        File[] files = dir.listFiles();
        // The backup folder starts empty in this test, so exactly one file proves the backup wrote
        // its JSON.
        assertEquals(1, files.length);

        realm.executeTransaction(r -> {
            for (Note n : r.where(Note.class).findAll()) n.deleteFromRealm();
            // Folder 123 stays in place because the other tests also file notes under it; all
            // other folders and every note are removed.
            for (NoteDir d : r.where(NoteDir.class).notEqualTo("id", 123L).findAll()) d.deleteFromRealm();
        });
        LitePal.deleteAll(NoteTable.class);
        LitePal.deleteAll(NoteTableRow.class);
        LitePal.deleteAll(NoteTableCol.class);
        PreferenceUtils.remove2("sp_key_of_note_font_size");

        // No zip path is passed because this backup holds no pictures.
        BackupRestorer.restoreFromJson(activity, files[0].getAbsolutePath(), null, null);
        Waits.until(() -> !MyApplication.isIsRestoring());

        Note restored = realm.where(Note.class).equalTo("id", 9001L).findFirst();
        assertNotNull(restored);
        assertEquals("Milk and bread", restored.getContent());
        assertEquals(500L, restored.getDirId());
        NoteDir restoredDir = realm.where(NoteDir.class).equalTo("id", 500L).findFirst();
        assertEquals("Work", restoredDir.getName());
        List<NoteTableCol> cols = LitePal.findAll(NoteTableCol.class);
        assertEquals(1, cols.size());
        assertEquals("cell", cols.get(0).getText());
        // The default 0 is returned when the key is absent, so 23 proves the setting came back
        // from the backup.
        assertEquals(23, PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 0));
    }

    @Test
    public void backupFromAnotherPhoneGetsItsPicturesAndPathsMovedHere() throws Exception {
        // The zip has the same base name as the JSON written by restore() and holds p.jpg.
        File zip = new File(FileUtils.getImageBackupPath() + "2024_05_01_09_00_00.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("p.jpg"));
            out.write(new byte[]{8, 8});
            out.closeEntry();
        }
        // The JSON comes from another phone: its originImgPath prefix must be replaced by this
        // phone's compress directory, folder 600's parent 999 does not exist here, and its
        // password "theirs" must be replaced.
        restore("{\"version\":4,\"originImgPath\":\"/storage/emulated/0/Android/data/x/tiny\",\"dir\":["
                + "{\"id\":123,\"name\":\"Notes\",\"notes\":[{\"id\":42,\"title\":\"pic\",\"timeMills\":5,"
                + "\"content\":\"see <img>/storage/emulated/0/Android/data/x/tiny/p.jpg</img>\"}]},"
                + "{\"id\":600,\"name\":\"Private\",\"pid\":999,\"pwd\":\"theirs\",\"notes\":[{\"id\":43,\"title\":\"t\",\"content\":\"c\"}]}]}",
                zip.getAbsolutePath());

        File picture = new File(FileKit.getDefaultFileCompressDirectory(), "p.jpg");
        assertArrayEquals(new byte[]{8, 8}, Files.readAllBytes(picture.toPath()));
        Realm realm = activity.getRealm();
        assertEquals("see <img>" + picture.getAbsolutePath() + "</img>", realm.where(Note.class).equalTo("id", 42L).findFirst().getContent());
        NoteDir locked = realm.where(NoteDir.class).equalTo("id", 600L).findFirst();
        // A parent that does not exist here is expected to be reset to 0, the top level.
        assertEquals(0L, locked.getPid());
        // Both the locked folder and the note inside it are expected to take this phone's setting
        // password instead of the backup's.
        assertEquals(VipSyncUtils.getSettingPassword(), locked.getPassword());
        Note inLocked = realm.where(Note.class).equalTo("id", 43L).findFirst();
        assertEquals(600L, inLocked.getDirId());
        assertEquals(VipSyncUtils.getSettingPassword(), inLocked.getPassword());
    }

    @Test
    public void restoreReplacesOnlyNotesTheBackupHasNewer() throws Exception {
        activity.getRealm().executeTransaction(r -> {
            for (long id : new long[]{50L, 51L}) {
                Note note = new Note();
                note.setId(id);
                note.setDirId(123L);
                note.setContent("on phone");
                note.setTimeMills(100L);
                r.insert(note);
            }
        });
        // The phone has both notes at timeMills 100. Note 50 in the backup is older (50), so the
        // phone copy stays; note 51 is newer (200), so it is replaced in place.
        restore("{\"dir\":[{\"id\":123,\"name\":\"Notes\",\"notes\":["
                + "{\"id\":50,\"content\":\"older in backup\",\"timeMills\":50},"
                + "{\"id\":51,\"content\":\"newer in backup\",\"timeMills\":200}]}]}", null);

        Realm realm = activity.getRealm();
        assertEquals("on phone", realm.where(Note.class).equalTo("id", 50L).findFirst().getContent());
        assertEquals("newer in backup", realm.where(Note.class).equalTo("id", 51L).findFirst().getContent());
        // Replacing must update the existing row, leaving one note with id 51, not add a second.
        assertEquals(1, realm.where(Note.class).equalTo("id", 51L).count());
    }

    @Test
    public void brokenOrEmptyBackupsRestoreNothing() throws Exception {
        long notes = activity.getRealm().where(Note.class).count();
        // A backup with no dir array is rejected with the JSON error toast.
        restore("{\"version\":4}", null);
        assertEquals(activity.getString(R.string.restore_data_json_error), Waits.lastToast());

        // Truncated JSON gives a failure toast that begins with restore_data_failed and may carry
        // more text, and neither case changes the note count.
        restore("{\"dir\":[{\"id\":", null);
        assertTrue(Waits.lastToast(), Waits.lastToast().startsWith(activity.getString(R.string.restore_data_failed)));
        assertEquals(notes, activity.getRealm().where(Note.class).count());
    }

    @Test
    public void backupKeepsANoteWithoutContent() throws Exception {
        activity.getRealm().executeTransaction(r -> {
            Note note = new Note();
            note.setId(9003L);
            note.setDirId(123L);
            note.setTitle("Empty");
            r.insert(note);
        });

        // buildLocalBackup is read straight away, so it is expected to have written the file by
        // the time it returns.
        BackupUtils2.buildLocalBackup(activity.getRealm(), "2024_05_01_09_00_00");

        String json = new String(Files.readAllBytes(new File(FileUtils.getBackupPath() + "2024_05_01_09_00_00.json").toPath()), "UTF-8");
        assertTrue(json, json.contains("\"title\":\"Empty\""));
    }

    @Test
    public void restoreRefillsAnOlderTableAndMindMapUnderTheirLocalIds() throws Exception {
        // The local table and mind map are matched to the backup's entries by createTime (111 and
        // 222); updateTime 1 is older than the backup's 2, so their content is refilled from the
        // backup.
        NoteTable table = new NoteTable();
        table.setCreateTime(111L);
        table.setUpdateTime(1L);
        assertTrue(table.save());
        NoteMapTable map = new NoteMapTable();
        map.setCreateTime(222L);
        map.setUpdateTime(1L);
        assertTrue(map.save());
        // the backup comes from another phone, where the same table and mind map have other ids
        restore("{\"tables\":[{\"id\":77,\"createTime\":111,\"updateTime\":2,\"rows\":[{\"tableId\":77,\"createTime\":333}]}],"
                + "\"mindMaps\":[{\"id\":88,\"createTime\":222,\"updateTime\":2,\"node\":{\"content\":\"Plan\",\"createTime\":444}}],"
                + "\"dir\":[{\"id\":123,\"name\":\"Notes\",\"notes\":[{\"id\":62,\"content\":\"<table>t,77</table><mindMap>m,88</mindMap>\"}]}]}", null);

        // The row backed up under table 77 must now point to the local table id, and the node from
        // map 88 to the local map id.
        assertEquals(table.getId(), LitePal.where("createTime = ?", "333").findFirst(NoteTableRow.class).getTableId());
        assertEquals(map.getId(), LitePal.where("content = ?", "Plan").findFirst(NoteMapNodeTable.class).getTableId());
        // The note's table and mind-map references must be rewritten from 77 and 88 to the local
        // ids.
        assertEquals("<table>t," + table.getId() + "</table><mindMap>m," + map.getId() + "</mindMap>",
                activity.getRealm().where(Note.class).equalTo("id", 62L).findFirst().getContent());
    }

    @Test
    public void restoreEndsTheProgressDisplay() throws Exception {
        // Registered only for this test, and unregistered in finally, so the subscriber never
        // outlives it.
        EventBus.getDefault().register(this);
        try {
            restore("{\"dir\":[{\"id\":123,\"name\":\"Notes\",\"notes\":[{\"id\":63,\"content\":\"text only\"}]}]}", null);
            assertEquals(RestoreProgressEvent.RestoreFileType.complete, progress.get(progress.size() - 1));

            progress.clear();
            // Even a rejected backup must end with a complete event, or the progress display would
            // stay open.
            restore("{\"version\":4}", null);
            assertEquals(RestoreProgressEvent.RestoreFileType.complete, progress.get(progress.size() - 1));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
