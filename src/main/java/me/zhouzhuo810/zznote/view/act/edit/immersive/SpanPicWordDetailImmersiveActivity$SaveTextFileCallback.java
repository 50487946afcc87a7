/*
 * Takes the file name typed into a text-input dialog and writes the captured note content as a
 * .txt file into the text directory. It then reports the saved path in a hint dialog. val$content
 * is fixed at construction, so edits made after the dialog opened are not saved.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;

class SpanPicWordDetailImmersiveActivity$SaveTextFileCallback implements DialogUtils.TextInputListener {
  final SpanPicWordDetailImmersiveActivity this$0;
  final String val$content;

  SpanPicWordDetailImmersiveActivity$SaveTextFileCallback(SpanPicWordDetailImmersiveActivity this$0, String str) {
    this.this$0 = this$0;
    this.val$content = str;
  }

  @Override
  public void onConfirm(String value) {
    // A null or empty name stops here with a toast before the validity check.
    if (value == null || value.length() == 0) {
      ToastHelper.showShortToast("文件名不能为空~");
      return;
    }
    if (!FileUtils.isValidFileName(value)) {
      ToastHelper.showShortToast(this.this$0.getString(2131886972));
      return;
    }
    // Ordered labels are formatted first, so the file holds the formatted text rather than the raw
    // content.
    String contentOrderLabel = EditTextHelper.formatOrderedLabels(val$content);
    try {
      String filepath = FileUtils.writeStringToDir(contentOrderLabel, FileUtils.getTxtDir(), value + ".txt");
      this$0.showHintDialog("已保存到手机存储 " + filepath + " ~，可以去便签夹界面右下方的「资源库」查看");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCancel() {

  }
}
