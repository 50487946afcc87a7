/*
 * The span measures and draws only the file name, not the covered text, so the covered characters
 * take exactly the tag's width in the line.
 */
package app.jalvovia;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import java.io.File;

import me.zhouzhuo810.zznote.utils.UiUtils;

/**
 * Marks a file attached to a note: the covered text is drawn as a rounded tag holding the file's
 * name, and the span keeps the path so the file can be removed with it.
 */
public class TagSpan extends ReplacementSpan {

    private final String filePath;

    public TagSpan(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    private String getLabel() {
        // Only the last path segment is shown; a null path gives an empty label, so the tag is
        // just its padding.
        return filePath == null ? "" : new File(filePath).getName();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int padding = UiUtils.dpToPxInt(6);
        // Padding goes on both sides: if 6 dp converts to 18 px, a label measuring 40 px takes 76
        // px.
        return (int) paint.measureText(getLabel()) + padding * 2;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        int padding = UiUtils.dpToPxInt(6);
        float width = paint.measureText(getLabel()) + padding * 2;
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        // The tag is outlined in the text colour, so it reads in day and night themes.
        paint.setStyle(Paint.Style.STROKE);
        // A quarter of the line height, so a 60 px tall line gives 15 px corners; the 1 px inset
        // keeps the stroke inside the line box.
        float radius = (bottom - top) / 4f;
        canvas.drawRoundRect(new RectF(x + 1, top + 1, x + width - 1, bottom - 1), radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(getLabel(), x + padding, y, paint);
        paint.setColor(color);
        paint.setStyle(style);
    }
}
