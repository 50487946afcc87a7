/*
 * Tests the PC link over real HTTP on the loopback address. Setup picks a port, passes it and the
 * address through system properties, and lets TransferServer queue CoreService. It then drives
 * that service itself and waits for the host's start report. Teardown undoes each step and clears
 * the properties. The tests cover file serving, the refusal of names that point outside the share
 * dir, and the desktop routes. The subscriber methods collect the desktop routes' EventBus posts
 * in arrival order.
 */
package me.zhouzhuo810.zznote.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.event.DesktopSaveEvent;
import me.zhouzhuo810.zznote.event.DesktopUndoEvent;
import me.zhouzhuo810.zznote.event.DesktopUpdateEvent;
import me.zhouzhuo810.zznote.utils.BackupUtils2;
import me.zhouzhuo810.zznote.utils.FileUtils;
import net.TransferServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The PC link: a screen starts CoreService through TransferServer, the AndServer routes answer on
 * this machine (127.0.0.1), and the screen hears onServerStart/onServerStop.
 */
@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {

    /**
     * With a five-second read timeout, a route that never answers fails the test instead of
     * hanging it.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(5, TimeUnit.SECONDS).build();
    /**
     * Synchronized because EventBus delivers on the posting thread by default, which need not be
     * the test thread.
     */
    private final List<Object> events = java.util.Collections.synchronizedList(new ArrayList<>());
    private PcLinkHostActivity host;
    private TransferServer transferServer;
    private ServiceController<CoreService> service;
    private String base;

    @Subscribe
    public void onDesktopUpdate(DesktopUpdateEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onDesktopUndo(DesktopUndoEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onDesktopSave(DesktopSaveEvent event) {
        events.add(event);
    }

    @Before
    public void startServer() throws Exception {
        // The properties are set before start so that they are in place when CoreService starts.
        // base uses the same port, so every request reaches that server.
        int port = freePort();
        System.setProperty("zznote.pclink.address", "127.0.0.1");
        System.setProperty("zznote.pclink.port", String.valueOf(port));
        base = "http://127.0.0.1:" + port;

        host = Robolectric.buildActivity(PcLinkHostActivity.class).setup().get();
        // As MainViewPagerActivity: listen on resume, start on "connect PC".
        transferServer = new TransferServer(host);
        // resume() comes before start(), as on the main screen. Robolectric records the intent
        // that start() sends but does not run the service, so the test takes the intent from the
        // shadow application and builds the service from it.
        transferServer.resume();
        MyApplication.setIsConnectPc(true);
        transferServer.start();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
        // Start id 1. A later start in the same test uses id 2.
        service = Robolectric.buildService(CoreService.class, started).create().startCommand(0, 1);
        // Waiting for either outcome means a failed start shows up as the error text in the next
        // assertion instead of as a timeout.
        waitFor(() -> host.startedAddress != null || host.error != null);
        assertEquals(null, host.error);
        assertEquals("127.0.0.1", host.startedAddress);
        // Registered last, so only requests made by the tests add events.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        // Teardown order: stop listening, stop the link and destroy the service, then wait for the
        // stop report before releasing the link and clearing the properties.
        EventBus.getDefault().unregister(this);
        transferServer.stop();
        service.destroy();
        waitFor(() -> host.stopped);
        transferServer.release();
        MyApplication.setIsConnectPc(false);
        System.clearProperty("zznote.pclink.address");
        System.clearProperty("zznote.pclink.port");
    }

    @Test
    public void servesExportedNoteAndImageByName() throws Exception {
        // The note export of "send to PC" writes the file that the QR code names.
        String[] exported = new String[1];
        // The export reports through the callback from off the test thread. exported stays null
        // until an outcome runs. onFail stores an empty string so the wait ends and the name
        // assertion fails instead of timing out.
        BackupUtils2.exportNotesZip("pc_link_export", new Long[]{MyApplication.DEFAULT_NOTE_ID}, new BackupUtils2.ZipExportCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFail(String msg) {
                exported[0] = "";
            }

            @Override
            public void onSuccessWithZip(String jsonPath, String jsonName, String zipPath, String zipName) {
                exported[0] = jsonName;
            }

            @Override
            public void onSuccess(String jsonPath, String jsonName) {
                exported[0] = jsonName;
            }
        });
        waitFor(() -> exported[0] != null);
        // The base name gains a .json extension: pc_link_export becomes pc_link_export.json. That
        // name is what the qrcode route looks up.
        assertEquals("pc_link_export.json", exported[0]);

        try (Response response = get("/transferMac/qrcode/" + exported[0])) {
            assertEquals(200, response.code());
            JSONObject json = new JSONObject(response.body().string());
            String content;
            Realm realm = Realm.getDefaultInstance();
            content = realm.where(Note.class).equalTo("id", MyApplication.DEFAULT_NOTE_ID).findFirst().getContent();
            assertEquals(content, json.getJSONArray("notes").getJSONObject(0).getString("content"));
        }

        // These bytes are written to the share dir. The img route must return them byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getShareDir(), "shot.png"))) {
            out.write(png);
        }
        try (Response response = get("/transferMac/img/shot.png")) {
            assertEquals(200, response.code());
            assertTrue(java.util.Arrays.equals(png, response.body().bytes()));
        }
    }

    @Test
    public void refusesNamesThatLeaveTheShareDir() throws Exception {
        // The probe file sits in the share dir's parent, which is where each dotted name below
        // would lead if the route resolved it.
        File secret = new File(FileUtils.getShareDir().getParentFile(), "secret.txt");
        try (FileOutputStream out = new FileOutputStream(secret)) {
            out.write("top secret".getBytes("UTF-8"));
        }
        // Sent as written (an HTTP client would fold the dots away before sending).
        for (String name : new String[]{"..", "../secret.txt", "..%2Fsecret.txt", "%2E%2E%2Fsecret.txt",
                "..%5Csecret.txt", "%2Fetc%2Fpasswd"}) {
            // rawGet writes the request line by hand so that dotted and percent-encoded names
            // reach the server unchanged.
            String response = rawGet("/transferMac/note/" + name);
            // An answer with an error status, not a served file nor a dropped connection.
            assertTrue(name + " -> " + response, response.matches("(?s)HTTP/1\\.1 [45]\\d\\d .*"));
            assertFalse(name, response.contains("top secret"));
        }
    }

    @Test
    public void desktopPostsPostTheirEvents() throws Exception {
        try (Response response = post("/desktop/modifyNoteContent", new FormBody.Builder()
                .add("noteId", "42").add("content", "typed on the PC").build())) {
            assertEquals(200, response.code());
            assertEquals(1, new JSONObject(response.body().string()).getInt("code"));
        }
        try (Response response = post("/desktop/undo", new FormBody.Builder().add("noteId", "42").build())) {
            assertEquals(200, response.code());
        }
        try (Response response = post("/desktop/saveNow", new FormBody.Builder().add("noteId", "42").build())) {
            assertEquals(200, response.code());
        }
        // The posts can return before their events are seen, so the test waits for all three. Each
        // post finishes before the next one is sent, so index 0, 1 and 2 follow post order.
        waitFor(() -> events.size() >= 3);
        DesktopUpdateEvent update = (DesktopUpdateEvent) events.get(0);
        assertEquals(42L, update.getNoteId());
        assertEquals("typed on the PC", update.getContent());
        assertEquals(42L, ((DesktopUndoEvent) events.get(1)).getNoteId());
        assertEquals(42L, ((DesktopSaveEvent) events.get(2)).getNoteId());
    }

    @Test
    public void desktopRequestsWithoutAValidNoteIdAreRefusedAndPostNothing() throws Exception {
        // Three refusals: a missing noteId, a non-numeric noteId ('12a'), and a content update
        // with no content.
        try (Response response = post("/desktop/saveNow", new FormBody.Builder().build())) {
            assertTrue(String.valueOf(response.code()), response.code() >= 400);
        }
        try (Response response = post("/desktop/undo", new FormBody.Builder().add("noteId", "12a").build())) {
            assertTrue(String.valueOf(response.code()), response.code() >= 400);
        }
        try (Response response = post("/desktop/modifyNoteContent", new FormBody.Builder().add("noteId", "42").build())) {
            assertTrue(String.valueOf(response.code()), response.code() >= 400);
        }
        // A GET on a POST route is not mapped to it either.
        try (Response response = get("/desktop/saveNow?noteId=42")) {
            assertTrue(String.valueOf(response.code()), response.code() >= 400);
        }
        // Idling lets any event queued to the main looper arrive before the check that none did.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void desktopGetNoteAnswersTheNoteBeingEditedOrNone() throws Exception {
        // Editing id 0 means no editor is open, and the route then answers code 0.
        MyApplication.setEditingNoteId(0L);
        try (Response response = get("/desktop/getNote")) {
            assertEquals(0, new JSONObject(response.body().string()).getInt("code"));
        }
        // What an open editor reports about itself.
        MyApplication.setEditingNoteId(42L);
        MyApplication.setEditingText("draft text");
        MyApplication.setEditingIsMarkdown(true);
        // finally restores the shared editing state, so the other tests start with no note open.
        try {
            try (Response response = get("/desktop/getNote")) {
                JSONObject json = new JSONObject(response.body().string());
                assertEquals(1, json.getInt("code"));
                assertEquals(42L, json.getJSONObject("data").getLong("noteId"));
                assertEquals("draft text", json.getJSONObject("data").getString("content"));
                assertTrue(json.getJSONObject("data").getBoolean("markdown"));
            }
            try (Response response = get("/desktop/heartBeat")) {
                assertEquals(42L, new JSONObject(response.body().string()).getLong("editingNoteId"));
            }
        } finally {
            MyApplication.setEditingNoteId(0L);
            MyApplication.setEditingText(null);
            MyApplication.setEditingIsMarkdown(false);
        }
    }

    @Test
    public void startingAgainWhileRunningReportsTheAddressAgain() {
        // Cleared so the assertion sees a new report and not the one left by setup.
        host.startedAddress = null;
        transferServer.start();
        // A second start command on the already running service must report the address again.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", host.startedAddress);
    }

    private Response get(String path) throws IOException {
        return client.newCall(new Request.Builder().url(base + path).build()).execute();
    }

    private Response post(String path, FormBody body) throws IOException {
        return client.newCall(new Request.Builder().url(base + path).post(body).build()).execute();
    }

    private String rawGet(String path) throws IOException {
        // The port is read back from the property set in setup, so this socket reaches the same
        // server as base.
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", Integer.getInteger("zznote.pclink.port"))) {
            socket.setSoTimeout(5000);
            // Connection: close makes the server end the stream after its answer, so the read loop
            // stops at -1.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n")
                    .getBytes("UTF-8"));
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                // Reads until the end of the stream. A reset part way through is swallowed, and
                // the bytes that already arrived are returned.
                for (int n; (n = socket.getInputStream().read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (java.net.SocketException reset) {
                // the server may drop the connection; what came before is the answer
            }
            return out.toString("UTF-8");
        }
    }

    /** The app's port 8080 when it is free here, otherwise any free port. */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        } catch (IOException busy) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                return socket.getLocalPort();
            }
        }
    }

    /** The server and the export run on their own threads and report on the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        // Each pass idles the main looper, then sleeps 5 ms, until the condition holds or five
        // seconds pass. On interrupt, the flag is restored and the method returns without
        // asserting.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
