/*
 * Subclass of AbsoluteSizeSpan that adds only a start and an end offset, held in plain fields that
 * callers set and read; the size behaviour is all AbsoluteSizeSpan's.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.AbsoluteSizeSpan;

import androidx.annotation.NonNull;

/**
 * Size of a title line, kept apart from user sizes so that it can be found and removed by type.
 * Also carries the offsets it was last seen at.
 */
public class TitleAbsoluteSizeSpan extends AbsoluteSizeSpan {

    /**
     * Stays 0 until setStart is called; nothing in this class moves it when the text around the
     * span is edited.
     */
    private int start;

    private int end;

    public TitleAbsoluteSizeSpan(int size, boolean dip) {
        super(size, dip);
    }

    /**
     * Restores only the size state handled by AbsoluteSizeSpan; start and end stay 0.
     */
    public TitleAbsoluteSizeSpan(@NonNull Parcel src) {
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
