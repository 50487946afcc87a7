/*
 * A click requests the manage-files permission through the activity, and the permission callback
 * loads online fonts, reporting results to the activity's fontCallback.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.view.View;

import me.zhouzhuo810.zznote.utils.FontThemeUtils;

class ManageFileActionClickListener implements View.OnClickListener {
    final SettingActivity activity;

    ManageFileActionClickListener(SettingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
            activity.requestManageFilePermission(() -> {
                FontThemeUtils.loadOnlineFonts(activity, activity.fontCallback);
            });
    }
}
