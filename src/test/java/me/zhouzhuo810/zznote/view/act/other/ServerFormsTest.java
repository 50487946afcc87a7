/*
 * Checks two screens that post forms to a mock server. The random-name form must carry the chosen
 * surname, length, gender and option, and a tap on a result copies it to the clipboard. The remark
 * form must send trimmed text, keep the nickname in preferences and show the server's message.
 * Every request is recorded as its path and body, and last() finds the newest one for a path, so
 * the tests can read what was sent. Replies arrive off the main thread, so waitFor drains the
 * looper until the expected change appears.
 */
package me.zhouzhuo810.zznote.view.act.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.shadows.ShadowToast;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * The screens that send a form to the server: random names and the remark (feedback) form.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFormsTest {

    private MockWebServer server;
    /** path + " " + form body of each request. */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Read once, because reading the request body consumes its buffer.
                String body = request.getBody().readUtf8();
                // Added from the server's thread while the test reads the list, hence the
                // copy-on-write list.
                requests.add(request.getPath() + " " + body);
                // Only the two form paths get code 1 replies; anything else gets code 0.
                if (request.getPath().endsWith("tool/getRandomNames")) {
                    return json("{\"code\":1,\"data\":{\"names\":[\"Li Ming\",\"Li Hua\"]}}");
                } else if (request.getPath().endsWith("remark/addRemark")) {
                    return json("{\"code\":1,\"msg\":\"received\"}");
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
    public void randomNamesAreAskedWithTheChosenFormAndCopiedOnTap() {
        RandomNameActivity activity = Robolectric.buildActivity(RandomNameActivity.class).setup().get();
        // The screen asks for names once on opening. That first request is awaited so it cannot
        // arrive after the clear below.
        waitFor(() -> last("tool/getRandomNames") != null);
        ((EditText) activity.findViewById(R.id.surname_edit)).setText("Li");
        // Four characters forces the option box on.
        ((RadioGroup) activity.findViewById(R.id.count_group)).check(R.id.id_60d);
        // Cleared so last() can only find the request made by the refresh click.
        requests.clear();
        activity.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> last("tool/getRandomNames") != null);
        String form = last("tool/getRandomNames");
        assertTrue(form, form.contains("surname=Li"));
        // num=4 follows from the id_60d choice and option=true from the four-character rule above.
        // gender=0 is sent although no gender is chosen here.
        assertTrue(form, form.contains("num=4"));
        assertTrue(form, form.contains("gender=0"));
        assertTrue(form, form.contains("option=true"));

        RecyclerView list = activity.findViewById(R.id.result_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Laid out by hand so the two result rows exist as children to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Row 1 is the second name in the reply, which is what must reach the clipboard.
        list.getChildAt(1).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Li Hua", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void remarkIsSentAndTheNicknameKept() {
        AddRemarkActivity activity = Robolectric.buildActivity(AddRemarkActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_nick_name)).setText("Ann");
        ((EditText) activity.findViewById(R.id.et_content)).setText("  Please add tags  ");
        activity.findViewById(R.id.tv_submit).performClick();
        waitFor(activity::isFinishing);
        String form = last("remark/addRemark");
        // Sent trimmed: the text is present, but not with its surrounding spaces.
        assertTrue(form, form.contains("Please add tags"));
        assertFalse(form, form.contains("  Please add tags  "));
        assertEquals("Ann", PreferenceUtils.getString2("sp_key_of_nick_name"));
        // The toast shows the msg field of the server's reply.
        assertEquals("received", lastToast());
    }

    @Test
    public void blankRemarkIsRefusedBeforeAnyRequest() {
        AddRemarkActivity activity = Robolectric.buildActivity(AddRemarkActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_content)).setText("   ");
        activity.findViewById(R.id.tv_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Content of only spaces is refused with a toast before any network call: the screen stays
        // open and no remark request is recorded.
        assertEquals(activity.getString(2131888481), lastToast());
        assertFalse(activity.isFinishing());
        assertEquals(null, last("remark/addRemark"));
    }

    /**
     * Scans every recorded request and keeps the last one whose path is exactly /AndCode/ plus the
     * suffix; the trailing space rules out longer paths. Returns null if there is no match.
     */
    private String last(String suffix) {
        String found = null;
        for (String r : requests) {
            if (r.startsWith("/AndCode/" + suffix + " ")) {
                found = r;
            }
        }
        return found;
    }

    /**
     * The text of the most recent toast, or null if none has been shown; the toast's view is read
     * as a TextView.
     */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Polls for up to five seconds, draining the looper and yielding each round, then fails if the
     * condition still does not hold.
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
