/*
 * Exercises the upload and download buttons of ResourceManageActivity against a FakeWebDav server
 * whose picture root is created in setUp. The test object subscribes to EventBus and records
 * DownloadFinishEvent and RestoreProgressEvent in arrival order, which the download test checks.
 * Registration happens after the activity opens. tearDown undoes it before the fake server stops.
 * The last test removes a credential to show that upload sends the user to the backup settings
 * instead of contacting the server.
 */
package me.zhouzhuo810.zznote.view.act.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zxy.tiny.core.FileKit;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.zhouzhuo810.zznote.FakeWebDav;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.event.DownloadFinishEvent;
import me.zhouzhuo810.zznote.event.RestoreProgressEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.setting.SettingBackupActivity;

/** The upload and download buttons of the resource screen: pictures to and from the WebDAV year folders. */
@RunWith(RobolectricTestRunner.class)
public class CloudMediaSyncTest {

    /**
     * One list holds both event types so their order relative to each other can be asserted.
     */
    private final List<Object> events = new ArrayList<>();
    private FakeWebDav dav;
    private ResourceManageActivity activity;

    @Subscribe
    public void onFinish(DownloadFinishEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onProgress(RestoreProgressEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        dav = new FakeWebDav("ann", "secret");
        // Only the picture root exists at first; each test creates its own year folders.
        dav.entries.put("/dav/ZzNotePicture", null);
        PreferenceUtils.putString2("sp_key_of_webdav_url", dav.url());
        PreferenceUtils.putString2("sp_key_of_webdav_username", "ann");
        PreferenceUtils.putString2("sp_key_of_webdav_pwd", "secret");
        activity = Screens.open(ResourceManageActivity.class);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        EventBus.getDefault().unregister(this);
        dav.stop();
    }

    @Test
    public void uploadSendsNewPicturesIntoTheirYearFolder() throws Exception {
        // here.jpg is also on the server with the same bytes, so upload must not send it again.
        File here = new File(FileKit.getDefaultFileCompressDirectory(), "here.jpg");
        Files.write(here.toPath(), new byte[]{1});
        File fresh = new File(FileKit.getDefaultFileCompressDirectory(), "fresh.png");
        Files.write(fresh.toPath(), new byte[]{2, 2});
        // The expected target folder is the year of the local file's modified time.
        String year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date(fresh.lastModified()));
        dav.entries.put("/dav/ZzNotePicture/2023", null);
        dav.putFile("/dav/ZzNotePicture/2023/here.jpg", new byte[]{1}, new Date());

        activity.findViewById(R.id.iv_upload).performClick();

        // The finish toast marks the end of the upload run.
        Waits.until(() -> activity.getString(R.string.backup_finish).equals(Waits.lastToast()));
        assertArrayEquals(new byte[]{2, 2}, dav.entries.get("/dav/ZzNotePicture/" + year + "/fresh.png"));
        // The fake server logs each request as a string starting with its method, so no PUT ending
        // in here.jpg means that file was skipped.
        assertFalse(dav.requests.stream().anyMatch(r -> r.startsWith("PUT") && r.endsWith("/here.jpg")));
    }

    @Test
    public void downloadFetchesPicturesFromTheYearFolders() throws Exception {
        dav.entries.put("/dav/ZzNotePicture/2023", null);
        dav.putFile("/dav/ZzNotePicture/2023/old.jpg", new byte[]{4, 4}, new Date());

        activity.findViewById(R.id.iv_download).performClick();

        // Download runs off the main thread; the finish event is the signal that files can be
        // checked.
        Waits.until(() -> events.stream().anyMatch(e -> e instanceof DownloadFinishEvent));
        File old = new File(FileKit.getDefaultFileCompressDirectory(), "old.jpg");
        assertArrayEquals(new byte[]{4, 4}, Files.readAllBytes(old.toPath()));
        // The expected order is a downloadMedia progress event, then the finish event with the
        // restore-finished message, then a complete progress event.
        assertEquals(RestoreProgressEvent.RestoreFileType.downloadMedia, ((RestoreProgressEvent) events.get(0)).type);
        assertEquals(activity.getString(R.string.restore_finish), ((DownloadFinishEvent) events.get(1)).getMsg());
        assertEquals(RestoreProgressEvent.RestoreFileType.complete, ((RestoreProgressEvent) events.get(2)).type);
    }

    @Test
    public void downloadAlsoFetchesPicturesFromAFolderInsideAYearFolder() throws Exception {
        dav.entries.put("/dav/ZzNotePicture/2023", null);
        // A nested folder: download must walk below the year level, and the file lands directly in
        // the local folder under its own name.
        dav.entries.put("/dav/ZzNotePicture/2023/trip", null);
        dav.putFile("/dav/ZzNotePicture/2023/trip/beach.jpg", new byte[]{6}, new Date());

        activity.findViewById(R.id.iv_download).performClick();

        Waits.until(() -> events.stream().anyMatch(e -> e instanceof DownloadFinishEvent));
        File beach = new File(FileKit.getDefaultFileCompressDirectory(), "beach.jpg");
        assertArrayEquals(new byte[]{6}, Files.readAllBytes(beach.toPath()));
    }

    @Test
    public void withoutCloudSettingsUploadOpensTheBackupSettings() throws Exception {
        // Removing only the password is enough for the cloud settings to count as missing.
        PreferenceUtils.remove2("sp_key_of_webdav_pwd");
        Files.write(new File(FileKit.getDefaultFileCompressDirectory(), "a.jpg").toPath(), new byte[]{1});

        activity.findViewById(R.id.iv_upload).performClick();

        // Polls until an activity start has been recorded, since the settings screen may open
        // after posted work.
        Waits.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SettingBackupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No request reached the server, so the missing settings stopped the upload before any
        // network call.
        assertTrue(dav.requests.isEmpty());
    }
}
