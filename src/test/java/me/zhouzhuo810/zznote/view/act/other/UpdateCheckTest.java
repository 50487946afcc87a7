/*
 * Runs the About screen against a local mock server and checks what a tap on the check-update row
 * leads to. Each test sets the JSON reply to the update check before tapping. The server serves a
 * small package body, answers one path with 404 and records every path it is asked for. A system
 * property points the app at the server before any screen opens. The tests then poll until a
 * dialog or toast appears, and inspect the package directory, the stored size preference or the
 * recorded paths.
 */
package me.zhouzhuo810.zznote.view.act.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.common.cons.ZzConst;

/** "Check for updates" on the About screen: a newer version is downloaded and offered for install; the newest one only gets the server's word. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * The six bytes served as the package body. The download test compares the saved file with
     * them byte for byte, and the stored size with their length, 6.
     */
    private static final byte[] APK = {'P', 'K', 3, 4, 9, 9};

    /**
     * A fresh server for each test. It is started in setUp and shut down in tearDown.
     */
    private MockWebServer server;
    /**
     * Body of the checkUpdate reply. The dispatcher reads it when the request arrives, so each
     * test must assign it before the row is tapped.
     */
    private String update;
    /**
     * Every path the server received, in arrival order. This lets the no-update test prove that no
     * package path was ever requested.
     */
    private final List<String> paths = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Recorded before any matching, so paths that fall through to the default reply
                // are counted too.
                paths.add(request.getPath());
                // endsWith rather than equals, so the match holds whatever base path the app puts
                // in front.
                if (request.getPath().endsWith("/app/checkUpdate")) {
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(update);
                }
                // The failure test's download URL ends here, and the 404 makes that download fail.
                if (request.getPath().endsWith("/missing.apk")) {
                    return new MockResponse().setResponseCode(404);
                }
                if (request.getPath().endsWith("/ZzNote.apk")) {
                    return new MockResponse().setBody(new Buffer().write(APK));
                }
                // Any other request gets a generic JSON body with code 0 instead of an error.
                return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"code\":0}");
            }
        });
        server.start();
        // The base URL carries the /AndCode/ prefix, so the check arrives as
        // /AndCode/app/checkUpdate, which the suffix match above accepts.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
        // Storage access is granted up front, so the download runs without a permission request
        // getting in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed first, and only then is the property cleared and the server stopped.
        Screens.closeAll();
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    /**
     * Depth-first search of the view tree for the first list row whose text equals the given text.
     * It returns null when nothing matches.
     */
    private static View row(View view, String text) {
        if (view instanceof QMUICommonListItemView && text.equals(((QMUICommonListItemView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void checkUpdate(AboutActivity activity) {
        // Throws NullPointerException if no row carries the check_update string.
        row(activity.getWindow().getDecorView(), activity.getString(R.string.check_update)).performClick();
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        // code 1 with a data block announces a newer version. Its downloadUrl points back at the
        // mock server's package path.
        update = "{\"code\":1,\"data\":{\"versionName\":\"9.0\",\"versionCode\":900,\"upgradeNote\":\"Faster sync\",\"downloadUrl\":\""
                + server.url("/files/ZzNote.apk") + "\"}}";
        AboutActivity activity = Screens.open(AboutActivity.class);

        checkUpdate(activity);

        // The expected name is built from versionName 9.0 and versionCode 900, giving
        // ZzNote_9.0_900.apk.
        File apk = new File(ZzConst.apkDirPath, "ZzNote_9.0_900.apk");
        // Waits for the install offer: the latest dialog is showing and its title contains "v9.0".
        // The file is read only after that.
        Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString().contains("v9.0"));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // The size kept in preferences equals the 6 bytes actually served.
        assertEquals(APK.length, (long) me.zhouzhuo810.zznote.utils.PreferenceUtils.getLong2("sp_key_of_apk_size"));
    }

    @Test
    public void newestVersionOnlyShowsTheServersWord() throws Exception {
        // code 0 means there is no update, and msg is the exact text the toast must show.
        update = "{\"code\":0,\"msg\":\"You have the newest version\"}";
        AboutActivity activity = Screens.open(AboutActivity.class);

        checkUpdate(activity);

        Waits.until(() -> "You have the newest version".equals(Waits.lastToast()));
        // Both checks are needed: no path ending in .apk means nothing was downloaded, and the
        // checkUpdate path proves the check itself was made.
        assertFalse(paths.stream().anyMatch(p -> p.endsWith(".apk")));
        assertTrue(paths.stream().anyMatch(p -> p.endsWith("/app/checkUpdate")));
    }

    @Test
    public void failedDownloadLeavesNoPackage() throws Exception {
        // Same announcement shape as the download test, without an upgradeNote, but the download
        // URL leads to the 404 path.
        update = "{\"code\":1,\"data\":{\"versionName\":\"9.1\",\"versionCode\":910,\"downloadUrl\":\""
                + server.url("/files/missing.apk") + "\"}}";
        AboutActivity activity = Screens.open(AboutActivity.class);

        checkUpdate(activity);

        Waits.until(() -> activity.getString(R.string.download_fail).equals(Waits.lastToast()));
        // No file is left behind under the name built from 9.1 and 910.
        assertFalse(new File(ZzConst.apkDirPath, "ZzNote_9.1_910.apk").exists());
        // The default passed is 0, yet -1 comes back, so after a failure the key holds -1 rather
        // than being absent.
        assertEquals(-1L, me.zhouzhuo810.zznote.utils.PreferenceUtils.getLongOrDefault("sp_key_of_apk_size", 0L));
    }
}
