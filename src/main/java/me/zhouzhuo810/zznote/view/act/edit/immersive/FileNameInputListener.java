/*
 * Confirm handler for a file-name prompt. It rejects an empty or invalid name with a toast.
 * Otherwise it converts the stored value with activity.convertText, writes the result as a .txt
 * file under FileUtils.getTxtDir, and shows the saved path in a hint dialog.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

class FileNameInputListener implements DialogUtils.TextInputListener {
    final SpanPicWordAddImmersiveActivity activity;

    /**
     * The value handed to activity.convertText; the typed text only names the output file.
     */
    final String fileName;

    FileNameInputListener(SpanPicWordAddImmersiveActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public void onConfirm(String text) {
        if (text == null || text.length() == 0) {
            ToastHelper.showShortToast("文件名不能为空~");
            return;
        }
        if (!FileUtils.isValidFileName(text)) {
            ToastHelper.showShortToast(activity.getString(R.string.note_save_input_right_name));
            return;
        }
        // This reads the field fileName; the local variable with the same name is declared later,
        // inside the try block.
        String pathStr = activity.convertText(fileName);
        try {
            String tempDir = FileUtils.getTxtDir();
            // For example, input notes produces a file named notes.txt.
            String fileName = text + ".txt";
            String filePath = FileUtils.writeStringToDir(pathStr, tempDir, fileName);
            activity.showHintDialog("已保存到手机存储 " + filePath + " ~，可以去便签夹界面右下方的「资源库」查看");
        } catch (Exception e) {
            // Write errors are only printed, so when saving fails the user sees no dialog.
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {

    }
}
