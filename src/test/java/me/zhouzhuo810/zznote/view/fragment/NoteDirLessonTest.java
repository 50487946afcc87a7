/*
 * Drives the folder page's lesson button against a MockWebServer whose dispatcher answers the
 * noteBook dictionary request with the JSON the current test put in lessons, and records each such
 * request body in bodies. setUp stores two preferences and points the app at the server through
 * the process-wide zznote.server.url property before any screen is built. tearDown clears that
 * property and stops the server. open() hosts NoteDirFragment, waits for the folder tree, taps the
 * button and waits until the request has arrived. Each test then checks whether the browser starts
 * at once or a chooser list comes first.
 */
package me.zhouzhuo810.zznote.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.other.OriginalWebActivity;

/**
 * The folder page's lesson button: the server's "noteBook" dictionary names the lesson pages, which
 * open in the in-app browser, straight away for one and through a list for several.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteDirLessonTest {

    private MockWebServer server;
    /**
     * Written on the server's dispatcher thread and read on the test thread inside the wait
     * conditions, hence a concurrent list; once it is non-empty, the lesson request has reached
     * the server.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * Set on the test thread before open() and read on the dispatcher thread, so it is volatile;
     * it stays null if a test never assigns it.
     */
    private volatile String lessons;

    @Before
    public void setUp() throws IOException {
        // Preferences are stored before any activity exists, so the page is built with privacy
        // already agreed and the folder page's first-entry flag off.
        PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_dir_page", false);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request body can only be read once, so it is read here into a string that
                // both the match below and the recorded copy use.
                String body = request.getBody().readUtf8();
                // Only a path ending in dic/getDicList whose form body names dicType=noteBook gets
                // the lesson JSON and is recorded; every other call gets {"code":0}.
                if (request.getPath().endsWith("dic/getDicList") && body.contains("dicType=noteBook")) {
                    bodies.add(body);
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(lessons);
                }
                return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"code\":0}");
            }
        });
        server.start();
        // The base URL ends in /AndCode/, so the app's dictionary call arrives as
        // /AndCode/dic/getDicList and matches the endsWith check above.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
    }

    @After
    public void tearDown() throws IOException {
        // The property is process-wide, so it is cleared before the server stops to keep the next
        // test from inheriting this server's address.
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    private FragmentHostActivity open() {
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        NoteDirFragment fragment = host.host(NoteDirFragment.newInstance());
        RecyclerView tree = fragment.findViewById(R.id.recycler_view);
        // The button is tapped only once the tree shows more than one child row.
        Ui.await("the tree is loaded", () -> tree.getChildCount() > 1);
        fragment.findViewById(R.id.iv_pc).performClick();
        // Returns as soon as the dictionary request is recorded; callers still wait for the
        // visible outcome, since the reply is handled after this point.
        Ui.await("the lessons are asked for", () -> !bodies.isEmpty());
        return host;
    }

    @Test
    public void severalLessonsAreChosenFromAListAndOpenInTheBrowser() {
        // Two entries with code 1, so the page is expected to show a chooser instead of opening a
        // page directly.
        lessons = "{\"code\":1,\"data\":[{\"id\":\"1\",\"dicName\":\"Basics\",\"dicNote\":\"https://lessons.test/basics\"},"
                + "{\"id\":\"2\",\"dicName\":\"Markdown\",\"dicNote\":\"https://lessons.test/markdown\"}]}";
        FragmentHostActivity host = open();
        Ui.await("the list of lessons", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView items = Ui.dialog().findViewById(R.id.rv);
        Ui.await("both lessons are listed", () -> items.getLayoutManager().findViewByPosition(1) != null);
        // find returns the first TextView of row 1, searched depth-first, which is expected to
        // show that entry's dicName.
        TextView second = (TextView) find(items.getLayoutManager().findViewByPosition(1));
        assertEquals("Markdown", second.getText().toString());

        Ui.pick(1);
        // After the second entry is picked, the started intent must target OriginalWebActivity and
        // carry that entry's dicNote as the url extra.
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(OriginalWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://lessons.test/markdown", web.getStringExtra("url"));
    }

    @Test
    public void aSingleLessonOpensStraightAway() {
        // A single entry, so no chooser is expected.
        lessons = "{\"code\":1,\"data\":[{\"id\":\"1\",\"dicName\":\"Basics\",\"dicNote\":\"https://lessons.test/basics\"}]}";
        FragmentHostActivity host = open();
        // peekNextStartedActivity does not consume the intent, so the getNextStartedActivity call
        // below still returns it.
        Ui.await("the browser is started", () -> shadowOf(host).peekNextStartedActivity() != null);
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(OriginalWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://lessons.test/basics", web.getStringExtra("url"));
        // Either no dialog ever existed or the latest one is hidden; both count as no list shown.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Returns the view itself if it is a TextView, otherwise the first TextView found depth-first
     * among its children, and null when a group holds none at any depth.
     */
    private static android.view.View find(android.view.View view) {
        if (view instanceof TextView) {
            return view;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View found = find(group.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
