/*
 * Sets itself up once in the constructor as a single line whose overflow scrolls sideways instead
 * of wrapping or being cut off with dots.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import me.zhouzhuo810.zznote.widget.theme.ColorTextView;

/**
 * Theme-coloured single line that scrolls its text round and round as a marquee while it is
 * selected, for notices longer than the screen.
 */
public class CarouselColorTextView extends ColorTextView {

    public CarouselColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 makes the marquee repeat without end rather than stop after a fixed number of passes.
        setMarqueeRepeatLimit(-1);
        setHorizontallyScrolling(true);
    }
}
