/*
 * A clickable text span that hands its stored index and position to onPositionClick when tapped.
 * The creator sets both ints and can update them through the setters. The link is drawn in the
 * paint's link color without an underline.
 */
package app.jalvovia;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.ViewCompat;

public class PositionClickableSpan extends ClickableSpan {

    private int index;
    private int position;
    private OnPositionClickListener listener;

    public PositionClickableSpan(int index, int position, OnPositionClickListener listener) {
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
        // Ignores clicks once the view has left its window. A missing listener is skipped, and any
        // exception the listener throws is printed instead of propagating.
        if (ViewCompat.isAttachedToWindow(widget)) {
            try {
                if (listener != null) {
                    listener.onPositionClick(widget, index, position);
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

    public interface OnPositionClickListener {
        void onPositionClick(View widget, int index, int position);
    }
}
