/*
 * Confirm handler for the delete-row dialog: it drops the row from the model, resets the selection
 * to the first cell, and posts the view resize so it runs after the model has shrunk.
 */
package me.zhouzhuo810.zznote.view.act.table;

import me.zhouzhuo810.zznote.utils.DialogUtils;

class RemoveRowCallback implements DialogUtils.TextInputListener {

    final TableInsertActivity activity;
    final int row;
    /**
     * Row count read from the view when the dialog opened; the posted resize subtracts one from
     * it.
     */
    final int oldRows;


    RemoveRowCallback(TableInsertActivity activity, int row, int oldRows) {
        this.activity = activity;
        this.row = row;
        this.oldRows = oldRows;
    }

    @Override
    public void onConfirm(String string) {
        activity.rows.remove(row);
        activity.selectedRow = 0;
        activity.selectedCol = 0;
        try {
            activity.table.post(new RefreshTableRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
    }
}
