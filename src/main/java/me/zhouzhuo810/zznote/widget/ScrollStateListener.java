/*
 * Connects scroll start and end callbacks from a DoubleClickNestedScrollView to a
 * VerticalSliderBar. On start, it begins a new delayed fade unless one is already running. On end,
 * if the bar is enabled, it posts a ScrollSyncTask that moves the thumb to the final scroll
 * position.
 */
package me.zhouzhuo810.zznote.widget;

class ScrollStateListener implements DoubleClickNestedScrollView.ScrollStopListener {

    final VerticalSliderBar bar;
    final DoubleClickNestedScrollView view;

    ScrollStateListener(VerticalSliderBar bar, DoubleClickNestedScrollView scrollView) {
        this.bar = bar;
        this.view = scrollView;
    }

    @Override
    public void onScrollStart() {
        // An enabled bar keeps its running fade. A disabled bar has the fade cancelled.
        if (bar.fadeAnimator != null && bar.fadeAnimator.isRunning()) {
            if (!bar.enabled) {
                bar.fadeAnimator.cancel();
                return;
            }
        } else {
            bar.resetFade();
            if (!bar.detached) {
                bar.startFade();
            }
        }
    }

    @Override
    public void onScrollEnd() {
        if (!bar.enabled) {
            return;
        }
        // Posted so the sync runs on a later pass of the bar's message queue, not inside the
        // callback.
        bar.post(new ScrollSyncTask(this));
    }

}
