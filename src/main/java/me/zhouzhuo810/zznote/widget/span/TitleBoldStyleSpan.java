/*
 * Subclass of StyleSpan that adds an id and a start and end offset, held in plain fields that
 * callers set and read; the drawing is all StyleSpan's.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;

/**
 * Bold of a title line, kept apart from user bold so that it can be found and removed by type.
 */
public class TitleBoldStyleSpan extends StyleSpan {

    /**
     * Stays 0 until setId is called; the class itself never reads it.
     */
    private long id;

    /**
     * Like end, this is only what a caller last stored; it is not updated when the text around the
     * span is edited.
     */
    private int start;

    private int end;

    public TitleBoldStyleSpan(int style) {
        super(style);
    }

    /**
     * Restores only the state handled by StyleSpan; id, start and end stay 0.
     */
    public TitleBoldStyleSpan(@NonNull Parcel src) {
        super(src);
    }

    public int getEnd() {
        return end;
    }

    public long getId() {
        return id;
    }

    public int getStart() {
        return start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
