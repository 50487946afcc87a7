package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

/**
 * Bound to the confirm button, it reports the picked date and then closes the picker, in that order.
 */
class ClearAndRefreshClickListener implements View.OnClickListener {

    final DateViewsInitializer owner;

    ClearAndRefreshClickListener(DateViewsInitializer inner) {
        this.owner = inner;
    }

    @Override
    public void onClick(View v) {
        owner.activity.timePicker.returnData();
        owner.activity.timePicker.dismiss();
    }
}
