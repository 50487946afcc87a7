/*
 * Does the same check-then-export step as the other save callbacks, but with mode 4, and it passes
 * the view found by the small_bar id where the others pass the colorBar field.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

class SaveTypeFourCallback implements BaseActivity.EditJudgeListener {
    final SpanPicWordAddImmersiveActivity activity;

    SaveTypeFourCallback(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJudged(boolean autoLink) {
        activity.autoLink = autoLink;
        try {
            // The bar view is looked up each time the callback fires, so it comes from the layout
            // as it is at that moment.
            ShareImageUtils.shareImageBoxNote(activity, System.currentTimeMillis(), activity.imageBox, activity.contentEditText, activity.findViewById(R.id.small_bar), activity.bgFilePath, activity.autoLink, 4);
        } catch (Exception e) {
            ToastHelper.showShortToast(activity.getString(R.string.file_manager_error));
        }
    }
}
