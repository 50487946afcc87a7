/*
 * Runs once the activity has judged whether the note background was edited. The result is recorded
 * in activity.touchLocked. It is then passed, with the preview state, web view, editor and root
 * layout, to ShareImageUtils.shareWebViewNote with mode 5.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class SaveModeFiveCallback implements BaseActivity.EditJudgeListener {

    private final MarkdownAddImmersiveActivity activity;

    SaveModeFiveCallback(MarkdownAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJudged(boolean edited) {
        // The field is set first, so the value passed below matches what the activity holds
        // afterwards.
        activity.touchLocked = edited;
        try {
            ShareImageUtils.shareWebViewNote(activity,
                    System.currentTimeMillis(), activity.previewMode,
                    activity.previewWebView,
                    activity.editText, activity.findViewById(R.id.rl_main),
                    activity.bgFilePath, activity.touchLocked, 5);
        } catch (Exception e) {
            // Any failure while sharing becomes a toast, so onJudged never throws.
            ToastHelper.showShortToast(activity.getString(2131887618));
        }
    }

}
