package app.ui;

import android.view.View;

/**
 * Wraps a click listener and forwards only clicks that come more than 500 ms after the previous
 * click.
 */
public class DebounceClickListener implements View.OnClickListener {

    private final View.OnClickListener delegate;

    private long lastClickTime;

    public DebounceClickListener(View.OnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(View v) {
        /**
         * 两次点击间隔超过 500ms 时才响应
         */
        long currentTimeMillis = System.currentTimeMillis();
        // The first click after creation sees lastClickTime 0 and is forwarded; a second click
        // within 500 ms is dropped. Clicks 400 ms apart are all dropped after the first.
        if (currentTimeMillis - lastClickTime > 500L) {
            delegate.onClick(v);
        }
        // Updated on every click, forwarded or not, so each click is timed against the one just
        // before.
        lastClickTime = currentTimeMillis;
    }
}
