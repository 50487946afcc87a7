/*
 * Base for spans that replace their characters with a drawable supplied by a subclass through
 * createDrawable. getSize and draw both fetch the drawable through a weakly held cache, so
 * createDrawable may run again after the drawable is collected. getSize returns the right edge of
 * the bounds as the width and stretches the line's font metrics to fit a taller drawable. draw
 * then positions the drawable according to the alignment code.
 */
package app.jalvovia;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class DrawableSpan extends ReplacementSpan {

    final int alignment;

    /**
     * @param alignment Vertical placement of the drawable: 3 at the line top, 2 centered on the
     *                  text, 1 with its bottom on the baseline, anything else at the line bottom.
     */
    public DrawableSpan(int alignment) {
        super();
        this.alignment = alignment;
    }

    /**
     * Held weakly, so the span does not keep the drawable alive; when get() returns null, a new
     * one is created and cached.
     */
    private WeakReference cachedDrawable;

    private Drawable getDrawable() {
        Drawable drawable = null;

        if (cachedDrawable != null) {
            drawable = (Drawable) cachedDrawable.get();
        }

        if (drawable == null) {
            drawable = createDrawable();
            cachedDrawable = new WeakReference<Drawable>(drawable);
        }

        return drawable;
    }

    /**
     * draw and getSize call getBounds on the result, so implementations return a drawable whose
     * bounds are already set, starting at 0,0 so that the width from getSize matches.
     */
    public abstract Drawable createDrawable();

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {

        Drawable drawable = getDrawable();

        Rect rect = drawable.getBounds();

        canvas.save();

        // Alignment matters only when the drawable is shorter than the line; a drawable as tall or
        // taller is drawn from the line top.
        if (rect.height() < bottom - top) {

            if (alignment == 3) {
                canvas.translate(x, top);
            } else if (alignment == 2) {
                Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
                int topPx = fontMetrics.top;
                int bottomPx = fontMetrics.bottom;
                // Centers the drawable on the font's top-to-bottom box, measured from the baseline
                // y. Example: top -30, bottom 10 and a drawable 20 high give -30 + (40 - 20) / 2 =
                // -20, so it spans y - 20 to y.
                float llbTop = topPx + (bottomPx - topPx - (drawable.getBounds().bottom - drawable
                        .getBounds().top)) / 2.0f;
                canvas.translate(x, llbTop + y);
            } else if (alignment == 1) {
                canvas.translate(x, y - rect.height());
            } else {
                canvas.translate(x, bottom - rect.height());
            }

        } else {
            canvas.translate(x, top);
        }

        // A RuntimeException while drawing is printed and swallowed, so restore still pairs with
        // the earlier save.
        try{
            drawable.draw(canvas);
        }catch (RuntimeException e){
            e.printStackTrace();
        }

        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start,
                       int end, Paint.FontMetricsInt fontMetricsInt) {

        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fontMetricsInt != null) {
            int fmPx = fontMetricsInt.bottom - fontMetricsInt.top;
            // The metrics change only when the drawable is taller than the line. With top -30,
            // bottom 10 (40 px) and a 100 px drawable, code 3 moves bottom to 70, code 2 sets top
            // -60 and bottom 40, and any other code sets top -90 and keeps bottom 10.
            if (fmPx < rect.height()) {
                if (alignment == 3) {
                    fontMetricsInt.bottom += rect.height() - fmPx;
                } else if (alignment == 2) {
                    fontMetricsInt.top = -rect.height() / 2 - fmPx / 4;
                    fontMetricsInt.bottom = rect.height() / 2 - fmPx / 4;
                } else {
                    fontMetricsInt.top = -rect.height() + fontMetricsInt.bottom;
                }

                // ascent and descent are copied so the line height the layout uses matches the
                // enlarged top and bottom.
                fontMetricsInt.ascent = fontMetricsInt.top;
                fontMetricsInt.descent = fontMetricsInt.bottom;
            }
        }

        return rect.right;
    }
}
