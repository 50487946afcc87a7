/*
 * Collects text into one SpannableStringBuilder through chained append calls, each returning this,
 * and hands it out with create. Each rich piece records the builder's length before and after
 * appending its markup, then lays two spans over exactly that range: one that draws the bitmap in
 * place of the markup and one that gets the same start and end for taps. Calls must come in
 * display order, because those offsets count from the builder's first character.
 */
package me.zhouzhuo810.zznote.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import android.graphics.Bitmap;

import app.jalvovia.AttachmentImageSpan;
import app.jalvovia.IndexedClickableSpan;
import app.jalvovia.MediaImageSpan;
import app.jalvovia.PositionClickableSpan;
import app.jalvovia.PositionSpan;
import me.zhouzhuo810.zznote.widget.SpannedText;

/**
 * Builds styled texts: short ones for setting rows, such as a label followed by a swatch of the
 * chosen colour, and the pieces the rich text editor inserts for pictures, tables and mind maps.
 * Those carry the markup the note is saved with ("<img>path</img>", "<table>path,id</table>",
 * "<mindMap>path,id</mindMap>") under a span that draws the picture and one that answers taps with
 * the piece's start and end.
 */
public class SpanUtils {

    /**
     * Grows with every append and is never cleared, so a second create sees everything appended so
     * far.
     */
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public SpanUtils append(CharSequence text) {
        // Null is skipped so a missing label does not break the chain.
        if (text != null) {
            builder.append(text);
        }
        return this;
    }

    /**
     * A blank of the given width in pixels filled with the colour, as tall as the text.
     */
    public SpanUtils appendSpace(int size, int color) {
        int start = builder.length();
        // A single space carries the span; SpaceSpan replaces how it is measured and drawn.
        builder.append(' ');
        // Exclusive bounds keep text appended later from joining the swatch's span.
        builder.setSpan(new SpaceSpan(size, color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpanUtils appendLine() {
        builder.append('\n');
        return this;
    }

    /**
     * A picture of the note, drawn at the top of its line.
     */
    public SpanUtils appendImage(String path, Bitmap bitmap, PositionClickableSpan.OnPositionClickListener listener) {
        int start = builder.length();
        builder.append("<img>").append(path).append("</img>");
        int end = builder.length();
        // For path "p.png" the range covers the 16 characters of "<img>p.png</img>", so the saved
        // text keeps the markup while only the picture shows.
        builder.setSpan(new AttachmentImageSpan(bitmap, path, 3), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new PositionClickableSpan(start, end, listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * A table, shown as its picture; rowId ties it to its rows in the database.
     */
    public SpanUtils appendTable(String path, Bitmap bitmap, long rowId, PositionClickableSpan.OnPositionClickListener listener) {
        int start = builder.length();
        // rowId is written in decimal after a comma, so path "p.png" with rowId 7 gives
        // "<table>p.png,7</table>".
        builder.append("<table>").append(path).append(',').append(String.valueOf(rowId)).append("</table>");
        int end = builder.length();
        builder.setSpan(new PositionSpan(bitmap, path, rowId, 3), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new PositionClickableSpan(start, end, listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * A mind map, shown as its picture; id ties it to its nodes in the database.
     */
    public SpanUtils appendMindMap(String path, Bitmap bitmap, long id, IndexedClickableSpan.OnSpanClickListener listener) {
        int start = builder.length();
        // Same layout as a table, but with the mindMap tag and the spans used for mind maps.
        builder.append("<mindMap>").append(path).append(',').append(String.valueOf(id)).append("</mindMap>");
        int end = builder.length();
        builder.setSpan(new MediaImageSpan(bitmap, path, id, 3), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new IndexedClickableSpan(start, end, listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannedText create() {
        return new SpannedText(builder);
    }

    private static final class SpaceSpan extends ReplacementSpan {
        private final int width;
        private final int color;

        SpaceSpan(int width, int color) {
            this.width = width;
            this.color = color;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Only the width is given; fm is left untouched, so the line keeps the height of the
            // surrounding text.
            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The paint is shared with the text drawing, so its colour and style are saved here
            // and restored after the fill.
            int oldColor = paint.getColor();
            Paint.Style oldStyle = paint.getStyle();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            // Fills from the line's top to its bottom, so the swatch is as tall as the line.
            canvas.drawRect(x, top, x + width, bottom, paint);
            paint.setColor(oldColor);
            paint.setStyle(oldStyle);
        }
    }
}
