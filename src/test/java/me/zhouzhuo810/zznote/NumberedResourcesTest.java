/*
 * Checks that hard-coded resource numbers used by the app resolve to the intended strings,
 * colours, arrays and themes. It runs with a plain Application, so only resources are loaded and
 * the app's own start-up does not run. Each number is compared either with a literal the caller
 * shows or with the same resource looked up by its R name.
 */
package me.zhouzhuo810.zznote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The code names many resources by their number (getString(2131886304) and the like): those
 * numbers must resolve, at run time, to the resource the calling code means.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumberedResourcesTest {

    /**
     * Passes a null theme to getColor, so the colours come from resources alone and not from any
     * theme.
     */
    @Test
    public void numberedStringsColorsAndArraysResolveToWhatTheCallersShow() {
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // the toast of the widget providers when an update fails
        assertEquals("Failed to update the widget", app.getString(2131886304));
        // the font size preview formats the size into the text
        assertEquals("Font size 18", String.format(app.getString(2131886998), 18));
        // day and night note text colours (NoteDirFragment: isNight ? 2131099837 : 2131099836)
        assertEquals(res.getColor(R.color.text_main_day, null), res.getColor(2131099836, null));
        // Guards against both numbers pointing at the same colour, which the first equality alone
        // would not catch.
        assertNotEquals(res.getColor(2131099836, null), res.getColor(2131099837, null));
        // the audio file menu of Mp3ManageFragment: go to note, copy path, share, delete
        String[] audioMenu = res.getStringArray(2130903068);
        // The menu must keep four entries with Delete last, because callers act on the picked
        // position.
        assertEquals(4, audioMenu.length);
        assertEquals("Delete", audioMenu[3]);
    }

    /**
     * Resolves the same attr under each theme and expects the day and night text colours
     * respectively.
     */
    @Test
    public void numberedDayAndNightThemesGiveTheBinderAttrDifferentColours() {
        Application app = RuntimeEnvironment.getApplication();
        // NoteDirFragment: mColorful.setTheme(isNightMode ? 2131952037 : 2131951969), and the
        // binder reads the title text colour from attr 2130970807
        assertEquals(app.getColor(R.color.text_main_day), titleColour(app, 2131951969));
        assertEquals(app.getColor(R.color.text_main_night), titleColour(app, 2131952037));
    }

    /**
     * Wraps the app in the given theme. resolveAttribute with true follows references, so data
     * holds the final colour value rather than a resource reference.
     */
    private static int titleColour(Application app, int theme) {
        TypedValue value = new TypedValue();
        new ContextThemeWrapper(app, theme).getTheme().resolveAttribute(2130970807, value, true);
        return value.data;
    }
}
