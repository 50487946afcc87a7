/*
 * Click handler that hands the helper's current date back and then closes the picker, reaching the
 * activity through the binder.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

/**
 * Reports the picked date, then closes the picker.
 */
class DatePickerBinder$ResetAndDismissClickListener implements View.OnClickListener {
  final DatePickerBinder this$1;

  DatePickerBinder$ResetAndDismissClickListener(DatePickerBinder this$1) {
    this.this$1 = this$1;
  }

  @Override
  public void onClick(View v) {
    // returnData runs first, while the picker is still open.
    this$1.activity.helper.returnData();
    this$1.activity.helper.dismiss();
  }
}
