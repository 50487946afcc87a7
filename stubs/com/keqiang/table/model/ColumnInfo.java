/* Small replacement for keqiang Table (com.keqiang.table, not served): a column's drawn width. */
package com.keqiang.table.model;

public class ColumnInfo {

    int width;

    public int getWidth() {
        return width;
    }
}
