/*
 * Turns a clicked to-do marker into a callback: the span holds the marker text and its line
 * offset, and onClick passes both with the clicked view to the listener.
 */
package app.jalvovia;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Clickable span over a to-do marker ("[√]" or "[×]") that reports the marker and the offset of
 * its line to a listener, drawn without link styling.
 */
public class CheckboxSpan extends ClickableSpan {

    /**
     * The marker text, handed back unchanged on every click.
     */
    private String line;
    /**
     * Reported to the listener as index; it only changes through setPosition.
     */
    private int position;
    /**
     * May be null, in which case a click does nothing.
     */
    private OnCheckboxClickListener listener;

    public CheckboxSpan(String line, int position, OnCheckboxClickListener listener) {
        this.line = line;
        this.position = position;
        this.listener = listener;
    }

    /**
     * The offset can be updated after edits, so a click reports where the marker is now.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onClick(View widget) {
        // Clicks are ignored on detached views, and listener exceptions are logged instead of
        // crashing the click.
        if (ViewCompat.isAttachedToWindow(widget)) {
            try {
                if (listener != null) {
                    listener.onCheckboxClick(widget, line, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The marker is covered by a checkbox image, so the text keeps its own colour.
        ds.setUnderlineText(false);
    }

    /**
     * index receives the stored position, the value last set by the constructor or setPosition.
     */
    public interface OnCheckboxClickListener {
        void onCheckboxClick(View widget, String line, int index);
    }
}
