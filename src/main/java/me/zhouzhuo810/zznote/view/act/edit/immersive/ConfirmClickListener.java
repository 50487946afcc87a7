/*
 * Confirm button for the activity's date picker, reached through the binder's activity: it calls
 * returnData before dismiss, so the picker is still open while its data is returned.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final SpanPicDatePickerViewBinder binder;

    ConfirmClickListener(SpanPicDatePickerViewBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onClick(View v) {
        binder.activity.datePicker.returnData();
        binder.activity.datePicker.dismiss();
    }
}
