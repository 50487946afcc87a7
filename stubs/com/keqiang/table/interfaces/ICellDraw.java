/* Small replacement for keqiang Table (com.keqiang.table, not served): draws one cell in its
 * rectangle. */
package com.keqiang.table.interfaces;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.keqiang.table.model.CellContent;

public interface ICellDraw<T extends CellContent> {
    void drawCell(TableHost<T> table, Canvas canvas, T cell, Rect drawRect, int row, int column);
}
