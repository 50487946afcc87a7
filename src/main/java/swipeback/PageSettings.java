/*
 * Holds one activity's swipe-back options behind chainable setters. SwipeBackLayout reads the
 * package-private fields directly on every touch, so a change takes effect on the next gesture.
 * attach wraps the activity's content in a SwipeBackLayout at most once.
 */
package swipeback;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-back settings of one activity's page.
 */
public class PageSettings {

    final Activity activity;
    final List<SwipeListener> listeners = new ArrayList<>();
    boolean enabled = true;
    /**
     * With 0.1, a swipe on a 1080-pixel-wide page must start in the leftmost 108 pixels.
     */
    float edgePercent = 0.1f;
    float sensitivity = 1f;
    /**
     * An ARGB colour: black at alpha 0x99, which SwipeBackLayout fades out as the page slides.
     */
    int scrimColor = 0x99000000;
    /** Screen rows (raw y) in which a swipe may start; bottom < 0 means no limit. */
    int touchTop;
    /**
     * The default of -1 leaves the lower bound open, and touchTop defaults to 0, so by default a
     * swipe may start at any height.
     */
    int touchBottom = -1;
    /**
     * Null until attach succeeds; afterwards it also makes a repeated attach do nothing.
     */
    private SwipeBackLayout layout;

    PageSettings(Activity activity) {
        this.activity = activity;
    }

    public PageSettings setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Width of the left edge that starts a swipe, as a part of the page width.
     */
    public PageSettings setEdgePercent(float edgePercent) {
        this.edgePercent = edgePercent;
        return this;
    }

    /**
     * 0..1: the higher, the shorter the drag that starts the swipe.
     */
    public PageSettings setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
        return this;
    }

    /**
     * Colour shown over the uncovered area while the page is dragged.
     */
    public PageSettings setScrimColor(int scrimColor) {
        this.scrimColor = scrimColor;
        return this;
    }

    public PageSettings addListener(SwipeListener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * A swipe starts only from a touch between these screen rows (raw y, in pixels).
     */
    public PageSettings setTouchRange(int top, int bottom) {
        touchTop = top;
        touchBottom = bottom;
        return this;
    }

    void attach() {
        if (layout != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Without a child there is no content to wrap, and nothing is attached yet, so a later
        // call can still succeed.
        if (decor.getChildCount() == 0) {
            return;
        }
        View content = decor.getChildAt(0);
        // A view can have only one parent, so the content must leave the decor before the layout
        // can adopt it.
        decor.removeView(content);
        layout = new SwipeBackLayout(activity, this);
        layout.addView(content);
        // Index 0 puts the layout where the content was, below any other children of the decor.
        decor.addView(layout, 0);
    }
}
