/*
 * Posted after a confirmed row removal; it resizes the view to one row fewer than the count
 * recorded when the dialog opened.
 */
package me.zhouzhuo810.zznote.view.act.table;

class RefreshTableRunnable implements Runnable {

    final RemoveRowCallback callback;


    RefreshTableRunnable(RemoveRowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.table.getTableData().setSize(callback.oldRows - 1, callback.activity.table.getTableData().getColumnCount());
    }
}
