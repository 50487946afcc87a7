/*
 * Writes Markdown text captured earlier to a file in the app's Markdown folder after the user
 * types a name, then tells the user where it went. The name must be non-empty and pass
 * FileUtils.isValidFileName before anything is written. The path returned by the write is shown in
 * a hint dialog.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;

/**
 * Dialog callback that saves the given Markdown text as a ".md" file named by the user. The text
 * is captured at construction, so later edits to the note are not included.
 */
class MarkdownDetailPlusImmersiveActivity$SaveAsListener implements DialogUtils.TextInputListener {
    final MarkdownDetailPlusImmersiveActivity activity;
    final String content;

    MarkdownDetailPlusImmersiveActivity$SaveAsListener(MarkdownDetailPlusImmersiveActivity markdownDetailPlusImmersiveActivity, String str) {
        activity = markdownDetailPlusImmersiveActivity;
        content = str;
    }

    @Override
    public void onConfirm(String str) {
        // Null and empty names both fall to the empty-name toast; a name failing the validity
        // check also stops here without saving.
        if (str != null && str.length() != 0) {
            if (!FileUtils.isValidFileName(str)) {
                ToastHelper.showShortToast(activity.getString(2131886972));
                return;
            }
            try {
                // The ".md" suffix is always appended, so a name typed as "a.md" becomes
                // "a.md.md".
                String file = FileUtils.writeStringToDir(content, FileUtils.getMarkdownDir(), str + ".md");
                // The path shown is the one returned by writeStringToDir, not one built here.
                activity.showHintDialog("已保存到手机存储 " + file + " ~，可以去便签夹界面右下方的「资源库」查看");
            } catch (Exception exception) {
                // A write failure is only printed; the user sees no toast or dialog in that case.
                exception.printStackTrace();
            }
        } else {
            ToastHelper.showShortToast("文件名不能为空~");
        }
    }

    /**
     * Cancelling needs no work, because nothing has been written yet.
     */
    @Override
    public void onCancel() {

    }
}
