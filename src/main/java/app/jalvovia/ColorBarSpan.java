/*
 * Draws a thin horizontal bar of one color in place of its characters, for example as a divider.
 * getSize reserves the given width, and both getSize and chooseHeight set the font metrics so the
 * line fits the bar height. draw then fills a band centered vertically between the line's top and
 * bottom.
 */
package app.jalvovia;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;

import me.zhouzhuo810.zznote.utils.UiUtils;

public class ColorBarSpan extends ReplacementSpan implements LineHeightSpan {

    private final int width;
    private final int height;
    private final int color;

    public ColorBarSpan(int color, int width, int height) {
        this.color = color;
        this.width = width;
        this.height = height;
        ColorDrawable drawable = new ColorDrawable(color);
    }

    private int topSpacing;
    private int bottomSpacing;

    public int getColor() {
        return color;
    }

    public int getBottomSpacing() {
        return bottomSpacing;
    }

    public int getTopSpacing() {
        return topSpacing;
    }



    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
                             Paint.FontMetricsInt fm) {
        // Uses integer halves and quarters: a height of 40 gives top -30 and bottom 10, so the
        // line is 40 tall with its box shifted up by a quarter of the height.
        fm.top = -height / 2 - height / 4;
        fm.bottom = height / 2 - height / 4;
    }

    public void setBottomSpacing(int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        int col = paint.getColor();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        int boldWidth = UiUtils.dpToPx(1.5f);
        int p = 2;
        int padding = UiUtils.dpToPxInt(p);
        // The bar's thickness is dpToPx(1.5f), it is centered on the line's midpoint, and it is
        // inset by dpToPxInt(2) from 0 and from width. The paint color is restored afterwards, but
        // the FILL style stays set.
        canvas.drawRect(new Rect(padding, top + (bottom - top) / 2 - boldWidth / 2, width - padding, top + (bottom - top) / 2 + boldWidth / 2), paint);
        paint.setColor(col);
    }

    public void setTopSpacing(int topSpacing) {
        this.topSpacing = topSpacing;
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end, Paint.FontMetricsInt fm) {

        if (fm != null) {
            int fmPx = fm.bottom - fm.top;
            if (fmPx < height) {
                fm.top = -height / 2 - fmPx / 4;
                fm.bottom = height / 2 - fmPx / 4;
                fm.ascent = fm.top;
                fm.descent = fm.bottom;
            }
        }
        return width;
    }
}
