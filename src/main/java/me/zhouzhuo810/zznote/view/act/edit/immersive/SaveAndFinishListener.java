/*
 * Receives the result of the activity's edit check and stores it in hasPendingChange. It then
 * calls shareScrollViewNote with the current scroll view, editor, background and that flag, using
 * mode 1 and the current time. Any exception from that call is caught and turned into a short
 * toast.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class SaveAndFinishListener implements BaseActivity.EditJudgeListener {
    final MarkdownAddPlusImmersiveActivity activity;

    SaveAndFinishListener(MarkdownAddPlusImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJudged(boolean hasEdit) {
        // Set first, because the next call reads the flag from the activity rather than from
        // hasEdit.
        activity.hasPendingChange = hasEdit;
        try {
            ShareImageUtils.shareScrollViewNote(activity, System.currentTimeMillis(),
                    activity.isReadMode,
                    activity.scrollView, activity.etContent,
                    activity.colorBgView, activity.bgFilePath, activity.hasPendingChange, 1);
        } catch (Exception e) {
            ToastHelper.showShortToast(activity.getString(2131887618));
        }
    }
}
