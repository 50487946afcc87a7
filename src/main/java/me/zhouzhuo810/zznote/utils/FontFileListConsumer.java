/*
 * Takes the font file list loaded for the custom font choice, closes the loading dialog, shows the
 * files' names in a list dialog and applies the tapped file through
 * FontThemeUtils.applyCustomFontFile. accept casts the untyped value to List<File> and passes it
 * to onLoaded.
 */
package me.zhouzhuo810.zznote.utils;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class FontFileListConsumer implements Consumer {

    private final BaseActivity activity;
    private final QMUICommonListItemView current;

    FontFileListConsumer(BaseActivity activity, QMUICommonListItemView current) {
        this.activity = activity;
        this.current = current;
    }

    public void onLoaded(final List<File> list) {
        activity.closeDialog();
        List<CharSequence> fontList = new ArrayList<>();
        for (File file : list) {
            fontList.add(file.getName());
        }
        activity.showListDialog(activity.getString(R.string.choose_note_font_list), fontList, (dialog, which) -> {
            // which indexes the file list directly, since the names were added in the same order.
            File file = list.get(which);
            FontThemeUtils.applyCustomFontFile(file, activity, current);
        });
    }

    @Override
    public void accept(Object o) {
        onLoaded((List<File>) o);
    }
}
