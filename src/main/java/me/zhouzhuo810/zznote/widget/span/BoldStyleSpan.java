/*
 * A StyleSpan subtype with no added behavior; both constructors delegate to StyleSpan.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.StyleSpan;

public class BoldStyleSpan extends StyleSpan {

    public BoldStyleSpan(int style) {
        super(style);
    }

    public BoldStyleSpan(Parcel src) {
        super(src);
    }
}
