/*
 * Holds the target cell and a text size for the edit dialog opened by a cell tap; on confirm it
 * stores the entered text, sets that size on the shared paint and asks the table to re-measure.
 */
package me.zhouzhuo810.zznote.view.act.table;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class EditCellCallback implements DialogUtils.TextInputListener {

    final TableInsertActivity activity;
    final int row;
    final int col;
    final int textSize;


    EditCellCallback(TableInsertActivity activity, int row, int col, int textSize) {
        this.activity = activity;
        this.row = row;
        this.col = col;
        this.textSize = textSize;
    }

    @Override
    public void onConfirm(String text) {
        activity.rows.get(row).cells.get(col).text = text;
        activity.textPaint.setTextSize(textSize);
        activity.refreshTable();
    }

    @Override
    public void onCancel() {
    }
}
