/*
 * Confirm button handler for the activity's time picker, reached through the owning picker-layout
 * listener's activity field.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

class MarkdownDetailPlusImmersiveActivity$DatePickerConfirmListener implements View.OnClickListener {
    final MarkdownDetailPlusImmersiveActivity$PickerLayoutListener this$1;

    MarkdownDetailPlusImmersiveActivity$DatePickerConfirmListener(MarkdownDetailPlusImmersiveActivity$PickerLayoutListener datePickerViewInitializer) {
        this$1 = datePickerViewInitializer;
    }
    @Override
    public void onClick(View view) {
        // The picker's returnData runs first, then dismiss closes it.
        this$1.activity.timePicker.returnData();
        this$1.activity.timePicker.dismiss();
    }
}
