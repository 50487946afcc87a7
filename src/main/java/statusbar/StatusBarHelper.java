/*
 * Wraps an activity so its status-bar icon appearance can be set through chained calls. Each call
 * builds a WindowInsetsControllerCompat from the activity's window and decor view.
 */
package statusbar;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Status-bar helper of an activity.
 */
public final class StatusBarHelper {

    private final Activity activity;

    private StatusBarHelper(Activity activity) {
        this.activity = activity;
    }

    public static StatusBarHelper with(Activity activity) {
        return new StatusBarHelper(activity);
    }

    /**
     * Dark status-bar icons (for a light bar) when true, light icons when false.
     */
    public StatusBarHelper setLightStatusBar(boolean light) {
        Window window = activity.getWindow();
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(light);
        // Returns the same helper so further settings can be chained.
        return this;
    }
}
