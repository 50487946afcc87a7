/*
 * Gives the table view a size for a position with no backing cell: the height is the shared
 * paint's current text size plus 4 dp, and the width is 10 dp.
 */
package me.zhouzhuo810.zznote.view.act.table;

import me.zhouzhuo810.zznote.utils.UiUtils;

import com.keqiang.table.model.CellContent;

class BlankCellSize extends CellContent {

    final TableInsertActivity activity;

    public BlankCellSize(TableInsertActivity activity, Object raw) {
        super(raw);
        this.activity = activity;
    }

    @Override
    public int measureHeight() {
        int text =  (int) activity.textPaint.getTextSize() + UiUtils.dpToPxInt(4);
        return text;
    }

    @Override
    public int measureWidth() {
        return UiUtils.dpToPxInt(10);
    }
}
