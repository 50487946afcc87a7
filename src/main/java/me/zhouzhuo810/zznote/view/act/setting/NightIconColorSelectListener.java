/*
 * Handles a pick in the night icon color dialog by storing the index, updating the row text,
 * posting an IconColorChangeEvent and refreshing the list widgets.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.content.DialogInterface;

import java.util.List;

import me.zhouzhuo810.zznote.event.IconColorChangeEvent;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;

class NightIconColorSelectListener implements DialogInterface.OnClickListener {
    final List list;
    final NightIconColorClickListener parent;

    NightIconColorSelectListener(NightIconColorClickListener parent, List list)
    {
        this.parent = parent;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Entry 14 opens the custom color dialog
        if (which == 14) {
            parent.activity.showCustomIconColorDialog(parent.item, true);
            return;
        }
        // This is a separate key from the daytime one, so the two modes keep independent color
        // choices.
        PreferenceUtils.putInt2("sp_key_of_theme_icon_color_night", which);
        parent.item.setDetailText((CharSequence)list.get(which));
        EventBus.getDefault().post(new IconColorChangeEvent());
        NoteWidgetHelper.updateAllListWidgets();
    }
}
