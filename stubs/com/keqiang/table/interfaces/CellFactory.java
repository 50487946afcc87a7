/* Small replacement for keqiang Table (com.keqiang.table, not served): makes the cell at a
 * position. */
package com.keqiang.table.interfaces;

import com.keqiang.table.model.CellContent;

public interface CellFactory<T extends CellContent> {
    T get(int row, int column);
}
