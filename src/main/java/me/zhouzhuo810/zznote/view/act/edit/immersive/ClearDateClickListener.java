package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

/**
 * Cancel button of the date panel; only closes the picker.
 */
class ClearDateClickListener implements View.OnClickListener {

    final DateViewsInitializer owner;

    ClearDateClickListener(DateViewsInitializer inner) {
        this.owner = inner;
    }

    @Override
    public void onClick(View v) {
        owner.activity.timePicker.dismiss();
    }
}
