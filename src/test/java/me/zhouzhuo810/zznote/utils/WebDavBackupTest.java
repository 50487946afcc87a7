/*
 * Backs up a note and a picture to a FakeWebDav server from the backup management screen, then
 * deletes both locally and restores them from the server. setUp clears the app's backing-up and
 * restoring flags and points the WebDAV preferences at the fake server with matching credentials.
 * It then opens BackupManageLocalActivity through Screens, and tearDown closes the screens before
 * stopping the server. The test checks the uploaded JSON under /dav/ZzNote/ and its local copy,
 * and the picture under /dav/ZzNotePicture/ in a year folder. After the restore it checks the
 * note, the toast and the picture bytes.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.zxy.tiny.core.FileKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import me.zhouzhuo810.zznote.FakeWebDav;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.view.act.manage.BackupManageLocalActivity;

@RunWith(RobolectricTestRunner.class)
public class WebDavBackupTest {

    private FakeWebDav dav;
    private BackupManageLocalActivity activity;

    @Before
    public void setUp() throws Exception {
        // Both flags are static state on MyApplication and the waits below poll them, so a value
        // left over from another test could end a wait early or keep it from ending.
        MyApplication.setIsBackuping(false);
        MyApplication.setIsRestoring(false);
        dav = new FakeWebDav("ann", "secret");
        PreferenceUtils.putString2("sp_key_of_webdav_url", dav.url());
        PreferenceUtils.putString2("sp_key_of_webdav_username", "ann");
        PreferenceUtils.putString2("sp_key_of_webdav_pwd", "secret");
        activity = Screens.open(BackupManageLocalActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        dav.stop();
    }

    @Test
    public void backupByHandGoesToWebDavAndPullRestoresIt() throws Exception {
        Realm realm = activity.getRealm();
        realm.executeTransaction(r -> {
            Note note = new Note();
            note.setId(9001L);
            note.setDirId(123L);
            note.setTitle("Trip");
            note.setContent("Passport, tickets");
            r.insert(note);
        });
        // The picture goes in the compress directory, where the backup picks it up. Three known
        // bytes let the uploaded and restored copies be compared exactly.
        File picture = new File(FileKit.getDefaultFileCompressDirectory(), "map.jpg");
        Files.write(picture.toPath(), new byte[]{3, 1, 4});
        // The remote folder for the picture is expected to be this year, taken from the file's
        // last-modified time in the default locale.
        String year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date(picture.lastModified()));

        // The backup first shows a confirmation dialog; clicking its done_2 button starts the
        // upload.
        BackupUtils.backup(activity, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.done_2).performClick();
        // Waits for both the backing-up flag to be off and a JSON file to reach /dav/ZzNote/. The
        // flag alone is already false from setUp, before the work starts.
        Waits.until(() -> !MyApplication.isIsBackuping() && dav.entries.keySet().stream().anyMatch(p -> p.startsWith("/dav/ZzNote/") && p.endsWith(".json")));
        String remote = dav.entries.keySet().stream().filter(p -> p.startsWith("/dav/ZzNote/") && p.endsWith(".json")).findFirst().get();
        // The local backup keeps the remote file name, e.g. /dav/ZzNote/x.json is expected at
        // FileUtils.getBackupPath() + "x.json".
        File local = new File(FileUtils.getBackupPath() + remote.substring(remote.lastIndexOf('/') + 1));
        assertTrue(local.exists());
        assertEquals(new String(Files.readAllBytes(local.toPath()), "UTF-8"), new String(dav.entries.get(remote), "UTF-8"));
        assertArrayEquals(new byte[]{3, 1, 4}, dav.entries.get("/dav/ZzNotePicture/" + year + "/map.jpg"));

        // a new phone: no local backup or picture, only the welcome data
        assertTrue(local.delete());
        assertTrue(picture.delete());
        // The note is removed from Realm, so the restore has to bring it back from the cloud JSON.
        realm.executeTransaction(r -> r.where(Note.class).equalTo("id", 9001L).findFirst().deleteFromRealm());

        // The second argument is null. The wait polls for the note and the restoring flag because
        // the restore finishes after this call returns.
        BackupRestorer.restoreFromCloud(activity, null);
        Waits.until(() -> realm.where(Note.class).equalTo("id", 9001L).count() == 1 && !MyApplication.isIsRestoring());
        assertEquals("Passport, tickets", realm.where(Note.class).equalTo("id", 9001L).findFirst().getContent());
        // the data is back and the pictures come from the cloud
        assertTrue(shadowOf(activity.getApplication()).getShownToasts().stream().anyMatch(
                t -> ((TextView) t.getView()).getText().toString().equals(activity.getString(R.string.restore_data_hint_with_no_list))));
        // The restore also writes the backup file back to the local backup path.
        assertTrue(local.exists());
        // the pictures follow the text
        Waits.until(() -> picture.length() == 3);
        assertArrayEquals(new byte[]{3, 1, 4}, Files.readAllBytes(picture.toPath()));
    }
}
