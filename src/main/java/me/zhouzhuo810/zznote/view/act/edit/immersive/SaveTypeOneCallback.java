/*
 * Takes the link flag from the edit check, saves it on the activity, and exports the note through
 * the share helper with mode 1, catching any exception as a short file-error toast.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class SaveTypeOneCallback implements BaseActivity.EditJudgeListener {
    final SpanPicWordAddImmersiveActivity activity;

    SaveTypeOneCallback(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJudged(boolean autoLink) {
        activity.autoLink = autoLink;
        try {
            // The timestamp is taken when the callback fires, not when the callback object was
            // created.
            ShareImageUtils.shareImageBoxNote(activity, System.currentTimeMillis(), activity.imageBox, activity.contentEditText, activity.colorBar, activity.bgFilePath, activity.autoLink, 1);
        } catch (Exception e) {
            ToastHelper.showShortToast(activity.getString(R.string.file_manager_error));
        }
    }
}
