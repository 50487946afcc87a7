/*
 * Saves Markdown to the app's Markdown directory under a name the user types. The name must be
 * non-empty and pass FileUtils.isValidFileName before anything is written. Then ".md" is appended
 * and the resulting path is shown in a hint dialog.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class SaveMarkdownFileCallback implements DialogUtils.TextInputListener {

    final MarkdownDetailImmersiveActivity activity;
    final String filePath;

    SaveMarkdownFileCallback(MarkdownDetailImmersiveActivity activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onConfirm(String text) {
        // Null or empty input stops with a toast.
        if (text == null || text.length() == 0) {
            ToastHelper.showShortToast("文件名不能为空~");
            return;
        }
        if (!FileUtils.isValidFileName(text)) {
            ToastHelper.showShortToast(activity.getString(R.string.invalid_character_of_file_name));
            return;
        }
        try {
            // The stored filePath string is passed as the content argument. The name "notes" is
            // saved as "notes.md".
            String savedPath = FileUtils.writeStringToDir(filePath, FileUtils.getMarkdownDir(), text + ".md");
            activity.showHintDialog("已保存到手机存储 " + savedPath + " ~，可以去便签夹界面右下方的「资源库」查看");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
    }
}
