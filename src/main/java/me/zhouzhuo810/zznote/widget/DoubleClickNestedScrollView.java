/*
 * Wraps NestedScrollView with helpers that share its touch and scroll callbacks.
 * dispatchTouchEvent feeds every event to a gesture detector and tracks whether a finger is down;
 * onScrollChanged reports the start of a scroll and arms a delayed check, which reports the end
 * once the finger is up and the offset has held still. The editor and bottom bar must be handed in
 * through their setters before the cursor and bar handling take effect; until then both fall back
 * to plain NestedScrollView behaviour.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import org.greenrobot.eventbus.EventBus;

import me.zhouzhuo810.zznote.event.DoubleClickEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * Scroll view around the note editor. A double tap posts a DoubleClickEvent (when the read-mode
 * double tap setting is on), it tells a listener when scrolling starts and when it has come to
 * rest, and it keeps the editor's cursor above the bottom tool bar.
 */
public class DoubleClickNestedScrollView extends NestedScrollView {

    /**
     * How long the scroll position must stay the same to count as stopped.
     */
    private static final long STOP_CHECK_DELAY = 100;

    private ScrollStopListener scrollStopListener;
    /**
     * Starts true so the very first scroll reports onScrollStart; onScrollChanged clears it and
     * only stopCheck sets it again.
     */
    private boolean scrollStopped = true;
    /**
     * While true, stopCheck keeps waiting even if the offset has not moved, so a finger resting
     * mid-scroll never counts as stopped.
     */
    private boolean touching = false;
    private int lastCheckedScrollY;

    private FixSelectionEditTextPlus editTextPlus;
    private View bottomBar;

    /**
     * Every scroll change re-posts this check, so it normally runs 100 ms after the last change;
     * e.g. a fling whose last step lands at 480 reports onScrollEnd about 100 ms later, unless a
     * finger is still down, in which case it polls every 100 ms until the finger lifts.
     */
    private final Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            // Still moving, or still held: look again a little later.
            if (touching || lastCheckedScrollY != getScrollY()) {
                lastCheckedScrollY = getScrollY();
                postDelayed(this, STOP_CHECK_DELAY);
                return;
            }
            scrollStopped = true;
            if (scrollStopListener != null) {
                scrollStopListener.onScrollEnd();
            }
        }
    };

    private final GestureDetector gestureDetector;

    public DoubleClickNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The setting is read on each double tap, defaulting to on, so a change takes
                // effect without rebuilding the view; the detector's return value is ignored by
                // dispatchTouchEvent.
                if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_double_click", true)) {
                    EventBus.getDefault().post(new DoubleClickEvent());
                }
                return true;
            }
        });
    }

    public void setOnScrollStopListener(ScrollStopListener scrollStopListener) {
        this.scrollStopListener = scrollStopListener;
    }

    public boolean isScrollStopped() {
        return scrollStopped;
    }

    public void setEditTextPlus(FixSelectionEditTextPlus editTextPlus) {
        this.editTextPlus = editTextPlus;
    }

    public void setBottomBar(View bottomBar) {
        this.bottomBar = bottomBar;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the first change after a stop fires onScrollStart; later changes just push the stop
        // check back.
        if (scrollStopped) {
            scrollStopped = false;
            if (scrollStopListener != null) {
                scrollStopListener.onScrollStart();
            }
        }
        // Removing before posting keeps at most one check pending, so the 100 ms window restarts
        // on every change.
        removeCallbacks(stopCheck);
        lastCheckedScrollY = t;
        postDelayed(stopCheck, STOP_CHECK_DELAY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Gestures are only watched here; scrolling and the editor still get every event.
        gestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Only DOWN starts a hold and only UP or CANCEL end it, so a second finger's pointer
            // events leave the flag unchanged.
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The part of the view hidden by a visible bottom bar does not count as on screen, so the line
     * being typed on is scrolled up above the bar.
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        if (bottomBar != null && bottomBar.getVisibility() == VISIBLE && bottomBar.getHeight() > 0) {
            // Example: with a bar 120 px tall, a cursor line whose bottom sits 50 px above the
            // visible bottom counts as 70 px past it, so the view scrolls about 70 px further. The
            // copy leaves the caller's rect untouched.
            Rect covered = new Rect(rect);
            covered.bottom += bottomBar.getHeight();
            return super.computeScrollDeltaToGetChildRectOnScreen(covered);
        }
        return super.computeScrollDeltaToGetChildRectOnScreen(rect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view got shorter (the keyboard came up): bring the editor's cursor back into view.
        if (editTextPlus != null && oldh > 0 && h < oldh && editTextPlus.hasFocus()) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after the resize is laid out; an editor without a Layout
                    // yet cannot map the cursor to a line, so nothing is done.
                    if (editTextPlus.getLayout() == null) {
                        return;
                    }
                    // getSelectionStart gives -1 when there is no selection, which is clamped to
                    // the first character.
                    int selection = Math.max(0, editTextPlus.getSelectionStart());
                    int line = editTextPlus.getLayout().getLineForOffset(selection);
                    Rect cursor = new Rect();
                    editTextPlus.getLineBounds(line, cursor);
                    // The request travels up to this scroll view, where the bar-aware delta above
                    // decides how far to scroll.
                    editTextPlus.requestRectangleOnScreen(cursor);
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending stop check so it never runs for a detached view.
        removeCallbacks(stopCheck);
        super.onDetachedFromWindow();
    }

    public interface ScrollStopListener {

        void onScrollStart();

        void onScrollEnd();
    }
}
