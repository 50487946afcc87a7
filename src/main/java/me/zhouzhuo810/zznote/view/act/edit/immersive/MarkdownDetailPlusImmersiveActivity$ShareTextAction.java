/*
 * Runs once the activity's edit check has answered. It keeps the answer on the activity and then
 * shares the note's scroll view as an image through ShareImageUtils. Every view and path it passes
 * is read from the activity at the moment of the answer.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

/**
 * Shares the note as a scroll-view image with style argument 4 once the edit check answers.
 */
class MarkdownDetailPlusImmersiveActivity$ShareTextAction implements BaseActivity.EditJudgeListener {
    final MarkdownDetailPlusImmersiveActivity val$activity;

    MarkdownDetailPlusImmersiveActivity$ShareTextAction(MarkdownDetailPlusImmersiveActivity markdownDetailPlusActivity) {
        val$activity = markdownDetailPlusActivity;
    }

    @Override
    public void onJudged(boolean z) {
        // Setting z first makes the unusedFlag argument below equal this answer.
        val$activity.unusedFlag = z;
        try {
            // A time-type preference of 0, the default, uses the note's stored time; any other
            // value uses the current time.
            ShareImageUtils.shareScrollViewNote(val$activity, PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0 ? val$activity.createTimeMillis : System.currentTimeMillis(), val$activity.isReadMode, val$activity.scrollView, val$activity.editText, val$activity.backgroundView, val$activity.bgPicPath, val$activity.unusedFlag, 4);
        } catch (Exception unused) {
            // A failed share only shows a short toast; nothing is rethrown to the caller.
            ToastHelper.showShortToast(val$activity.getString(2131887618));
        }
    }
}
