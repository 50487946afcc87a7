/*
 * Gives the listener's list back to the export sort adapter. ExportSortItemClickListener posts it
 * after a drag or swipe ends.
 */
package me.zhouzhuo810.zznote.view.fragment;

class RefreshSortRunnable implements Runnable {

    final ExportSortItemClickListener listener;

    RefreshSortRunnable(ExportSortItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.adapter.updateAll(listener.list);
    }

}
