/*
 * Calls VipSyncUtils.checkVipStatus against a MockWebServer, passing the server's address in
 * through the zznote.server.url system property. It records the first three callback values:
 * whether the user is VIP, whether the membership is forever, and the days left. Each test queues
 * one JSON or error reply, calls check, and then reads the answer array and the preferences the
 * call wrote. The server is started before each test and shut down after it, and the property is
 * cleared so a later test does not reach a stopped server.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The VIP state comes from the server's answer: days left or a forever membership; anything else
 * (another code, an error) is no VIP and clears the cached forever flag.
 */
@RunWith(RobolectricTestRunner.class)
public class VipSyncUtilsTest {

    private MockWebServer server;
    /**
     * The callback sets this to {hasVip, forever, leftDays}. It stays null until the callback
     * runs, and check uses that as its wait condition.
     */
    private Object[] answer;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
    }

    @After
    public void tearDown() throws IOException {
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    private void check(boolean noCache) {
        // Reset so that a value from an earlier check in the same test cannot end the wait below.
        answer = null;
        VipSyncUtils.checkVipStatus(noCache, "Test", (hasVip, forever, leftDays, b1, b2, b3, b4, i1, list, l1, s1, l2) ->
                answer = new Object[]{hasVip, forever, leftDays});
        // The reply arrives off the main thread, so the loop idles the main looper until answer is
        // set or five seconds pass. On a timeout answer stays null and the assertions fail on the
        // null array.
        long end = System.currentTimeMillis() + 5000;
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    private void serverSays(String json) {
        // Each enqueued reply answers one request, in the order queued.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(json));
    }

    @Test
    public void noDaysLeftIsNoVipAndDropsTheVipOnlyDialogs() {
        // Both flags start true so the test shows the call turning them off.
        PreferenceUtils.putBoolean2("sp_key_of_cache_forever_vp", true);
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_tile_add_dialog", true);
        serverSays("{\"code\":1,\"data\":{\"leftDays\":0,\"forever\":false}}");
        check(false);
        assertEquals(false, answer[0]);
        assertEquals(0, answer[2]);
        assertFalse(PreferenceUtils.getBoolean2("sp_key_of_cache_forever_vp", true));
        assertFalse(PreferenceUtils.getBoolean2("sp_key_of_is_enable_tile_add_dialog", false));
    }

    @Test
    public void daysLeftAreAVipForThatLong() {
        serverSays("{\"code\":1,\"data\":{\"leftDays\":12,\"forever\":false}}");
        check(false);
        assertEquals(true, answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(12, answer[2]);
        assertFalse(PreferenceUtils.getBoolean2("sp_key_of_cache_forever_vp", true));
    }

    @Test
    public void foreverIsCachedAndTheCacheIsUsedOnlyWhenAskedFor() {
        serverSays("{\"code\":1,\"data\":{\"leftDays\":0,\"forever\":true}}");
        check(false);
        assertEquals(true, answer[0]);
        assertEquals(true, answer[1]);
        assertTrue(PreferenceUtils.getBoolean2("sp_key_of_cache_forever_vp", false));
        assertEquals(1, server.getRequestCount());

        // check(true) is answered from the cached forever flag: forever comes back true and the
        // server has still seen only one request.
        check(true);
        assertEquals(true, answer[1]);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void anotherCodeIsNoVipWhateverTheDays() {
        PreferenceUtils.putBoolean2("sp_key_of_cache_forever_vp", true);
        // Code 0 with 30 days and forever true still gives no VIP, zero days and a cleared cache,
        // so the data is not used with this code.
        serverSays("{\"code\":0,\"data\":{\"leftDays\":30,\"forever\":true}}");
        check(false);
        assertEquals(false, answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(0, answer[2]);
        assertFalse(PreferenceUtils.getBoolean2("sp_key_of_cache_forever_vp", true));
    }

    @Test
    public void aServerErrorIsNoVipAndClearsTheCache() {
        PreferenceUtils.putBoolean2("sp_key_of_cache_forever_vp", true);
        // A bare 500 status with no JSON body: answer[0] is false and the forever cache is
        // cleared.
        server.enqueue(new MockResponse().setResponseCode(500));
        check(false);
        assertEquals(false, answer[0]);
        assertFalse(PreferenceUtils.getBoolean2("sp_key_of_cache_forever_vp", true));
    }
}
