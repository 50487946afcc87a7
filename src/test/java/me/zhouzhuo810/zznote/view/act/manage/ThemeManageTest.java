/*
 * Drives the theme screen end to end under Robolectric. A preference is set, and the current
 * settings are saved as a named theme through the add dialog. The stored row and the list are
 * checked, then the theme is applied so the preference, changed in between, comes back. Last, the
 * theme is deleted through the row's swipe menu. Clicks only post work to the paused main looper,
 * so each step is followed by idle() before its result is asserted, and the list is laid out by
 * hand so its rows exist as child views.
 */
package me.zhouzhuo810.zznote.view.act.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeMenuView;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.NoteTheme;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * Themes: the current settings saved under a name, listed, applied and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeManageTest {

    @Test
    public void saveListApplyAndDeleteATheme() {
        // Value 5 is set before saving so the theme captures it; it is later overwritten with 2
        // and must read 5 again once the theme is applied.
        PreferenceUtils.putInt2("sp_key_of_theme_icon_color", 5);
        ThemeManageActivity activity = Robolectric.buildActivity(ThemeManageActivity.class).setup().get();
        idle();
        // Nothing is stored yet, so the empty hint is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());

        activity.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et1_2)).setText("Reading");
        ((EditText) dialog.findViewById(R.id.et2)).setText("big letters");
        dialog.findViewById(R.id.done_2).performClick();
        idle();

        List<NoteTheme> themes = LitePal.findAll(NoteTheme.class);
        assertEquals(1, themes.size());
        assertEquals("Reading", themes.get(0).getName());
        SwipeRecyclerView rv = activity.findViewById(R.id.rv);
        // Without this measure and layout the RecyclerView may have bound no rows, and
        // getChildAt(0) below would have nothing to return.
        layout(rv);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
        View row = rv.getChildAt(0);
        assertEquals("Reading", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        // Applying it writes its settings back.
        PreferenceUtils.putInt2("sp_key_of_theme_icon_color", 2);
        row.findViewById(R.id.tv_set).performClick();
        idle();
        assertEquals(5, PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color", 0));

        // The row's swipe menu: edit, delete.
        rv.smoothOpenRightMenu(0);
        idle();
        // Child 1 of the menu is its second item, delete; the confirmation dialog that follows is
        // accepted through done_2, after which the table, the adapter and the empty hint must all
        // agree.
        SwipeMenuView menu = findMenu(rv.getChildAt(0));
        menu.getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done_2).performClick();
        idle();
        assertEquals(0, LitePal.count(NoteTheme.class));
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
    }

    /**
     * Depth-first search that returns the first SwipeMenuView with two or more children; one with
     * fewer children is searched into rather than returned, and null comes back when nothing under
     * the view matches.
     */
    private static SwipeMenuView findMenu(View view) {
        if (view instanceof SwipeMenuView && ((SwipeMenuView) view).getChildCount() > 1) {
            return (SwipeMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SwipeMenuView found = findMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lays the list out at a fixed 1080 by 1920 pixels with EXACTLY specs, so the size depends on
     * no parent.
     */
    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
    }

    /**
     * Runs every task queued on the main looper, such as the work posted by clicks and dialogs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
