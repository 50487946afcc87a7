/*
 * Checks the local backup manager. It lists json backups from the backup folder newest first and
 * pairs each with a same-named zip from the image backup folder when one exists. It deletes
 * selected backups together with their zips. The test writes the files before opening the screen,
 * enters select mode by long press and deletes through the confirm dialog. It then waits for both
 * the file and the row to disappear.
 */
package me.zhouzhuo810.zznote.view.act.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.common.bean.ChooseBackup;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.view.adapter.BackupManageRvAdapter;

@RunWith(RobolectricTestRunner.class)
public class BackupManageLocalActivityTest {

    /**
     * Writes a small json body so the file exists with content; the path's folder must already
     * exist, since no parent is created here.
     */
    private static File write(String path) throws Exception {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{}".getBytes());
        }
        return file;
    }

    @After
    public void tearDown() {
        Screens.closeAll();
    }

    @Test
    public void listsBackupsNewestFirstAndDeletesTheChosenOnes() throws Exception {
        File older = write(FileUtils.getBackupPath() + "2024_01_01_10_00_00.json");
        File olderZip = write(FileUtils.getImageBackupPath() + "2024_01_01_10_00_00.zip");
        // This file is written last and its name holds the later time, so it must head the list
        // despite its _auto suffix.
        File newer = write(FileUtils.getBackupPath() + "2024_02_01_10_00_00_auto.json");

        BackupManageLocalActivity activity = Screens.open(BackupManageLocalActivity.class);
        SwipeRecyclerView rv = activity.findViewById(R.id.rv);
        BackupManageRvAdapter adapter = (BackupManageRvAdapter) rv.getOriginAdapter();
        List<ChooseBackup> shown = adapter.getData();
        // Two rows, not three: the zip is not listed on its own but attached to the json with the
        // same base name.
        assertEquals(2, shown.size());
        assertEquals(newer.getName(), shown.get(0).getName());
        // No zip matches the newer backup, so its image path stays null.
        assertNull(shown.get(0).getImagePath());
        assertEquals(older.getName(), shown.get(1).getName());
        assertEquals(olderZip.getAbsolutePath(), shown.get(1).getImagePath());

        // long press the older backup: select mode, that row chosen
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        // Long press enters select mode with that row selected.
        rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertTrue(adapter.isSelectMode());
        activity.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done_2).performClick();

        // Deletion finishes asynchronously; both conditions are awaited because the file can
        // vanish before the adapter updates.
        Waits.until(() -> !older.exists() && adapter.getItemCount() == 1);
        // The paired zip is deleted along with its json.
        assertFalse(olderZip.exists());
        assertTrue(newer.exists());
        assertEquals(newer.getName(), adapter.getData().get(0).getName());
        // Select mode ends once the deletion is done.
        assertFalse(adapter.isSelectMode());
    }
}
