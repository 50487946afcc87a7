/*
 * Draws a ring, with a disc that grows with progress and a tick once the disc is large enough.
 * setChecked(checked, animate) changes checked at once and either sets progress straight to 0 or 1
 * or animates it there with a ValueAnimator. Every progress change calls invalidate, and onDraw
 * draws only from progress. Cancelling the animator before starting another, and on detach, keeps
 * only one animation writing progress.
 */
package me.zhouzhuo810.zznote.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import me.zhouzhuo810.zznote.utils.DrawableUtils;

/**
 * Round check box: a grey ring when unchecked, a disc in the theme colour with a white tick when
 * checked. The change can be animated, the disc growing from the centre. Clicks are left to the
 * row it sits in, which sets the state.
 */
public class SmoothCheckBox extends View implements Checkable {

    private static final long ANIM_DURATION = 200;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path();

    /**
     * Changes at once, while progress may still be moving towards it.
     */
    private boolean checked;
    /**
     * 0 shows the unchecked look, 1 the checked one; values between are the animation.
     */
    private float progress;
    /**
     * Holds the running animation, if any, so it can be cancelled.
     */
    private ValueAnimator animator;

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.5f * density);
        ringPaint.setColor(Color.LTGRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(2 * density);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Checkable's setter never animates; only toggle does.
        setChecked(checked, false);
    }

    public void setChecked(boolean checked, boolean animate) {
        // The new animation starts from the current progress, so reversing halfway goes smoothly.
        // For example, unchecking at 0.4 animates from 0.4 to 0.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        boolean changed = this.checked != checked;
        this.checked = checked;
        float target = checked ? 1f : 0f;
        // With no change, or no animation asked for, progress jumps to the target, which also
        // completes a cancelled animation.
        if (animate && changed) {
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(ANIM_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            progress = target;
            invalidate();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke width is subtracted so the ring stays inside the view. For example, 40 px
        // with a 3 px stroke gives radius 17.
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, ringPaint);
        if (progress > 0) {
            // The theme colour is read on every draw, so a theme change shows on the next redraw.
            fillPaint.setColor(DrawableUtils.getThemeIconColor());
            canvas.drawCircle(cx, cy, radius * progress, fillPaint);
            // The tick is drawn once the disc is most of the way out.
            if (progress > 0.6f) {
                tickPath.reset();
                // The tick's points scale with the radius, so it keeps its shape at any size.
                tickPath.moveTo(cx - radius * 0.45f, cy);
                tickPath.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
                tickPath.lineTo(cx + radius * 0.5f, cy - radius * 0.3f);
                canvas.drawPath(tickPath, tickPaint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}
