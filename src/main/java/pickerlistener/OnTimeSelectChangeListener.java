/*
 * Called with the whole time after any wheel settles on a new item.
 */
package pickerlistener;

import java.util.Date;

/**
 * A wheel of the picker was turned to a new time.
 */
public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
