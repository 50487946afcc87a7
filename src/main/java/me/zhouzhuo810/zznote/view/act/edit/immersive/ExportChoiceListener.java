/*
 * Turns a choice in a two-item dialog into an image export of the note. The chosen index picks a
 * mode number, and the activity's edit check runs with its background-enabled state. The check's
 * answer is stored on the activity, and then the share helper gets the activity's image box, text
 * field, colour bar and background path. Any exception from the export is caught and shown as a
 * short error toast.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class ExportChoiceListener implements DialogInterface.OnClickListener {
    /**
     * The activity supplies every view, path and flag the export reads, and it reads them when the
     * callback fires, not when this listener is built.
     */
    final SpanPicWordAddImmersiveActivity activity;

    ExportChoiceListener(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface di, int choice) {
        // Index 0 exports with mode 2 and index 1 with mode 3; any other index matches no case and
        // does nothing.
        switch (choice) {
            case 0:
                activity.judgeEditListener(activity.isEditBgEnabled(), new BaseActivity.EditJudgeListener() {
                    @Override
                    public void onJudged(boolean autoLink) {
                        // This is set first because the export call reads activity.autoLink, not
                        // the callback parameter, so skipping it would pass the previous flag.
                        activity.autoLink = autoLink;
                        try {
                            ShareImageUtils.shareImageBoxNote(activity, System.currentTimeMillis(), activity.imageBox, activity.contentEditText, activity.colorBar, activity.bgFilePath, activity.autoLink, 2);
                        } catch (Exception e) {
                            ToastHelper.showShortToast(activity.getString(R.string.file_manager_error));
                        }
                    }
                });
                break;
            case 1:
                activity.judgeEditListener(activity.isEditBgEnabled(), new BaseActivity.EditJudgeListener() {
                    @Override
                    public void onJudged(boolean autoLink) {
                        activity.autoLink = autoLink;
                        try {
                            ShareImageUtils.shareImageBoxNote(activity, System.currentTimeMillis(), activity.imageBox, activity.contentEditText, activity.colorBar, activity.bgFilePath, activity.autoLink, 3);
                        } catch (Exception e) {
                            ToastHelper.showShortToast(activity.getString(R.string.file_manager_error));
                        }
                    }
                });
                break;
        }
    }
}
