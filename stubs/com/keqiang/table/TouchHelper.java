/* Small replacement for keqiang Table (com.keqiang.table, not served): the table's touch handling.
 * A drag that starts on a draggable row or column border resizes it, any other drag scrolls the
 * table, and a tap reports the cell under the finger. */
package com.keqiang.table;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.keqiang.table.interfaces.CellClickListener;
import com.keqiang.table.model.ColumnInfo;
import com.keqiang.table.model.RowInfo;
import com.keqiang.table.model.TableData;

import java.util.List;

public class TouchHelper {

    private final Table<?> table;
    private final int touchSlop;
    private final int borderSlop;
    private CellClickListener cellClickListener;

    private float downX, downY, lastX, lastY;
    private boolean moved;
    private int dragRow = -1;
    private int dragColumn = -1;
    private int selectRow = -1;
    private int selectColumn = -1;

    TouchHelper(Table<?> table) {
        this.table = table;
        touchSlop = ViewConfiguration.get(table.getContext()).getScaledTouchSlop();
        borderSlop = (int) (10 * table.getResources().getDisplayMetrics().density);
    }

    public void setCellClickListener(CellClickListener listener) {
        cellClickListener = listener;
    }

    int getSelectRow() {
        return selectRow;
    }

    int getSelectColumn() {
        return selectColumn;
    }

    boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                findDragBorder(x + table.getScrollX(), y + table.getScrollY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) < touchSlop) {
                    return true;
                }
                moved = true;
                TableData<?> data = table.getTableData();
                if (dragColumn >= 0) {
                    ColumnInfo column = data.getColumnInfos().get(dragColumn);
                    data.setColumnWidth(dragColumn, Math.max(table.getTableConfig().getMinColumnWidth(), column.getWidth() + (int) (x - lastX)));
                    table.requestLayout();
                } else if (dragRow >= 0) {
                    RowInfo<?> row = data.getRowInfos().get(dragRow);
                    data.setRowHeight(dragRow, Math.max(table.getTableConfig().getMinRowHeight(), row.getHeight() + (int) (y - lastY)));
                    table.requestLayout();
                } else {
                    table.scrollContentBy((int) (lastX - x), (int) (lastY - y));
                }
                lastX = x;
                lastY = y;
                table.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    click(x + table.getScrollX(), y + table.getScrollY());
                }
                dragRow = dragColumn = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragRow = dragColumn = -1;
                return true;
            default:
                return false;
        }
    }

    /** Notes which border, if any, lies under the content point (x, y) and may be dragged. */
    private void findDragBorder(float x, float y) {
        dragRow = dragColumn = -1;
        TableConfig config = table.getTableConfig();
        List<ColumnInfo> columns = table.getTableData().getColumnInfos();
        List<? extends RowInfo<?>> rows = table.getTableData().getRowInfos();
        int firstRowBottom = rows.isEmpty() ? 0 : rows.get(0).getHeight();
        int firstColumnRight = columns.isEmpty() ? 0 : columns.get(0).getWidth();
        boolean columnAllowed = config.getColumnDragChangeWidthType() == TableConfig.DRAG_CHANGE_SIZE_ANY
                || (config.getColumnDragChangeWidthType() == TableConfig.DRAG_CHANGE_SIZE_FIRST && y <= firstRowBottom);
        boolean rowAllowed = config.getRowDragChangeHeightType() == TableConfig.DRAG_CHANGE_SIZE_ANY
                || (config.getRowDragChangeHeightType() == TableConfig.DRAG_CHANGE_SIZE_FIRST && x <= firstColumnRight);
        if (columnAllowed) {
            int right = 0;
            for (int c = 0; c < columns.size(); c++) {
                right += columns.get(c).getWidth();
                if (Math.abs(x - right) <= borderSlop) {
                    dragColumn = c;
                    return;
                }
            }
        }
        if (rowAllowed) {
            int bottom = 0;
            for (int r = 0; r < rows.size(); r++) {
                bottom += rows.get(r).getHeight();
                if (Math.abs(y - bottom) <= borderSlop) {
                    dragRow = r;
                    return;
                }
            }
        }
    }

    private void click(float x, float y) {
        int column = -1;
        int right = 0;
        List<ColumnInfo> columns = table.getTableData().getColumnInfos();
        for (int c = 0; c < columns.size(); c++) {
            right += columns.get(c).getWidth();
            if (x < right) {
                column = c;
                break;
            }
        }
        int row = -1;
        int bottom = 0;
        List<? extends RowInfo<?>> rows = table.getTableData().getRowInfos();
        for (int r = 0; r < rows.size(); r++) {
            bottom += rows.get(r).getHeight();
            if (y < bottom) {
                row = r;
                break;
            }
        }
        if (row < 0 || column < 0) {
            return;
        }
        selectRow = row;
        selectColumn = column;
        table.invalidate();
        if (cellClickListener != null) {
            cellClickListener.onClick(row, column);
        }
    }
}
