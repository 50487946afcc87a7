/*
 * Shares the note as an image with type 4 once the activity has judged whether the note was
 * edited. That result is stored in activity.isEdited before it is passed on.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class ShareTimeFourListener implements BaseActivity.EditJudgeListener {
    final SpanPicWordDetailImmersiveActivity activity;

    ShareTimeFourListener(SpanPicWordDetailImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJudged(boolean alteredImage) {
        activity.isEdited = alteredImage;
        try {
            // The timestamp is createTimeMills when the share-time preference is 0 or unset,
            // otherwise System.currentTimeMillis(). A failure while sharing is caught and shown as
            // a preview-error toast.
            ShareImageUtils.shareImageBoxNote(
                    activity,
                    PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0
                            ? activity.createTimeMills : System.currentTimeMillis(),
                    activity.imageBox,
                    activity.editText,
                    activity.bottomView,
                    activity.bgFilePath,
                    activity.isEdited,
                    4);
        } catch (Exception e) {
            ToastHelper.showShortToast(activity.getString(R.string.setting_preview_error));
        }
    }
}
