/*
 * Reacts to the share-choice dialog. Item 0 and item 1 each ask the activity to judge whether the
 * note was edited, then share the note image through shareImageBoxNote with type 2 or 3. Any other
 * index does nothing. The judged flag is stored on the activity first, and that stored value is
 * what gets passed to the share call.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class ShareChoiceDialogListener implements DialogInterface.OnClickListener {
    final SpanPicWordDetailImmersiveActivity activity;

    ShareChoiceDialogListener(SpanPicWordDetailImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Index 0 goes to the else branch below with type 2, index 1 falls through to type 3, and
        // every other index returns.
        if (i != 0) {
            if (i != 1) {
                return;
            }
            SpanPicWordDetailImmersiveActivity target = activity;
            target.judgeEditListener(activity.hasCustomBg(), new BaseActivity.EditJudgeListener() {
                @Override
                public void onJudged(boolean edited) {
                    activity.isEdited = edited;

                    try {
                        // A share-time preference of 0, which is also the default, stamps the
                        // image with the note's createTimeMills; any other value uses the current
                        // time. Exceptions only show a preview-error toast.
                        ShareImageUtils.shareImageBoxNote(activity, PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0 ? activity.createTimeMills : System.currentTimeMillis(), activity.imageBox, activity.editText, activity.bottomView, activity.bgFilePath, activity.isEdited, 3);
                    } catch (Exception e) {
                        ToastHelper.showShortToast(activity.getString(R.string.setting_preview_error));
                    }

                }
            });
        } else {
            SpanPicWordDetailImmersiveActivity target = activity;
            target.judgeEditListener(activity.hasCustomBg(), new BaseActivity.EditJudgeListener() {
                @Override
                public void onJudged(boolean b) {
                    activity.isEdited = b;

                    try {
                        // Same as the index 1 path except that it uses share type 2.
                        ShareImageUtils.shareImageBoxNote(activity, PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0 ? activity.createTimeMills : System.currentTimeMillis(), activity.imageBox, activity.editText, activity.bottomView, activity.bgFilePath, activity.isEdited, 2);
                    } catch (Exception e) {
                        ToastHelper.showShortToast(activity.getString(R.string.setting_preview_error));
                    }

                }
            });
        }

    }
}
