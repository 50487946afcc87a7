package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

/**
 * Resets the picker state before closing, so the next opening starts fresh.
 */
class DatePickerBinder$ResetAndDismissClickListener implements View.OnClickListener {
  final DatePickerBinder this$1;

  DatePickerBinder$ResetAndDismissClickListener(DatePickerBinder this$1) {
    this.this$1 = this$1;
  }

  @Override
  public void onClick(View v) {
    this$1.activity.helper.reset();
    this$1.activity.helper.dismiss();
  }
}
