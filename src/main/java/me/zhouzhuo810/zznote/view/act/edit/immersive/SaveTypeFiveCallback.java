/*
 * Runs once the activity's edit check answers: it records the link flag on the activity, then
 * exports the note through the share helper with mode 5, and any exception becomes a short error
 * toast.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class SaveTypeFiveCallback implements BaseActivity.EditJudgeListener {
    final SpanPicWordAddImmersiveActivity activity;

    SaveTypeFiveCallback(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJudged(boolean autoLink) {
        // This must come before the export, which reads the field rather than the argument.
        activity.autoLink = autoLink;
        try {
            ShareImageUtils.shareImageBoxNote(activity, System.currentTimeMillis(), activity.imageBox, activity.contentEditText, activity.colorBar, activity.bgFilePath, activity.autoLink, 5);
        } catch (Exception e) {
            // The failure is only shown as a toast and nothing is rethrown.
            ToastHelper.showShortToast(activity.getString(R.string.file_manager_error));
        }
    }
}
