/*
 * A single shared instance that callers feed from their activity lifecycle and touch hooks. It
 * keeps the live activities, the one currently resumed, and the time of the latest finger-down.
 * Resume and pause are logged under a fixed tag.
 */
package tracker;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities: which are alive, which one is in front, and when the user last
 * touched the screen. Page changes are written to Logcat; nothing is sent.
 */
public final class ActivityTracker {

    private static final String TAG = "ZzNotePage";
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private final List<Activity> activities = new ArrayList<>();
    /**
     * Cleared only when the same activity pauses or is destroyed, so a late pause of an older
     * activity does not clear a newer one that has already resumed.
     */
    private Activity resumed;
    /**
     * Milliseconds since boot from elapsedRealtime, unaffected by wall-clock changes; 0 until the
     * first touch.
     */
    private long lastTouchTime;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void onCreate(Activity activity) {
        // Calling onCreate twice for the same activity adds it twice, and each onDestroy removes
        // one entry.
        activities.add(activity);
    }

    public void onResume(Activity activity) {
        resumed = activity;
        Log.d(TAG, "enter " + activity.getClass().getSimpleName());
    }

    public void onPause(Activity activity) {
        if (resumed == activity) {
            resumed = null;
        }
        Log.d(TAG, "leave " + activity.getClass().getSimpleName());
    }

    public void onDestroy(Activity activity) {
        activities.remove(activity);
        if (resumed == activity) {
            resumed = null;
        }
    }

    public void onTouchEvent(Activity activity, MotionEvent event) {
        // Only finger-down counts, so a long drag records the time it started.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchTime = SystemClock.elapsedRealtime();
        }
    }
}
