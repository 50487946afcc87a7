/*
 * Plain object handed to the preview page that holds the activity; with no public methods, it
 * gives the page nothing to call.
 */
package jsbridge;

import android.app.Activity;

/**
 * The object the Markdown preview page sees as "zznote". The page templates (assets/md) call no
 * method of it, so it exposes none.
 */
public class MarkdownJsBridge {

    private final Activity activity;

    public MarkdownJsBridge(Activity activity) {
        this.activity = activity;
    }
}
