/*
 * Handles a two-item share menu. Each item runs the activity's edit check, passing whether an edit
 * background is set. The check's callback stores the flag on the activity and then shares the note
 * as an image, choosing the type value by position. Position 0 passes type 2, position 1 passes
 * type 3, and any other position returns without doing anything.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class ShareTypeMenuListener implements DialogInterface.OnClickListener {

    final MarkdownDetailImmersiveActivity activity;

    ShareTypeMenuListener(MarkdownDetailImmersiveActivity markdownDetailImmersiveActivity) {
        this.activity = markdownDetailImmersiveActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Position 1 falls through to the next check; any position other than 0 or 1 returns here.
        if (which != 0) {
            if (which != 1) {
                return;
            }
            activity.judgeEditListener(activity.hasEditBackground(), new BaseActivity.EditJudgeListener() {
                @Override
                public void onJudged(boolean isNight) {
                    // Stored before sharing, because the same field is passed as an argument
                    // below.
                    activity.hasChanged = isNight;
                    try {
                        // Uses the creation time when the preference is 0, which is also its
                        // default, and the current time otherwise. This branch passes type 3.
                        ShareImageUtils.shareWebViewNote(activity, PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0 ? activity.createTimeMills : System.currentTimeMillis(), activity.isReadMode, activity.webView, activity.editor, activity.findViewById(R.id.scroll_view), activity.bgFilePath, activity.hasChanged, 3);
                    } catch (Exception e) {
                        // Sharing failures are reported only through a toast.
                        ToastHelper.showShortToast(activity.getString(R.string.error_happen_try_again_later));
                    }
                }
            });
            return;
        }
        // Position 0 is handled like position 1 but passes type 2.
        activity.judgeEditListener(activity.hasEditBackground(), new BaseActivity.EditJudgeListener() {
            @Override
            public void onJudged(boolean isNight) {
                activity.hasChanged = isNight;
                try {
                    // The time rule is the same as above: preference 0 or unset uses the creation
                    // time.
                    ShareImageUtils.shareWebViewNote(activity, PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0 ? activity.createTimeMills : System.currentTimeMillis(), activity.isReadMode, activity.webView, activity.editor, activity.findViewById(R.id.scroll_view), activity.bgFilePath, activity.hasChanged, 2);
                } catch (Exception e) {
                    ToastHelper.showShortToast(activity.getString(R.string.error_happen_try_again_later));
                }
            }
        });
    }
}
