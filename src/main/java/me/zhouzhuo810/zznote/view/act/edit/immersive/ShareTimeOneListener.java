/*
 * Shares the note as an image with type 1 after the activity's edit judgement arrives. The judged
 * flag is written to activity.isEdited first, and that field is what the share call receives.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class ShareTimeOneListener implements BaseActivity.EditJudgeListener {
    final SpanPicWordDetailImmersiveActivity activity;

    ShareTimeOneListener(SpanPicWordDetailImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJudged(boolean b) {
        activity.isEdited = b;
        try {
            // A stored share-time preference of 0, or no stored value, keeps the note's creation
            // time; any other value stamps the current time. Any exception becomes a preview-error
            // toast.
            ShareImageUtils.shareImageBoxNote(
                    activity,
                    PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0
                            ? activity.createTimeMills : System.currentTimeMillis(),
                    activity.imageBox,
                    activity.editText,
                    activity.bottomView,
                    activity.bgFilePath,
                    activity.isEdited,
                    1);
        } catch (Exception e) {
            ToastHelper.showShortToast(activity.getString(R.string.setting_preview_error));
        }
    }
}
