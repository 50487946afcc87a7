/*
 * Checks the donation records screen in Robolectric against a local MockWebServer whose dispatcher
 * answers each request by the end of its path. Every test calls start first. start points the app
 * at the server through the zznote.server.url system property, then builds the activity, so the
 * property is already set when the screen sends its first requests. The screen's results are
 * polled for with waitFor, which keeps running the main looper until a condition holds or five
 * seconds pass. tearDown destroys the activity, clears the property and shuts the server, undoing
 * what start set up.
 */
package me.zhouzhuo810.zznote.view.act.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.view.fragment.DonateRecordAllFragment;

/**
 * The donation records screen loads the records and the total from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DonateRecordTest {

    /**
     * A new server is created by start for each test, so each dispatcher only ever sees its own
     * test's requests.
     */
    private MockWebServer server;
    /**
     * Stays null until start has built the activity, and tearDown checks for that.
     */
    private ActivityController<DonateRecordActivity> controller;

    /**
     * Starts the server with the given dispatcher and publishes its URL for the /AndCode/ path
     * before the activity exists. setup() then drives the activity through create to resume, so
     * its first requests may already be in flight when this returns.
     */
    private DonateRecordActivity start(Dispatcher dispatcher) throws IOException {
        server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start();
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
        controller = Robolectric.buildActivity(DonateRecordActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() throws IOException {
        // When the activity was never built, the lifecycle calls are skipped, but the property and
        // the server are still cleaned up.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    @Test
    public void recordsAndTotalShow() throws IOException {
        DonateRecordActivity activity = start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Matching by suffix means the /AndCode/ prefix doesn't have to be repeated in
                // each branch.
                if (path.endsWith("donate/getDonateRecords")) {
                    // Two rows: the first is complete, and the second has an empty nickName and
                    // note so the blank-value fallbacks get checked. Their money adds up to 6.6 +
                    // 30 = 36.6, which matches the total below, and indexPage 1 of totalPage 1
                    // makes this the only page.
                    return json("{\"rows\":[{\"nickName\":\"Ann\",\"money\":6.6,\"note\":\"thanks\",\"createTimeMills\":1600000000000},"
                            + "{\"nickName\":\"\",\"money\":30,\"note\":\"\",\"createTimeMills\":1600000100000}],\"indexPage\":1,\"totalPage\":1}");
                } else if (path.endsWith("donate/getDonateTotal")) {
                    return json("{\"code\":1,\"data\":{\"total\":36.6}}");
                } else if (path.endsWith("switch/getSwitchState")) {
                    return json("{\"code\":1}");
                }
                // Any path not listed above gets code 0.
                return json("{\"code\":0}");
            }
        });
        DonateRecordAllFragment all = page(activity);
        RecyclerView rv = all.getView().findViewById(R.id.rv);
        TextView total = activity.findViewById(R.id.tv_total);
        // The rows and the total arrive through separate requests, so this waits for both without
        // assuming which comes first. 36.6 must appear with two decimals, as 36.60.
        waitFor(() -> rv.getAdapter().getItemCount() == 2 && total.getText().toString().endsWith("36.60元"));
        assertEquals(View.VISIBLE, total.getVisibility());
        assertEquals(View.GONE, all.getView().findViewById(R.id.tv_no_data).getVisibility());

        // An explicit measure and layout at 1080x1920 makes the RecyclerView create and bind its
        // row views, which getChildAt below depends on.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View first = rv.getChildAt(0);
        assertEquals("Ann", ((TextView) first.findViewById(R.id.id_7c1)).getText().toString());
        // The money 6.6 is shown with two decimals after the ¥ sign and a space.
        assertEquals("¥ 6.60", ((TextView) first.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("thanks", ((TextView) first.findViewById(R.id.tv_message)).getText().toString());
        View second = rv.getChildAt(1);
        // An empty nickName or note is replaced by a string resource instead of being shown blank.
        assertEquals(activity.getString(R.string.no_nick_name), ((TextView) second.findViewById(R.id.id_7c1)).getText().toString());
        assertEquals(activity.getString(R.string.love_note), ((TextView) second.findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void aServerErrorShowsTheLoadFailedHintAndNoRecords() throws IOException {
        DonateRecordActivity activity = start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request fails with HTTP 500, including the records and the total.
                return new MockResponse().setResponseCode(500);
            }
        });
        // The resource is looked up by its raw id, and the toast text must equal it exactly.
        String failed = activity.getString(2131887928);
        waitFor(() -> failed.equals(lastToast()));
        DonateRecordAllFragment all = page(activity);
        // After the failure the adapter holds no rows.
        assertEquals(0, ((RecyclerView) all.getView().findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    /**
     * Runs the main looper first so pending fragment transactions are applied, then returns the
     * first DonateRecordAllFragment the activity's fragment manager holds. The test fails if there
     * is none.
     */
    private static DonateRecordAllFragment page(DonateRecordActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DonateRecordAllFragment) {
                return (DonateRecordAllFragment) f;
            }
        }
        throw new AssertionError("no records page");
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Casts the toast's view to TextView to read its text. Returns null when no toast has been
        // shown yet.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Each pass runs all work queued on the main looper and then yields so background threads can
     * move forward. The deadline is 5000 ms. The final assert checks once more, so a condition met
     * on the last pass still passes, and a timeout fails the test instead of hanging it.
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
