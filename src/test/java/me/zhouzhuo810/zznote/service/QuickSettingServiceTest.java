/*
 * Clicks QuickSettingService's tile under Robolectric and checks which activity it starts.
 * clickTile builds a fresh service for every click, idles the main looper so posted work runs, and
 * takes the next started activity, which must carry the fromQuickSetting extra. The first test
 * changes the tile target through the real settings screen, not by writing the preference. The
 * second test fakes the device maker and refuses a background-start app op, expecting a toast and
 * no activity, then allows the op and expects the main screen again.
 */
package me.zhouzhuo810.zznote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.TileService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowToast;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.view.act.MainViewPagerActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.AddNoteDialogActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingAppWidgetActivity;

/** The quick-settings tile opens the quick-add dialog or the main screen, as its setting says. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QuickSettingServiceTest.ShadowQsHost.class)
public class QuickSettingServiceTest {

    /**
     * Host gap: on Android 14+ the tile hands a PendingIntent to the system's quick-settings host,
     * which Robolectric lacks (its tile shadow takes only the older Intent form); this host sends it.
     */
    @Implements(TileService.class)
    public static class ShadowQsHost extends ShadowTileService {
        /**
         * Limited to SDK 34 and up, so older SDKs keep the parent shadow's Intent handling; send()
         * starts the activity through the application, where getNextStartedActivity can see it.
         */
        @Implementation(minSdk = 34)
        protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
            pendingIntent.send();
        }
    }

    private Intent clickTile() {
        QuickSettingService tile = Robolectric.buildService(QuickSettingService.class).create().get();
        tile.onClick();
        // The launch may be posted to the main thread rather than started inside onClick, so the
        // looper is drained before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so every click is checked against
        // its own launch.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.getBooleanExtra("fromQuickSetting", false));
        return started;
    }

    @Test
    public void tileOpensMainScreenOrQuickAddDialogAsSet() {
        // With nothing set, the tile opens the main screen.
        assertEquals(MainViewPagerActivity.class.getName(), clickTile().getComponent().getClassName());

        // Settings > widgets: "tile opens the quick-add dialog".
        SettingAppWidgetActivity settings = Robolectric.buildActivity(SettingAppWidgetActivity.class).setup().get();
        QMUICommonListItemView row = findRow(settings.findViewById(R.id.group_list_view),
                settings.getString(R.string.scr_tile_add_dialog));
        assertNotNull(row);
        // Clicking the row is expected to switch the tile's target to the quick-add dialog, which
        // the next click checks.
        row.performClick();

        assertEquals(AddNoteDialogActivity.class.getName(), clickTile().getComponent().getClassName());
    }

    @Test
    public void onXiaomiWithoutBackgroundStartTheTileOnlyExplains() {
        ShadowBuild.setManufacturer("Xiaomi");
        android.content.Context app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MIUI's "start in background" permission (op 10021), refused.
        appOps.setMode(10021, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);

        QuickSettingService tile = Robolectric.buildService(QuickSettingService.class).create().get();
        tile.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the refused permission stopped any activity from starting.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The toast uses a TextView as its view, so the text is read from the view instead of from
        // a toast message.
        assertEquals(app.getString(R.string.no_permi_quick_add_note),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // Once the op is allowed, the same click must start the main screen again.
        appOps.setMode(10021, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(MainViewPagerActivity.class.getName(), clickTile().getComponent().getClassName());
    }

    /**
     * Depth-first search of the view tree that returns the first QMUICommonListItemView whose text
     * equals the title, or null; contentEquals compares the CharSequence text without first
     * converting it to a String.
     */
    private static QMUICommonListItemView findRow(View view, String title) {
        if (view instanceof QMUICommonListItemView
                && title.contentEquals(((QMUICommonListItemView) view).getText())) {
            return (QMUICommonListItemView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                QMUICommonListItemView found = findRow(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
