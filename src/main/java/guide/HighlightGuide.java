/*
 * Builds a guide overlay on the activity's content frame. Each addHighLight call records a target
 * rectangle in that frame's coordinates and asks a GuidePositionCalculator for its tip margins;
 * show() then adds a full-size MaskView. The mask paints a dark layer, punches a hole for each
 * visible step with that step's LightShape, and lays the inflated tip layouts over it. In step
 * mode only the step at index current is visible and next() advances it; otherwise all steps show
 * together and next() removes the guide. Positions are computed when a step is added, so targets
 * must be laid out by then, and later moves are not followed.
 */
package guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import guideconfig.GuideConfig;
import guideposition.GuidePositionCalculator;

/**
 * Highlight guide: a dark mask over the activity's content with holes over target views, each
 * with a tip layout placed beside it. Steps are shown all at once, or one after another when
 * enableNext is set.
 */
public class HighlightGuide {

    private static final int MASK_COLOR = 0xCC000000;

    private final Context context;
    private final ViewGroup anchor;
    private final List<ViewPosInfo> steps = new ArrayList<>();
    private boolean autoRemove = true;
    private boolean intercept = true;
    private boolean nextMode;
    private GuideConfig.OnGuideDismissListener removeCallback;
    private GuideConfig.OnGuideTapListener clickCallback;
    private GuideConfig.OnGuideNextListener nextListener;
    private GuideConfig.OnGuideLayoutListener layoutListener;
    private MaskView maskView;
    /**
     * Index of the shown step in step mode. show() resets it to 0, and remove() leaves it as it
     * is.
     */
    private int current;

    public HighlightGuide(Context context) {
        this.context = context;
        Context c = context;
        // Unwraps context wrappers until it reaches an Activity. The context passed in must be or
        // wrap an Activity, as the cast below assumes.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        anchor = ((Activity) c).findViewById(android.R.id.content);
    }

    /**
     * Whether a tap on the mask removes the guide.
     */
    public HighlightGuide autoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    /**
     * Whether the mask takes the taps (and reports them), or lets them through.
     */
    public HighlightGuide intercept(boolean intercept) {
        this.intercept = intercept;
        return this;
    }

    /**
     * Shows the steps one at a time; next() moves on.
     */
    public HighlightGuide enableNext() {
        nextMode = true;
        return this;
    }

    public HighlightGuide setOnRemoveCallback(GuideConfig.OnGuideDismissListener listener) {
        removeCallback = listener;
        return this;
    }

    public HighlightGuide setClickCallback(GuideConfig.OnGuideTapListener listener) {
        clickCallback = listener;
        return this;
    }

    public HighlightGuide setOnNextListener(GuideConfig.OnGuideNextListener listener) {
        nextListener = listener;
        return this;
    }

    public HighlightGuide setOnLayoutListener(GuideConfig.OnGuideLayoutListener listener) {
        layoutListener = listener;
        return this;
    }

    /**
     * Adds a step: the target is lit through the shape and the tip layout is placed where the
     * calculator says. A target that is missing or not laid out adds no step.
     */
    public HighlightGuide addHighLight(View target, int layoutId, GuidePositionCalculator calculator, LightShape shape) {
        // Without a target or a content frame there is nothing to measure, so no step is added.
        if (target == null || anchor == null) {
            return this;
        }
        int[] anchorLocation = new int[2];
        int[] targetLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        target.getLocationInWindow(targetLocation);
        // Window positions are subtracted so the rectangle is in the content frame's coordinates.
        // A frame at (0, 100) and an 80 by 40 target at (20, 300) give (20, 200, 100, 240).
        float left = targetLocation[0] - anchorLocation[0];
        float top = targetLocation[1] - anchorLocation[1];
        RectF rect = new RectF(left, top, left + target.getWidth(), top + target.getHeight());
        // An empty rectangle (zero width or height) means the target has no size yet.
        if (rect.isEmpty()) {
            return this;
        }
        ViewPosInfo info = new ViewPosInfo();
        info.layoutId = layoutId;
        info.view = target;
        info.rectF = rect;
        info.shape = shape;
        // Passes the space right of and below the target. A 1080 by 2000 frame with the rectangle
        // above gives 980 and 1760.
        calculator.getPosition(anchor.getWidth() - rect.right, anchor.getHeight() - rect.bottom, rect, info.position);
        steps.add(info);
        return this;
    }

    public void show() {
        // Only one mask exists at a time; a second show() while showing does nothing.
        if (maskView != null || anchor == null) {
            return;
        }
        current = 0;
        maskView = new MaskView(context);
        // Without interception no click listener is set. The mask then stays non-clickable, and
        // taps reach the views beneath.
        if (intercept) {
            maskView.setOnClickListener(v -> {
                // Removal happens before the tap callback, so the remove listener fires first and
                // the tap listener sees isShowing() false.
                if (autoRemove) {
                    remove();
                }
                if (clickCallback != null) {
                    clickCallback.onClick();
                }
            });
        }
        anchor.addView(maskView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showTips();
    }

    /**
     * Moves on to the next step, or removes the guide after the last one.
     */
    public void next() {
        if (maskView == null) {
            return;
        }
        // With three steps, next() goes from 0 to 1 to 2, and the following call removes the
        // guide. Without step mode the first call removes it.
        if (nextMode && current < steps.size() - 1) {
            current++;
            showTips();
            if (nextListener != null) {
                nextListener.onNext(this);
            }
        } else {
            remove();
        }
    }

    public void remove() {
        if (maskView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) maskView.getParent();
        if (parent != null) {
            parent.removeView(maskView);
        }
        // Cleared before the callback so that the listener can call show() again and get a new
        // mask.
        maskView = null;
        if (removeCallback != null) {
            removeCallback.onRemove();
        }
    }

    public boolean isShowing() {
        return maskView != null;
    }

    /**
     * Whether the guide goes step by step and a step follows the current one.
     */
    public boolean isNext() {
        return nextMode && maskView != null && current < steps.size() - 1;
    }

    /**
     * The step being shown (the first one when all are shown), or null when there is none.
     */
    public ViewPosInfo getCurrentViewPosInfo() {
        return current < steps.size() ? steps.get(current) : null;
    }

    /**
     * In all-at-once mode the live steps list is returned. In step mode the result is a one-item
     * list, or an empty one when current is past the end.
     */
    private List<ViewPosInfo> visibleSteps() {
        if (!nextMode) {
            return steps;
        }
        List<ViewPosInfo> visible = new ArrayList<>();
        if (current < steps.size()) {
            visible.add(steps.get(current));
        }
        return visible;
    }

    private void showTips() {
        // Drops the previous step's tip before the new one is added.
        maskView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (ViewPosInfo info : visibleSteps()) {
            View tip = inflater.inflate(info.layoutId, maskView, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) info.position.leftMargin;
            lp.topMargin = (int) info.position.topMargin;
            lp.rightMargin = (int) info.position.rightMargin;
            lp.bottomMargin = (int) info.position.bottomMargin;
            // A non-zero right or bottom margin pins the tip to that side, so GuideArrowStyle
            // yields RIGHT|TOP and GuidePositionCallback LEFT|BOTTOM. Margins are cut to int
            // first, so a right margin under one pixel falls back to LEFT.
            lp.gravity = (lp.rightMargin != 0 ? Gravity.RIGHT : Gravity.LEFT)
                    | (lp.bottomMargin != 0 ? Gravity.BOTTOM : Gravity.TOP);
            maskView.addView(tip, lp);
            if (layoutListener != null) {
                layoutListener.onLayout(this, info.view, tip);
            }
        }
        // The holes drawn in dispatchDraw depend on current, so the mask must redraw after a step
        // change.
        maskView.invalidate();
    }

    /**
     * Margins of a step's tip inside the guide.
     */
    public static class GuidePosition {
        public float leftMargin;
        public float topMargin;
        public float rightMargin;
        public float bottomMargin;
    }

    /**
     * One step: its target, the target's rectangle, the tip layout and where it goes.
     */
    public static class ViewPosInfo {
        public int layoutId;
        public View view;
        public RectF rectF;
        public LightShape shape;
        public final GuidePosition position = new GuidePosition();
    }

    /**
     * Draws the hole over a target with the given (clearing) paint.
     */
    public interface LightShape {
        void draw(Canvas canvas, RectF rect, Paint paint);
    }

    @SuppressLint("ViewConstructor")
    private class MaskView extends FrameLayout {

        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MaskView(Context context) {
            super(context);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Draws into an offscreen layer so the CLEAR paint makes holes only in the dark fill.
            // Drawn straight on the canvas, it would wipe the content below as well.
            int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(MASK_COLOR);
            for (ViewPosInfo info : visibleSteps()) {
                if (info.shape != null) {
                    info.shape.draw(canvas, info.rectF, clearPaint);
                } else {
                    // A step with no shape gets a plain rectangular hole.
                    canvas.drawRect(info.rectF, clearPaint);
                }
            }
            canvas.restoreToCount(save);
            // The tips are drawn after the layer is restored, so they sit on top and are never
            // cleared.
            super.dispatchDraw(canvas);
        }
    }
}
