/*
 * Robolectric tests that drive the setting screens through their list rows and dialogs, then check
 * which preference key was written and which EventBus events were posted. An Events subscriber is
 * registered on the default bus before each test and collects every event of three types, so the
 * tests can assert on both count and order. Every activity started through open is recorded, so
 * that tearDown can take it through pause, stop and destroy. Rows are found by their displayed
 * title through row, which SettingSearchRulesTest also uses, and typed values go through the
 * latest dialog's et_2 field and done_2 button.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.event.MindMapSettingEvent;
import me.zhouzhuo810.zznote.event.PaddingChangeEvent;
import me.zhouzhuo810.zznote.event.SlideCloseSwithChangeEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * The setting screens: a row writes the key its readers read and posts the event they wait for.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRowsTest {

    /** Collects the events the setting screens post. */
    public static class Events {
        /**
         * All three subscriber methods append to this list in arrival order, so index 0 is the
         * first event posted after registration.
         */
        final List<Object> got = new ArrayList<>();

        @Subscribe
        public void on(SlideCloseSwithChangeEvent e) {
            got.add(e);
        }

        @Subscribe
        public void on(PaddingChangeEvent e) {
            got.add(e);
        }

        @Subscribe
        public void on(MindMapSettingEvent e) {
            got.add(e);
        }
    }

    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * empty event list.
     */
    private final Events events = new Events();
    /**
     * Holds the controller of every screen this test opened, so tearDown can close each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // This runs before any screen is built, so an event posted while a screen starts is
        // counted too, and the size checks would see it.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        // The default bus lives across tests, so without this it would keep delivering events to
        // the instance of an earlier test.
        EventBus.getDefault().unregister(events);
        for (ActivityController<?> c : opened) {
            // Pausing before stopping and destroying follows the normal lifecycle order for a
            // resumed activity.
            c.pause().stop().destroy();
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its rows exist and respond
     * to clicks once this returns.
     */
    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        opened.add(c);
        return c.get();
    }

    @Test
    public void editSwitchWritesItsKeyAndPostsItsEvent() {
        SettingEditActivity activity = open(SettingEditActivity.class);
        // The preference defaults to false, so one click on the switch row should turn it true and
        // post exactly one event.
        row(activity, R.string.scr_disable_slide_close).performClick();
        assertTrue(PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit", false));
        assertEquals(1, events.got.size());
        assertTrue(events.got.get(0) instanceof SlideCloseSwithChangeEvent);
    }

    @Test
    public void numberRowStoresAnIntInRangeAndRefusesOthers() {
        SettingEditActivity activity = open(SettingEditActivity.class);
        row(activity, R.string.scr_edit_padding).performClick();
        // The value 150 is refused: the preference still reads as the default 16, and nothing is
        // posted.
        confirmInput("150");
        assertEquals(16, PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        assertTrue(events.got.isEmpty());

        row(activity, R.string.scr_edit_padding).performClick();
        // The value 24 is accepted. It is stored, it appears as the row's detail text, and its
        // event sits at index 0 because the refused attempt posted nothing.
        confirmInput("24");
        assertEquals(24, PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        assertEquals("24", row(activity, R.string.scr_edit_padding).getDetailText().toString());
        assertTrue(events.got.get(0) instanceof PaddingChangeEvent);
    }

    @Test
    public void manualNightSwitchReThemesTheOpenScreen() {
        // Auto night mode is turned off before the screen opens, so the manual switch decides the
        // theme that the screen reads when it is created.
        PreferenceUtils.putBoolean2("sp_key_of_is_night_mode_auto", false);
        SettingActivity activity = open(SettingActivity.class);
        int day = ((ColorDrawable) activity.findViewById(R.id.rl_title_bar).getBackground()).getColor();
        assertEquals(activity.getColor(R.color.toolbar_day), day);

        row(activity, R.string.scr_night_manual).performClick();
        // Any re-theming the click posts to the main looper runs only when the looper is idled, so
        // the colour is read after that.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_hand", false));
        int night = ((ColorDrawable) activity.findViewById(R.id.rl_title_bar).getBackground()).getColor();
        assertEquals(activity.getColor(R.color.edit_bg_night), night);
        assertNotEquals(day, night);
    }

    @Test
    public void mindMapResetWritesTheDefaultColoursAndPostsItsEvent() {
        // A non-default line colour is stored first, so the test proves that the reset overwrites
        // it rather than just leaving a default in place.
        PreferenceUtils.putInt2("sp_key_of_mind_map_def_line_color", 0xFF123456);
        SettingMindMapActivity activity = open(SettingMindMapActivity.class);
        activity.findViewById(R.id.tv_reset).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The reset goes through a confirmation dialog; done_2 accepts it, and the test later
        // checks that the dialog has been dismissed.
        dialog.findViewById(R.id.done_2).performClick();
        // The expected values are read from colour resources, so the check follows whatever those
        // resources currently hold.
        assertEquals(activity.getColor(2131099728), PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_line_color", 0));
        assertEquals(activity.getColor(2131100876), PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_text_color", 0));
        assertEquals(1, events.got.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void colorCodeLabelIsStoredUnderTheKeyTheEditorsRead() {
        SettingColorCodeActivity activity = open(SettingColorCodeActivity.class);
        // The first row of this list is the yellow colour-code label row, as the key checked below
        // shows.
        QMUIGroupListView list = activity.findViewById(2131296679);
        QMUICommonListItemView yellowText = firstRow(list);
        yellowText.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_2)).setText("Urgent");
        dialog.findViewById(R.id.done_2).performClick();
        assertEquals("Urgent", PreferenceUtils.getString2("sp_key_of_note_custom_color_code_yellow_text"));
        // Only the ending is checked, because the detail text may carry more than the label that
        // was typed.
        assertTrue(yellowText.getDetailText().toString().endsWith("Urgent"));
    }

    /**
     * This needs the preceding click to have opened a dialog; getLatestDialog returns the most
     * recently shown one.
     */
    private static void confirmInput(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_2)).setText(text);
        dialog.findViewById(R.id.done_2).performClick();
    }

    /**
     * Children that are not list item views are skipped, and an AssertionError is thrown if the
     * list has no row at all.
     */
    private static QMUICommonListItemView firstRow(QMUIGroupListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof QMUICommonListItemView) {
                return (QMUICommonListItemView) list.getChildAt(i);
            }
        }
        throw new AssertionError("no rows");
    }

    /**
     * getText returns a CharSequence, so contentEquals compares it against the resolved title
     * string. A missing row fails the test with its title named. The method is package-private so
     * the search tests can reuse it.
     */
    static QMUICommonListItemView row(Activity activity, int titleRes) {
        QMUIGroupListView list = activity.findViewById(R.id.group_list_view);
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof QMUICommonListItemView
                    && title.contentEquals(((QMUICommonListItemView) list.getChildAt(i)).getText())) {
                return (QMUICommonListItemView) list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
