/* Small replacement for keqiang Table (com.keqiang.table, not served): a row's cells and its drawn
 * height. */
package com.keqiang.table.model;

import java.util.ArrayList;
import java.util.List;

public class RowInfo<T extends CellContent> {

    final List<T> cells = new ArrayList<>();
    int height;

    public int getHeight() {
        return height;
    }
}
