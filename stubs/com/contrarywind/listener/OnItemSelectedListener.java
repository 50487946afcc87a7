/* Small replacement for contrarywind WheelView (com.contrarywind, not served). */
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
