/*
 * A StrikethroughSpan subtype with no added behavior; its no-argument and Parcel constructors map
 * onto StrikethroughSpan's own.
 */
package me.zhouzhuo810.zznote.widget.span;

import android.os.Parcel;
import android.text.style.StrikethroughSpan;

import androidx.annotation.NonNull;

public class TodoStrikethroughSpan extends StrikethroughSpan {

    public TodoStrikethroughSpan() {
    }

    public TodoStrikethroughSpan(@NonNull Parcel src) {
        super(src);
    }
}
