/*
 * Measures a model-backed cell for the table view and writes each result back into the activity's
 * model. With manual sizing on, a positive stored height or width is returned as is; otherwise the
 * height comes from the line count and the width from the widest line, both with the cell's text
 * size on the shared paint plus padding on both sides. Rows and cells are read by the indices
 * given at construction, so the model must still hold them.
 */
package me.zhouzhuo810.zznote.view.act.table;

import android.graphics.Paint;

import com.keqiang.table.model.CellContent;

class TextCellSize extends CellContent {

    public TextCellSize(TableInsertActivity activity, Object raw, int row, int col) {
        super(raw);
        this.activity = activity;
        this.rowIndex = row;
        this.colIndex = col;
    }

    final TableInsertActivity activity;

    private int rowIndex;
    private int colIndex;

    @Override
    public int measureHeight() {
        // rowHeight starts at -1, so a row never measured or dragged is measured from its text.
        int height = activity.rows.get(rowIndex).rowHeight;
        if (activity.handWHSwitch.isChecked() && height > 0) {
            return height;
        }
        int padding = activity.rows.get(rowIndex).cells.get(colIndex).padding;
        String cellContent = (String) getData();
        int line;
        if (cellContent != null) {
            // split drops trailing empty parts, so "a\n" counts as one line, and an empty string
            // still gives one.
            String[] lines = cellContent.split("\n");
            line = lines.length;
        } else {
            line = 1;
        }
        // The paint is shared, so the size is set for this cell before reading its metrics.
        // For example, 2 lines of 20 px height each with padding
        // 3 give 46.
        activity.textPaint.setTextSize(activity.rows.get(rowIndex).cells.get(colIndex).textSize);
        Paint.FontMetrics fontMetrics = activity.textPaint.getFontMetrics();
        float textHeight = (fontMetrics.bottom - fontMetrics.top) * line;
        height = (int) (padding * 2 + textHeight + 0.5f);
        // The stored height is what saveTable writes unless syncCellSizes replaces it first.
        activity.rows.get(rowIndex).rowHeight = height;
        return height;
    }

    @Override
    public int measureWidth() {
        int width = activity.rows.get(rowIndex).cells.get(colIndex).colWidth;
        if (activity.handWHSwitch.isChecked() && width > 0) {
            return width;
        }
        int padding = activity.rows.get(rowIndex).cells.get(colIndex).padding;
        activity.textPaint.setTextSize(activity.rows.get(rowIndex).cells.get(colIndex).textSize);
        // 获取实际内容
        String cellContent = (String) getData();
        // 获取实际宽度
        double realWidth = 0;
        if (cellContent != null) {
            String[] lines = cellContent.split("\n");
            for (String line : lines) {
                realWidth = Math.max(activity.textPaint.measureText(line), realWidth);
            }
        }
        // Rounds the widest line to the nearest pixel: 40.3 px with padding 3 gives 3 * 2 + 40 =
        // 46.
        width = padding * 2 + (int) (realWidth + 0.5);
        activity.rows.get(rowIndex).cells.get(colIndex).colWidth = width;
        return width;
    }
}
