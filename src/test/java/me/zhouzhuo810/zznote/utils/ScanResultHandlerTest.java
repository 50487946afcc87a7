/*
 * Feeds QR scan results to ScanResultHandler and checks which action each kind of content reaches.
 * One MockWebServer stands in for both the download hosts and the app server. GET requests are
 * served from the files map or answered with 404, and POST requests are recorded and given a fixed
 * success reply. The server address reaches the app through the zznote.server.url system property,
 * results are awaited with Waits, and background-change events reach this test through EventBus.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.zxy.tiny.core.FileKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.event.DirBgChangeEvent;
import me.zhouzhuo810.zznote.event.ListBgChangeEvent;
import me.zhouzhuo810.zznote.view.act.donate.DonateActivity;
import me.zhouzhuo810.zznote.view.act.manage.BackupManageLocalActivity;

/** Each form of QR content goes to its own action; downloads and server calls go to a MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class ScanResultHandlerTest {

    /**
     * Response bodies keyed by request path; each test adds the files it needs to download.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<RecordedRequest> posts = new ArrayList<>();
    /**
     * Events collected by the two subscribers, in arrival order.
     */
    private final List<Object> events = new ArrayList<>();
    private MockWebServer server;
    private BackupManageLocalActivity activity;
    /**
     * Incremented by the completion callback passed to every scan.
     */
    private int done;

    @Subscribe
    public void onListBg(ListBgChangeEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onDirBg(DirBgChangeEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("POST".equals(request.getMethod())) {
                    posts.add(request);
                    // Every POST gets code 1 and a message, and the VIP test expects that message
                    // as a toast.
                    return new MockResponse().setBody("{\"code\":1,\"msg\":\"moved to the other phone\"}");
                }
                byte[] body = files.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(body));
            }
        });
        server.start();
        // Requests under /AndCode/ on the mock server become the app's server calls.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
        // Storage access is granted so the handlers that write files do not stop at a permission
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        activity = Screens.open(BackupManageLocalActivity.class);
        // Registered after the screen opens, and unregistered in tearDown so that no later test
        // still receives events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        EventBus.getDefault().unregister(this);
        server.shutdown();
        // Cleared so that later tests do not reach a server that has been shut down.
        System.clearProperty("zznote.server.url");
    }

    private void scan(String content) {
        Intent data = new Intent().putExtra("SCAN_RESULT", content);
        // IntentIntegrator's request code with RESULT_OK marks the Intent as a scan result. 500 is
        // the current folder id, which the peer import uses, and the last argument counts
        // completions.
        ScanResultHandler.handleScanResult(activity, IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, data, false, 500L, () -> done++);
    }

    private static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void peerBackupJsonIsImportedIntoTheCurrentFolder() throws Exception {
        // A .json under /qrcode/ is taken as a peer backup; its one note has id 777.
        files.put("/qrcode/peer.json", "{\"version\":3,\"notes\":[{\"id\":777,\"title\":\"From peer\",\"content\":\"hello\"}]}".getBytes());
        scan(server.url("/qrcode/peer.json").toString());
        // The import waits for confirmation in a dialog, and clicking done_2 starts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.done_2).performClick();

        Waits.until(() -> done == 1);
        Note note = activity.getRealm().where(Note.class).equalTo("id", 777L).findFirst();
        // The note arrives with its content and is placed in folder 500, the id given to scan. The
        // downloaded file is also kept in the backup folder.
        assertEquals("hello", note.getContent());
        assertEquals(500L, note.getDirId());
        assertTrue(new File(FileUtils.getBackupPath() + "peer.json").exists());
    }

    @Test
    public void peerPictureZipIsUnpackedIntoTheMediaFolder() throws Exception {
        // A .zip under /qrcode/ is unpacked into the compressed-picture directory rather than
        // imported as notes.
        files.put("/qrcode/pics.zip", zip("p1.jpg", new byte[]{7, 7, 7}));
        scan(server.url("/qrcode/pics.zip").toString());

        File picture = new File(FileKit.getDefaultFileCompressDirectory(), "p1.jpg");
        Waits.until(picture::exists);
        assertArrayEquals(new byte[]{7, 7, 7}, Files.readAllBytes(picture.toPath()));
        assertEquals(activity.getString(R.string.backup_pic_export_to), Waits.lastToast());
    }

    @Test
    public void themeJsonAppliesItsSettings() throws Exception {
        // Type 0 carries an int value and type 2 a boolean, as the two checks below read them
        // back.
        files.put("/theme/t.json", "{\"settings\":[{\"key\":\"sp_key_of_note_font_size\",\"value\":30,\"type\":0},{\"key\":\"sp_key_of_is_enable_list_bg\",\"value\":true,\"type\":2}]}".getBytes());
        scan(server.url("/theme/t.json").toString());

        Waits.until(() -> PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 0) == 30);
        assertTrue(PreferenceUtils.getBoolean2("sp_key_of_is_enable_list_bg", false));
    }

    @Test
    public void brokenThemeJsonSaysSoAndClosesTheWaitDialog() throws Exception {
        files.put("/theme/broken.json", "not a theme".getBytes());
        scan(server.url("/theme/broken.json").toString());

        // The failure toast may carry more text after the message, so only its start is compared.
        Waits.until(() -> String.valueOf(Waits.lastToast()).startsWith(activity.getString(R.string.import_failed_format_error)));
        // The wait dialog is closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void themePictureZipIsUnpackedAndTheBackgroundsReload() throws Exception {
        files.put("/theme/bg.zip", zip("bg.jpg", new byte[]{1}));
        scan(server.url("/theme/bg.zip").toString());

        // Once the picture is unpacked, the two subscribers receive one list-background and one
        // folder-background change.
        Waits.until(() -> events.size() == 2);
        assertTrue(new File(FileKit.getDefaultFileCompressDirectory(), "bg.jpg").exists());
    }

    @Test
    public void desktopNoteAndPictureZipAreSavedToTheBackupFolders() throws Exception {
        files.put("/transferMac/note/n.json", "{\"notes\":[]}".getBytes());
        files.put("/transferMac/img/i.zip", new byte[]{5, 6});
        // Desktop transfers under /transferMac/ are saved as files in the backup folders, not
        // imported directly.
        scan(server.url("/transferMac/note/n.json").toString());
        File note = new File(FileUtils.getBackupPath() + "n.json");
        Waits.until(() -> note.length() > 0);
        // The second scan starts only after the first transfer has shown import_ok.
        Waits.until(() -> activity.getString(R.string.import_ok).equals(Waits.lastToast()));

        scan(server.url("/transferMac/img/i.zip").toString());
        File img = new File(FileUtils.getImageBackupPath() + "i.zip");
        // The two bytes are not a valid zip and the saved file keeps both, so the picture zip is
        // stored as downloaded, not unpacked.
        Waits.until(() -> img.length() == 2);
    }

    @Test
    public void vipTransferCodeIsSentToTheServer() throws Exception {
        PreferenceUtils.putString2("sp_key_of_device_id", "dev-1");
        // The text after transVIP: splits on '#'. CODE42 is sent as code and token-9 as
        // toDeviceToken, while the middle x is not among the checked fields. deviceId comes from
        // the preference set above.
        scan("transVIP:CODE42#x#token-9");

        // The toast shows the msg from the server's reply.
        Waits.until(() -> "moved to the other phone".equals(Waits.lastToast()));
        String body = posts.get(0).getBody().readUtf8();
        assertEquals("/AndCode/vip/transferVip", posts.get(0).getPath());
        assertTrue(body, body.contains("code=CODE42") && body.contains("toDeviceToken=token-9") && body.contains("deviceId=dev-1"));
    }

    @Test
    public void authCodeWithoutQqLoginOpensTheLoginScreen() {
        // Without a QQ login the handler opens DonateActivity and makes no server call.
        scan("ZzNoteAuthCode:abc");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(posts.isEmpty());
    }

    @Test
    public void otherContentIsNotSupported() {
        // The content matches none of the recognised forms, so the unsupported toast appears at
        // once and no wait is needed.
        scan("https://example.org/hello");
        assertEquals(activity.getString(R.string.not_support_qrcode), Waits.lastToast());
    }
}
