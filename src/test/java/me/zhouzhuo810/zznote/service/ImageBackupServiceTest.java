/*
 * Drives ImageBackupService against a FakeWebDav server and, in two tests, a FakeAliyunDrive,
 * covering upload, download, a download cut off mid-body, and a refused drive upload. Each test
 * writes media into the Tiny compress directory, builds the work Intent through enqueueWork as the
 * app does, and hands that same Intent to onHandleWork on the test thread. setUp points the WebDAV
 * preferences at the fake server and creates its ZzNotePicture folder. DownloadFinishEvents are
 * gathered from the default EventBus. Drive tests route the API through the zznote.drive.url
 * system property and always clear it and stop the server in finally.
 */
package me.zhouzhuo810.zznote.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zxy.tiny.core.FileKit;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.zhouzhuo810.zznote.FakeAliyunDrive;
import me.zhouzhuo810.zznote.FakeWebDav;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.event.DownloadFinishEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/** The media sync service: pictures and voice files up to and down from ZzNotePicture (WebDAV) or the drive's pictures folder. */
@RunWith(RobolectricTestRunner.class)
public class ImageBackupServiceTest {

    /**
     * Filled by the EventBus subscriber below; tests read its size and first element after a run.
     */
    private final List<DownloadFinishEvent> finished = new ArrayList<>();
    private FakeWebDav dav;

    @Subscribe
    public void onFinish(DownloadFinishEvent event) {
        finished.add(event);
    }

    @Before
    public void setUp() throws Exception {
        dav = new FakeWebDav("ann", "secret");
        // A path with no content is registered as the remote folder, so the service finds its
        // target already there.
        dav.entries.put("/dav/ZzNotePicture", null);
        PreferenceUtils.putString2("sp_key_of_webdav_url", dav.url());
        PreferenceUtils.putString2("sp_key_of_webdav_username", "ann");
        PreferenceUtils.putString2("sp_key_of_webdav_pwd", "secret");
        // The default bus is process-wide, so tearDown must unregister or this instance would keep
        // collecting events after its test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        dav.stop();
    }

    /**
     * Test files use one or two distinctive bytes, so a later assertion can tell which copy of a
     * file ended up where.
     */
    private static File media(String name, byte... content) throws Exception {
        File file = new File(FileKit.getDefaultFileCompressDirectory(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Runs the service on the work the app enqueues. */
    private static void run(boolean isUpload) {
        Intent work = new Intent();
        // The test relies on enqueueWork writing the upload flag into this same Intent, which is
        // why the object is reused below rather than rebuilt.
        ImageBackupService.enqueueWork(RuntimeEnvironment.getApplication(), work, isUpload);
        Robolectric.buildService(ImageBackupService.class).create().get().onHandleWork(work);
    }

    @Test
    public void uploadSendsOnlyNewMediaToWebDav() throws Exception {
        // Expected outcome: the jpg and mp3 go up, the png is skipped because the server already
        // has that name, and the txt is ignored as not media.
        media("fresh.jpg", (byte) 1);
        media("memo.mp3", (byte) 2);
        media("kept.png", (byte) 3);
        media("notes.txt", (byte) 4);
        dav.putFile("/dav/ZzNotePicture/kept.png", new byte[]{3}, new Date());

        run(true);

        assertArrayEquals(new byte[]{1}, dav.entries.get("/dav/ZzNotePicture/fresh.jpg"));
        assertArrayEquals(new byte[]{2}, dav.entries.get("/dav/ZzNotePicture/memo.mp3"));
        // The fake logs each request as "METHOD path", so a missing entry proves kept.png was
        // never sent.
        assertFalse(dav.requests.contains("PUT /dav/ZzNotePicture/kept.png"));
        assertFalse(dav.entries.containsKey("/dav/ZzNotePicture/notes.txt"));
        // The success toast can appear after onHandleWork returns, hence the polling wait.
        Waits.until(() -> RuntimeEnvironment.getApplication().getString(R.string.upload_success).equals(Waits.lastToast()));
    }

    @Test
    public void downloadFetchesMissingMediaFromWebDav() throws Exception {
        // here.jpg differs locally (9) and remotely (1); the test expects the local copy to be
        // left alone and only away.gif to be fetched.
        media("here.jpg", (byte) 9);
        dav.putFile("/dav/ZzNotePicture/here.jpg", new byte[]{1}, new Date());
        dav.putFile("/dav/ZzNotePicture/away.gif", new byte[]{5, 5}, new Date());

        run(false);

        assertArrayEquals(new byte[]{5, 5}, Files.readAllBytes(new File(FileKit.getDefaultFileCompressDirectory(), "away.gif").toPath()));
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(new File(FileKit.getDefaultFileCompressDirectory(), "here.jpg").toPath()));
        // One download run must post exactly one finish event, and that event must report success.
        assertEquals(1, finished.size());
        assertTrue(finished.get(0).isSuccess());
    }

    /** Signed in to the drive a moment ago, with drive backup chosen. */
    private static void signInToDrive() {
        // Pan type 1 selects the drive instead of WebDAV, and the current times make the stored
        // sign-in look recent.
        PreferenceUtils.putInt2("sp_key_of_back_up_cloud_pan_type", 1);
        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_refresh_token", "refresh");
        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_access_token", "access");
        PreferenceUtils.putString2("sp_key_of_aliyun_cloud_drive_id", "drive-1");
        PreferenceUtils.putLong2("sp_key_of_aliyun_cloud_refresh_token_time", System.currentTimeMillis());
        PreferenceUtils.putLong2("sp_key_of_aliyun_cloud_login_time", System.currentTimeMillis());
    }

    @Test
    public void mediaGoesUpToTheDriveAndComesBack() throws Exception {
        FakeAliyunDrive drive = new FakeAliyunDrive();
        System.setProperty("zznote.drive.url", drive.url());
        try {
            signInToDrive();
            File photo = media("photo.jpg", (byte) 7, (byte) 7);

            run(true);
            // The drive upload is awaited by polling, since the file may land after run() returns.
            Waits.until(() -> drive.find("root/ZzNote/pictures", "photo.jpg") != null);
            assertArrayEquals(new byte[]{7, 7}, drive.find("root/ZzNote/pictures", "photo.jpg").content);

            // Deleting the local copy forces the download pass to fetch it back from the drive.
            assertTrue(photo.delete());
            run(false);
            Waits.until(() -> !finished.isEmpty());
            assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(photo.toPath()));
            // With the drive chosen, no request at all may reach the WebDAV server.
            assertTrue(dav.requests.isEmpty());
        } finally {
            System.clearProperty("zznote.drive.url");
            drive.stop();
        }
    }

    @Test
    public void aBrokenDownloadLeavesNoPartOfTheFileAndComesAgainNextTime() throws Exception {
        // 64 KiB of body gives the server room to cut the connection after some bytes have already
        // arrived.
        byte[] content = new byte[64 * 1024];
        Arrays.fill(content, (byte) 6);
        dav.putFile("/dav/ZzNotePicture/big.jpg", content, new Date());
        // the connection drops halfway through the first download
        dav.server.setDispatcher(new Dispatcher() {
            // Only the first GET is broken; every later request, including the retry in the second
            // run, is answered normally.
            private boolean dropped;

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The fake's normal answer is built first and only its socket policy is changed,
                // so headers and body stay as the fake would send them.
                MockResponse response = dav.dispatch(request);
                if (!dropped && "GET".equals(request.getMethod())) {
                    dropped = true;
                    response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                return response;
            }
        });
        File local = new File(FileKit.getDefaultFileCompressDirectory(), "big.jpg");

        run(false);
        // After the cut, no partly written big.jpg may remain locally.
        assertFalse(local.exists());

        // The second run must notice the file is still missing and download it whole.
        run(false);
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void aFailedUploadToTheDriveIsReportedAsFailed() throws Exception {
        FakeAliyunDrive drive = new FakeAliyunDrive();
        // the drive takes the new file's entry but refuses its content
        drive.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every other API call, such as creating the file entry, goes to the fake, so only
                // the upload of content fails with 500.
                return request.getPath().startsWith("/upload/") ? new MockResponse().setResponseCode(500) : drive.dispatch(request);
            }
        });
        System.setProperty("zznote.drive.url", drive.url());
        try {
            signInToDrive();
            media("photo.jpg", (byte) 7);

            run(true);
            Waits.until(() -> RuntimeEnvironment.getApplication().getString(R.string.upload_failed).equals(Waits.lastToast()));
        } finally {
            System.clearProperty("zznote.drive.url");
            drive.stop();
        }
    }
}
