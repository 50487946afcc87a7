/*
 * One mock server plays both the app server and the drive API. The token exchange answers with the
 * reply set per test, the drive-info call answers only for bearer token A1, and every other path
 * gets 404. Two system properties point the app at the server. The tests skip the login page: they
 * call onActivityResult with a code, then poll preferences and toasts until the asynchronous
 * exchange has settled.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;

/** Signing in to the Aliyun drive from the backup settings: the login page's code is traded for tokens on the app server. */
@RunWith(RobolectricTestRunner.class)
public class SettingBackupActivityTest {

    private MockWebServer server;
    /**
     * Assigned before the screen receives the code; the dispatcher reads it when the exchange
     * arrives.
     */
    private String tokenReply;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // An exact path match, so the exchange must be sent under the /AndCode/ base set
                // below.
                if (request.getPath().equals("/AndCode/auth/aliyunToken")) {
                    return new MockResponse().setBody(tokenReply);
                }
                // The drive id is given only to a caller holding the access token from the success
                // reply; any other caller gets 404.
                if (request.getPath().equals("/adrive/v1.0/user/getDriveInfo") && "Bearer A1".equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setBody("{\"default_drive_id\":\"D9\"}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
        // The drive API's base is the server root, so its paths carry no prefix.
        System.setProperty("zznote.drive.url", server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        System.clearProperty("zznote.server.url");
        System.clearProperty("zznote.drive.url");
        server.shutdown();
    }

    @Test
    public void loginCodeSignsInAndSwitchesBackupsToTheDrive() throws Exception {
        tokenReply = "{\"code\":1,\"data\":{\"access_token\":\"A1\",\"refresh_token\":\"R1\"}}";
        SettingBackupActivity activity = Screens.open(SettingBackupActivity.class);

        // Request code 1 and a "code" extra are what the screen is handed in place of a real login
        // page result.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("code", "auth-code"));

        Waits.until(VipSyncUtils::isAliyunCloudLoggedIn);
        assertEquals("D9", PreferenceUtils.getString2("sp_key_of_aliyun_cloud_drive_id"));
        assertEquals("A1", PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token"));
        assertTrue(PreferenceUtils.getLong2("sp_key_of_aliyun_cloud_login_time") > 0);
        // The first recorded request is the token exchange; its form body must carry the grant
        // type and the code it was given.
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("grant_type=authorization_code") && body.contains("code=auth-code"));
    }

    @Test
    public void refusedCodeIsReportedAndForgetsTheDrive() throws Exception {
        // A previous refresh token is stored, to show that a refused code clears it.
        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_refresh_token", "old");
        // code 1 still, but data holds an error code and message instead of tokens; the message
        // becomes the toast.
        tokenReply = "{\"code\":1,\"data\":{\"code\":\"InvalidCode\",\"message\":\"code expired\"}}";
        SettingBackupActivity activity = Screens.open(SettingBackupActivity.class);

        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("code", "stale"));

        Waits.until(() -> "code expired".equals(Waits.lastToast()));
        // Clearing happens asynchronously, so it is polled for just like the toast.
        Waits.until(() -> PreferenceUtils.getString2("sp_key_of_aliyun_cloud_refresh_token") == null);
        assertNull(PreferenceUtils.getString2("sp_key_of_aliyun_cloud_access_token"));
        assertFalse(VipSyncUtils.isAliyunCloudLoggedIn());
        // The backup target goes back to 0 once the drive is forgotten.
        assertEquals(0, PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type"));
    }
}
