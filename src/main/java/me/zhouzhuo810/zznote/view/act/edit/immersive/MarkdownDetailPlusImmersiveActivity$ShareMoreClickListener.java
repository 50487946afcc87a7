/*
 * Handles the extra share menu of the Markdown editor. For item 0 or 1 it first asks the
 * activity's edit check, passing whether the background was edited. Only in the answer callback
 * does it store the result and share the scroll view as an image, with last argument 2 or 3. Other
 * indices return without doing anything. Both branches use the same time rule and error toast and
 * differ only in that last argument.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

/**
 * Share menu handler: item 0 shares with style 2, item 1 with style 3, and other items do nothing.
 */
class MarkdownDetailPlusImmersiveActivity$ShareMoreClickListener implements DialogInterface.OnClickListener {
    final MarkdownDetailPlusImmersiveActivity val$activity;

    MarkdownDetailPlusImmersiveActivity$ShareMoreClickListener(MarkdownDetailPlusImmersiveActivity markdownDetailPlusActivity) {
        val$activity = markdownDetailPlusActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Items other than 0 and 1 reach the plain return and share nothing.
        if (i != 0) {
            if (i == 1) {
                // Each share waits for the edit check so the shared image follows the current
                // changed state of the note.
                val$activity.judgeEditListener(val$activity.hasEditBg(), new BaseActivity.EditJudgeListener() {

                    @Override
                    public void onJudged(boolean z) {
                        // The check result is stored on the activity before sharing, so later code
                        // sees the same state that was shared.
                        val$activity.unusedFlag = z;
                        try {
                            // A time-type preference of 0 uses the note's stored time, otherwise
                            // the current time; a failed share only shows a toast.
                            ShareImageUtils.shareScrollViewNote(val$activity, PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0 ? val$activity.createTimeMillis : System.currentTimeMillis(), val$activity.isReadMode, val$activity.scrollView, val$activity.editText, val$activity.backgroundView, val$activity.bgPicPath, val$activity.unusedFlag, 3);
                        } catch (Exception unused) {
                            ToastHelper.showShortToast(val$activity.getString(2131887618));
                        }
                    }
                });
                // This return keeps item 1 from falling through to the item 0 share below.
                return;
            }
            return;
        }
        // Reached only when i is 0, because every nonzero index has already returned above.
        val$activity.judgeEditListener(val$activity.hasEditBg(), new BaseActivity.EditJudgeListener() {

            @Override
            public void onJudged(boolean z) {
                // Same order as item 1: the answer is saved on the activity first, then passed on
                // as unusedFlag.
                val$activity.unusedFlag = z;
                try {
                    // Example: with the time-type preference never set, the default 0 selects
                    // createTimeMillis; a stored value of 1 selects System.currentTimeMillis() at
                    // share time.
                    ShareImageUtils.shareScrollViewNote(val$activity, PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0) == 0 ? val$activity.createTimeMillis : System.currentTimeMillis(), val$activity.isReadMode, val$activity.scrollView, val$activity.editText, val$activity.backgroundView, val$activity.bgPicPath, val$activity.unusedFlag, 2);
                } catch (Exception unused) {
                    // Share failures never escape the callback; they show the same toast as item
                    // 1.
                    ToastHelper.showShortToast(val$activity.getString(2131887618));
                }
            }
        });
    }
}
