/*
 * Helpers for Robolectric tests that depend on work done elsewhere. Both of them idle the shadow
 * main looper so that posted callbacks run on the test thread before anything is read or checked.
 */
package me.zhouzhuo810.zznote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Test support: runs the main looper until work on the app's own worker threads is done. */
public final class Waits {

    private Waits() {
    }

    /** Text of the last toast shown (the app's toasts carry their text in a TextView). */
    public static String lastToast() {
        // Idling first lets a toast that was posted to the main looper appear before it is read.
        // Returns null when no toast has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        return view instanceof TextView ? ((TextView) view).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /**
     * Polls done up to 1000 times with a 10 ms sleep between tries, so the wait is bounded at
     * about ten seconds plus the cost of each idle.
     */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle lets a callback posted during the final sleep run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", done.getAsBoolean());
    }
}
