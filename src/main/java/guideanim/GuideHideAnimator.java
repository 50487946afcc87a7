/*
 * Rounded-rectangle hole shape for a guide step, cut with the guide's clearing paint.
 */
package guideanim;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Lights the target through a rectangular hole with rounded corners in the guide's mask (for rows
 * and panels).
 */
public class GuideHideAnimator implements guide.HighlightGuide.LightShape {

    @Override
    public void draw(Canvas canvas, RectF rect, Paint paint) {
        // The radius is one eighth of the shorter side, so a 400 by 80 target gets radius 10.
        float radius = Math.min(rect.width(), rect.height()) / 8f;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
