/*
 * A clickable text span that reports its stored index and position through onItemClick when
 * tapped. The creator chooses both ints and can change them later through the setters. The text
 * takes the paint's link color and has no underline.
 */
package app.jalvovia;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.ViewCompat;

public class ItemClickableSpan extends ClickableSpan {

    private int index;
    private int position;
    private OnItemClickListener listener;

    public ItemClickableSpan(int index, int position, OnItemClickListener listener) {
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
        // Does nothing once the view is detached from its window. With no listener nothing
        // happens, and an exception from the listener is printed and swallowed instead of reaching
        // the click dispatcher.
        if (ViewCompat.isAttachedToWindow(widget)) {
            try {
                if (listener != null) {
                    listener.onItemClick(widget, index, position);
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

    public interface OnItemClickListener {
        void onItemClick(View widget, int index, int position);
    }
}
