/*
 * Deferred task that restores the markdown screen's saved scroll offsets: it flags the activity,
 * then, when the preference allows, scrolls the preview and edit views to their offsets.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.utils.PreferenceUtils;

class MarkdownDetailPlusImmersiveActivity$RestoreScrollRunnable implements Runnable {
    final MarkdownDetailPlusImmersiveActivity activity;
    final int val$previewScrollY;
    final int val$editScrollY;

    /**
     * The first int is the preview (nestedScrollView) offset, the second the edit (scrollView)
     * offset.
     */
    MarkdownDetailPlusImmersiveActivity$RestoreScrollRunnable(MarkdownDetailPlusImmersiveActivity markdownDetailPlusImmersiveActivity, int i, int i2) {
        activity = markdownDetailPlusImmersiveActivity;
        val$previewScrollY = i;
        val$editScrollY = i2;
    }

    @Override
    public void run() {
        // Set before the preference check, so the flag holds even when restoring is off or an
        // exception is swallowed.
        activity.isNewNote = true;
        try {
            // The preference defaults to true when unset.
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_last_scroll_y_markdown", true)) {
                // Each scroll is posted to its view's queue to run later; x stays 0.
                activity.nestedScrollView.post(() -> activity.nestedScrollView.scrollTo(0, val$previewScrollY));
                activity.scrollView.post(() -> activity.scrollView.scrollTo(0, val$editScrollY));
            }
        } catch (Exception unused) {
        }
    }
}
