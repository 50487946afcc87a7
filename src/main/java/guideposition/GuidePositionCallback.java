/*
 * Sets only the left and bottom margins, which give LEFT|BOTTOM gravity in HighlightGuide.
 */
package guideposition;

import android.graphics.RectF;

import guide.HighlightGuide;

/**
 * Places the tip above the target, its left edge on the target's left edge.
 */
public class GuidePositionCallback extends GuidePositionCalculator {

    @Override
    public void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighlightGuide.GuidePosition position) {
        position.leftMargin = rectF.left;
        // Space below the target plus its height is the space below its top. For a target from 500
        // to 600 in a 2000 frame, 1400 + 100 puts the tip's bottom at y 500.
        position.bottomMargin = bottomMargin + rectF.height() + offset;
    }
}
