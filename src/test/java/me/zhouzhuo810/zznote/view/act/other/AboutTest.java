/*
 * Checks that the About screen shows the version name, with every server call the screen makes
 * answered by a local mock server.
 */
package me.zhouzhuo810.zznote.view.act.other;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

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

import me.zhouzhuo810.zznote.R;

/**
 * The About screen shows the app's version.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private MockWebServer server;

    @Before
    public void setUp() throws IOException {
        // The screen asks the server which rows to show.
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets the same JSON reply with code 0, whatever its path.
                return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"code\":0}");
            }
        });
        server.start();
        // Set before the activity is built, so its requests go to the mock server under the
        // /AndCode/ path.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
    }

    @After
    public void tearDown() throws IOException {
        // Cleared after each test so later tests do not pick up the address of a server that has
        // been shut down.
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    @Test
    public void showsTheVersionOfThePackage() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.tv_version_name)).getText().toString());
    }
}
