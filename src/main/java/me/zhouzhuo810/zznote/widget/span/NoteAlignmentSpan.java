/*
 * Only a holder for MyStand: the outer class has no fields or methods of its own.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.Layout;
import android.text.style.AlignmentSpan;

import androidx.annotation.NonNull;

/**
 * Paragraph alignment set in the note editor.
 */
public class NoteAlignmentSpan {

    /**
     * A standard alignment span as a distinct type, with an id and the offsets it was last seen
     * at.
     */
    public static class MyStand extends AlignmentSpan.Standard {

        /**
         * id, start and end are plain values set by callers. Nothing here reads them or moves them
         * when the text changes, and the span's actual range stays with the Spannable it is
         * attached to.
         */
        private long id;

        private int start;

        private int end;

        /**
         * getSpans with MyStand.class returns only these spans, not other alignment spans.
         */
        public MyStand(@NonNull Layout.Alignment align) {
            super(align);
        }

        /**
         * Restores only the alignment; id, start and end stay 0.
         */
        public MyStand(@NonNull Parcel src) {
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
}
