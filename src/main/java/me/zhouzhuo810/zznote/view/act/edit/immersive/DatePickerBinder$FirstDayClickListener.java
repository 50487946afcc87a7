/*
 * Click handler on the date picker that closes it through the activity's helper without reporting
 * a date.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

/**
 * Only closes the date picker.
 */
class DatePickerBinder$FirstDayClickListener implements View.OnClickListener {
  final DatePickerBinder this$1;

  DatePickerBinder$FirstDayClickListener(DatePickerBinder this$1) {
    this.this$1 = this$1;
  }

  @Override
  public void onClick(View v) {
    this$1.activity.helper.dismiss();
  }
}
