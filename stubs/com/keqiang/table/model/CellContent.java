/* Small replacement for keqiang Table (com.keqiang.table, not served): a cell's data and the size
 * it asks for. */
package com.keqiang.table.model;

public abstract class CellContent {

    private final Object data;

    public CellContent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public abstract int measureWidth();

    public abstract int measureHeight();
}
