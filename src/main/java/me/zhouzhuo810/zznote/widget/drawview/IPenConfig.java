package me.zhouzhuo810.zznote.widget.drawview;

import android.graphics.Color;

/**
 * Defaults of the drawing pen.
 */
public interface IPenConfig {

    /**
     * Pen colour used until the user picks one.
     */
    int PEN_CORLOUR = Color.BLACK;
}
