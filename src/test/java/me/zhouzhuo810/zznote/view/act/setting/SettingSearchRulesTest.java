/*
 * Robolectric tests that start editor setting screens with or without a "searchContent" extra and
 * check which rows stay VISIBLE and which become GONE. A second test checks that the
 * picture-quality choice is stored only after its warning dialog is confirmed. Screens are opened
 * through open, which idles the main looper so that filtering has already run, and each screen is
 * destroyed in tearDown. Rows are located with SettingRowsTest.row, matched on their titles.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * The rules the editor setting screens rest on: which rows a "searchContent" from an editor keeps,
 * and the picture quality that is stored only once its warning is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingSearchRulesTest {

    /**
     * Every controller started by open is kept here, so tearDown can close each screen even when a
     * test fails.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /**
     * A null search leaves the extra out entirely, so the screen shows its rows unfiltered. Idling
     * after setup lets any filtering posted to the main looper run before visibility is read.
     */
    private <T extends Activity> T open(Class<T> type, String search) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (search != null) {
            intent.putExtra("searchContent", search);
        }
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Returns the row's visibility, which the tests compare with View.VISIBLE or View.GONE.
     */
    private static int shown(Activity activity, int titleRes) {
        return SettingRowsTest.row(activity, titleRes).getVisibility();
    }

    @Test
    public void searchKeepsTheRowsOfASectionItsTextNames() {
        // The editors' speech tool searches "Speech recognition": the whole Speech section stays.
        Activity tools = open(SettingFunctionToolActivity.class, RuntimeEnvironment.getApplication().getString(R.string.search_speech));
        assertEquals(View.VISIBLE, shown(tools, R.string.scr_speech_pitch));
        assertEquals(View.VISIBLE, shown(tools, R.string.scr_voice_type));
        // The tool-bar-lines row lies outside the named section, so the search hides it.
        assertEquals(View.GONE, shown(tools, R.string.scr_tool_bar_lines));
    }

    @Test
    public void searchKeepsRowsWhoseTitleHoldsItAcrossSections() {
        // The time search names no section here; it keeps every row whose title contains it,
        // wherever that row sits, and hides the rest, such as font size.
        Activity edit = open(SettingEditActivity.class, RuntimeEnvironment.getApplication().getString(R.string.search_time));
        assertEquals(View.VISIBLE, shown(edit, R.string.scr_time_type));
        assertEquals(View.VISIBLE, shown(edit, R.string.scr_share_time_format));
        assertEquals(View.GONE, shown(edit, R.string.scr_font_size));
    }

    @Test
    public void searchThatMatchesNothingKeepsEveryRow() {
        // The menu search matches no title or section on this screen, so instead of an empty list
        // every row stays visible.
        Activity edit = open(SettingEditActivity.class, RuntimeEnvironment.getApplication().getString(R.string.search_menu));
        assertEquals(View.VISIBLE, shown(edit, R.string.scr_font_size));
        assertEquals(View.VISIBLE, shown(edit, R.string.scr_pic_quality));
    }

    @Test
    public void originalPictureQualityIsStoredOnlyOnceTheWarningIsAccepted() {
        // This screen is opened without a search, so every row can be reached.
        Activity edit = open(SettingEditActivity.class, null);
        String[] labels = edit.getResources().getStringArray(R.array.scr_pic_quality_labels);

        SettingRowsTest.row(edit, R.string.scr_pic_quality).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking index 3 raises a warning. Cancelling it must leave the stored value at 0 and the
        // row label at labels[0].
        Ui.pick(3);
        Ui.dialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals(0, PreferenceUtils.getIntOrDefault("sp_key_of_note_insert_pic_quality", 0));
        assertEquals(labels[0], SettingRowsTest.row(edit, R.string.scr_pic_quality).getDetailText().toString());

        SettingRowsTest.row(edit, R.string.scr_pic_quality).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Ui.pick(3);
        // Confirming the same warning stores 3, and the row then shows labels[3].
        Ui.dialog().findViewById(R.id.done_2).performClick();
        assertEquals(3, PreferenceUtils.getIntOrDefault("sp_key_of_note_insert_pic_quality", 0));
        assertEquals(labels[3], SettingRowsTest.row(edit, R.string.scr_pic_quality).getDetailText().toString());
    }
}
