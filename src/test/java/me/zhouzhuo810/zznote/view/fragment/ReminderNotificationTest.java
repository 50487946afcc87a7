/*
 * Robolectric tests for the status bar reminder that is picked from the note list's reminder
 * dialog. Setup starts a mock server that answers 404, creates a minimal BaseActivity host without
 * making it visible and adds a NoteListFragment to its content view. pinToStatusBar calls
 * addAlarmHint for the note with MyApplication.DEFAULT_NOTE_ID and taps the second row of the
 * choice dialog after checking its label. The tests then inspect the shadow NotificationManager,
 * the started intents and the note's hint flag in Realm. The tests never insert that note; they
 * read it from Realm as it stands.
 */
package me.zhouzhuo810.zznote.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A note's reminder in the status bar, chosen from the note list's reminder dialog. */
@RunWith(RobolectricTestRunner.class)
public class ReminderNotificationTest {

    /** Test-only screen holding the note list the way the main screen does. */
    public static class Host extends BaseActivity {
        /**
         * All hooks are empty, so the host adds no views or behaviour of its own and the fragment
         * is placed in android.R.id.content.
         */
        @Override
        protected void onSwipeBack() {
        }

        @Override
        public int getLayoutId() {
            return 0;
        }

        @Override
        public void initView(Bundle savedInstanceState) {
        }

        @Override
        public void initData() {
        }

        @Override
        public void initEvent() {
        }
    }

    /**
     * Also serves as the notification id, narrowed to int when the notification is looked up.
     */
    private static final long NOTE_ID = MyApplication.DEFAULT_NOTE_ID;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records what is posted and can switch notifications
     * off.
     */
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private MockWebServer server;
    private NoteListFragment fragment;

    @Before
    public void showNoteList() throws Exception {
        // The list asks the app server for messages; here that server answers nothing.
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        // Binds to the loopback address on port 0, so the system picks a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("zznote.server.url", server.url("/").toString());

        // A returning user: no first-visit guide over the list.
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_home_page", false);
        // The screen is not made visible: the list rows are not laid out, only the dialog is.
        Host host = Robolectric.buildActivity(Host.class).create().start().resume().get();
        fragment = new NoteListFragment();
        // commitNow attaches the fragment synchronously, so its views exist before the looper is
        // idled.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs the main-looper work that the fragment queued on start, so the list has settled
        // before a test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    /** Note menu > reminder: the choice dialog, then "Pin to status bar". */
    private void pinToStatusBar() {
        // Opens the reminder choice dialog for the note.
        fragment.addAlarmHint(NOTE_ID, "Welcome");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView choices = dialog.findViewById(R.id.rv);
        // Checks the label at position 1 before tapping it, so a reordered menu fails here instead
        // of at a later assertion.
        assertEquals(app.getString(R.string.add_as_status_notification),
                ((TextView) choices.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        choices.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs the work queued by the tap, which posts the notification or shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusBarReminderIsPostedOnChannelZzNoteAndOpensTheNote() throws Exception {
        pinToStatusBar();

        Notification notification = shadowOf(manager).getNotification((int) NOTE_ID);
        assertNotNull(notification);
        // Posted on channel "ZzNote", and the assertion that follows checks that this channel
        // exists in the manager.
        assertEquals("ZzNote", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("ZzNote"));
        Realm realm = Realm.getDefaultInstance();
        realm.refresh();
        Note note = realm.where(Note.class).equalTo("id", NOTE_ID).findFirst();
        // The notification's text is the note's preview content.
        assertEquals(note.getPreviewContent(), shadowOf(notification).getContentText().toString());
        assertTrue(note.isHint());

        // Fires the pending intent; Robolectric records the activity it starts on the application.
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SpanPicWordDetailImmersiveActivity.class.getName(), open.getComponent().getClassName());
        // The note's id travels in the "noteId" extra; 0 is the default when the extra is absent.
        assertEquals(NOTE_ID, open.getLongExtra("noteId", 0L));
    }

    @Test
    public void withNotificationsOffTheUserIsSentToTheSettingsInstead() {
        // With notifications off, nothing may be posted.
        shadowOf(manager).setNotificationsEnabled(false);
        pinToStatusBar();

        assertEquals(0, shadowOf(manager).size());
        assertEquals(app.getString(R.string.please_open_notification_permission),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // The user is sent to the app's notification settings screen.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Realm realm = Realm.getDefaultInstance();
        realm.refresh();
        // The hint flag stays false, since no notification was posted.
        assertFalse(realm.where(Note.class).equalTo("id", NOTE_ID).findFirst().isHint());
    }
}
