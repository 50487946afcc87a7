/*
 * Checks paged loading of notice records against a mock server that serves three pages of 15 rows
 * each. The dispatcher runs on the server's thread and records which page each request asked for.
 * Meanwhile the test drains the main looper until the list reaches the expected size. The first
 * page is checked for how each notice type is shown, and then two scrolls to the end must each
 * load exactly one more page, in order.
 */
package me.zhouzhuo810.zznote.view.act.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;

/**
 * The notice records load page by page from the server, each showing the part of its type;
 * scrolling to the end asks for the next page while there is one.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeRecordTest {

    private MockWebServer server;
    /**
     * Written by the dispatcher thread and read by the test thread, hence a copy-on-write list.
     */
    private final List<String> pages = new CopyOnWriteArrayList<>();
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<NoticeRecordActivity> controller;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().endsWith("notice/getNoticeRecords")) {
                    String body = request.getBody().readUtf8();
                    // Pulls the number after indexPage= out of the form body. A body containing
                    // indexPage=2 gives "2", which is then echoed in the row ids and in the
                    // reply's indexPage.
                    String page = body.replaceAll(".*indexPage=(\\d+).*", "$1");
                    pages.add(page);
                    StringBuilder rows = new StringBuilder();
                    for (int i = 0; i < 15; i++) {
                        // Row i gets noticeType i % 4, so the first four rows of every page have
                        // types 0, 1, 2 and 3 in turn.
                        rows.append(i == 0 ? "" : ",").append("{\"id\":\"").append(page).append('-').append(i)
                                .append("\",\"noticeType\":").append(i % 4)
                                .append(",\"nickName\":\"dev\",\"content\":\"notice ").append(page).append('-').append(i)
                                .append("\",\"createTimeMills\":1600000000000}");
                    }
                    // totalPage 3 marks page 3 as the last one.
                    return json("{\"rows\":[" + rows + "],\"indexPage\":" + page + ",\"totalPage\":3}");
                }
                return json("{\"code\":0}");
            }
        });
        server.start();
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) {
            // Ends the activity's life cycle, so no live activity is left when the server shuts
            // down.
            controller.pause().stop().destroy();
        }
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPages() {
        controller = Robolectric.buildActivity(NoticeRecordActivity.class).setup();
        NoticeRecordActivity activity = controller.get();
        RecyclerView rv = activity.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 15);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
        // the rows' notice types are 0 to 3: each shows only its own value view
        int[] values = {R.id.tv_boolean_value, R.id.tv_num_value, R.id.tv_text_value, R.id.tv_ref_value};
        // The row at position type has noticeType type, since these are rows 0 to 3 of page 1, and
        // the values array is in the same order as the types.
        for (int type = 0; type < 4; type++) {
            // Scrolled into view and drained so the row is bound before it is read.
            rv.scrollToPosition(type);
            shadowOf(Looper.getMainLooper()).idle();
            View row = Ui.row(rv, type);
            for (int v = 0; v < 4; v++) {
                assertEquals("type " + type + ", view " + v, v == type ? View.VISIBLE : View.GONE,
                        row.findViewById(values[v]).getVisibility());
            }
        }

        scrollToEnd(rv);
        // Each scroll to the end must load 15 more rows: 15, then 30, then 45.
        waitFor(() -> rv.getAdapter().getItemCount() == 30);
        scrollToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 45);
        // Pages 1, 2 and 3 were each requested once, in that order.
        assertEquals("[1, 2, 3]", pages.toString());
    }

    /**
     * Scrolls to the last row and drains the looper. dispatchOnScrollChanged is hidden from the
     * public API, so it is called through reflection.
     */
    private static void scrollToEnd(RecyclerView rv) {
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // What the window does on its next frame after a scroll (no frames are drawn here).
        ReflectionHelpers.callInstanceMethod(rv.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Drains the looper until the condition holds or five seconds pass, yielding between rounds so
     * request threads can run. The final assertion fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }
}
