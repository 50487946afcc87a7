/*
 * Closes the date picker when the cancel view is tapped, reaching the picker through the activity
 * held by the binder it was built with.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

/**
 * Close button of the date picker dialog.
 */
class SpanPicDateDismissClickListener implements View.OnClickListener {
    final SpanPicDatePickerViewBinder binder;

    SpanPicDateDismissClickListener(SpanPicDatePickerViewBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onClick(View v) {
        binder.activity.datePicker.dismiss();
    }
}
