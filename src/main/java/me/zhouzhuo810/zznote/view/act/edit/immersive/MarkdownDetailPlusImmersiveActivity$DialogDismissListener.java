/*
 * Cancel button handler for the activity's time picker: it only dismisses the picker, without the
 * returnData call that the confirm handler makes first.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

class MarkdownDetailPlusImmersiveActivity$DialogDismissListener implements View.OnClickListener {
    final MarkdownDetailPlusImmersiveActivity$PickerLayoutListener this$1;
    MarkdownDetailPlusImmersiveActivity$DialogDismissListener(MarkdownDetailPlusImmersiveActivity$PickerLayoutListener datePickerViewInitializer) {
        this$1 = datePickerViewInitializer;
    }
    @Override
    public void onClick(View view) {
        this$1.activity.timePicker.dismiss();
    }
}
