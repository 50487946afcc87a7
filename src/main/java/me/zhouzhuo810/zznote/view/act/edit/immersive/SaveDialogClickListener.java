/*
 * Handles a two-item dialog. Both items run the activity's edit check with hasEditBg, and the
 * answer is delivered to an anonymous listener. That listener stores the result in
 * hasPendingChange and calls shareScrollViewNote: item 0 with mode 2, item 1 with mode 3. Any
 * other index does nothing. Each listener catches every exception from the share call and shows a
 * short toast.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class SaveDialogClickListener implements DialogInterface.OnClickListener {
    final MarkdownAddPlusImmersiveActivity activity;

    SaveDialogClickListener(MarkdownAddPlusImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // The share runs inside onJudged, so it always uses the edit result that the check
                // hands back.
                activity.judgeEditListener(activity.hasEditBg(), new BaseActivity.EditJudgeListener() {
                    @Override
                    public void onJudged(boolean hasEdit) {
                        // Set before the call so the flag passed next matches this check.
                        activity.hasPendingChange = hasEdit;
                        try {
                            // The mode argument, 2 here and 3 in the next case, is the only
                            // difference between the two branches.
                            ShareImageUtils.shareScrollViewNote(activity, System.currentTimeMillis(),
                                    activity.isReadMode,
                                    activity.scrollView, activity.etContent,
                                    activity.colorBgView, activity.bgFilePath, activity.hasPendingChange, 2);
                        } catch (Exception e) {
                            ToastHelper.showShortToast(activity.getString(2131887618));
                        }
                    }
                });
                break;
            case 1:
                // Same flow as item 0, with mode 3 instead of 2.
                activity.judgeEditListener(activity.hasEditBg(), new BaseActivity.EditJudgeListener() {
                    @Override
                    public void onJudged(boolean hasEdit) {
                        activity.hasPendingChange = hasEdit;
                        try {
                            ShareImageUtils.shareScrollViewNote(activity, System.currentTimeMillis(),
                                    activity.isReadMode,
                                    activity.scrollView, activity.etContent,
                                    activity.colorBgView, activity.bgFilePath, activity.hasPendingChange, 3);
                        } catch (Exception e) {
                            ToastHelper.showShortToast(activity.getString(2131887618));
                        }
                    }
                });
                break;
            // Indexes other than 0 and 1 are ignored.
            default:
                break;
        }
    }
}
