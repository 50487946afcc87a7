/*
 * Runs on the table view's queue after a confirmed row deletion and sets the widget to the
 * captured row count minus one, keeping its current column count.
 */
package me.zhouzhuo810.zznote.view.act.table;

class RowDeleteRunnable implements Runnable {
    final RowDeleteConfirm confirm;
    RowDeleteRunnable(RowDeleteConfirm confirm) {
        this.confirm = confirm;
    }
    @Override
    public void run() {
        confirm.activity.tableView.getTableData().setSize(
                confirm.rowCount - 1,
                confirm.activity.tableView.getTableData().getColumnCount());
    }
}
