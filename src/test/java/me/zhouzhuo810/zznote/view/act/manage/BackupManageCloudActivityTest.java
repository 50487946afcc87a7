/*
 * Tests the cloud backup manager screen against an in-process fake WebDAV server. setUp seeds the
 * server with folder entries and three backup files with distinct modified times. It stores the
 * server address and login in preferences, opens the activity and waits for the asynchronous
 * listing to fill the adapter. The tests check newest-first ordering, that a .json download lands
 * in the backup folder and a .zip in the image backup folder by both the row menu and the swipe
 * menu, and that deletion removes only the chosen remote file.
 */
package me.zhouzhuo810.zznote.view.act.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.zhouzhuo810.zznote.FakeWebDav;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.adapter.CloudBackupManageRvAdapter;

@RunWith(RobolectricTestRunner.class)
public class BackupManageCloudActivityTest {

    private FakeWebDav dav;
    private BackupManageCloudActivity activity;
    private CloudBackupManageRvAdapter adapter;

    @Before
    public void setUp() throws Exception {
        dav = new FakeWebDav("ann", "secret");
        // Keys mapped to null stand for folders, the listed root and a subfolder "old"; the
        // subfolder must not become a row, since exactly three rows are expected.
        dav.entries.put("/dav/ZzNote", null);
        dav.entries.put("/dav/ZzNote/old", null);
        dav.putFile("/dav/ZzNote/2024_01_01_08_00_00.json", "{\"a\":1}".getBytes(), new Date(1704096000000L));
        dav.putFile("/dav/ZzNote/2024_02_01_08_00_00.zip", new byte[]{1, 2}, new Date(1706774400000L));
        // This .json is stamped 60000 ms after the .zip with the same stem, so newest-first order
        // must place it above the .zip.
        dav.putFile("/dav/ZzNote/2024_02_01_08_00_00.json", "{\"b\":2}".getBytes(), new Date(1706774460000L));
        // The activity reads the server address and credentials from these keys when it opens, so
        // they must be set before Screens.open.
        PreferenceUtils.putString2("sp_key_of_webdav_url", dav.url());
        PreferenceUtils.putString2("sp_key_of_webdav_username", "ann");
        PreferenceUtils.putString2("sp_key_of_webdav_pwd", "secret");
        activity = Screens.open(BackupManageCloudActivity.class);
        SwipeRecyclerView rv = activity.findViewById(R.id.rv);
        adapter = (CloudBackupManageRvAdapter) rv.getOriginAdapter();
        // The listing arrives asynchronously; without this wait every test would see an empty
        // adapter.
        Waits.until(() -> adapter.getItemCount() > 0);
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        dav.stop();
    }

    /**
     * Taps a row, picks an option by index in the menu dialog, then confirms with done_2 in the
     * dialog that follows; both lists are measured and laid out first, otherwise
     * findViewHolderForAdapterPosition finds no holder.
     */
    private void tapRowThenChoose(int row, int choice) {
        SwipeRecyclerView rv = activity.findViewById(R.id.rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.rv);
        options.measure(0, 0);
        options.layout(0, 0, 1080, 1000);
        options.findViewHolderForAdapterPosition(choice).itemView.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.done_2).performClick();
    }

    @Test
    public void listsCloudFilesNewestFirstAndDownloadsTheChosenOne() throws Exception {
        assertEquals(3, adapter.getItemCount());
        assertEquals("2024_02_01_08_00_00.json", adapter.getData().get(0).getName());
        assertEquals("2024_02_01_08_00_00.zip", adapter.getData().get(1).getName());
        assertEquals("2024_01_01_08_00_00.json", adapter.getData().get(2).getName());

        // Row 2 is the oldest .json and option 0 downloads it.
        tapRowThenChoose(2, 0);
        File local = new File(FileUtils.getBackupPath() + "2024_01_01_08_00_00.json");
        Waits.until(() -> local.length() > 0);
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
    }

    @Test
    public void picturesZipGoesToTheImageBackupFolderFromTapAndSwipeMenu() throws Exception {
        File local = new File(FileUtils.getImageBackupPath() + "2024_02_01_08_00_00.zip");
        tapRowThenChoose(1, 0);
        Waits.until(() -> local.length() > 0);
        assertFalse(new File(FileUtils.getBackupPath() + "2024_02_01_08_00_00.zip").exists());

        // Removing the first download means the next wait can only pass once the swipe-menu
        // download writes the file again.
        assertTrue(local.delete());
        Ui.clickSwipeMenu(activity.findViewById(R.id.rv), 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.done_2).performClick();
        Waits.until(() -> local.length() > 0);
        assertFalse(new File(FileUtils.getBackupPath() + "2024_02_01_08_00_00.zip").exists());
    }

    @Test
    public void deletesTheChosenCloudFile() throws Exception {
        // Row 1 is the .zip and option 1 deletes it; the sibling .json with the same stem must
        // survive.
        tapRowThenChoose(1, 1);
        Waits.until(() -> adapter.getItemCount() == 2);
        assertFalse(dav.entries.containsKey("/dav/ZzNote/2024_02_01_08_00_00.zip"));
        assertTrue(dav.entries.containsKey("/dav/ZzNote/2024_02_01_08_00_00.json"));
    }
}
