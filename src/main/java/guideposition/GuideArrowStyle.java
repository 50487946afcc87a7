/*
 * Sets only the right and top margins, which HighlightGuide turns into RIGHT|TOP gravity.
 */
package guideposition;

import android.graphics.RectF;

import guide.HighlightGuide;

/**
 * Places the tip below the target, its right edge on the target's right edge.
 */
public class GuideArrowStyle extends GuidePositionCalculator {

    @Override
    public void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighlightGuide.GuidePosition position) {
        position.rightMargin = rightMargin;
        // A target bottom of 240 with offset 0 gives a top margin of 240.
        position.topMargin = rectF.bottom + offset;
    }
}
