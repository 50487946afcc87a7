/*
 * Confirm handler for deleting one table row. Confirming removes the row from the activity's
 * model, resets the selection to the first cell and posts a RowDeleteRunnable that shrinks the
 * widget. Cancelling does nothing.
 */
package me.zhouzhuo810.zznote.view.act.table;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class RowDeleteConfirm implements DialogUtils.TextInputListener {
    final TableEditActivity activity;
    final int position;
    /**
     * The widget's row count, read when the dialog opened. The later resize uses this value minus
     * one.
     */
    final int rowCount;
    RowDeleteConfirm(TableEditActivity activity, int position, int rowCount) {
        this.activity = activity;
        this.position = position;
        this.rowCount = rowCount;
    }
    @Override
    public void onConfirm(String content) {
        activity.rows.remove(position);
        activity.selectedRow = 0;
        activity.selectedCol = 0;
        try {
            activity.tableView.post(new RowDeleteRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCancel() {
    }
}
