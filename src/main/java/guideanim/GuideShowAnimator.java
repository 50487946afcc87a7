/*
 * Oval hole shape for a guide step, cut with the guide's clearing paint.
 */
package guideanim;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import guide.HighlightGuide;

/**
 * Lights the target through an oval hole in the guide's mask (for icons and buttons).
 */
public class GuideShowAnimator implements HighlightGuide.LightShape {

    @Override
    public void draw(Canvas canvas, RectF rect, Paint paint) {
        // Fills the whole rectangle, so a non-square target gets an ellipse.
        canvas.drawOval(rect, paint);
    }
}
