/*
 * Posted when scrolling ends. Unless the bar has been detached, it moves the thumb to the scroll
 * view's current scrollY and starts the delayed fade-out.
 */
package me.zhouzhuo810.zznote.widget;

class ScrollSyncTask implements Runnable {

    final ScrollStateListener listener;

    ScrollSyncTask(ScrollStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.bar.detached) {
            return;
        }
        listener.bar.onScrolled(listener.view, listener.view.getScrollY());
        listener.bar.startFade();
    }

}
