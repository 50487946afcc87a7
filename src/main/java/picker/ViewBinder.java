/*
 * Callback given the inflated custom layout once, so the caller can wire up its own views.
 */
package picker;

import android.view.View;

/**
 * Binds a picker's custom layout once it is inflated (its own buttons and texts).
 */
public interface ViewBinder {
    void bindView(View view);
}
