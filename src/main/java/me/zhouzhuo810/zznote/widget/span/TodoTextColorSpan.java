/*
 * Subclass of ForegroundColorSpan that adds a start and an end offset, held in plain fields that
 * callers set and read; the coloring is all ForegroundColorSpan's.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

/**
 * Faded color of a checked to-do line, kept apart from user colors so that it can be removed by type.
 */
public class TodoTextColorSpan extends ForegroundColorSpan {

    /**
     * Stays 0 until setStart is called and is not updated when the span's text is edited.
     */
    private int start;

    private int end;

    public TodoTextColorSpan(int color) {
        super(color);
    }

    /**
     * Restores only the state handled by ForegroundColorSpan; start and end stay 0.
     */
    public TodoTextColorSpan(@NonNull Parcel src) {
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
