/*
 * An AbsoluteSizeSpan that also carries an id and a start and end position as plain fields. The
 * span only stores these fields and does not use them. None of them is restored from a Parcel, so
 * a span built from one starts with all three at 0.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.AbsoluteSizeSpan;

import androidx.annotation.NonNull;

public class NoteAbsoluteSizeSpan extends AbsoluteSizeSpan {

    private long id;

    private int start;

    private int end;

    public NoteAbsoluteSizeSpan(int size) {
        super(size);
    }

    public NoteAbsoluteSizeSpan(int size, boolean dip) {
        super(size, dip);
    }

    public NoteAbsoluteSizeSpan(@NonNull Parcel src) {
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
