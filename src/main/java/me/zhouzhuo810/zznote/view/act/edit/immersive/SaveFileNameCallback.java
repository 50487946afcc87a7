/*
 * Takes a file name typed into an input dialog and writes the content at sourcePath into the
 * markdown directory under that name plus .md. The resulting path is then shown in a hint dialog.
 * An empty or invalid name only shows a toast. A failed write prints a stack trace and shows
 * nothing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;

class SaveFileNameCallback implements DialogUtils.TextInputListener {
    final MarkdownAddPlusImmersiveActivity activity;
    final String sourcePath;

    SaveFileNameCallback(MarkdownAddPlusImmersiveActivity activity, String sourcePath) {
        this.activity = activity;
        this.sourcePath = sourcePath;
    }

    @Override
    public void onConfirm(String text) {
        // Both null and the empty string are rejected here; other names go on to isValidFileName.
        if (text == null || text.length() == 0) {
            ToastHelper.showShortToast("文件名不能为空~");
        } else {
            if (FileUtils.isValidFileName(text)) {
                try {
                    String dirPath = FileUtils.getMarkdownDir();
                    // The extension is always appended, e.g. typing notes gives notes.md in the
                    // markdown directory.
                    String targetFileName = text + ".md";
                    // writeStringToDir returns the final path, which the hint dialog then shows.
                    String targetPath = FileUtils.writeStringToDir(sourcePath, dirPath, targetFileName);
                    activity.showHintDialog("已保存到手机存储 " + targetPath + " ~，可以去便签夹界面右下方的「资源库」查看");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastHelper.showShortToast(activity.getString(2131886972));
            }
        }
    }

    @Override
    public void onCancel() {

    }
}
