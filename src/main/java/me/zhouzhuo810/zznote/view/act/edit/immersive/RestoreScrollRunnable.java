/*
 * Restores the editor state after a note is loaded. It marks the note as new, puts the cursor back
 * and, when the preference allows, restores both scroll offsets.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import me.zhouzhuo810.zznote.utils.PreferenceUtils;

class RestoreScrollRunnable implements Runnable {

    final MarkdownDetailImmersiveActivity activity;
    final int selection;
    final int scrollViewY;
    final int webViewY;


    RestoreScrollRunnable(MarkdownDetailImmersiveActivity markdownDetailImmersiveActivity, int selection, int scrollViewY, int webViewY) {
        this.activity = markdownDetailImmersiveActivity;
        this.selection = selection;
        this.scrollViewY = scrollViewY;
        this.webViewY = webViewY;
    }

    @Override
    public void run() {
        activity.isNewNote = true;
        // Clamps to the text length; for example, a saved selection of 500 with 320 characters
        // puts the cursor at 320.
        activity.editor.setSelection(Math.min(activity.editor.length(), selection));
        try {
            // The preference defaults to true when unset. Posting defers each scroll until the
            // views have processed what is already queued. Any exception here is swallowed.
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_last_scroll_y_markdown", true)) {
                activity.scrollView.post(() -> activity.scrollView.scrollTo(0, scrollViewY));
                activity.webView.post(() -> activity.webView.scrollTo(0, webViewY));
            }
        } catch (Exception ignored) {
        }
    }
}
