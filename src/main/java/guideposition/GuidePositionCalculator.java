package guideposition;

import android.graphics.RectF;

import guide.HighlightGuide;

/**
 * Places a guide step's tip: sets the tip's margins from the target's rectangle (in the guide's
 * coordinates). A right or bottom margin anchors the tip to that side.
 */
public abstract class GuidePositionCalculator {

    /**
     * Gap between the target and the tip, in pixels.
     */
    protected float offset;

    /**
     * @param rightMargin  distance from the target's right edge to the guide's right edge
     * @param bottomMargin distance from the target's bottom edge to the guide's bottom edge
     * @param rectF        the target's rectangle
     * @param position     the tip's margins, to set
     */
    public abstract void getPosition(float rightMargin, float bottomMargin, RectF rectF,
                                     HighlightGuide.GuidePosition position);
}
