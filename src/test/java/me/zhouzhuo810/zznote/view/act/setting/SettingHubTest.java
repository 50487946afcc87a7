/*
 * Works the settings hub through its rows and dialogs, then checks each change where the app reads
 * it: stored preferences, the colour DrawableUtils returns, row detail text, started intents,
 * scroll position, backup files and Realm content. Screens opened through Screens are closed after
 * each test. Activities built with their own controller are torn down inside the test that built
 * them. Backup and restore are started through their rows and polled until the MyApplication flags
 * report they have finished.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.manage.BackupManageCloudActivity;
import me.zhouzhuo810.zznote.view.act.manage.BackupManageLocalActivity;
import me.zhouzhuo810.zznote.view.act.manage.ThemeManageActivity;
import me.zhouzhuo810.zznote.view.act.other.AboutActivity;

/**
 * The settings hub's app-wide jobs: language, icon colours, the links to the other screens (and
 * the extras that scroll to a subject), "Back up now" and restoring a local backup.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingHubTest {

    @Before
    public void setUp() {
        // Day mode whatever the time of day, so the icon colour read is the day one.
        PreferenceUtils.putBoolean2("sp_key_of_is_night_mode_auto", false);
        PreferenceUtils.putBoolean2("sp_key_of_is_night_mode_hand", false);
    }

    @After
    public void tearDown() {
        // Closes the screens opened through Screens.open; activities built with their own
        // controller are destroyed by their test.
        Screens.closeAll();
    }

    @Test
    public void chosenLanguageIsStoredAndTheScreensTakeIt() {
        // The controller is kept because after recreation get() returns the new instance, which is
        // compared with the old one.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity before = controller.get();
        // The test environment starts in US English.
        assertEquals(Locale.US, locale(before));

        SettingRowsTest.row(before, R.string.scr_language).performClick();
        Ui.settle();
        // List entry 1 is stored as 0, so the stored value is not the list position.
        Ui.pick(1);
        // Runs the pending work that recreates the hub in the new language.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, PreferenceUtils.getIntOrDefault("sp_key_of_choosed_language", -1));
        // The hub itself is recreated in the chosen language, and so is any screen opened after.
        SettingActivity after = controller.get();
        assertNotSame(before, after);
        assertEquals(Locale.SIMPLIFIED_CHINESE, locale(after));
        assertEquals(Locale.SIMPLIFIED_CHINESE, locale(Screens.open(SettingEditActivity.class)));
        // This activity did not come through Screens, so it is destroyed here.
        controller.pause().stop().destroy();
    }

    @Test
    public void iconColourRowsStoreTheKeyTheScreensReadAndShowTheColour() {
        SettingActivity activity = Screens.open(SettingActivity.class);
        QMUICommonListItemView day = SettingRowsTest.row(activity, R.string.scr_icon_color_day);
        day.performClick();
        Ui.settle();
        // Entry 3 is stored as 3, and the day colour becomes #9C27B0, shown in the row detail with
        // full alpha.
        Ui.pick(3);
        assertEquals(3, PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color", 0));
        assertEquals(Color.parseColor("#9C27B0"), DrawableUtils.getThemeIconColor());
        assertTrue(day.getDetailText().toString().endsWith("Purple: #FF9C27B0"));

        QMUICommonListItemView night = SettingRowsTest.row(activity, R.string.scr_icon_color_night);
        night.performClick();
        Ui.settle();
        Ui.pick(2);
        assertEquals(2, PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color_night", 0));
        assertTrue(night.getDetailText().toString().endsWith("Pink: #FFF06292"));
        // Forcing night mode by hand makes getThemeIconColor read the night key; it is switched
        // back so the later day checks read the day key.
        PreferenceUtils.putBoolean2("sp_key_of_is_night_mode_hand", true);
        assertEquals(Color.parseColor("#F06292"), DrawableUtils.getThemeIconColor());
        PreferenceUtils.putBoolean2("sp_key_of_is_night_mode_hand", false);

        // The last entry is a colour of one's own, typed into the picker's input dialog.
        day.performClick();
        Ui.settle();
        ((RecyclerView) Ui.dialog().findViewById(R.id.rv)).scrollToPosition(14);
        Ui.settle();
        Ui.pick(14);
        Ui.settle();
        ((AlertDialog) Ui.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.settle();
        Dialog input = Ui.dialog();
        ((EditText) input.findViewById(R.id.et)).setText("#FF112233");
        input.findViewById(R.id.done_2).performClick();
        assertEquals(14, PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color", 0));
        // The typed text, alpha included, becomes the colour, and the stored index stays 14.
        assertEquals(0xFF112233, DrawableUtils.getThemeIconColor());
        assertTrue(day.getDetailText().toString().endsWith("Custom: #FF112233"));
    }

    @Test
    public void linksOpenTheirScreensAndExtrasScrollToTheirSubject() {
        SettingActivity activity = Screens.open(SettingActivity.class);
        // LinkedHashMap keeps insertion order, so rows are tapped in the listed order and a
        // failure names the first row that is wrong.
        Map<Integer, Class<? extends Activity>> links = new LinkedHashMap<>();
        links.put(R.string.scr_app_password, SettingPwdActivity.class);
        links.put(R.string.scr_theme_manage, ThemeManageActivity.class);
        links.put(R.string.scr_title_edit, SettingEditActivity.class);
        links.put(R.string.scr_title_edit_markdown, SettingEditMarkdownActivity.class);
        links.put(R.string.scr_title_function_tool, SettingFunctionToolActivity.class);
        links.put(R.string.scr_title_function_tool_markdown, SettingFunctionToolMarkdownActivity.class);
        links.put(R.string.scr_title_home_theme, SettingHomeThemeActivity.class);
        links.put(R.string.scr_title_app_widget, SettingAppWidgetActivity.class);
        links.put(R.string.scr_title_backup, SettingBackupActivity.class);
        links.put(R.string.scr_local_backups, BackupManageLocalActivity.class);
        links.put(R.string.scr_cloud_backups, BackupManageCloudActivity.class);
        links.put(R.string.scr_about, AboutActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> link : links.entrySet()) {
            SettingRowsTest.row(activity, link.getKey()).performClick();
            // Takes the next started intent off the shadow's queue; it is null if the tap started
            // nothing, and the assertion message is then the row title.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull(activity.getString(link.getKey()), started);
            assertEquals(new ComponentName(activity, link.getValue()), started.getComponent());
        }

        // Each extra opens a fresh hub that must scroll to its own row.
        assertScrolledTo("fromDir", R.string.scr_app_password);
        assertScrolledTo("fromRemark", R.string.scr_restore_local);
        assertScrolledTo("fromHome", R.string.scr_title_home_theme);
    }

    private static void assertScrolledTo(String extra, int rowTitle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra(extra, true);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        SettingActivity activity = controller.get();
        ScrollView scrollView = activity.findViewById(R.id.scroll_view);
        // The host draws no frames, so the end of a smooth scroll is taken here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Applies the smooth scroll's end position, since no frame would otherwise do it.
        scrollView.computeScroll();
        // The row's top inside the group list plus the group list's own top gives how far down the
        // content the row sits.
        int rowTop = activity.findViewById(R.id.group_list_view).getTop() + SettingRowsTest.row(activity, rowTitle).getTop();
        // The farthest the view can scroll. A row below that point leaves the view at this
        // maximum; for example, rowTop 1800 with maxScroll 1200 expects a scroll of 1200.
        int maxScroll = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();
        // A positive top rules out a match of 0 with 0 that would pass without any scroll.
        assertTrue(rowTop > 0);
        assertEquals(extra, Math.min(rowTop, maxScroll), scrollView.getScrollY());
        controller.pause().stop().destroy();
    }

    @Test
    public void backUpNowWritesAJsonBackup() throws Exception {
        SettingActivity activity = openHubWithFileAccess();
        // A database holding only the welcome note is not backed up.
        activity.getRealm().executeTransaction(r -> {
            Note note = new Note();
            note.setId(9001L);
            note.setDirId(123L);
            note.setTitle("Shopping");
            note.setContent("Milk and bread");
            r.insert(note);
        });

        backUpNow(activity);

        String[] files = new File(FileUtils.getBackupPath()).list();
        // Exactly one file is present, so one tap writes exactly one backup.
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".json"));
        assertTrue(FileUtils.getBackupPath().endsWith("ZzNote/backup/"));
    }

    @Test
    public void restoreRowBringsBackTheNotesAndFolderOfALocalBackup() throws Exception {
        SettingActivity activity = openHubWithFileAccess();
        QMUICommonListItemView restoreRow = SettingRowsTest.row(activity, R.string.scr_restore_local);

        restoreRow.performClick();
        // With no backup yet, the restore row shows a message dialog instead of a list; showing
        // tells the two apart by the views they hold.
        Ui.await("no backup is said", () -> showing(R.id.tv_msg));
        assertEquals(activity.getString(R.string.restore_local_no_backup),
                ((TextView) Ui.dialog().findViewById(R.id.tv_msg)).getText().toString());
        Ui.dialog().dismiss();

        activity.getRealm().executeTransaction(r -> {
            NoteDir dir = new NoteDir();
            dir.setId(500L);
            dir.setName("Work");
            r.insert(dir);
            for (long id : new long[]{9001L, 9002L}) {
                Note note = new Note();
                note.setId(id);
                note.setDirId(500L);
                note.setContent("note " + id);
                r.insert(note);
            }
        });
        // The folder and both notes are backed up, then deleted, so only the restore can bring
        // them back.
        backUpNow(activity);
        activity.getRealm().executeTransaction(r -> {
            // The notes are deleted before their folder, and the folder is looked up by id after
            // that.
            for (Note n : r.where(Note.class).equalTo("dirId", 500L).findAll()) n.deleteFromRealm();
            r.where(NoteDir.class).equalTo("id", 500L).findFirst().deleteFromRealm();
        });

        restoreRow.performClick();
        Ui.await("the backups are listed", () -> showing(R.id.tv_confirm));
        // The single backup made above is the only entry in the list.
        assertEquals(1, ((RecyclerView) Ui.dialog().findViewById(R.id.rv)).getAdapter().getItemCount());
        Ui.pick(0);
        Ui.dialog().findViewById(R.id.tv_confirm).performClick();
        // The restore runs asynchronously and clears this flag when it is done.
        Waits.until(() -> !MyApplication.isIsRestoring());

        assertEquals("Work", activity.getRealm().where(NoteDir.class).equalTo("id", 500L).findFirst().getName());
        // The folder comes back with its name and both notes point at it again.
        assertEquals(2, activity.getRealm().where(Note.class).equalTo("dirId", 500L).count());
    }

    /** The hub with file access granted and no backup or restore running. */
    private static SettingActivity openHubWithFileAccess() {
        // The flags are static and could still be set by an earlier test, which is why they are
        // reset before the hub opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        MyApplication.setIsBackuping(false);
        MyApplication.setIsRestoring(false);
        return Screens.open(SettingActivity.class);
    }

    /** "Back up now", confirmed, waited for until the backup is written. */
    private static void backUpNow(SettingActivity activity) throws Exception {
        SettingRowsTest.row(activity, R.string.scr_backup_now).performClick();
        // done_2 confirms the backup dialog.
        Ui.dialog().findViewById(R.id.done_2).performClick();
        // Done means both things hold: a last-backup time has been recorded and the backing-up
        // flag has been cleared.
        Waits.until(() -> PreferenceUtils.getLong2("sp_key_of_last_back_up_time") > 0 && !MyApplication.isIsBackuping());
    }

    private static boolean showing(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only when the latest dialog is showing and holds the given view, which tells the
        // message dialog apart from the backup list.
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
    }

    private static Locale locale(Activity activity) {
        // The first locale of the activity's configuration, which is the one its text is shown in.
        return activity.getResources().getConfiguration().getLocales().get(0);
    }
}
