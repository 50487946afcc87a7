/*
 * Exercises the backup and restore helpers against a FakeWebDav server and the local backup
 * folder. setUp clears the app-wide backing-up and restoring flags, creates the ZzNote collection
 * on the fake server, points the stored WebDAV address at it and opens the local backup screen.
 * tearDown undoes each of these steps. Asynchronous results are awaited through Waits and read
 * from toasts, the fake server's entries and request log, and files on disk.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.zhouzhuo810.zznote.FakeWebDav;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.ChooseBackup;
import me.zhouzhuo810.zznote.view.act.manage.BackupManageLocalActivity;
import webdavimpl.WebDavClientImpl;

/** The rules the backup jobs rest on: when a backup runs, what the cloud keeps, and which names are refused. */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {

    private FakeWebDav dav;
    private BackupManageLocalActivity activity;

    @Before
    public void setUp() throws Exception {
        // Both flags are static app state, so a test that left one set would make every later
        // backup or restore report busy.
        MyApplication.setIsBackuping(false);
        MyApplication.setIsRestoring(false);
        dav = new FakeWebDav(null, null);
        // The backup collection exists before every test as an entry with no content, and the trim
        // test checks that it is never removed.
        dav.entries.put("/dav/ZzNote", null);
        // Every WebDavClientImpl made in these tests reaches the fake server through this stored
        // address.
        PreferenceUtils.putString2("sp_key_of_webdav_url", dav.url());
        activity = Screens.open(BackupManageLocalActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        MyApplication.setIsBackuping(false);
        MyApplication.setIsRestoring(false);
        dav.stop();
    }

    private static String[] localBackups() {
        return new File(FileUtils.getBackupPath()).list();
    }

    @Test
    public void noBackupOfOnlyTheWelcomeNoteNorWhileBusy() {
        // Fresh data holds only the welcome note, so the backup is refused with data_is_empty2
        // before anything is written.
        BackupUtils.backup(activity, true);
        assertEquals(activity.getString(R.string.data_is_empty2), Waits.lastToast());

        // The busy checks come next: restoring set alone gives the restoring toast, and backing up
        // set alone gives the backuping toast.
        MyApplication.setIsRestoring(true);
        BackupUtils.backup(activity, true);
        assertEquals(activity.getString(R.string.restoring), Waits.lastToast());

        MyApplication.setIsRestoring(false);
        MyApplication.setIsBackuping(true);
        BackupUtils.backup(activity, true);
        assertEquals(activity.getString(R.string.backuping), Waits.lastToast());
        // None of the three refused attempts leaves a file in the local backup folder.
        assertEquals(0, localBackups().length);
    }

    @Test
    public void cloudTrimKeepsTheNewestOfEachKind() throws Exception {
        // Each day gets a json stamped day × 86400000 ms and a zip one second later, so day 1 is
        // the oldest of both kinds.
        for (int day = 1; day <= 3; day++) {
            dav.putFile("/dav/ZzNote/2024_01_0" + day + ".json", new byte[]{1}, new Date(day * 86400000L));
            dav.putFile("/dav/ZzNote/2024_01_0" + day + ".zip", new byte[]{1}, new Date(day * 86400000L + 1000));
        }
        // The limit of 2 applies per extension: days 2 and 3 stay among the three json files and
        // likewise among the three zips, so only the day-1 pair is deleted.
        BackupUtils2.trimCloudBackups(new WebDavClientImpl(), 2);

        assertFalse(dav.entries.containsKey("/dav/ZzNote/2024_01_01.json"));
        assertFalse(dav.entries.containsKey("/dav/ZzNote/2024_01_01.zip"));
        assertTrue(dav.entries.containsKey("/dav/ZzNote/2024_01_02.json"));
        assertTrue(dav.entries.containsKey("/dav/ZzNote/2024_01_03.zip"));
        assertTrue(dav.entries.containsKey("/dav/ZzNote"));
    }

    @Test
    public void cloudBackupListPairsPictureZipsAndOffersTheSixNewest() throws Exception {
        for (int day = 1; day <= 8; day++) {
            dav.putFile("/dav/ZzNote/2024_01_0" + day + "_08_00_00.json", new byte[]{1}, new Date(day * 86400000L));
        }
        // The only picture zip has date 0, older than every json, yet it still pairs with the
        // day-8 json, so pairing goes by the shared name rather than by date.
        dav.putFile("/dav/ZzNote/2024_01_08_08_00_00.zip", new byte[]{1}, new Date(0));
        List<List<ChooseBackup>> result = new ArrayList<>();
        // The listing answers through callbacks; the first list delivered is captured, and errors
        // are only printed.
        BackupRestorer.listWebDavBackups(activity, new WebDavClientImpl(), list -> result.add((List<ChooseBackup>) list), error -> ((Throwable) error).printStackTrace());

        Waits.until(() -> !result.isEmpty());
        List<ChooseBackup> backups = result.get(0);
        // Of the eight backups the six newest are offered. Day 8 comes first, is preselected and
        // carries the zip path. Day 3 comes last, is not chosen and has no picture zip.
        assertEquals(6, backups.size());
        assertEquals("2024_01_08_08_00_00.json", backups.get(0).getName());
        assertTrue(backups.get(0).isChoosed());
        assertEquals("/dav/ZzNote/2024_01_08_08_00_00.zip", backups.get(0).getImagePath());
        assertEquals("2024_01_03_08_00_00.json", backups.get(5).getName());
        assertFalse(backups.get(5).isChoosed());
        assertNull(backups.get(5).getImagePath());
    }

    @Test
    public void webDavPathsKeepOnlyAnUnusualPort() {
        // With https the port 443 is dropped, and the path argument replaces the configured /dav/
        // path instead of being appended to it.
        PreferenceUtils.putString2("sp_key_of_webdav_url", "https://dav.example:443/dav/");
        assertEquals("https://dav.example/dav/ZzNote/a.json", WebDavUtils.buildWebDavUrl("/dav/ZzNote/a.json"));
        // A non-default port such as 5005 is kept.
        PreferenceUtils.putString2("sp_key_of_webdav_url", "http://nas.local:5005/");
        assertEquals("http://nas.local:5005/ZzNote/a.json", WebDavUtils.buildWebDavUrl("/ZzNote/a.json"));
        // An address without a scheme yields null instead of a URL.
        PreferenceUtils.putString2("sp_key_of_webdav_url", "nas.local/dav");
        assertNull(WebDavUtils.buildWebDavUrl("/ZzNote/a.json"));
    }

    @Test
    public void cloudRestoreRefusesANameOutsideTheBackupFolder() throws Exception {
        dav.putFile("/dav/ZzNote/x.json", "{}".getBytes(), new Date());
        // The local name "../x.json" would lead out of the backup folder, so the restore ends with
        // the failure toast.
        BackupRestorer.restoreWebDavFiles(activity, "/dav/ZzNote/x.json", null, "../x.json", null, null);

        Waits.until(() -> activity.getString(R.string.restore_netdisk_backup_failed).equals(Waits.lastToast()));
        // Nothing is written outside the folder and the restoring flag is cleared again. The
        // request log also shows that the download was never started.
        assertFalse(new File(FileUtils.getBackupPath(), "../x.json").exists());
        assertFalse(MyApplication.isIsRestoring());
        assertFalse(dav.requests.contains("GET /dav/ZzNote/x.json"));
    }

    @Test
    public void unzipStopsAtAnEntryLeadingOutOfTheTarget() throws Exception {
        File zip = new File(activity.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok.jpg"));
            out.write(1);
            out.putNextEntry(new ZipEntry("../../evil.jpg"));
            out.write(2);
        }
        File target = new File(activity.getCacheDir(), "out");
        target.mkdirs();
        // ok.jpg precedes the bad entry, so it is extracted, and nothing from the second entry
        // lands outside the target.
        BackupZipWriter.unzip(zip, target);

        assertTrue(new File(target, "ok.jpg").exists());
        assertFalse(new File(target, "../../evil.jpg").exists());
    }
}
