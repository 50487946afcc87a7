/*
 * Renders a list bullet as a span that both reserves a leading margin and replaces its own
 * characters. Every line of the paragraph is indented by the fixed indent. The bullet text is
 * painted into that margin only on the line where the span begins. The replaced characters draw
 * nothing and only take up the bullet's width plus half a space.
 */
package app.jalvovia;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.ReplacementSpan;

public class BulletLeadingMarginSpan extends ReplacementSpan implements LeadingMarginSpan {
    private final int indent;
    private final int bulletColor;
    private final boolean colored;

    private String bulletText;

    public BulletLeadingMarginSpan(int indent, String bulletText, float size) {
        this.indent = indent;
        colored = false;
        bulletColor = 0;
        this.bulletText = bulletText;
    }

    public void setBulletText(String bulletText) {
        this.bulletText = bulletText;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return indent;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {

        final Spanned spanned = (Spanned) text;
        final int spanStart = spanned.getSpanStart(this);
        // Only the line holding the span's first character draws the bullet; continuation lines
        // keep the indent but stay blank.
        if (spanStart == start) {
            Paint.Style prevStyle = p.getStyle();
            int origColor = 0;
            if (colored) {
                origColor = p.getColor();
                p.setColor(bulletColor);
            }

            // FILL is forced so the glyphs are solid. The earlier style is put back afterwards
            // because the same Paint goes on to draw the line's text.
            p.setStyle(Paint.Style.FILL);

            c.drawText(bulletText, x, baseline, p);

            if (colored) {
                p.setColor(origColor);
            }
            p.setStyle(prevStyle);
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        float space = paint.measureText(" ");
        float bulletWidth = paint.measureText(bulletText);
        // Example: a bullet 20 px wide and a space 6 px wide give 20 + 3 = 23; the int cast drops
        // any fraction.
        return (int) (bulletWidth + space / 2);
    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

    }
}
