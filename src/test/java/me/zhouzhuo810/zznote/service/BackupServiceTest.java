/*
 * Checks that a timed run of BackupService writes a new automatic JSON backup and trims the backup
 * folder to the configured keep count. It also checks that the image zip of a removed backup is
 * deleted while the zip of a kept one stays. The test seeds both folders with dated files, calls
 * onHandleWork directly, and then polls until the folder holds exactly two files and the
 * backing-up flag is down.
 */
package me.zhouzhuo810.zznote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    /**
     * Creates or overwrites the file with the two bytes "{}". Callers join the folder path and the
     * name with no separator, so the folder paths they pass must already end in one.
     */
    private static File write(String path) throws Exception {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{}".getBytes());
        }
        return file;
    }

    /**
     * File.list() returns null when the folder does not exist, which would fail in sort. The
     * yyyy_MM_dd_HH_mm_ss names have fixed width, so this alphabetical order is also date order.
     */
    private static String[] backups() {
        String[] names = new File(FileUtils.getBackupPath()).list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void timedBackupWritesAnAutoBackupAndKeepsOnlyTheNewest() throws Exception {
        // The flag is static and outlives earlier tests, and the wait below needs it false before
        // it can end.
        MyApplication.setIsBackuping(false);
        // With a keep count of 2, four backups (three seeded plus the new one) must shrink to the
        // newest two: 2022_..._auto and the one this run writes.
        PreferenceUtils.putInt2("sp_key_of_back_up_keep_qty", 2);
        write(FileUtils.getBackupPath() + "2020_01_01_00_00_00.json");
        File oldZip = write(FileUtils.getImageBackupPath() + "2020_01_01_00_00_00.zip");
        write(FileUtils.getBackupPath() + "2021_01_01_00_00_00.json");
        File keptZip = write(FileUtils.getImageBackupPath() + "2022_01_01_00_00_00_auto.zip");
        write(FileUtils.getBackupPath() + "2022_01_01_00_00_00_auto.json");

        // byHand=false picks the timed path, which names its output with the _auto suffix; calling
        // onHandleWork runs the work on the test thread instead of through the job queue.
        Robolectric.buildService(BackupService.class).create().get().onHandleWork(new Intent().putExtra("byHand", false));

        // Some of the trimming can finish after onHandleWork returns, so the test polls instead of
        // asserting at once.
        Waits.until(() -> backups().length == 2 && !MyApplication.isIsBackuping());
        String[] left = backups();
        // The new backup carries the current time, which sorts after 2022, so the seeded file
        // comes first and the new one second, matching six numeric fields plus _auto.
        assertEquals("2022_01_01_00_00_00_auto.json", left[0]);
        assertTrue(left[1], left[1].matches("\\d{4}(_\\d\\d){5}_auto\\.json"));
        assertFalse(oldZip.exists());
        assertTrue(keptZip.exists());
        assertTrue(PreferenceUtils.getLong2("sp_key_of_last_back_up_time") > 0);
    }
}
