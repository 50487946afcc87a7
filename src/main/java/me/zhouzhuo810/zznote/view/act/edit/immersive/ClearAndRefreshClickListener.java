package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

/**
 * Bound to the confirm button, it resets the picker and then clears it, in that order.
 */
class ClearAndRefreshClickListener implements View.OnClickListener {

    final DateViewsInitializer owner;

    ClearAndRefreshClickListener(DateViewsInitializer inner) {
        this.owner = inner;
    }

    @Override
    public void onClick(View v) {
        owner.activity.timePicker.resetDate();
        owner.activity.timePicker.clearDate();
    }
}
