/*
 * Handles the date picker's cancel button: it closes the activity's shared picker without
 * returning any data.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

class DismissClickListener implements View.OnClickListener {

    final DatePickerViewBinder viewBinder;

    DismissClickListener(DatePickerViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    @Override
    public void onClick(View v) {
        viewBinder.activity.timePickerView.dismiss();
    }
}
