/*
 * Runs ImageClearService, which deletes cloud media whose names are no longer in the local media
 * folder, against a FakeWebDav server or a MockWebServer that answers the drive API.
 * DownloadFinishEvent and UploadSettingEvent are both appended to one ordered list, so a test can
 * check which event came and that no other did. setUp points the WebDAV preferences at the fake
 * and creates its ZzNotePicture folder; tearDown unregisters from the default EventBus and stops
 * the server.
 */
package me.zhouzhuo810.zznote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zxy.tiny.core.FileKit;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.zhouzhuo810.zznote.FakeWebDav;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.event.DownloadFinishEvent;
import me.zhouzhuo810.zznote.event.UploadSettingEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/** The cloud clean-up job: cloud media no longer on the phone is deleted, and the service reports through its events. */
@RunWith(RobolectricTestRunner.class)
public class ImageClearServiceTest {

    /**
     * Holds both event types in arrival order; the tests check the type and message of the first
     * entry.
     */
    private final List<Object> events = new ArrayList<>();
    private FakeWebDav dav;

    @Subscribe
    public void onFinish(DownloadFinishEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onSetting(UploadSettingEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        dav = new FakeWebDav("ann", "secret");
        dav.entries.put("/dav/ZzNotePicture", null);
        PreferenceUtils.putString2("sp_key_of_webdav_url", dav.url());
        PreferenceUtils.putString2("sp_key_of_webdav_username", "ann");
        PreferenceUtils.putString2("sp_key_of_webdav_pwd", "secret");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        dav.stop();
    }

    /**
     * Only the file name matters to the clean-up; the single byte of content is never compared.
     */
    private static void media(String name) throws Exception {
        Files.write(new File(FileKit.getDefaultFileCompressDirectory(), name).toPath(), new byte[]{1});
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void clearDeletesCloudMediaGoneFromThePhone() throws Exception {
        // kept.jpg exists on both sides, gone.jpg only in the cloud, and drawing.pen only in the
        // cloud but of a kind the test expects the clean-up to leave alone.
        media("kept.jpg");
        dav.putFile("/dav/ZzNotePicture/kept.jpg", new byte[]{1}, new Date());
        dav.putFile("/dav/ZzNotePicture/gone.jpg", new byte[]{2}, new Date());
        dav.putFile("/dav/ZzNotePicture/drawing.pen", new byte[]{3}, new Date());

        // The assertions follow at once with no wait, so the WebDAV clean-up is expected to be
        // finished when onHandleWork returns.
        Robolectric.buildService(ImageClearService.class).create().get().onHandleWork(new Intent());

        assertFalse(dav.entries.containsKey("/dav/ZzNotePicture/gone.jpg"));
        assertTrue(dav.entries.containsKey("/dav/ZzNotePicture/kept.jpg"));
        assertTrue(dav.entries.containsKey("/dav/ZzNotePicture/drawing.pen"));
        assertEquals(text(R.string.clear_cloud_images_finish), ((DownloadFinishEvent) events.get(0)).getMsg());
    }

    @Test
    public void withoutCloudSettingsItAsksForThem() throws Exception {
        // Dropping the password leaves the WebDAV settings incomplete; the expected result is a
        // single UploadSettingEvent and no request to the server.
        PreferenceUtils.remove2("sp_key_of_webdav_pwd");
        Robolectric.buildService(ImageClearService.class).create().get().onHandleWork(new Intent());

        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof UploadSettingEvent);
        assertTrue(dav.requests.isEmpty());
    }

    @Test
    public void clearOnTheAliyunDriveDeletesThroughTheDriveApi() throws Exception {
        List<String> deleted = new ArrayList<>();
        MockWebServer drive = new MockWebServer();
        drive.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is read at the top for every request, so a delete request's JSON can be
                // recorded below.
                String body = request.getBody().readUtf8();
                if (request.getPath().endsWith("/openFile/list")) {
                    // Both listed files sit on one page; an empty next_marker ends the listing.
                    return new MockResponse().setBody("{\"items\":[{\"name\":\"kept.jpg\",\"file_id\":\"f1\",\"drive_id\":\"d1\"},"
                            + "{\"name\":\"gone.jpg\",\"file_id\":\"f2\",\"drive_id\":\"d1\"}],\"next_marker\":\"\"}");
                }
                if (request.getPath().endsWith("/openFile/delete")) {
                    deleted.add(body);
                    return new MockResponse().setBody("{}");
                }
                // Any other endpoint gets 404, so the test also fails if the service needs a call
                // this server does not answer.
                return new MockResponse().setResponseCode(404);
            }
        });
        drive.start();
        // url("/") yields the base address with a trailing slash.
        System.setProperty("zznote.drive.url", drive.url("/").toString());
        try {
            media("kept.jpg");
            // signed in to the drive a moment ago, its folders known
            PreferenceUtils.putInt2("sp_key_of_back_up_cloud_pan_type", 1);
            PreferenceUtils.putString2("sp_key_of_aliyun_cloud_refresh_token", "refresh");
            PreferenceUtils.putString2("sp_key_of_aliyun_cloud_access_token", "access");
            PreferenceUtils.putLong2("sp_key_of_aliyun_cloud_refresh_token_time", System.currentTimeMillis());
            PreferenceUtils.putLong2("sp_key_of_aliyun_cloud_login_time", System.currentTimeMillis());
            // Presetting both folder ids lets the service reach the pictures folder without
            // looking it up or creating it.
            PreferenceUtils.putString2("sp_key_of_aliyun_cloud_backups_folder_id", "backups");
            PreferenceUtils.putString2("sp_key_of_aliyun_cloud_pictures_folder_id", "pictures");

            Robolectric.buildService(ImageClearService.class).create().get().onHandleWork(new Intent());

            // The drive path finishes off the test thread, so the test waits for the first event.
            Waits.until(() -> !events.isEmpty());
            assertEquals(1, deleted.size());
            // Only gone.jpg (f2) is absent from the phone, so exactly one delete with that file id
            // is expected.
            assertTrue(deleted.get(0), deleted.get(0).contains("\"file_id\":\"f2\""));
            assertEquals(text(R.string.clear_cloud_images_finish), ((DownloadFinishEvent) events.get(0)).getMsg());
        } finally {
            System.clearProperty("zznote.drive.url");
            drive.shutdown();
        }
    }
}
