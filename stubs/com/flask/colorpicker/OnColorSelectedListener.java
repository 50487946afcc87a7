/* Small replacement for flask colorpicker (com.flask.colorpicker, not served). */
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
