/*
 * A BackgroundColorSpan subtype with no added behavior; both constructors, from a color or from a
 * Parcel, delegate to it.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.BackgroundColorSpan;

import androidx.annotation.NonNull;

public class SignBackgroundColorSpan extends BackgroundColorSpan {

    public SignBackgroundColorSpan(int color) {
        super(color);
    }

    public SignBackgroundColorSpan(@NonNull Parcel src) {
        super(src);
    }
}
