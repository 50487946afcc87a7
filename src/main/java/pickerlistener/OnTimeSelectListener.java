/*
 * Called with the confirmed time; v may be null, as returnData passes no view.
 */
package pickerlistener;

import android.view.View;

import java.util.Date;

/**
 * The picker's time was confirmed.
 */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
