/* Small replacement for keqiang Table (com.keqiang.table, not served): minimum sizes, whether row
 * and column borders can be dragged, and whether the tapped row or column is highlighted. */
package com.keqiang.table;

public class TableConfig {

    /** Borders can't be dragged. */
    public static final int DRAG_CHANGE_SIZE_NONE = 0;
    /** Only the first row's (or column's) borders can be dragged. */
    public static final int DRAG_CHANGE_SIZE_FIRST = 1;
    /** Every border can be dragged. */
    public static final int DRAG_CHANGE_SIZE_ANY = 2;

    private int minRowHeight;
    private int minColumnWidth;
    private int rowDragChangeHeightType = DRAG_CHANGE_SIZE_NONE;
    private int columnDragChangeWidthType = DRAG_CHANGE_SIZE_NONE;
    private boolean highLightSelectRow = true;
    private boolean highLightSelectColumn = true;

    public void setMinRowHeight(int minRowHeight) {
        this.minRowHeight = minRowHeight;
    }

    public int getMinRowHeight() {
        return minRowHeight;
    }

    public void setMinColumnWidth(int minColumnWidth) {
        this.minColumnWidth = minColumnWidth;
    }

    public int getMinColumnWidth() {
        return minColumnWidth;
    }

    public void setRowDragChangeHeightType(int type) {
        rowDragChangeHeightType = type;
    }

    public int getRowDragChangeHeightType() {
        return rowDragChangeHeightType;
    }

    public void setColumnDragChangeWidthType(int type) {
        columnDragChangeWidthType = type;
    }

    public int getColumnDragChangeWidthType() {
        return columnDragChangeWidthType;
    }

    public void setHighLightSelectRow(boolean highLight) {
        highLightSelectRow = highLight;
    }

    public boolean isHighLightSelectRow() {
        return highLightSelectRow;
    }

    public void setHighLightSelectColumn(boolean highLight) {
        highLightSelectColumn = highLight;
    }

    public boolean isHighLightSelectColumn() {
        return highLightSelectColumn;
    }
}
