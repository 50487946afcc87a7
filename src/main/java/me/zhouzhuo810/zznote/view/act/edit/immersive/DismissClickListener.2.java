package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

/**
 * Close button of the date picker dialog.
 */
class DismissClickListener implements View.OnClickListener {
    final DatePickerViewBinder binder;

    DismissClickListener(DatePickerViewBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onClick(View v) {
        binder.activity.datePicker.f();
    }
}
