/*
 * A ForegroundColorSpan subtype with no added behavior; both constructors, from a color or from a
 * Parcel, delegate to it.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

public class SignForegroundColorSpan extends ForegroundColorSpan {

    public SignForegroundColorSpan(int color) {
        super(color);
    }

    public SignForegroundColorSpan(@NonNull Parcel src) {
        super(src);
    }
}
