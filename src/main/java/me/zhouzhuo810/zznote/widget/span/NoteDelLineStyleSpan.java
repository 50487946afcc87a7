/*
 * Draws a strike-through exactly as StrikethroughSpan does and adds three fields that only callers
 * use.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.StrikethroughSpan;

import androidx.annotation.NonNull;

/**
 * Strike-through applied by the note editor, with the id of its note and the offsets it was last
 * seen at.
 */
public class NoteDelLineStyleSpan extends StrikethroughSpan {

    /**
     * None of these is written by the inherited parcel methods or moved when the text changes; the
     * span's real range lives in its Spannable.
     */
    private long id;

    private int start;

    private int end;

    /**
     * getSpans with this class picks out these spans from other strike-throughs.
     */
    public NoteDelLineStyleSpan() {
        super();
    }

    /**
     * Restores only the state handled by StrikethroughSpan; id, start and end stay 0.
     */
    public NoteDelLineStyleSpan(@NonNull Parcel src) {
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
