/*
 * A ForegroundColorSpan subtype with no added behavior. Its color is whatever the caller passes.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.ForegroundColorSpan;

public class RedForegroundColorSpan extends ForegroundColorSpan {

    public RedForegroundColorSpan(int color) {
        super(color);
    }

    public RedForegroundColorSpan(Parcel src) {
        super(src);
    }
}
