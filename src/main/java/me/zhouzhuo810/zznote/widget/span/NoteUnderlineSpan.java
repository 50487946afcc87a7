/*
 * Underlines exactly as UnderlineSpan does and adds two offsets that only callers set and read.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.UnderlineSpan;

import androidx.annotation.NonNull;

/**
 * Underline applied by the note editor, with the offsets it was last seen at.
 */
public class NoteUnderlineSpan extends UnderlineSpan {

    /**
     * The inherited parcel writing leaves these out, and nothing moves them as text is edited.
     * getSpans with this class finds only these spans.
     */
    private int start;

    private int end;

    public NoteUnderlineSpan() {
        super();
    }

    /**
     * Restores only the state handled by UnderlineSpan; start and end stay 0.
     */
    public NoteUnderlineSpan(@NonNull Parcel src) {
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
