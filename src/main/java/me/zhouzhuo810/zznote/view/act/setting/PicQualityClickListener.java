/*
 * Handles a pick in the picture-quality list dialog of SettingEditActivity: most choices are saved
 * at once, but index 3 first shows a warning dialog and leaves saving to
 * PicQualityConfirmCallback.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.content.DialogInterface;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import java.util.List;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

class PicQualityClickListener implements DialogInterface.OnClickListener {
    final SettingEditActivity activity;
    final QMUICommonListItemView item;
    final List list;

    PicQualityClickListener(SettingEditActivity activity, QMUICommonListItemView item, List list) {
        this.activity = activity;
        this.item = item;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Original-quality option: ask for confirmation first
        if (which == 3) {
            // The dialog warns about higher memory use, crash risk and backup traffic, and its
            // confirm callback receives which, so index 3 is stored only after the user agrees.
            DialogUtils.showHtmlMessageDialog(
                    activity,
                    activity.isNightMode(),
                    "温馨提醒",
                    "插入原图会导致运行内存消耗增加，可能出现闪退或打不开便签的风险，同时备份时的数据流量消耗会增加，请谨慎使用。",
                    "取消",
                    "仍要使用",
                    false,
                    true,
                    new PicQualityConfirmCallback(this, which),
                    null);
            return;
        }
        // Both the row text and the stored preference come from which, so the shown label and the
        // saved value stay in step.
        item.setDetailText((CharSequence) list.get(which));
        PreferenceUtils.putInt2("sp_key_of_note_insert_pic_quality", which);
    }
}
