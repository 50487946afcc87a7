/*
 * Slides the wrapped content to the right as a drag from the left edge follows the finger, and
 * finishes the activity when the page is released far or fast enough. On ACTION_DOWN,
 * onInterceptTouchEvent records the start and decides whether the touch is tracked. checkDragStart
 * then turns a tracked touch into a drag, from either the intercept path or onTouchEvent. Once
 * dragging, events go to onTouchEvent, which moves the content through moveTo and on release
 * animates it out or back through settle. dispatchDraw paints a fading scrim over the uncovered
 * strip, using the shared offset field.
 */
package swipeback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds an activity's content and slides it right while it is dragged from the left edge.
 */
@SuppressLint("ViewConstructor")
class SwipeBackLayout extends FrameLayout {

    /** Part of the width past which a released drag closes the page. */
    private static final float CLOSE_FRACTION = 0.3f;

    private final PageSettings page;
    private final int touchSlop;
    private final int minFlingVelocity;
    private float downX;
    private float downY;
    /**
     * True while a touch that began in the allowed zone may still turn into a drag.
     */
    private boolean tracking;
    private boolean dragging;
    /**
     * Current translation of the content in pixels, kept between 0 and the width.
     */
    private float offset;
    private VelocityTracker velocityTracker;

    SwipeBackLayout(android.content.Context context, PageSettings page) {
        super(context);
        this.page = page;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Eight times the system minimum, so a gentle flick does not close the page; with a system
        // minimum of 50 px/s a release would need more than 400 px/s.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
        setWillNotDraw(false);
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            // x is local to this layout, but the touch range compares raw screen y. With width
            // 1080 and edgePercent 0.1, a touch at x = 100 is tracked and one at x = 120 is not.
            tracking = page.enabled && content() != null
                    && downX <= getWidth() * page.edgePercent
                    && ev.getRawY() >= page.touchTop
                    && (page.touchBottom < 0 || ev.getRawY() <= page.touchBottom);
            // Never intercepts the down event, so children still receive the touch and can handle
            // taps.
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkDragStart(ev);
        }
        // Once this returns true, the framework sends the children ACTION_CANCEL and routes the
        // rest of the gesture to onTouchEvent.
        return dragging;
    }

    /**
     * Starts the drag once a tracked touch has moved right past the slop, more than vertically.
     */
    private void checkDragStart(MotionEvent ev) {
        if (!tracking || dragging) {
            return;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // A lower sensitivity lengthens the slop: touchSlop 24 becomes 48 at sensitivity 0.5. The
        // 0.01 floor prevents division by zero or by a negative value, capping the slop at 100
        // times touchSlop.
        float slop = touchSlop / Math.max(page.sensitivity, 0.01f);
        // Only rightward movement counts, and it must beat both the slop and the vertical
        // distance; dx 30 with dy 10 starts a drag once the slop is 24.
        if (dx > slop && dx > Math.abs(dy)) {
            startDrag(ev);
        } else if (Math.abs(dy) > slop) {
            // A mostly vertical move beyond the slop gives up on this gesture, so scrolling
            // children keep it.
            tracking = false;
        }
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        // Rebasing downX to the current x makes the page start from offset 0 instead of jumping by
        // the slop.
        downX = ev.getX();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // The tracker is reused across gestures, so samples from the previous drag are cleared.
        velocityTracker.clear();
        for (SwipeListener listener : page.listeners) {
            listener.onEdgeTouch();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This is reached when no child took the down event; returning tracking for it keeps this
        // view receiving the gesture so it can still become a drag.
        if (!dragging) {
            // No child took the touch: follow it here until it turns into a drag.
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                checkDragStart(ev);
            }
            if (!dragging) {
                return tracking;
            }
        }
        // velocityTracker is non-null here, because dragging becomes true only in startDrag, which
        // obtains it.
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Clamped at 0, so moving left of the drag start leaves the page at rest instead
                // of shifting it left.
                moveTo(Math.max(0, ev.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give pixels per second, the unit of minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                dragging = false;
                tracking = false;
                // A cancel always slides back. An up closes when the offset passes 30% of the
                // width (324 of 1080) or the rightward velocity exceeds minFlingVelocity.
                boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (offset > getWidth() * CLOSE_FRACTION || velocity > minFlingVelocity);
                settle(close);
                return true;
            default:
                return true;
        }
    }

    private void moveTo(float x) {
        View content = content();
        if (content == null) {
            return;
        }
        // Clamps the offset to the width. Half of 1080 gives offset 540 and fraction 0.5; a zero
        // width reports fraction 0 instead of dividing by zero.
        offset = Math.min(x, getWidth());
        content.setTranslationX(offset);
        // Redraws so dispatchDraw updates the scrim for the new offset.
        invalidate();
        float fraction = getWidth() == 0 ? 0 : offset / getWidth();
        for (SwipeListener listener : page.listeners) {
            listener.onScroll(fraction, (int) offset);
        }
    }

    private void settle(final boolean close) {
        // Runs for 200 ms from the current offset to the full width or to 0, calling moveTo on
        // every frame so listeners follow the motion.
        ValueAnimator animator = ValueAnimator.ofFloat(offset, close ? getWidth() : 0);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> moveTo((Float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The isFinishing check keeps a second close from notifying listeners and
                // finishing again. The zero transition suppresses the system exit animation, since
                // the page has already slid out.
                if (close && !page.activity.isFinishing()) {
                    for (SwipeListener listener : page.listeners) {
                        listener.onScrollToClose();
                    }
                    page.activity.finish();
                    page.activity.overridePendingTransition(0, 0);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int alpha = Color.alpha(page.scrimColor);
        if (offset > 0 && alpha > 0 && getWidth() > 0) {
            // Alpha fades linearly with the offset: alpha 153 at offset 540 of 1080 becomes 76.
            // The clip limits the scrim to the strip left of the content.
            int scaled = (int) (alpha * (1 - offset / getWidth()));
            canvas.save();
            canvas.clipRect(0, 0, offset, getHeight());
            // Rebuilds the colour with the scaled alpha in the top byte and the original RGB below
            // it.
            canvas.drawColor((scaled << 24) | (page.scrimColor & 0x00FFFFFF));
            canvas.restore();
        }
    }
}
