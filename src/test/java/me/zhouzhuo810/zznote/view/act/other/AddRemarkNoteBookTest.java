/*
 * Checks the handbook link on the remark screen. A mock server answers the dictionary request with
 * two lessons, and a tap on the link shows them in a dialog list. Choosing the second lesson must
 * start the in-app browser with that lesson's address. The dialog and its rows appear only after
 * the request returns, so each is awaited before it is used.
 */
package me.zhouzhuo810.zznote.view.act.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;

/**
 * The remark screen's handbook link: the lesson pages of the server's "noteBook" dictionary,
 * picked from a list, open in the in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
public class AddRemarkNoteBookTest {

    private MockWebServer server;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Read once into a variable, because reading the request body consumes its buffer.
                String body = request.getBody().readUtf8();
                // Only the dictionary request for the noteBook type gets the two lessons. Any
                // other request, or the same path with another type, gets code 0.
                if (request.getPath().endsWith("dic/getDicList") && body.contains("dicType=noteBook")) {
                    return json("{\"code\":1,\"data\":[{\"id\":\"1\",\"dicName\":\"Basics\",\"dicNote\":\"https://lessons.test/basics\"},"
                            + "{\"id\":\"2\",\"dicName\":\"Backup\",\"dicNote\":\"https://lessons.test/backup\"}]}");
                }
                return json("{\"code\":0}");
            }
        });
        server.start();
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
    }

    @After
    public void tearDown() throws IOException {
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    @Test
    public void theChosenLessonOpensInTheBrowser() {
        AddRemarkActivity activity = Robolectric.buildActivity(AddRemarkActivity.class).setup().get();
        activity.findViewById(R.id.tv_book).performClick();
        Ui.await("the list of lessons", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView items = Ui.dialog().findViewById(R.id.rv);
        // The row at position 1 must be laid out before it can be chosen.
        Ui.await("both lessons are listed", () -> items.getLayoutManager().findViewByPosition(1) != null);

        // Index 1 is the second lesson, so its dicNote is the url the browser intent must carry.
        Ui.pick(1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(OriginalWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://lessons.test/backup", web.getStringExtra("url"));
    }

    /**
     * Wraps a body as a JSON reply.
     */
    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
