/* Small replacement for keqiang Table (com.keqiang.table, not served). */
package com.keqiang.table.interfaces;

public interface CellClickListener {
    void onClick(int row, int column);
}
