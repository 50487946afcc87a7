/* Small replacement for keqiang Table (com.keqiang.table, not served): the grid of cells made by
 * the table's cell factory, with each row as high and each column as wide as its largest cell
 * (and at least the configured minimum). */
package com.keqiang.table.model;

import com.keqiang.table.Table;

import java.util.ArrayList;
import java.util.List;

public class TableData<T extends CellContent> {

    private final Table<T> table;
    private final List<RowInfo<T>> rows = new ArrayList<>();
    private final List<ColumnInfo> columns = new ArrayList<>();

    public TableData(Table<T> table) {
        this.table = table;
    }

    /** Builds rowCount x columnCount cells anew from the factory, measures them and redraws. */
    public void setSize(int rowCount, int columnCount) {
        rows.clear();
        columns.clear();
        for (int c = 0; c < columnCount; c++) {
            ColumnInfo column = new ColumnInfo();
            column.width = table.getTableConfig().getMinColumnWidth();
            columns.add(column);
        }
        for (int r = 0; r < rowCount; r++) {
            RowInfo<T> row = new RowInfo<>();
            row.height = table.getTableConfig().getMinRowHeight();
            for (int c = 0; c < columnCount; c++) {
                T cell = table.getCellFactory() == null ? null : table.getCellFactory().get(r, c);
                row.cells.add(cell);
                if (cell != null) {
                    row.height = Math.max(row.height, cell.measureHeight());
                    columns.get(c).width = Math.max(columns.get(c).width, cell.measureWidth());
                }
            }
            rows.add(row);
        }
        table.requestLayout();
        table.invalidate();
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public List<RowInfo<T>> getRowInfos() {
        return rows;
    }

    public List<ColumnInfo> getColumnInfos() {
        return columns;
    }

    public T getCell(int row, int column) {
        return rows.get(row).cells.get(column);
    }

    public void setRowHeight(int row, int height) {
        rows.get(row).height = height;
    }

    public void setColumnWidth(int column, int width) {
        columns.get(column).width = width;
    }
}
