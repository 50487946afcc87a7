/*
 * A clickable text span that passes its stored index and position to a listener when tapped. Both
 * values are plain ints chosen by whoever creates the span, and the setters can replace them
 * later. The link is drawn in the paint's link color with no underline.
 */
package app.jalvovia;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.ViewCompat;

public class IndexedClickableSpan extends ClickableSpan {

    private int index;
    private int position;
    private OnSpanClickListener listener;

    public IndexedClickableSpan(int index, int position, OnSpanClickListener listener) {
        this.index = index;
        this.position = position;
        this.listener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void onClick(View widget) {
        // Clicks on a view that is no longer attached to a window are ignored. A null listener is
        // skipped, and any exception the listener throws is printed rather than passed on.
        if (ViewCompat.isAttachedToWindow(widget)) {
            try {
                if (listener != null) {
                    listener.onSpanClick(widget, index, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }

    public interface OnSpanClickListener {
        void onSpanClick(View widget, int index, int position);
    }
}
