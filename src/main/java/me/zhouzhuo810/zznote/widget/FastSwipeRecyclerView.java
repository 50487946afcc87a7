/*
 * Draws its thumb in draw after the children, so the thumb sits on top, and positions it from the
 * list's scroll offset on every frame. A scroll listener shows the thumb and a delayed runnable
 * hides it. A press on the thumb, caught in onInterceptTouchEvent or onTouchEvent, switches to a
 * drag mode in which every event scrolls the list to the finger and ancestors are barred from
 * intercepting until the finger lifts. The dragging flag is shared by the hide timer and the touch
 * code, so the thumb cannot vanish mid-drag.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeMenuLayout;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;

/**
 * Swipe-menu list with a fast-scroll thumb at its right edge: the thumb shows while the list
 * scrolls and can be dragged to jump through a long list. A listener hears when such a drag
 * starts and stops, so pull-to-refresh can be held off meanwhile.
 */
public class FastSwipeRecyclerView extends SwipeRecyclerView {

    /**
     * How long the thumb stays after the list stops moving.
     */
    private static final long HIDE_DELAY = 1500;

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumbRect = new RectF();
    private final int thumbWidth;
    private final int thumbHeight;
    /**
     * touchWidth, 24dp, widens the grab area well beyond the 6dp-wide thumb, sideways and above
     * and below it.
     */
    private final int touchWidth;

    private boolean thumbShown = false;
    private boolean dragging = false;
    private OnFastScrollListener onFastScrollListener;

    /**
     * Skipped while dragging; the end of a drag posts it again, so the thumb hides 1.5 s after
     * release.
     */
    private final Runnable hideThumb = new Runnable() {
        @Override
        public void run() {
            if (!dragging) {
                thumbShown = false;
                invalidate();
            }
        }
    };

    public FastSwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = UiUtils.dpToPxInt(6);
        thumbHeight = UiUtils.dpToPxInt(48);
        touchWidth = UiUtils.dpToPxInt(24);
        thumbPaint.setStyle(Paint.Style.FILL);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only lists longer than two screens get the thumb.
                if (dy != 0 && computeVerticalScrollRange() > getHeight() * 2) {
                    // Example: a view 1000 px tall shows the thumb only once the content range
                    // exceeds 2000 px, and a purely horizontal scroll (dy 0) never shows it.
                    showThumb();
                }
            }
        });
    }

    public void setOnFastScrollLister(OnFastScrollListener onFastScrollListener) {
        this.onFastScrollListener = onFastScrollListener;
    }

    /**
     * Closes the swipe menu of this item if it is open.
     */
    public void closeMenu(RecyclerView.ViewHolder holder) {
        // A null holder or an item that is not a SwipeMenuLayout is ignored, and a menu that is
        // already closed is left alone.
        if (holder != null && holder.itemView instanceof SwipeMenuLayout) {
            SwipeMenuLayout menuLayout = (SwipeMenuLayout) holder.itemView;
            if (menuLayout.isMenuOpen()) {
                menuLayout.smoothCloseMenu();
            }
        }
    }

    private void showThumb() {
        thumbShown = true;
        // Each call restarts the 1.5 s countdown, so the thumb hides 1.5 s after the last scroll
        // step.
        removeCallbacks(hideThumb);
        postDelayed(hideThumb, HIDE_DELAY);
        invalidate();
    }

    private void updateThumbRect() {
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        // fraction is how far through its scrollable range the list is; a list that fits (range 0
        // or less) pins the thumb to the top instead of dividing by zero.
        float fraction = range <= 0 ? 0 : computeVerticalScrollOffset() * 1f / range;
        // Example: height 1000, thumb 144 px, range 4000 and offset 1000 give fraction 0.25 and
        // top 856 × 0.25 = 214.
        float top = (getHeight() - thumbHeight) * Math.max(0, Math.min(1, fraction));
        thumbRect.set(getWidth() - thumbWidth, top, getWidth(), top + thumbHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (thumbShown) {
            updateThumbRect();
            // The colour is read on every frame, so a theme change shows at the next redraw.
            thumbPaint.setColor(DrawableUtils.getThemeIconColor());
            float radius = thumbWidth / 2f;
            canvas.drawRoundRect(thumbRect, radius, radius, thumbPaint);
        }
    }

    private boolean isOnThumb(MotionEvent e) {
        // Recomputed because the list may have moved since the last draw; thumbShown is checked so
        // a hidden thumb cannot be grabbed.
        updateThumbRect();
        return thumbShown && e.getX() >= getWidth() - touchWidth
                && e.getY() >= thumbRect.top - touchWidth && e.getY() <= thumbRect.bottom + touchWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && isOnThumb(e)) {
            startDragging();
            // Returning true on the down takes the gesture from item views and their swipe menus,
            // so the rest of it reaches onTouchEvent with dragging already set.
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // A down that gets here without having started a drag in onInterceptTouchEvent goes
        // through the same thumb test.
        if (!dragging && e.getActionMasked() == MotionEvent.ACTION_DOWN && isOnThumb(e)) {
            startDragging();
        }
        if (dragging) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    scrollToFraction(e.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    // startDragging cancelled the hide timer, so it is re-posted here; dragging is
                    // already false when it runs.
                    postDelayed(hideThumb, HIDE_DELAY);
                    if (onFastScrollListener != null) {
                        onFastScrollListener.onStop();
                    }
                    return true;
                default:
                    // Every other action is swallowed while dragging, so RecyclerView's own
                    // scrolling and flinging never act during a drag.
                    return true;
            }
        }
        return super.onTouchEvent(e);
    }

    private void startDragging() {
        dragging = true;
        // Stops any running fling so it does not keep moving the list against the finger.
        stopScroll();
        removeCallbacks(hideThumb);
        if (getParent() != null) {
            // Keeps ancestors from taking over the gesture until the UP or CANCEL branch releases
            // them.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (onFastScrollListener != null) {
            onFastScrollListener.onStart();
        }
    }

    /**
     * Scrolls so that the thumb's centre follows the finger.
     */
    private void scrollToFraction(float y) {
        // Example: height 1000, thumb 144, finger at y 572 gives (572 − 72) / 856 ≈ 0.584; with
        // range 4000 the target offset is 2336, and scrollBy moves by its difference from the
        // current offset. Math.max(1, …) avoids a zero or negative divisor when the view is no
        // taller than the thumb.
        float fraction = (y - thumbHeight / 2f) / Math.max(1, getHeight() - thumbHeight);
        fraction = Math.max(0, Math.min(1, fraction));
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        int target = (int) (range * fraction);
        scrollBy(0, target - computeVerticalScrollOffset());
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels a pending hide so it does not run after detach.
        removeCallbacks(hideThumb);
        super.onDetachedFromWindow();
    }

    public interface OnFastScrollListener {

        void onStart();

        void onStop();
    }
}
