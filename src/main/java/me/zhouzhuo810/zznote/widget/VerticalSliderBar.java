/*
 * A draggable fast-scroll thumb drawn beside a DoubleClickNestedScrollView. bindScrollView wires
 * both directions. Scroll changes call onScrolled, which shows the bar only for content taller
 * than twice the visible height and maps scrollY to a thumb offset. Dragging the thumb reports a
 * fraction through ScrollListener, which is turned back into scrollTo. After activity, startFade
 * runs a delayed alpha animation from 0.5 to 0 and then hides the view, while resetFade cancels it
 * and restores 0.5. The preference-backed enabled flag gates drawing, touch and fading, and
 * detached stops later posted work from fading.
 */
package me.zhouzhuo810.zznote.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

public class VerticalSliderBar extends View {

    /**
     * True only between an ACTION_DOWN that hit the thumb and the next UP or CANCEL.
     */
    private boolean dragging = false;
    /**
     * Gap between the thumb's top and the finger at ACTION_DOWN, so the thumb keeps that grip
     * point while moving. For example, a thumb at 200 touched at 230 gives 30.
     */
    private float dragOffset;
    /**
     * Top of the thumb in view pixels. onScrolled sets it, and drawThumb and isThumbHit read it.
     */
    private float thumbOffset;
    private Drawable thumbDrawable;
    private Paint paint;
    /**
     * Zero means not yet computed. updateThumbHeight fills it in once.
     */
    private int thumbHeight;
    private ScrollListener scrollListener;
    /**
     * Mirrors the slide-bar preference. Package-visible so ScrollStateListener can check it.
     */
    boolean enabled;

    public VerticalSliderBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Created lazily by startFade and set to null on detach.
     */
    ValueAnimator fadeAnimator;

    /**
     * 取消渐变
     */
    final void resetFade() {
        if (fadeAnimator != null && fadeAnimator.isStarted()) {
            fadeAnimator.cancel();
        }
        // Cancelling a started animator also runs the listener's cancel and end callbacks, which
        // restore 0.5. Setting it here covers the case with no animator.
        setAlpha(0.5f);
    }

    /**
     * Only ever set to true, in onDetachedFromWindow.
     */
    boolean detached;

    /**
     * 开始渐变
     */
    final void startFade() {
        // While disabled, any running fade is stopped and no new one starts.
        if (!enabled) {
            if (fadeAnimator != null && fadeAnimator.isRunning()) {
                fadeAnimator.cancel();
            }
            return;
        }
        // The fade waits 1500 ms, then animates alpha from 0.5 to 0 over 600 ms.
        if (fadeAnimator == null) {
            fadeAnimator = new ValueAnimator();
            fadeAnimator.setDuration(600);
            fadeAnimator.setFloatValues(0.5f, 0);
            fadeAnimator.setStartDelay(1500);
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setAlpha((float) animation.getAnimatedValue());
                }
            });
            fadeAnimator.addListener(new AnimatorListenerAdapter() {
                // Animator calls onAnimationEnd after onAnimationCancel as well, so this flag
                // tells a cancel apart from a natural finish.
                private boolean canceled;

                @Override
                public void onAnimationCancel(Animator animator) {
                    super.onAnimationCancel(animator);
                    canceled = true;
                    setAlpha(0.5f);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    // Only a completed fade hides the bar. Alpha goes back to 0.5 either way, so
                    // the next show starts half-transparent.
                    if (!canceled) {
                        VerticalSliderBar.this.setVisibility(GONE);
                    }
                    canceled = false;
                    setAlpha(0.5f);
                }
            });
        }
        // Restarting from the beginning pushes the hide back by the full delay on every call.
        if (fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
        }
        fadeAnimator.start();
    }

    private void drawThumb(Canvas canvas) {
        int w = getWidth();
        updateThumbHeight(w);
        // Bounds sit at the origin, and the canvas translation places the thumb at thumbOffset.
        getDrawable().setBounds(0, 0, w, thumbHeight);
        canvas.translate(0, thumbOffset);
        getDrawable().draw(canvas);
    }

    private void initView(Context context) {
        enabled = PreferenceUtils.getBoolean2("sp_key_of_edit_slide_bar_enable", true);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(FontThemeUtils.isNightMode() ? Color.WHITE : Color.GRAY);
        setAlpha(0.5f);
        // Hidden until onScrolled finds content long enough to need the bar.
        setVisibility(GONE);

        thumbDrawable = ResourceUtils.getDrawable(R.drawable.shape_solid_gray_card_12);
    }

    private boolean isThumbHit(float x, float y) {
        int w = getWidth();
        updateThumbHeight(w);
        // The hit area is the thumb's full-width band at its current offset.
        RectF rect = new RectF(0, thumbOffset, w, thumbOffset + thumbHeight);
        return rect.contains(x, y);
    }

    // thumb height follows the drawable's aspect ratio at the given width
    private void updateThumbHeight(int w) {
        // Computed only once, so a later width change keeps the first height. A zero width gives 0
        // and is retried on the next call. For example, a 24x96 drawable at width 30 gives per
        // 0.25 and height 120.
        if (thumbHeight == 0) {
            float per = getDrawable().getIntrinsicWidth() * 1.0f / getDrawable().getIntrinsicHeight();
            thumbHeight = (int) (w / per + 0.5f);
        }
    }

    public void bindScrollView(final DoubleClickNestedScrollView scrollView) {
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // When disabled, the native vertical scrollbar is turned back on and the thumb is
                // left alone.
                if (!enabled) {
                    scrollView.setVerticalScrollBarEnabled(true);
                    return;
                }
                onScrolled(scrollView, scrollY);
            }
        });
        scrollView.setOnScrollStopListener(new ScrollStateListener(this, scrollView));

        setOnScrollListener(new ScrollListener() {
            @Override
            public void onScroll(float per) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect rect = new Rect();
                        scrollView.getGlobalVisibleRect(rect);
                        int height = rect.height();
                        View inner = scrollView.getChildAt(0);
                        int scrollHeight = inner.getBottom();
                        // The scroll range is content bottom minus visible height, or the full
                        // content height when the content fits. For example, content 3000 against
                        // visible 1000 gives move 2000, so per 0.5 scrolls to 1000.
                        int move = scrollHeight;
                        if (scrollHeight > height) {
                            move = scrollHeight - height;
                        }

                        // Adding 0.5 before the int cast rounds to the nearest pixel.
                        scrollView.scrollTo(0, (int) (move * per + 0.5f));
                    }
                });
            }
        });
    }

    /**
     * Recreated on demand because onDetachedFromWindow clears the field.
     */
    public Drawable getDrawable() {
        if (thumbDrawable == null) {
            thumbDrawable = ResourceUtils.getDrawable(R.drawable.shape_solid_gray_card_12);
        }
        return thumbDrawable;
    }

    public void onScrolled(DoubleClickNestedScrollView scrollView, int scrollY) {
        // Every scroll cancels any pending fade and restores alpha 0.5.
        resetFade();
        Rect rect = new Rect();
        scrollView.getGlobalVisibleRect(rect);
        int height = rect.height();
        View inner = scrollView.getChildAt(0);
        int scrollHeight = inner.getBottom();
        int move = scrollHeight;
        if (scrollHeight > height) {
            move = scrollHeight - height;
        }
        scrollView.setHorizontalScrollBarEnabled(false);
        // When the scroll view reports it has stopped, the bar is hidden, but the thumb offset
        // below is still updated.
        if (scrollView.isScrollStopped()) {
            this.setVisibility(GONE);
        } else if (scrollHeight > 2 * height) {
            scrollView.setVerticalScrollBarEnabled(false);
            if (this.getVisibility() == GONE) {
                this.setVisibility(VISIBLE);
            }

            // Before the first measure there is no track height to map onto, so the offset update
            // is skipped.
            if (getMeasuredHeight() == 0) {
                return;
            }
        } else {
            scrollView.setVerticalScrollBarEnabled(true);
            if (this.getVisibility() == VISIBLE) {
                this.setVisibility(GONE);
            }
        }

        // The fraction of the scroll range is mapped onto the track left below the thumb. For
        // example, scrollY 500 of move 2000, with an 880 px track after a 120 px thumb, gives
        // offset 0.25 * 880 = 220.
        float per = scrollY * 1.0f / move;
        updateThumbHeight(getWidth());
        float thumbOffset = per * (getMeasuredHeight() - thumbHeight);
        // An offset outside the track leaves the thumb where it was.
        if (thumbOffset < 0 || thumbOffset > getMeasuredHeight() - thumbHeight) {
            return;
        }

        this.thumbOffset = thumbOffset;
        invalidate();
    }

    /**
     * 根据主题刷新颜色
     */
    public void refreshColor() {
        paint.setColor(FontThemeUtils.isNightMode() ? Color.WHITE : Color.GRAY);
        invalidate();
    }

    public void refreshEnabled() {
        // onDraw, onTouchEvent and startFade read the reloaded value from the next call on.
        enabled = PreferenceUtils.getBoolean2("sp_key_of_edit_slide_bar_enable", true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Marked first so a posted ScrollSyncTask and the touch release no longer start fades. The
        // animator and drawable are released and recreated lazily if used again.
        detached = true;
        resetFade();
        fadeAnimator = null;
        super.onDetachedFromWindow();
        thumbDrawable = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled) {
            return;
        }
        drawThumb(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return super.onTouchEvent(event);
        }
        // A hidden bar passes touches to View's default handling.
        if (getVisibility() != VISIBLE) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                resetFade();
                // Only a touch on the thumb starts a drag, and alpha rises to 0.8 while it is
                // held.
                if (isThumbHit(x, y)) {
                    dragging = true;
                    dragOffset = y - thumbOffset;
                    setAlpha(0.8f);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                updateThumbHeight(getWidth());
                // max is how far the thumb's top can travel. Moves that would put it outside [0,
                // max) report nothing.
                int max = getMeasuredHeight() - thumbHeight;
                float offset = y - dragOffset;
                if (dragging && offset >= 0 && offset < (max)) {
                    if (scrollListener != null) {
                        float per = offset / (max);
                        // Fractions below 0.01 snap to 0 so a drag near the top reaches the very
                        // start.
                        if (per < 0.01f) {
                            per = 0;
                        } else if (per > 0.998f) {
                            per = 100;
                        }
                        scrollListener.onScroll(per);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Release restores alpha and restarts the delayed fade unless the view is
                // detached.
                dragging = false;
                setAlpha(0.5f);
                resetFade();
                if (!detached) {
                    startFade();
                }
                break;
            }
        }
        // Returning false for a down that missed the thumb means the rest of that gesture is not
        // delivered here.
        return dragging;
    }

    public void setOnScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Receives the drag position as a fraction of the thumb's travel. bindScrollView turns it into
     * a scroll offset.
     */
    public interface ScrollListener {
        void onScroll(float per);
    }
}
