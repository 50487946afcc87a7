/* Small replacement for keqiang Table (com.keqiang.table, not served): a view that draws a grid of
 * cells through a cell draw, scrolls when larger than itself, and can be measured to its whole
 * content. */
package com.keqiang.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.keqiang.table.interfaces.CellFactory;
import com.keqiang.table.interfaces.ICellDraw;
import com.keqiang.table.interfaces.TableHost;
import com.keqiang.table.model.CellContent;
import com.keqiang.table.model.ColumnInfo;
import com.keqiang.table.model.RowInfo;
import com.keqiang.table.model.TableData;

import java.util.List;

public class Table<T extends CellContent> extends View implements TableHost<T> {

    private final TableConfig tableConfig = new TableConfig();
    private final TableData<T> tableData = new TableData<>(this);
    private final TouchHelper touchHelper;
    private final Paint highlightPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect cellRect = new Rect();
    private ICellDraw<T> cellDraw;
    private CellFactory<T> cellFactory;

    public Table(Context context) {
        this(context, null);
    }

    public Table(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchHelper = new TouchHelper(this);
        highlightPaint.setColor(0x220000FF);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public TableConfig getTableConfig() {
        return tableConfig;
    }

    @Override
    public TableData<T> getTableData() {
        return tableData;
    }

    public TouchHelper getTouchHelper() {
        return touchHelper;
    }

    public void setCellDraw(ICellDraw<T> cellDraw) {
        this.cellDraw = cellDraw;
    }

    public void setCellFactory(CellFactory<T> cellFactory) {
        this.cellFactory = cellFactory;
    }

    public CellFactory<T> getCellFactory() {
        return cellFactory;
    }

    /** The whole content's size, from (0, 0). */
    public Rect getActualSizeRect() {
        int width = 0;
        for (ColumnInfo column : tableData.getColumnInfos()) {
            width += column.getWidth();
        }
        int height = 0;
        for (RowInfo<T> row : tableData.getRowInfos()) {
            height += row.getHeight();
        }
        return new Rect(0, 0, width, height);
    }

    /** Redraws now (must be called on the main thread). */
    public void syncReDraw() {
        invalidate();
    }

    /** Redraws from any thread. */
    public void asyncReDraw() {
        postInvalidate();
    }

    void scrollContentBy(int dx, int dy) {
        Rect content = getActualSizeRect();
        int maxX = Math.max(0, content.width() - getWidth());
        int maxY = Math.max(0, content.height() - getHeight());
        scrollTo(Math.max(0, Math.min(maxX, getScrollX() + dx)), Math.max(0, Math.min(maxY, getScrollY() + dy)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect content = getActualSizeRect();
        setMeasuredDimension(resolveSize(content.width(), widthMeasureSpec), resolveSize(content.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<RowInfo<T>> rows = tableData.getRowInfos();
        List<ColumnInfo> columns = tableData.getColumnInfos();
        int top = 0;
        for (int r = 0; r < rows.size(); r++) {
            int height = rows.get(r).getHeight();
            int left = 0;
            for (int c = 0; c < columns.size(); c++) {
                int width = columns.get(c).getWidth();
                cellRect.set(left, top, left + width, top + height);
                T cell = tableData.getCell(r, c);
                if (cellDraw != null) {
                    cellDraw.drawCell(this, canvas, cell, cellRect, r, c);
                } else if (cell != null && cell.getData() != null) {
                    canvas.drawText(String.valueOf(cell.getData()), left, top - textPaint.ascent(), textPaint);
                }
                if ((tableConfig.isHighLightSelectRow() && r == touchHelper.getSelectRow())
                        || (tableConfig.isHighLightSelectColumn() && c == touchHelper.getSelectColumn())) {
                    canvas.drawRect(cellRect, highlightPaint);
                }
                left += width;
            }
            top += height;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchHelper.onTouchEvent(event)) {
            // the table scrolls itself: a parent must not take the drag away
            int action = event.getActionMasked();
            if (getParent() != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                getParent().requestDisallowInterceptTouchEvent(action == MotionEvent.ACTION_DOWN);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
