/*
 * Runs after the edit check finishes. It records on the activity whether the note was edited and
 * shares the note as an image. Preference "sp_key_of_share_time_type" picks the timestamp: 0,
 * which is also the default, uses createTimeMills, and any other value uses the current time.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class SpanPicWordDetailImmersiveActivity$ShareTimeCallback implements BaseActivity.EditJudgeListener {
  final SpanPicWordDetailImmersiveActivity this$0;

  SpanPicWordDetailImmersiveActivity$ShareTimeCallback(SpanPicWordDetailImmersiveActivity this$0) {
    this.this$0 = this$0;
  }

  @Override
  public void onJudged(boolean isEdited) {
    this$0.isEdited = isEdited;
    try {
      ShareImageUtils.shareImageBoxNote(this$0,
          PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0 ? this$0.createTimeMills : System.currentTimeMillis(), this$0.imageBox,
          this$0.editText, this$0.bottomView,
          this$0.bgFilePath, this$0.isEdited, 5);
    } catch (Exception e) {
      // Any exception while sharing becomes a short toast, and the exception itself is not logged.
      ToastHelper.showShortToast(this$0.getString(2131887618));
    }
  }

}
