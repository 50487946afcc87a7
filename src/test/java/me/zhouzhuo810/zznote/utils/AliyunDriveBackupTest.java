/*
 * Tests a full round trip through the drive. A manual backup must upload its JSON to
 * root/ZzNote/backups, create the pictures folder, and store the backups folder id. After the
 * local file and note are removed, restoreFromCloud must put the note back into Realm. setUp
 * resets the static backup and restore flags, points the API at a FakeAliyunDrive through
 * zznote.drive.url, and stores a recent sign-in. tearDown closes the opened screens before
 * clearing the property and stopping the server.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import me.zhouzhuo810.zznote.FakeAliyunDrive;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.view.act.manage.BackupManageLocalActivity;

/** Backup to and restore from the Aliyun drive, with the drive's open API on a MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class AliyunDriveBackupTest {

    private FakeAliyunDrive drive;
    private BackupManageLocalActivity activity;

    @Before
    public void setUp() throws Exception {
        // The flags are static and would otherwise keep whatever state an earlier test left.
        MyApplication.setIsBackuping(false);
        MyApplication.setIsRestoring(false);
        drive = new FakeAliyunDrive();
        System.setProperty("zznote.drive.url", drive.url());
        // signed in to the drive a moment ago
        PreferenceUtils.putInt2("sp_key_of_back_up_cloud_pan_type", 1);
        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_refresh_token", "refresh");
        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_access_token", "access");
        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_drive_id", "drive-1");
        PreferenceUtils.putLong2("sp_key_of_aliyun_cloud_refresh_token_time", System.currentTimeMillis());
        PreferenceUtils.putLong2("sp_key_of_aliyun_cloud_login_time", System.currentTimeMillis());
        activity = Screens.open(BackupManageLocalActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        System.clearProperty("zznote.drive.url");
        drive.stop();
    }

    @Test
    public void backupByHandGoesToTheDriveAndPullRestoresIt() throws Exception {
        Realm realm = activity.getRealm();
        realm.executeTransaction(r -> {
            Note note = new Note();
            note.setId(9002L);
            note.setDirId(123L);
            note.setContent("Dentist on Friday");
            r.insert(note);
        });

        BackupUtils.backup(activity, true);
        // backup(activity, true) first shows a confirmation dialog; clicking done_2 starts the
        // actual upload.
        ShadowDialog.getLatestDialog().findViewById(R.id.done_2).performClick();
        Waits.until(() -> drive.items.stream().anyMatch(i -> i.parent.equals("root/ZzNote/backups") && i.name.endsWith(".json")));
        FakeAliyunDrive.Item uploaded = drive.items.stream().filter(i -> i.parent.equals("root/ZzNote/backups")).findFirst().get();
        File local = new File(FileUtils.getBackupPath() + uploaded.name);
        // The uploaded bytes must match the local backup file exactly, compared as UTF-8 text.
        assertEquals(new String(Files.readAllBytes(local.toPath()), "UTF-8"), new String(uploaded.content, "UTF-8"));
        assertNotNull(drive.find("root/ZzNote", "pictures"));
        // The fake drive uses folder paths as ids, so the stored backups folder id equals its
        // path.
        assertEquals("root/ZzNote/backups", PreferenceUtils.getString2("sp_key_of_aliyun_cloud_backups_folder_id"));

        // With the local file and the note both gone, the restore can only get the note from the
        // drive.
        assertTrue(local.delete());
        realm.executeTransaction(r -> r.where(Note.class).equalTo("id", 9002L).findFirst().deleteFromRealm());
        // The restore is started only after the backup flag is down, so the two jobs do not
        // overlap.
        Waits.until(() -> !MyApplication.isIsBackuping());

        BackupRestorer.restoreFromCloud(activity, null);
        // The test waits for both conditions: the note row present and the restore flag down.
        Waits.until(() -> realm.where(Note.class).equalTo("id", 9002L).count() == 1 && !MyApplication.isIsRestoring());
        assertEquals("Dentist on Friday", realm.where(Note.class).equalTo("id", 9002L).findFirst().getContent());
    }
}
