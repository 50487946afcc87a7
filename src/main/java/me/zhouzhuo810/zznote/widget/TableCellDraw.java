/*
 * Paints one cell per drawCell call. The subclass's getCellStyle supplies the values, the
 * rectangle is filled, and the cell data is laid out as text inside the padding. The border is
 * stroked last so it lies over both. The three Paint objects are shared by every cell this
 * instance draws. Each call sets every property it relies on before drawing, so no colour, size or
 * font carries from one cell to the next.
 */
package me.zhouzhuo810.zznote.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;

import com.keqiang.table.interfaces.ICellDraw;
import com.keqiang.table.interfaces.TableHost;
import com.keqiang.table.model.CellContent;

import me.zhouzhuo810.zznote.application.MyApplication;

/**
 * Draws a table cell from the style that getCellStyle gives for its row and column: background,
 * text (one or several lines, placed by gravity inside the padding, bold and italic) and border.
 */
public abstract class TableCellDraw implements ICellDraw<CellContent> {

    /**
     * Reused for all cells. Only the fill and stroke styles are fixed in the constructor;
     * everything else is set again for each cell.
     */
    private final Paint bgPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TableCellDraw() {
        bgPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The style of the cell at this row and column.
     */
    public abstract TableCellStyle getCellStyle(int row, int col);

    @Override
    public void drawCell(TableHost<CellContent> host, Canvas canvas, CellContent cell, Rect drawRect, int row, int column) {
        // A null style skips the cell entirely: no background, text or border is drawn.
        TableCellStyle style = getCellStyle(row, column);
        if (style == null) {
            return;
        }
        bgPaint.setColor(style.getBackgroundColor());
        canvas.drawRect(drawRect, bgPaint);

        // A null cell or null data still gets a background and border; any other data is shown
        // through String.valueOf.
        Object data = cell == null ? null : cell.getData();
        if (data != null) {
            drawText(canvas, String.valueOf(data), drawRect, style);
        }

        // Drawn after the text, once the text clip has been removed; drawBorder false or a width
        // of 0 or less leaves the cell without a border.
        if (style.isDrawBorder() && style.getBorderWidth() > 0) {
            borderPaint.setColor(style.getBorderColor());
            borderPaint.setStrokeWidth(style.getBorderWidth());
            // Half the stroke lies outside the rectangle, where the neighbour draws its own half.
            canvas.drawRect(drawRect, borderPaint);
        }
    }

    private void drawText(Canvas canvas, String text, Rect rect, TableCellStyle style) {
        textPaint.setColor(style.getTextColor());
        textPaint.setTextSize(style.getTextSize());
        Typeface base = MyApplication.getFont();
        // BOLD and ITALIC are bit flags, so both together give BOLD_ITALIC and neither gives the
        // normal face of the base font.
        int typefaceStyle = (style.isBold() ? Typeface.BOLD : 0) | (style.isItalic() ? Typeface.ITALIC : 0);
        textPaint.setTypeface(Typeface.create(base, typefaceStyle));
        // Fake styles cover fonts that have no bold or italic face of their own.
        textPaint.setFakeBoldText(style.isBold());
        textPaint.setTextSkewX(style.isItalic() ? -0.25f : 0);

        // Multi-line text breaks at each newline. split drops trailing empty pieces, so newlines
        // at the end add no lines, while blank lines between text are kept. Single-line text turns
        // each newline into a space.
        String[] lines = style.isMultiLine() ? text.split("\n") : new String[]{text.replace("\n", " ")};
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // FontMetrics.top is negative, so this is the full line height: top -37 and bottom 10 give
        // 47, and three lines need 141.
        float lineHeight = metrics.bottom - metrics.top;
        float textHeight = lineHeight * lines.length;

        int left = rect.left + style.getPaddingLeft();
        int right = rect.right - style.getPaddingRight();
        int top = rect.top + style.getPaddingTop();
        int bottom = rect.bottom - style.getPaddingBottom();

        // y is the top of the text block. Anything but TOP or BOTTOM, including no vertical part
        // at all, centres it: top 10, bottom 110 and a 47-pixel block give y = 10 + (100 - 47) / 2
        // = 36.5. A block taller than the box starts above top and is clipped.
        int vertical = style.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        float y;
        if (vertical == Gravity.TOP) {
            y = top;
        } else if (vertical == Gravity.BOTTOM) {
            y = bottom - textHeight;
        } else {
            y = top + (bottom - top - textHeight) / 2f;
        }
        // The mask drops the relative-direction flag, so START arrives as LEFT and END as RIGHT,
        // and both are placed on that physical side in any layout direction.
        int horizontal = style.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;

        // The clip is the whole cell, not the padded box, so overflowing text may cover the
        // padding but never a neighbouring cell.
        canvas.save();
        canvas.clipRect(rect);
        for (String line : lines) {
            // Each line is aligned by its own width. Anything not left or right is centred: left
            // 0, right 200 and width 80 give x = 60.
            float width = textPaint.measureText(line);
            float x;
            if (horizontal == Gravity.LEFT || horizontal == Gravity.START) {
                x = left;
            } else if (horizontal == Gravity.RIGHT || horizontal == Gravity.END) {
                x = right - width;
            } else {
                x = left + (right - left - width) / 2f;
            }
            // drawText takes a baseline; subtracting the negative top puts the top of the line box
            // at y.
            canvas.drawText(line, x, y - metrics.top, textPaint);
            y += lineHeight;
        }
        canvas.restore();
    }

    /**
     * How one cell looks. Gravity 0 (none given) centres the text.
     */
    public static class TableCellStyle {

        /**
         * Colours are ARGB ints; text size, border width and padding are in pixels, as Paint and
         * Rect take them.
         */
        private int backgroundColor = 0xFFFFFFFF;
        private int textColor = 0xFF000000;
        private float textSize = 40;
        private int borderColor = 0xFF888888;
        private int borderWidth = 2;
        private boolean drawBorder = true;
        /**
         * drawText reads the vertical and horizontal parts separately, so a gravity that names one
         * axis is centred on the other.
         */
        private int gravity = Gravity.CENTER;
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;
        private boolean bold;
        private boolean italic;
        private boolean multiLine = true;

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public float getTextSize() {
            return textSize;
        }

        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public int getBorderColor() {
            return borderColor;
        }

        public void setBorderColor(int borderColor) {
            this.borderColor = borderColor;
        }

        public int getBorderWidth() {
            return borderWidth;
        }

        public void setBorderWidth(int borderWidth) {
            this.borderWidth = borderWidth;
        }

        public boolean isDrawBorder() {
            return drawBorder;
        }

        public void setDrawBorder(boolean drawBorder) {
            this.drawBorder = drawBorder;
        }

        public int getGravity() {
            return gravity == 0 ? Gravity.CENTER : gravity;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public int getPaddingLeft() {
            return paddingLeft;
        }

        public void setPaddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
        }

        public int getPaddingTop() {
            return paddingTop;
        }

        public void setPaddingTop(int paddingTop) {
            this.paddingTop = paddingTop;
        }

        public int getPaddingRight() {
            return paddingRight;
        }

        public void setPaddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
        }

        public int getPaddingBottom() {
            return paddingBottom;
        }

        public void setPaddingBottom(int paddingBottom) {
            this.paddingBottom = paddingBottom;
        }

        public boolean isBold() {
            return bold;
        }

        public void setBold(boolean bold) {
            this.bold = bold;
        }

        public boolean isItalic() {
            return italic;
        }

        public void setItalic(boolean italic) {
            this.italic = italic;
        }

        public boolean isMultiLine() {
            return multiLine;
        }

        public void setMultiLine(boolean multiLine) {
            this.multiLine = multiLine;
        }
    }
}
