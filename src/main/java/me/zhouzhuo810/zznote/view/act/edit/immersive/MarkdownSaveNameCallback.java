/*
 * Takes a file name typed by the user and validates it. The editor's current text is then written
 * as <name>.md into the markdown directory. A hint dialog shows the saved path.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class MarkdownSaveNameCallback implements DialogUtils.TextInputListener {

    private final MarkdownAddImmersiveActivity activity;

    MarkdownSaveNameCallback(MarkdownAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(String text) {
        // Null and empty names stop here with their own toast; other bad names are rejected by
        // FileUtils.isValidFileName next.
        if (text == null || text.length() == 0) {
            ToastHelper.showShortToast("文件名不能为空~");
            return;
        }
        if (!FileUtils.isValidFileName(text)) {
            ToastHelper.showShortToast(activity.getString(2131886972));
            return;
        }
        String content = activity.editText.getText().toString();
        try {
            // The .md suffix is added here, so typing notes writes notes.md; the returned string
            // is what the hint shows.
            String save = FileUtils.writeStringToDir(content, FileUtils.getMarkdownDir(), text + ".md");
            activity.showHintDialog("已保存到手机存储 " + save + " ~，可以去便签夹界面右下方的「资源库」查看");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
    }
}
