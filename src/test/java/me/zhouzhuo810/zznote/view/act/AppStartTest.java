/*
 * Starts the app the way the launcher does, through the package's launch intent into
 * QiDongActivity, and follows what the splash screen starts next. On a first start a consent
 * dialog appears. Continue seeds the default folder and welcome note and opens
 * MainViewPagerActivity, exit finishes the app, and the policy link opens an in-app web page.
 * Later starts, and returns from the background, ask a MockWebServer for the VIP state;
 * serverAnswering puts the server's address in the zznote.server.url property, which is cleared
 * after each test. The reply comes on another thread, so awaitStarted and the onlyShow loop poll
 * the main looper with short sleeps for a bounded number of rounds.
 */
package me.zhouzhuo810.zznote.view.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.other.OriginalWebActivity;

/**
 * The start path from the launcher: privacy consent, seed data, and the main screen, whose
 * app-signature check refuses (it stays in force), so it closes without a layout.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Passes in the package's launch intent so the splash sees the same intent as a launcher
     * start; the assertion fails if the package has none. Idling afterwards lets startup dialogs
     * and posted work run.
     */
    private static Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        Activity activity = Robolectric.buildActivity(QiDongActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void agreeingToConsentSeedsTheWelcomeNoteAndOpensTheMainScreen() throws Exception {
        Activity splash = launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull("the first start asks for privacy consent", consent);
        assertTrue(consent.isShowing());
        // peek leaves the started-activity queue unchanged, unlike getNextStartedActivity below,
        // which takes the intent off it.
        assertNull("nothing starts before consent", shadowOf(splash).peekNextStartedActivity());

        // Clicking continue and then draining the looper lets the consent handler store the flag,
        // seed the data and start the next screen before the checks run.
        consent.findViewById(R.id.tv_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceUtils.getBoolean2("sp_key_of_is_agree_privacy", false));
        Realm realm = Realm.getDefaultInstance();
        NoteDir dir = realm.where(NoteDir.class).equalTo("id", 123L).findFirst();
        assertNotNull("the default folder 123 is seeded", dir);
        Note welcome = realm.where(Note.class).equalTo("id", 1585801347L).findFirst();
        assertNotNull("the welcome note is seeded", welcome);
        assertEquals(123L, welcome.getDirId());
        assertTrue(welcome.isMarkdown());
        // The expected content is the whole md/use_note.md asset read by readAsset, so the welcome
        // note must hold that file unchanged.
        assertEquals(readAsset("md/use_note.md"), welcome.getContent());
        realm.close();

        // getNextStartedActivity removes the intent it returns, so it is read once here and kept.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainViewPagerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("the splash closes behind the main screen", splash.isFinishing());

        // create only: an activity that finishes in onCreate is not started or resumed on a device
        Activity main = Robolectric.buildActivity(MainViewPagerActivity.class, next).create().get();
        assertTrue("the signature check refuses: the main screen closes itself", main.isFinishing());
        // An empty android.R.id.content shows that setContentView was never reached.
        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals("no layout was set", 0, content.getChildCount());
    }

    @Test
    public void consentLinksThePrivacyPolicyToItsPageInTheApp() {
        Activity splash = launch();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg);
        Spanned text = (Spanned) message.getText();
        // Finds the link by where the visible words start: exactly one ClickableSpan must cover
        // the first character of "Privacy Policy".
        int at = text.toString().indexOf("Privacy Policy");
        ClickableSpan[] links = text.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, links.length);
        // Calling onClick directly runs the same handler a tap on the link would, without layout
        // or touch events.
        links[0].onClick(message);

        Intent page = shadowOf(splash).getNextStartedActivity();
        assertNotNull(page);
        assertEquals(OriginalWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://app.example/privacy", page.getStringExtra("url"));
    }

    @Test
    public void refusingConsentEndsTheApp() {
        Activity splash = launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        // tv_exit is the refuse button: the consent flag keeps its default and nothing else is
        // started.
        consent.findViewById(R.id.tv_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        assertFalse(PreferenceUtils.getBoolean2("sp_key_of_is_agree_privacy", false));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void laterStartsAskTheServerForVipAndOpenTheMainScreen() throws Exception {
        // leftDays 0 makes the user a non-VIP, and the body holds no ad ids.
        try (MockWebServer server = serverAnswering("{\"code\":1,\"data\":{\"leftDays\":0}}")) {
            // Consent is already given and this is not the first use, so the splash skips the
            // dialog and seeding and goes to the server.
            PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
            PreferenceUtils.putBoolean2("sp_key_of_is_first_use", false);
            Activity splash = launch();
            Intent next = awaitStarted(splash, server);
            assertNotNull("no ad ids from the server: the splash goes on to the main screen", next);
            assertEquals(MainViewPagerActivity.class.getName(), next.getComponent().getClassName());
            // takeRequest waits up to one second. The path must end in vip/checkVip under the
            // /AndCode/ base.
            RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
            assertNotNull(request);
            assertTrue(request.getPath(), request.getPath().endsWith("vip/checkVip"));
        }
    }

    @Test
    public void onlyShowSplashClosesWithoutOpeningTheMainScreen() throws Exception {
        try (MockWebServer ignored = serverAnswering("{\"code\":1,\"data\":{\"leftDays\":0}}")) {
            PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
            PreferenceUtils.putBoolean2("sp_key_of_is_first_use", false);
            // The onlyShow extra is the one the background return below puts on the splash intent.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), QiDongActivity.class).putExtra("onlyShow", true);
            Activity splash = Robolectric.buildActivity(QiDongActivity.class, intent).setup().get();
            // Polls up to 300 rounds of about 10 ms, roughly three seconds, for the splash to
            // finish on its own.
            for (int i = 0; i < 300 && !splash.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
    }

    @Test
    public void comingBackFromTheBackgroundShowsTheSplashOnlyToNonVip() throws Exception {
        PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
        // bgDelayTime 0 makes even the short time away in backgroundAndReturn long enough to show
        // the splash, and leftDays 0 makes the user a non-VIP.
        try (MockWebServer server = serverAnswering("{\"code\":1,\"data\":{\"leftDays\":0,\"bgDelayTime\":0}}")) {
            Intent next = backgroundAndReturn(server);
            assertNotNull(next);
            assertEquals(QiDongActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("onlyShow", false));
        }
        // Same flow with 30 days left: no splash is started, so backgroundAndReturn returns null
        // once its wait runs out.
        try (MockWebServer server = serverAnswering("{\"code\":1,\"data\":{\"leftDays\":30,\"bgDelayTime\":0}}")) {
            assertNull("a VIP comes back without a splash", backgroundAndReturn(server));
        }
    }

    /** Sends a started screen to the background and brings it back; returns what it started. */
    private static Intent backgroundAndReturn(MockWebServer server) throws Exception {
        // The screen is set up in full, and the launches from its own startup are cleared, so only
        // what the return starts is seen.
        ActivityController<SortRecycleNoteImmersiveActivity> controller =
                Robolectric.buildActivity(SortRecycleNoteImmersiveActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(controller.get()).clearNextStartedActivities();
        controller.pause().stop();
        Thread.sleep(5); // away for longer than the server's bgDelayTime of 0 ms
        controller.restart().start().resume();
        Intent next = awaitStarted(controller.get(), server);
        // Destroys the screen so it does not stay alive into the next call within the same test.
        controller.pause().stop().destroy();
        return next;
    }

    /**
     * Waits (bounded) for the activity to start another one after the server's answer, which
     * comes on an io thread; gives up shortly after the server was asked.
     */
    private static Intent awaitStarted(Activity activity, MockWebServer server) throws Exception {
        // Counts rounds after the server has seen a request. Thirty such rounds of about 10 ms
        // give the reply roughly 0.3 s to lead to a start, within an overall cap of 300 rounds.
        int afterAnswer = 0;
        for (int i = 0; i < 300 && afterAnswer < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The count rises when the request is received, so the countdown begins once the app
            // has asked, whether or not the reply has been handled yet.
            if (server.getRequestCount() > 0) {
                afterAnswer++;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static MockWebServer serverAnswering(String body) throws Exception {
        MockWebServer server = new MockWebServer();
        // A dispatcher gives every request the same body, unlike a queue, so any number of calls
        // during startup all get an answer.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
            }
        });
        server.start();
        // The app adds its endpoint paths after this /AndCode/ base, e.g. vip/checkVip as checked
        // above.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
        return server;
    }

    @After
    public void forgetServer() {
        // Servers are closed by their try-with-resources blocks, so only the property is left to
        // clear.
        System.clearProperty("zznote.server.url");
    }

    private static String readAsset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
