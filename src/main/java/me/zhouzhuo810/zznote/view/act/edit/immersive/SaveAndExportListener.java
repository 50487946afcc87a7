/*
 * Receives the result of the activity's edit check and records it in hasPendingChange. It then
 * passes the scroll view, editor, background view, background path and that flag to
 * shareScrollViewNote, with mode 4 and the current time. Any exception from that call is caught
 * and reported as a short toast.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class SaveAndExportListener implements BaseActivity.EditJudgeListener {
    final MarkdownAddPlusImmersiveActivity activity;

    SaveAndExportListener(MarkdownAddPlusImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJudged(boolean hasEdit) {
        // Written before the call so that the flag read back from the activity matches this check.
        activity.hasPendingChange = hasEdit;
        try {
            ShareImageUtils.shareScrollViewNote(activity, System.currentTimeMillis(),
                    activity.isReadMode,
                    activity.scrollView, activity.etContent,
                    activity.colorBgView, activity.bgFilePath, activity.hasPendingChange, 4);
        } catch (Exception e) {
            ToastHelper.showShortToast(activity.getString(2131887618));
        }
    }
}
