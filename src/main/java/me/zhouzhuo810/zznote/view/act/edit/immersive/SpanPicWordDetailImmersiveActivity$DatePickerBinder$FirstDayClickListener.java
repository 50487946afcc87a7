package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

/**
 * Only closes the date picker.
 */
class SpanPicWordDetailImmersiveActivity$DatePickerBinder$FirstDayClickListener implements View.OnClickListener {
  final SpanPicWordDetailImmersiveActivity$DatePickerBinder this$1;

  SpanPicWordDetailImmersiveActivity$DatePickerBinder$FirstDayClickListener(SpanPicWordDetailImmersiveActivity$DatePickerBinder this$1) {
    this.this$1 = this$1;
  }

  @Override
  public void onClick(View v) {
    this$1.activity.helper.dismiss();
  }
}
