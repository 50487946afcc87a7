/*
 * Drives the pattern lock with synthesized touch events and the main looper's clock. draw finds
 * the lock grid inside a layout looked up by raw id, then strokes the centre of each cell named by
 * a digit. idleFor moves the clock forward so delayed work runs between strokes. The tests compare
 * the stored preference with PasswordCrypto.encode, and read the status text, the finishing state
 * and the result code. The last test chains the settings, verify and set screens: it builds each
 * started intent into a new activity and feeds each result back to the settings screen.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.PasswordCrypto;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.other.PwdVerifyActivity;
import me.zhouzhuo810.zznote.widget.LockController;

/**
 * The app password: set twice on the pattern screen, then checked on the unlock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPasswordTest {

    /**
     * Preference key holding the encoded pattern. Tests write it directly to preset the unlock
     * screen.
     */
    private static final String KEY = "sp_key_of_setting_pswd";

    @Test
    public void twoMatchingPatternsStoreTheHash() {
        SettingPwdActivity activity = Robolectric.buildActivity(SettingPwdActivity.class).setup().get();
        draw(activity, "12369");
        // One second of looper time between the two drawings, so work the screen posted after the
        // first one runs before the second begins.
        idleFor(1000);
        draw(activity, "12369");
        // What is stored is the encoded form of the pattern, never the digits themselves.
        assertEquals(PasswordCrypto.encode("12369"), PreferenceUtils.getString2(KEY));
        idleFor(1000);
        // Finishing and the result are checked only after another second has passed.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void mismatchedConfirmationStoresNothing() {
        SettingPwdActivity activity = Robolectric.buildActivity(SettingPwdActivity.class).setup().get();
        draw(activity, "12369");
        idleFor(1000);
        draw(activity, "14789");
        idleFor(1000);
        // After a mismatch nothing is stored and the screen stays open; the status text shows a
        // message looked up by raw resource id.
        assertNull(PreferenceUtils.getString2(KEY));
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(2131886873), ((TextView) activity.findViewById(2131298193)).getText().toString());
    }

    @Test
    public void tooShortFirstPatternIsRefused() {
        SettingPwdActivity activity = Robolectric.buildActivity(SettingPwdActivity.class).setup().get();
        // Three cells are refused, and the status text changes at once, with no idling needed.
        draw(activity, "123");
        assertEquals(activity.getString(2131886882), ((TextView) activity.findViewById(2131298193)).getText().toString());
        idleFor(1000);
        // After a refusal the screen again takes a first pattern, and the usual two matching draws
        // store it.
        draw(activity, "12369");
        idleFor(1000);
        draw(activity, "12369");
        assertEquals(PasswordCrypto.encode("12369"), PreferenceUtils.getString2(KEY));
    }

    @Test
    public void rightPatternUnlocks() {
        // The encoded pattern is preset so the unlock screen compares the drawing against it.
        PreferenceUtils.putString2(KEY, PasswordCrypto.encode("7415963"));
        PwdVerifyActivity activity = Robolectric.buildActivity(PwdVerifyActivity.class).setup().get();
        draw(activity, "7415963");
        idleFor(1000);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wrongPatternStays() {
        PreferenceUtils.putString2(KEY, PasswordCrypto.encode("7415963"));
        PwdVerifyActivity activity = Robolectric.buildActivity(PwdVerifyActivity.class).setup().get();
        draw(activity, "1235");
        // The status text changes at once on a wrong pattern; after a second the screen is still
        // open and its result is still canceled.
        assertEquals(activity.getString(2131886881), ((TextView) activity.findViewById(2131298193)).getText().toString());
        idleFor(1000);
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void withNoPasswordSetTheDefaultPatternUnlocks() {
        // KEY is not written in this test, and this particular pattern is accepted.
        PwdVerifyActivity activity = Robolectric.buildActivity(PwdVerifyActivity.class).setup().get();
        draw(activity, "1235789");
        idleFor(1000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void changingThePasswordRelocksTheLockedFolders() {
        // Password protection is switched on with an old pattern, and the folder and note below
        // carry that same encoded password.
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_pwd", true);
        PreferenceUtils.putString2(KEY, PasswordCrypto.encode("7415963"));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        NoteDir dir = new NoteDir();
        dir.setId(7L);
        dir.setName("diary");
        dir.setPassword(PasswordCrypto.encode("7415963"));
        realm.insert(dir);
        Note note = new Note();
        note.setId(70L);
        note.setDirId(7L);
        note.setTitle("secret");
        note.setPassword(PasswordCrypto.encode("7415963"));
        realm.insert(note);
        realm.commitTransaction();

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The row lookup comes from SettingRowsTest in the same package.
        SettingRowsTest.row(settings, R.string.scr_change_password).performClick();

        // First the old pattern...
        Intent verify = shadowOf(settings).getNextStartedActivity();
        // The change begins by starting the verify screen for the old pattern.
        assertEquals(PwdVerifyActivity.class.getName(), verify.getComponent().getClassName());
        PwdVerifyActivity verifyScreen = Robolectric.buildActivity(PwdVerifyActivity.class, verify).setup().get();
        draw(verifyScreen, "7415963");
        idleFor(1000);
        // The verify screen's result is handed back to the settings screen, which must then start
        // the set-password screen.
        shadowOf(settings).receiveResult(verify, shadowOf(verifyScreen).getResultCode(), null);

        // ...then the new one, twice.
        Intent change = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingPwdActivity.class.getName(), change.getComponent().getClassName());
        SettingPwdActivity changeScreen = Robolectric.buildActivity(SettingPwdActivity.class, change).setup().get();
        // Four cells are accepted here, where three were refused earlier.
        draw(changeScreen, "3578");
        idleFor(1000);
        draw(changeScreen, "3578");
        idleFor(1000);
        shadowOf(settings).receiveResult(change, shadowOf(changeScreen).getResultCode(), null);

        // Refresh so this test's Realm instance sees writes made through the app's own instance.
        realm.refresh();
        // The locked folder and the locked note both carry the encoding of the new pattern 3578.
        assertEquals(PasswordCrypto.encode("3578"), realm.where(NoteDir.class).equalTo("id", 7L).findFirst().getPassword());
        assertEquals(PasswordCrypto.encode("3578"), realm.where(Note.class).equalTo("id", 70L).findFirst().getPassword());
        // Closes the instance opened at the start of the test.
        realm.close();
    }

    /** Drags a finger over the pattern's cells, in the layout that holds the lock grid. */
    static void draw(Activity activity, String pattern) {
        // If several children are LockController views, the last one wins. If none is, grid stays
        // null and the first getChildAt throws.
        ViewGroup content = activity.findViewById(2131296657);
        LockController grid = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof LockController) {
                grid = (LockController) content.getChildAt(i);
            }
        }
        // One down time is shared by every event, so they all form a single gesture.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < pattern.length(); i++) {
            // The digit '1' maps to child 0 and '9' to child 8. For example, "12369" touches
            // children 0, 1, 2, 5 and 8.
            View cell = grid.getChildAt(pattern.charAt(i) - '1');
            // The cell's position is relative to the grid and the grid's to content. Their sum
            // plus half the cell gives the centre in content coordinates: a grid left of 40, a
            // cell left of 100 and a width of 80 give x = 180.
            float x = grid.getLeft() + cell.getLeft() + cell.getWidth() / 2f;
            float y = grid.getTop() + cell.getTop() + cell.getHeight() / 2f;
            // The first cell gets DOWN and later cells get MOVE. An UP at the last cell's centre
            // then ends the stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(content, down, action, x, y);
            if (i == pattern.length() - 1) {
                touch(content, down, MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    private static void touch(ViewGroup content, long down, int action, float x, float y) {
        // Each event is stamped with the current uptime and has a meta state of 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        content.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatch has returned.
        event.recycle();
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
