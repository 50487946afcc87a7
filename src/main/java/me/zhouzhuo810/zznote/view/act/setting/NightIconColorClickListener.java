/*
 * Builds the night icon color picker: a click renders one swatch line per night color name, shows
 * the lines in a list dialog, and passes the same list to NightIconColorSelectListener to save the
 * choice.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.view.View;

import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;

class NightIconColorClickListener implements View.OnClickListener {
    final SettingActivity activity;
    final QMUICommonListItemView item;

    NightIconColorClickListener(SettingActivity activity, QMUICommonListItemView item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Entry positions match the index i given to getThemeColor with the night flag set, so a
        // dialog index maps straight to a night color.
        List<CharSequence> list = new ArrayList<>();
        String[] colorNames = ResourceUtils.getResourceStringArray(2130903092);
        for (int i = 0; i < colorNames.length; i++) {
            int color = DrawableUtils.getThemeColor(i, true);
            // Each line is a 30 dp colored space, some padding, the name, and the color's string
            // form.
            list.add(new SpanUtils()
                    .appendSpace(UiUtils.dpToPxInt(30), color)
                    .append("    ")
                    .append(colorNames[i])
                    .append(": ")
                    .append(QMUIColorHelper.colorToString(color))
                    .create());
        }
        activity.showListDialog(activity.getString(2131886501), list, new NightIconColorSelectListener(this, list));
    }
}
