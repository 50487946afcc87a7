/*
 * Maps a save-option choice to an image share. For items 0 and 1, the activity is asked through
 * judgeEditListener, using hasEditBg(), whether the background was edited. The callback stores
 * that answer in touchLocked and then calls shareWebViewNote with mode 2 or 3. Other items do
 * nothing. The flow matches the numbered SaveMode callbacks, differing only in the mode argument.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class SaveOptionsClickListener implements DialogInterface.OnClickListener {

    private final MarkdownAddImmersiveActivity activity;

    SaveOptionsClickListener(MarkdownAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // Sharing happens inside the callback rather than after this call, because the
                // edited flag is only known once judgeEditListener reports it.
                activity.judgeEditListener(activity.hasEditBg(), new BaseActivity.EditJudgeListener() {
                    @Override
                    public void onJudged(boolean edited) {
                        // Stored before the share so the argument passed below reflects this
                        // judgement.
                        activity.touchLocked = edited;
                        try {
                            ShareImageUtils.shareWebViewNote(activity,
                                    System.currentTimeMillis(), activity.previewMode,
                                    activity.previewWebView,
                                    activity.editText, activity.findViewById(R.id.rl_main),
                                    activity.bgFilePath, activity.touchLocked, 2);
                        } catch (Exception e) {
                            ToastHelper.showShortToast(activity.getString(2131887618));
                        }
                    }
                });


                break;
            case 1:
                // Same flow as item 0 except that mode 3 is passed.
                activity.judgeEditListener(activity.hasEditBg(), new BaseActivity.EditJudgeListener() {
                    @Override
                    public void onJudged(boolean edited) {
                        activity.touchLocked = edited;
                        try {
                            ShareImageUtils.shareWebViewNote(activity,
                                    System.currentTimeMillis(), activity.previewMode, activity.previewWebView,
                                    activity.editText, activity.findViewById(R.id.rl_main),
                                    activity.bgFilePath, activity.touchLocked, 3);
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
