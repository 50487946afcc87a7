/*
 * Renders exactly as StyleSpan does; only the two offset fields are added.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;

/**
 * Bold applied by the note editor, a distinct type with the offsets it was last seen at.
 */
public class NoteBoldSpan extends StyleSpan {

    /**
     * Set and read by callers only; nothing here updates them when text is edited. getSpans with
     * NoteBoldSpan.class finds just these spans.
     */
    private int start;

    private int end;

    /**
     * The style is used as given; nothing here limits it to bold.
     */
    public NoteBoldSpan(int style) {
        super(style);
    }

    /**
     * Restores only the state handled by StyleSpan; start and end stay 0.
     */
    public NoteBoldSpan(@NonNull Parcel src) {
        super(src);
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
