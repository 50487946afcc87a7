/*
 * Shares the note as an image with type 0 once the activity has judged whether the note was
 * edited. The judgement is saved in activity.isEdited and then passed to the share call.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class ShareTimeZeroListener implements BaseActivity.EditJudgeListener {
    final SpanPicWordDetailImmersiveActivity activity;

    ShareTimeZeroListener(SpanPicWordDetailImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJudged(boolean alteredImage) {
        activity.isEdited = alteredImage;
        try {
            // The time argument is createTimeMills when the share-time preference is 0 or missing,
            // and the current clock time otherwise. Any exception thrown while sharing only
            // produces a preview-error toast.
            ShareImageUtils.shareImageBoxNote(
                    activity,
                    PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0
                            ? activity.createTimeMills : System.currentTimeMillis(),
                    activity.imageBox,
                    activity.editText,
                    activity.bottomView,
                    activity.bgFilePath,
                    activity.isEdited,
                    0);
        } catch (Exception e) {
            ToastHelper.showShortToast(activity.getString(R.string.setting_preview_error));
        }
    }
}
