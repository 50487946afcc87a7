/*
 * Groups the four callbacks a HighlightGuide fires: removal, mask taps, step changes and tip
 * layout.
 */
package guideconfig;

import android.view.View;

import guide.HighlightGuide;

/**
 * Callbacks of a HighlightGuide.
 */
public final class GuideConfig {

    private GuideConfig() {
    }

    /**
     * The guide was removed.
     */
    public interface OnGuideDismissListener {
        /**
         * Fires after the mask is detached, so isShowing() already returns false.
         */
        void onRemove();
    }

    /**
     * The guide's mask was tapped.
     */
    public interface OnGuideTapListener {
        void onClick();
    }

    /**
     * The guide moved on to its next step.
     */
    public interface OnGuideNextListener {
        /**
         * Fired after the new step's tip has been added.
         */
        void onNext(HighlightGuide guide);
    }

    /**
     * A step's tip was laid out over its target.
     */
    public interface OnGuideLayoutListener {
        void onLayout(HighlightGuide guide, View targetView, View tipView);
    }
}
