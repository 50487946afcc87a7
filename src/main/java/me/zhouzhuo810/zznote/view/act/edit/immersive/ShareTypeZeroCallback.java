/*
 * Receives the result of the activity's edit check. It then shares the note as an image through
 * ShareImageUtils.shareWebViewNote with type value 0, using the web view, editor, scroll view and
 * background path from the activity.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class ShareTypeZeroCallback implements BaseActivity.EditJudgeListener {

    final MarkdownDetailImmersiveActivity activity;

    ShareTypeZeroCallback(MarkdownDetailImmersiveActivity markdownDetailImmersiveActivity) {
        this.activity = markdownDetailImmersiveActivity;
    }

    @Override
    public void onJudged(boolean isNight) {
        // Stored first because the share call reads hasChanged back from the activity.
        activity.hasChanged = isNight;
        try {
            // A preference value of 0, the default, stamps the note's creation time; any other
            // value stamps the current time.
            ShareImageUtils.shareWebViewNote(activity, PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0 ? activity.createTimeMills : System.currentTimeMillis(), activity.isReadMode, activity.webView, activity.editor, activity.findViewById(R.id.scroll_view), activity.bgFilePath, activity.hasChanged, 0);
        } catch (Exception e) {
            // Any failure ends in a retry toast.
            ToastHelper.showShortToast(activity.getString(R.string.error_happen_try_again_later));
        }
    }
}
