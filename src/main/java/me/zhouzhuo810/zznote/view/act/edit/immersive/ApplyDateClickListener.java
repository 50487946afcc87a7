/*
 * Handles the date picker's confirm button: it asks the activity's shared picker to hand back its
 * data, then closes the picker.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

class ApplyDateClickListener implements View.OnClickListener {

    final DatePickerViewBinder viewBinder;

    ApplyDateClickListener(DatePickerViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    @Override
    public void onClick(View v) {
        // The data is returned first, while the picker is still open.
        viewBinder.activity.timePickerView.returnData();
        viewBinder.activity.timePickerView.dismiss();
    }
}
