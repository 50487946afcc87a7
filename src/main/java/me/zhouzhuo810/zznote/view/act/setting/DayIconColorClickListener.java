/*
 * Builds the daytime icon color picker: a click renders one swatch line per color name, shows the
 * lines in a list dialog, and passes the same list to DayIconColorSelectListener, which saves the
 * chosen index.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.view.View;

import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;

class DayIconColorClickListener implements View.OnClickListener {
    final SettingActivity activity;
    final QMUICommonListItemView item;

    DayIconColorClickListener(SettingActivity activity, QMUICommonListItemView item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Each entry's position equals the index i passed to getThemeColor, so the dialog's which
        // value can be stored directly as the color index.
        List<CharSequence> list = new ArrayList<>();
        String[] colorNames = ResourceUtils.getStringArray(2130903091);
        for (int i = 0; i < colorNames.length; i++) {
            int color = DrawableUtils.getThemeColor(i, false);
            // Each line is a 30 dp space filled with the color, some padding, the name, and the
            // color as text from QMUIColorHelper.
            list.add(new SpanUtils()
                    .appendSpace(UiUtils.dpToPxInt(30), color)
                    .append("    ")
                    .append(colorNames[i])
                    .append(": ")
                    .append(QMUIColorHelper.colorToString(color))
                    .create());
        }
        activity.showListDialog(activity.getString(2131886501), list, new DayIconColorSelectListener(this, list));
    }
}
