/*
 * Robolectric tests for the WebDAV connection-test row, run against an in-process FakeWebDav
 * server. The open method points the app at the fake server through a system property, stores the
 * URL, user name and password in preferences, and registers this test on EventBus before the
 * screen starts. A successful test is seen as exactly one WebDavSettingChangeEvent, while a
 * failure shows up only as a toast and an unchanged detail text. tearDown undoes all of this.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.zhouzhuo810.zznote.FakeWebDav;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.event.WebDavSettingChangeEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingWebDavActivityTest {

    /**
     * Assigned in open and stopped in tearDown, so every test must call open before it finishes.
     */
    private FakeWebDav dav;
    /**
     * Counts setting-change events. A success is expected to post one; a refused login posts none.
     */
    private int settingChanges;

    @Subscribe
    public void onWebDavSettingChange(WebDavSettingChangeEvent event) {
        settingChanges++;
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed before the bus is unregistered and the server stopped, and the system
        // property is cleared so the next test starts without a server URL.
        Screens.closeAll();
        EventBus.getDefault().unregister(this);
        dav.stop();
        System.clearProperty("zznote.server.url");
    }

    private SettingWebDavActivity open(FakeWebDav server, String user, String password) {
        dav = server;
        System.setProperty("zznote.server.url", dav.server.url("/").toString());
        PreferenceUtils.putString2("sp_key_of_webdav_url", dav.url());
        PreferenceUtils.putString2("sp_key_of_webdav_username", user);
        PreferenceUtils.putString2("sp_key_of_webdav_pwd", password);
        EventBus.getDefault().register(this);
        return Screens.open(SettingWebDavActivity.class);
    }

    /**
     * Unlike SettingRowsTest.row, this returns null when no row has the title, so callers assert
     * that the row exists.
     */
    private static QMUICommonListItemView row(ViewGroup group, String title) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof QMUICommonListItemView && title.contentEquals(((QMUICommonListItemView) child).getText())) {
                return (QMUICommonListItemView) child;
            }
        }
        return null;
    }

    @Test
    public void connectionTestReportsSuccessEvenWithoutAPassword() throws Exception {
        // The fake server is built with no credentials, and no password is stored, so the test
        // covers a login that carries only a user name.
        SettingWebDavActivity activity = open(new FakeWebDav(null, null), "ann", null);
        ViewGroup list = activity.findViewById(R.id.group_list_view);
        QMUICommonListItemView test = row(list, activity.getString(R.string.label_test_connection));
        assertNotNull(test);

        test.performClick();
        // The connection test finishes off the main path, so the test waits until the single
        // change event has arrived before reading the toast and the detail text.
        Waits.until(() -> settingChanges == 1);
        assertEquals(activity.getString(R.string.label_success), Waits.lastToast());
        assertEquals(activity.getString(R.string.label_success_try), test.getDetailText().toString());
        // The server must actually have received a PROPFIND on /dav, so the success is not
        // reported without a request.
        assertTrue(dav.requests.contains("PROPFIND /dav"));
    }

    @Test
    public void connectionTestReportsFailureOnRefusedLogin() throws Exception {
        // The server expects one password and is given a different one.
        SettingWebDavActivity activity = open(new FakeWebDav("ann", "secret"), "ann", "wrong");
        QMUICommonListItemView test = row(activity.findViewById(R.id.group_list_view), activity.getString(R.string.label_test_connection));

        test.performClick();
        // The wait is on the failure toast, since a failure posts no event that could be counted.
        Waits.until(() -> activity.getString(R.string.label_failed).equals(Waits.lastToast()));
        assertEquals(0, settingChanges);
        // After a failure the row goes back to the prompt to click for a test, instead of the
        // success text.
        assertEquals(activity.getString(R.string.label_click_test), test.getDetailText().toString());
    }
}
