/*
 * Checks the supporters' ranking screen, which has a pager with weekly, monthly and total tabs,
 * against a MockWebServer. The dispatcher reads the period field from each records request body,
 * records it, and answers one row for week, two for month and none for anything else. The failing
 * flag turns every response into HTTP 500. The tests switch tabs by clicking the indicator titles,
 * then use page to find the fragment the pager is showing and count its adapter's rows. The server
 * URL goes into zznote.server.url before any screen is opened, and tearDown removes it.
 */
package me.zhouzhuo810.zznote.view.act.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.view.fragment.DonateMonthlyFragment;
import me.zhouzhuo810.zznote.view.fragment.DonateTotalFragment;
import me.zhouzhuo810.zznote.view.fragment.DonateWeeklyFragment;

/**
 * The supporters' ranking: three tabs, each asking the server for the records of its period.
 */
@RunWith(RobolectricTestRunner.class)
public class DonateTopRecordTest {

    private MockWebServer server;
    /**
     * Periods are added on the server's thread and read by the test, which is why a
     * CopyOnWriteArrayList is used.
     */
    private final List<String> periods = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the dispatcher on the server's thread; volatile makes
     * the new value visible there.
     */
    private volatile boolean failing;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is read before the failing check, so every request's body is consumed
                // the same way.
                String body = request.getBody().readUtf8();
                if (failing) {
                    return new MockResponse().setResponseCode(500);
                }
                if (request.getPath().endsWith("donate/getDonateRecords")) {
                    // Keeps the lowercase letters after period=. For example,
                    // type=x&period=month&page=1 gives month. If the body has no period=,
                    // replaceAll leaves the body unchanged, so it matches neither branch and gets
                    // the empty list.
                    String period = body.replaceAll(".*period=([a-z]+).*", "$1");
                    periods.add(period);
                    // week gets one row and month gets two. Every other period, total included,
                    // falls through to an empty rows array.
                    if ("week".equals(period)) {
                        return json("{\"rows\":[{\"nickName\":\"Ann\",\"money\":6.6,\"note\":\"thanks\",\"createTimeMills\":1600000000000}]}");
                    } else if ("month".equals(period)) {
                        return json("{\"rows\":[{\"nickName\":\"Bo\",\"money\":10,\"note\":\"\",\"createTimeMills\":1600000000000},"
                                + "{\"nickName\":\"Cy\",\"money\":8,\"note\":\"\",\"createTimeMills\":1600000100000}]}");
                    }
                    return json("{\"rows\":[]}");
                }
                // Requests for any other path get code 0.
                return json("{\"code\":0}");
            }
        });
        server.start();
        // Set before any test opens the activity, because the first tab loads as soon as the
        // activity starts.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
    }

    @After
    public void tearDown() throws IOException {
        Screens.closeAll();
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    @Test
    public void eachTabShowsTheRecordsOfItsPeriod() {
        DonateTopRecordActivity activity = Screens.open(DonateTopRecordActivity.class);
        // The weekly page is the one the pager shows first, and page asserts that.
        View weekly = page(activity, DonateWeeklyFragment.class);
        Ui.await("the week's records", () -> count(weekly) == 1);
        assertEquals(View.GONE, weekly.findViewById(R.id.tv_no_data).getVisibility());

        // The tab is found by the text of the string with that raw resource id.
        tab(activity, activity.getString(2131887380)).performClick();
        View monthly = page(activity, DonateMonthlyFragment.class);
        Ui.await("the month's records", () -> count(monthly) == 2);

        tab(activity, activity.getString(2131888289)).performClick();
        View total = page(activity, DonateTotalFragment.class);
        // An empty list must show the tv_no_data view.
        Ui.await("the empty total list", () -> total.findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE);
        assertEquals(0, count(total));
        // Only checks that each period was requested at least once; order and repeats are ignored.
        assertTrue(periods.containsAll(java.util.Arrays.asList("week", "month", "total")));
    }

    @Test
    public void aServerErrorShowsTheLoadFailedHint() {
        // Set before opening, so even the first tab's request fails.
        failing = true;
        DonateTopRecordActivity activity = Screens.open(DonateTopRecordActivity.class);
        String failed = activity.getString(2131887928);
        Ui.await("the load-failed toast", () -> failed.equals(Waits.lastToast()));
        // The weekly page that was shown stays empty after the failure.
        assertEquals(0, count(page(activity, DonateWeeklyFragment.class)));
    }

    private static int count(View page) {
        return ((RecyclerView) page.findViewById(R.id.rv)).getAdapter().getItemCount();
    }

    /** The page the pager shows now, which must be of the given type. */
    private static View page(DonateTopRecordActivity activity, Class<? extends Fragment> type) {
        Ui.settle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        Fragment shown = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
        assertTrue("the page shown is " + type.getSimpleName(), type.isInstance(shown));
        return shown.getView();
    }

    /** The indicator's title of a tab, found by its text. */
    private static View tab(DonateTopRecordActivity activity, String title) {
        View found = Ui.find(activity.findViewById(R.id.indicator), title);
        // Fails with the missing title in the message rather than returning null.
        if (found == null) {
            throw new AssertionError("no tab " + title);
        }
        return found;
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
