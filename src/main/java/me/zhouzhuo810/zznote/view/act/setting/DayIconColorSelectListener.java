/*
 * Handles a pick in the daytime icon color dialog by saving the index, updating the row's text and
 * posting an IconColorChangeEvent.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.content.DialogInterface;

import java.util.List;

import me.zhouzhuo810.zznote.event.IconColorChangeEvent;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;

class DayIconColorSelectListener implements DialogInterface.OnClickListener {
    final List list;
    final DayIconColorClickListener parent;

    DayIconColorSelectListener(DayIconColorClickListener parent, List list)
    {
        this.parent = parent;
        this.list = list;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Entry 14 opens the custom color dialog
        if (which == 14) {
            parent.activity.showCustomIconColorDialog(parent.item, false);
            return;
        }
        // The which value is stored unchanged, so it must match the getThemeColor index order that
        // was used to build the list.
        PreferenceUtils.putInt2("sp_key_of_theme_icon_color", which);
        parent.item.setDetailText((CharSequence)list.get(which));
        EventBus.getDefault().post(new IconColorChangeEvent());
        // Widget refresh errors are caught and ignored, so the saved preference and the posted
        // event still take effect if the refresh throws.
        try {
            NoteWidgetHelper.updateAllListWidgets();
        } catch (Exception e) {}
    }
}
